package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import su.prineno.app.stations.service.AppReceiver;
import su.prineno.app.stations.service.AppService;
import su.prineno.app.stations.service.Session;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundJobsTest {
	private AppRun run;

	/** N1, N2, N13 (geo.db), resources: start-up, the bound service, unbinding on stop (also before the connection arrives) and binding again on start. */
	@Test
	public void startUpBindsServiceAndCopiesGeoDb() throws Exception {
		run = AppRun.start();
		Application app = RuntimeEnvironment.getApplication();
		int starts = 0;
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (AppService.class.getName().equals(i.getComponent().getClassName()) && "null".equals(i.getStringExtra("action"))) starts++;
		assertEquals(1, starts);
		assertTrue(new File(AppSettings.databases_path, SQLGeo.GEO_DB_NAME).length() > 0);
		assertTrue(Template.countries.size() > 0);
		assertNotNull(Template.font_regular);
		assertTrue(Template.marker_fuel.getWidth() > 0);

		Session session = AppRun.field(run.service, "session");
		assertNotNull(AppRun.field(run.service, "client_messenger"));
		run.controller.pause().stop();
		run.waitFor(() -> !session.isConnected(), 10000);
		assertNull(AppRun.field(run.service, "client_messenger"));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// Message code 201 from a messenger with no registered client; the test only requires that
		// nothing fails.
		new Messenger(run.service.onBind(null)).send(Message.obtain(null, 201)); // a location request from no registered client: no reply, no crash
		run.idle(100);
		run.controller.restart().start().resume();
		run.waitFor(() -> session.isConnected() && AppRun.field(run.service, "client_messenger") != null, 10000);
		// stopped again before the new binding's connection arrives: that binding is released too
		run.controller.pause().stop().restart().start().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	/** N3, N4, N6, N13 (preferences): the server drops the connection, the app reconnects, logs the partner in again and keeps the link with heartbeats. */
	@Test
	public void serverDropReconnectsAndLogsPartnerInAgain() throws Exception {
		run = AppRun.start();
		run.login("partner@example.com", "secret12");
		assertEquals("partner@example.com", run.activity.getSharedPreferences("social_settings", Context.MODE_PRIVATE).getString("email", null));
		CountDownLatch go = new CountDownLatch(1);
		// The relay is made before the drop, so the reconnect goes through it. Its latch keeps it
		// closed until the lost-connection state is checked.
		Map<Integer, ByteArrayOutputStream[]> relayed = relay(AppRun.server.getPort(), go);
		Session session = AppRun.field(run.service, "session");
		// The server's side of the app's socket is the one whose remote port is the app's local
		// port.
		int app_port = AppRun.<Socket>field(session, "socket").getLocalPort();
		for (Socket s : AppRun.<Set<Socket>>field(AppRun.server, "sockets"))
			if (s.getPort() == app_port) s.close();
		run.waitFor(() -> run.im.selector_client, 10000);
		assertEquals(run.string(R.string.error_connection_lost), AppRun.lastToast());
		assertEquals(run.string(R.string.please_wait), AppRun.<TextView>field(run.im.fragment_partners, "tv_enter").getText().toString());
		go.countDown();
		run.waitFor(() -> !run.im.selector_client, 10000);
		assertTrue(AppRun.texts(run.im.fragment_partners.getView()).toString().contains("Fuel Khreshchatyk"));
		run.idle(1000);
		// The log is looked up by the new session socket's local port, which is the key the relay
		// stored.
		ByteArrayOutputStream[] log = relayed.get(AppRun.<Socket>field(session, "socket").getLocalPort());
		// Framing starts only after the first 4 bytes upstream and 2 bytes downstream; counts from
		// before the send are the baseline.
		int up = emptyFrames(log[0], 4), down = emptyFrames(log[1], 2);
		// An empty DATA must show up as a new empty frame upstream, with one more coming back
		// downstream.
		session.sendDATA(new byte[0]);
		run.waitFor(() -> emptyFrames(log[0], 4) > up && emptyFrames(log[1], 2) > down, 5000);
		assertTrue(session.isConnected());
	}

	/** N3: once the server has a newer APK, the app's next handshake is refused with 162: its text shows and the app does not connect again. */
	@Test
	public void olderAppIsRefusedAndDoesNotReconnect() throws Exception {
		run = AppRun.start();
		Session session = AppRun.field(run.service, "session");
		// The version is raised before the sockets close, so the reconnect's handshake meets the
		// newer APK.
		AppRun.server.store().apk_version = 2;
		for (Socket s : AppRun.<Set<Socket>>field(AppRun.server, "sockets")) s.close();
		String text = MessageCode.get(run.activity, MessageCode.apk_version_old);
		run.waitFor(() -> text.equals(((TextView) AppRun.field(run.im.info_dialog, "text")).getText().toString()), 10000);
		// The session thread must end on its own once refused; join bounds the wait to 5 s.
		session.join(5000);
		assertFalse(session.isAlive());
		run.idle(1000);
		assertTrue(AppRun.<Set<Socket>>field(AppRun.server, "sockets").isEmpty());
		assertFalse(run.im.is_connected);
		assertTrue(run.im.info_dialog.isAdded());
	}

	/** N5, N8: an update of the app starts the service; network changes pause and resume the session; a crash report goes to the server, or to an .exlog file sent on the next connect and then deleted. */
	@Test
	public void networkChangesAndCrashReports() throws Exception {
		run = AppRun.start();
		Application app = RuntimeEnvironment.getApplication();
		// The service outlives the app's exit only in a process of its own (Robolectric runs one process and traps the exit).
		ServiceInfo service = app.getPackageManager().getServiceInfo(new ComponentName(app, AppService.class), 0);
		assertNotEquals(app.getApplicationInfo().processName, service.processName);
		shadowOf(app).clearStartedServices();
		// delivered as the system does: Robolectric's manifest filter drops the "package" data scheme
		new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals("start", shadowOf(app).getNextStartedService().getAction());
		Session session = AppRun.field(run.service, "session");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// The network reads as down before the broadcast, so the receiver's command must be
		// "disconnect".
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		networkChange(run, "disconnect");
		run.waitFor(() -> !run.im.is_connected, 5000);
		assertEquals(run.string(R.string.error_connection_lost), AppRun.lastToast());

		crash(new IllegalStateException("offline"));
		File dir = new File((String) AppRun.field(run.service, "exlog_path"));
		boolean saved = false;
		// ISO-8859-1 maps every byte to a char, so any file content can be searched.
		for (File f : dir.listFiles((d, name) -> name.endsWith(".exlog")))
			saved |= new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("IllegalStateException: offline");
		assertTrue(saved);
		assertEquals("Ашипка :'(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(cm).setActiveNetworkInfo(up);
		networkChange(run, "connect");
		// On reconnect the saved report reaches the server, and the .exlog file is then deleted.
		run.waitFor(() -> reported("java.lang.IllegalStateException: offline"), 10000);
		assertTrue(session.isConnected());
		assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".exlog")).length);

		run.controller.pause().stop().restart().start().resume();
		run.waitFor(() -> AppRun.field(run.service, "client_messenger") != null, 10000);
		crash(new IllegalArgumentException("online"));
		run.waitFor(() -> reported("java.lang.IllegalArgumentException: online"), 5000);
	}

	/** N10, N11: rotation rebuilds the map page; a recreated activity starts again; back pops the page history, a second press within 1 s closes. */
	@Test
	public void rotationAndBackNavigation() throws Exception {
		run = AppRun.start();
		// A loaded marker shows the map is ready before the rotation.
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000);
		Object info = run.im.fragment_map.rl_station_info;
		RuntimeEnvironment.setQualifiers("+land");
		run.controller.configurationChange();
		run.idle(1000);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) AppRun.field(run.im.fragment_map, "orientation"));
		assertNotSame(info, run.im.fragment_map.rl_station_info);
		assertTrue(AppRun.texts(run.im.fragment_map.getView()).contains(run.string(R.string.str_map)));
		MapPageTest.nearest(run, 6); // searched from the user's place, which the rotation keeps
		run.waitFor(() -> MapPageTest.near(run.map().getCameraPosition().target, 50.4400, 30.5350), 10000);

		run.im.showLocationProviderWarning();
		run.idle(500);
		run.controller.recreate(); // a change the app does not handle itself: the shown fragments come back empty, behind a new interface
		run.activity = run.controller.get();
		run.im = run.activity.interface_manager;
		run.idle(1000);
		assertTrue(AppRun.texts(run.im.fragment_map.getView()).contains(run.string(R.string.str_map)));
		run.im.stackPageSelector(InterfaceManager.PageSelector.favorites);
		run.idle(1500);
		// The first back press leaves favorites for the map. No time passes before the second
		// press, so it falls within 1 s and closes.
		run.activity.onBackPressed();
		run.idle(500);
		assertTrue(run.im.fragment_map.isVisible());
		assertFalse(run.activity.isFinishing());
		run.activity.onBackPressed();
		assertTrue(run.activity.isFinishing());
	}

	/** N12: a station's logo is fetched once into cache_dir/partner/ and then read from there. */
	@Test
	public void stationLogoFetchedOnceIntoTheCache() throws Exception {
		run = AppRun.start();
		run.openStation(50.4475, 30.5220);
		File png = new File(AppSettings.getPartnerCacheFilePng(1, "preview"));
		run.waitFor(png::exists, 10000);
		assertEquals(new File(AppSettings.cache_dir, "1"), png.getParentFile());

		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));
		Bitmap[] got = new Bitmap[1];
		run.im.icon_manager.getBitmapAsync(1, b -> got[0] = b);
		assertNotNull(got[0]);
		// A last-modified of 0 shows any later rewrite of the logo file.
		assertTrue(png.setLastModified(0));
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.4590, 30.5150)));
		run.openStation(50.4590, 30.5150); // another station of partner 1: its logo comes from the cache, not from stage 35
		// The real sleep gives background fetch threads time to act before the check.
		Thread.sleep(1000);
		run.idle(500);
		assertEquals(0, png.lastModified());
	}

	private static boolean reported(String exception) {
		for (String[] r : AppRun.server.store().crash_reports)
			if (exception.equals(r[3])) return true;
		return false;
	}

	/** The broadcast the system sends on a network change, and the command it gives the service. */
	private static void networkChange(AppRun run, String expected) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run.idle(100);
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(expected, command.getAction());
		// Robolectric only records started services, so the command is delivered to the service by
		// hand.
		run.service.onStartCommand(command, 0, 2);
	}

	/** Runs ActivityMain's uncaught-exception handler with System.exit trapped. */
	@SuppressWarnings("removal")
	private static void crash(Throwable t) {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// System.exit becomes a SecurityException, so the handler's exit returns here.
		// checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), t);
			// Reaching this line means the handler returned without calling exit.
			throw new AssertionError("no exit");
		} catch (SecurityException exit) {
		} finally {
			System.setSecurityManager(null);
		}
		// Runs what the handler posted, such as the alert dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The empty frames (heartbeats) in a logged stream, framed after its first bytes. */
	private static int emptyFrames(ByteArrayOutputStream log, int skip) {
		ByteBuffer b = ByteBuffer.wrap(log.toByteArray());
		int count = 0;
		// Each pass skips n bytes and then reads the next length, so n skips that frame's payload.
		// Example: with skip 4 and frames 0, 0, 5, the count is 2 and the 5-byte payload is
		// skipped.
		for (int n = skip; b.position(b.position() + n).remaining() >= 4; )
			if ((n = b.getInt()) == 0) count++;
			else if (n > b.remaining()) break;
		return count;
	}

	/** A relay to the server, open once the latch is down; it logs each app port's bytes up and down. */
	private static Map<Integer, ByteArrayOutputStream[]> relay(int port, CountDownLatch go) throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// From now on the app connects to the relay, which forwards to the server's port.
		AppSettings.port = ss.getLocalPort();
		Map<Integer, ByteArrayOutputStream[]> logs = new ConcurrentHashMap<>();
		daemon(() -> {
			go.await();
			while (true) {
				// Each accepted app connection gets its own server socket. Logs are keyed by the
				// app's ephemeral port.
				Socket app = ss.accept(), server = new Socket(InetAddress.getLoopbackAddress(), port);
				ByteArrayOutputStream[] log = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
				logs.put(app.getPort(), log);
				daemon(() -> pump(server.getInputStream(), app.getOutputStream(), log[1]));
				daemon(() -> pump(app.getInputStream(), server.getOutputStream(), log[0]));
			}
		});
		return logs;
	}

	private static void pump(InputStream in, OutputStream out, ByteArrayOutputStream log) throws Exception {
		byte[] b = new byte[8192];
		// The pump stops at end of stream; a read failure on a closed socket goes to daemon's
		// catch.
		for (int n; (n = in.read(b)) > 0; ) {
			log.write(b, 0, n);
			out.write(b, 0, n);
		}
	}

	interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
