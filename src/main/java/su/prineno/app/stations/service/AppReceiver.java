/*
 * Turns system broadcasts into start commands for AppService. A replace of this app's own package
 * and boot completion send "start". A connectivity change sends "connect" or "disconnect",
 * depending on whether an active network is connected at the moment the broadcast arrives.
 * AppService acts on "connect" and "disconnect" by starting or stopping session reading. "start"
 * matches none of its branches, so it only makes sure the service is created and kept sticky.
 */
package su.prineno.app.stations.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import su.prineno.app.stations.ActivityMain;
import su.prineno.app.stations.tool.Logcat;

public class AppReceiver extends BroadcastReceiver {

	static final String TAG = AppReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// The running state is only logged and does not change what is sent.
		boolean run = ActivityMain.isServiceRunning(context, AppService.class);
		String mess = "onReceive() running? [" + run + "] getDataString[ "
				+ intent.getDataString() + " ] intent.getAction()["
				+ intent.getAction() + "]";
		Logcat.i(TAG, mess);

		String action = intent.getAction();
		// A missing action returns early because every branch below calls equals on it.
		if (action == null) {
			Logcat.w(TAG, "Action is nill");
			return;
		} else {
			Logcat.i(TAG, "RECEIVER ACTION: " + action);
			Logcat.i(TAG, "intent TO STIRNG: " + intent.toString());
		}

		// Only a replace of this app's own package ("package:<name>") restarts the service; any other
		// package's update is ignored.
		if (action.equals("android.intent.action.PACKAGE_REPLACED")
				&& intent.getDataString() != null
				&& intent.getDataString().equals("package:" + context.getPackageName())) {
			Logcat.i(TAG, action);
			Intent i = new Intent(context, AppService.class);
			i.setAction("start");
			context.startService(i);

		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			Logcat.i(TAG, action);
			Intent i = new Intent(context, AppService.class);
			i.setAction("start");
			context.startService(i);

		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

			// The intent is built before the network check so that both outcomes share it and
			// differ only in their action.
			Intent i = new Intent(context, AppService.class);
			// проверим наличие подключения
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net_info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no network, and that case is treated
			// the same as a disconnected network.
			if (net_info != null && net_info.isConnected()) {
				Logcat.i(TAG, "android.net.conn.CONNECTIVITY_CHANGE: CONNECTED");
				i.setAction("connect");
			} else {
				Logcat.i(TAG,
						"android.net.conn.CONNECTIVITY_CHANGE: DISCONNECTED ");
				i.setAction("disconnect");
			}
			context.startService(i);
		}

	}

}
