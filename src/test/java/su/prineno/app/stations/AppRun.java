/*
 * Runs the app for a test under Robolectric. It starts a local station server and a local server
 * for the Google web API paths, points AppSettings at both, fakes the device location, binds the
 * real AppService and launches ActivityMain. Each start first destroys the previous run's session
 * and stops its server, while the web API server is started once and reused. The instance methods
 * then drive the main looper, tap views and markers and log in through the UI, and the static
 * field helper reads private state by reflection.
 */
package su.prineno.app.stations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GoogleWebApi;
import stubs.server.StationServer;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.service.AppService;
import su.prineno.app.stations.service.Session;

/** The host's part of a run: servers on this machine, the bound service, a device location, ActivityMain. */
public class AppRun {
	/**
	 * The location that start() simulates when no position is given.
	 */
	public static final double LATITUDE = 50.45, LONGITUDE = 30.52;
	public static StationServer server;
	public static GoogleWebApi web;
	/**
	 * The previous run, kept so the next start can destroy its session.
	 */
	static AppRun last;

	public ActivityController<ActivityMain> controller;
	public ActivityMain activity;
	public InterfaceManager im;
	public AppService service;

	public static AppRun start() throws Exception {
		return start(LATITUDE, LONGITUDE);
	}

	public static AppRun start(double latitude, double longitude) throws Exception {
		// Null when there was no earlier run or it had no service.
		Session previous = last == null || last.service == null ? null : field(last.service, "session");
		if (previous != null) previous.destroy();
		if (server != null) server.stop();
		// Port 0 lets the OS pick a free port, which is then copied into AppSettings.port.
		server = StationServer.start(0);
		// Started once per JVM; only its port goes into google_api.
		if (web == null) web = GoogleWebApi.start(0);
		AppSettings.address = "127.0.0.1";
		AppSettings.port = server.getPort();
		AppSettings.google_api = "http://127.0.0.1:" + web.getPort();
		AppRun run = last = new AppRun();
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the service and activity exist, so their start-up location requests are
		// not refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		run.setLocation(latitude, longitude);
		run.service = Robolectric.buildService(AppService.class).create().get();
		IBinder binder = run.service.onBind(new Intent(app, AppService.class));
		// Makes the activity's bindService connect to this service instance instead of creating
		// another one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), binder);
		run.controller = Robolectric.buildActivity(ActivityMain.class).setup();
		run.activity = run.controller.get();
		run.im = run.activity.interface_manager;
		// Waits up to 15 s of real time for the connection, then advances the looper 2.5 s so
		// start-up posts run.
		run.waitFor(() -> run.im.is_connected, 15000);
		run.idle(2500);
		return run;
	}

	public void setLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so whichever one the app asks returns it.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(location);
		}
	}

	/** The server goes away and the device's side of the connection drops. */
	public void disconnect() throws Exception {
		// Stopping the server first keeps a reconnect from succeeding, and closing the device's
		// socket makes the loss visible on the app's side.
		server.stop();
		Session session = field(service, "session");
		java.net.Socket socket = field(session, "socket");
		if (socket != null) socket.close();
		waitFor(() -> !session.isConnected(), 10000);
	}

	/** Advances the main looper's clock by ms, in small steps. */
	public void idle(long ms) {
		// 50 ms steps let delayed posts run in time order; ms rounds up to a multiple of 50, so
		// 120 runs 150 ms.
		for (long t = 0; t < ms; t += 50)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until the condition holds, waiting for replies from the servers' threads. */
	public void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// idle runs only tasks that are already due and does not move the clock; the sleep
			// gives the server threads real time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Logs a partner in through the login page, as a user does. */
	public void login(String email, String password) throws InterruptedException {
		im.stackPageSelector(InterfaceManager.PageSelector.partners);
		idle(500);
		View page = im.fragment_partners.getView();
		click(page, FragmentPartners.button_login);
		idle(500);
		((EditText) field(im.fragment_partners, "et_email")).setText(email);
		((EditText) field(im.fragment_partners, "et_password")).setText(password);
		click(page, FragmentPartners.button_ok);
		// selector_client turns false once the partner session is active.
		waitFor(() -> !im.selector_client, 10000);
		idle(1000);
	}

	/** The text of the last toast shown: the app's own warning toast or a plain one. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) return null;
		// The app's own toast carries a TextView as its view, while a plain makeText toast is read
		// through the shadow.
		return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	public String string(int id) {
		return activity.getString(id);
	}

	public static void click(View root, int id) {
		View view = root.findViewById(id);
		if (view == null) throw new AssertionError("no view " + id);
		view.performClick();
	}

	public com.google.android.gms.maps.GoogleMap map() {
		return field(im.fragment_map, "map");
	}

	/** The map's marker at the position, or null. */
	public com.google.android.gms.maps.model.Marker markerAt(double lat, double lon) {
		for (com.google.android.gms.maps.model.Marker m : map().getMarkers())
			if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6) return m;
		return null;
	}

	/** Waits for the station marker at the position, taps it and waits for its info panel. */
	public void openStation(double lat, double lon) throws InterruptedException {
		waitFor(() -> markerAt(lat, lon) != null, 15000);
		map().clickMarker(markerAt(lat, lon));
		waitFor(() -> {
			// The station must match the tapped position, not just be non-null, because the panel
			// may still show an earlier station.
			su.prineno.app.stations.data.ObjStation s = im.fragment_map.rl_station_info.station;
			return s != null && Math.abs(s.latitude - lat) < 1e-6 && Math.abs(s.longitude - lon) < 1e-6;
		}, 10000);
		idle(1000);
	}

	/** The device's gallery: a picked image's MediaStore DATA column is this file's path. */
	public static class Gallery extends ContentProvider {
		public static String path;

		@Override public boolean onCreate() { return true; }
		/**
		 * Every query returns one row holding path, so the projection must have exactly one
		 * column, such as the DATA column.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[]{path});
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A private field of the app's object, as a test reads what the user sees. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		try {
			// Searches from the object's class up through its superclasses, and the first field
			// with that name wins; T is not checked, so a wrong type fails at the caller's cast.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				for (java.lang.reflect.Field f : c.getDeclaredFields())
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(o);
					}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	/** The texts of the shown text views under a view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// INVISIBLE and GONE views prune their whole subtree; texts come out depth first, and
		// empty ones are skipped.
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
