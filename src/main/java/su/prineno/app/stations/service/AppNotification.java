/*
 * Posts two kinds of status-bar notifications, one with a fixed title and one whose title includes
 * a count. Tapping either one brings ActivityMain forward with a "notification" extra naming the
 * kind. Each kind has a fixed id that serves as both the PendingIntent request code and the
 * notification id, so a repeat call replaces the earlier notification of that kind instead of
 * stacking another. Each posted notification is also kept in a map under its id.
 */
package su.prineno.app.stations.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import su.prineno.app.stations.ActivityMain;
import su.prineno.app.stations.R;

public class AppNotification {
	
	final Context context;
	private final NotificationManager manager;
	private final HashMap<Integer, Notification> notifications;
	
	public AppNotification (Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notifications = new HashMap<Integer, Notification>();
	}
	
	/**
	 * Id 9 is used as both the request code and the notify id. It differs from the visitors id 11,
	 * so the two kinds never replace each other.
	 */
	private int new_agree_id = 9;
	public void newAgree() {
		Intent intent = new Intent(context, ActivityMain.class);
		// With SINGLE_TOP, if ActivityMain is already on top, the intent is delivered to that
		// instance instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notification", "agree");
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent content_intent = PendingIntent.getActivity(context, 
				new_agree_id, intent, PendingIntent.FLAG_ONE_SHOT);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(getNotificationIcon())
				.setAutoCancel(true)
				.setContentIntent(content_intent)
				.setWhen(System.currentTimeMillis());
		
		// The inbox style carries only a big-content title, so the expanded view shows the same
		// text as the collapsed title and ticker.
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		String bigcontent = "У вас есть новое согласие!";
		inboxStyle.setBigContentTitle(bigcontent);
		nb.setTicker(bigcontent).setContentTitle(bigcontent);
				
		nb.setStyle(inboxStyle);
		Notification notification = nb.getNotification();
		// Auto-cancel is set both on the builder and on the flags, so a tap removes the
		// notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(new_agree_id, notification);
		
		notifications.put(new_agree_id, notification);
	}
	
	private int new_visitors_id = 11;
	public void newVisitors(int count) {
		Intent intent = new Intent(context, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notification", "visitors");
		PendingIntent content_intent = PendingIntent.getActivity(context, 
				new_visitors_id, intent, PendingIntent.FLAG_ONE_SHOT);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(getNotificationIcon())
				.setAutoCancel(true)
				.setContentIntent(content_intent)
				.setWhen(System.currentTimeMillis());
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// The count is inserted unchanged: 3 gives a title with "3", and zero or negative values
		// are not filtered.
		String bigcontent = "У вас "+count+" новых просмотров анкеты!";
		inboxStyle.setBigContentTitle(bigcontent);
		nb.setTicker(bigcontent).setContentTitle(bigcontent);
				
		nb.setStyle(inboxStyle);
		Notification notification = nb.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(new_visitors_id, notification);
		
		notifications.put(new_visitors_id, notification);
	}
	
	private int getNotificationIcon() {
		return R.drawable.ic_launcher;
	}
}
