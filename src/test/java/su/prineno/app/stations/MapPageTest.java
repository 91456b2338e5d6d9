/*
 * Robolectric tests of the map page: the side drawer, live location, the where-am-I button, marker
 * clustering, the filter, the nearest-station strip and long-press import of places. Each test
 * starts an AppRun and acts on views found by field name or by child index. It then polls with
 * run.waitFor until markers or the camera reach the expected place. The helpers locate the map bar
 * and nearest-strip buttons, and settle redraws the window so the drawer's animation can advance.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.Store;
import su.prineno.app.stations.fragments.map.FragmentMap;

/** The map page's jobs (shared/jobs.md 1, 2, 5-12), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapPageTest {

	static boolean near(LatLng p, double lat, double lon) {
		// Two positions match when both latitude and longitude differ by less than 1e-6 degrees.
		return Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lon) < 1e-6;
	}

	static View mapBarButton(AppRun run, int i) {
		// Returns child i of the bar's inner layout. In these tests, 0 toggles the drawer and 2
		// opens the filter.
		return ((ViewGroup) ((ViewGroup) AppRun.field(run.im.fragment_map, "rl_map_bar")).getChildAt(0)).getChildAt(i);
	}

	/** Taps a button of the nearest_station strip: repair 0, fuel 2, tire 4, wash 6. */
	static void nearest(AppRun run, int button) {
		FragmentMap fm = run.im.fragment_map;
		((View) AppRun.field(fm, "tv_search")).performClick();
		run.idle(500);
		View b = ((ViewGroup) ((ViewGroup) AppRun.field(fm, "rl_stations_buttons")).getChildAt(0)).getChildAt(button);
		// The press is sent as a down and then an up at (5, 5), 50 ms later by event time, so
		// touch handlers see a complete tap.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Lets the drawer slide: its drag helper moves only while the window is drawn. */
	static void settle(AppRun run) {
		View decor = run.activity.getWindow().getDecorView();
		// The bitmap takes the decor's size, so the decor must already be laid out. Thirty rounds
		// of a 50 ms idle plus a draw give the drawer 1.5 s of frames.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 30; i++) {
			run.idle(50);
			decor.draw(new Canvas(bmp));
		}
	}

	@Test
	public void menuButtonOpensAndClosesDrawer() throws Exception {
		AppRun run = AppRun.start();
		DrawerLayout drawer = AppRun.field(run.im.side_menu, "drawer_layout");
		// The same bar button both opens and closes the left drawer.
		mapBarButton(run, 0).performClick();
		settle(run);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(AppRun.texts(drawer).contains(run.string(R.string.side_bar_favorites)));
		mapBarButton(run, 0).performClick();
		settle(run);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void menuItemSwitchesPage() throws Exception {
		AppRun run = AppRun.start();
		DrawerLayout drawer = AppRun.field(run.im.side_menu, "drawer_layout");
		mapBarButton(run, 0).performClick();
		settle(run);
		// Tapping a menu item closes the drawer and swaps the map page for favourites.
		AppRun.click(AppRun.field(run.im.side_menu, "rl_client_menu"), SideMenu.BUTTON_FAVORITE);
		settle(run);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(run.im.fragment_map.isHidden());
		assertFalse(run.im.fragment_favorites.isHidden());
	}

	@Test
	public void liveLocationMovesMarkerAndSnappedCamera() throws Exception {
		AppRun run = AppRun.start();
		Marker client = AppRun.field(run.im.fragment_map, "client_marker");
		// The first fix both moves the client marker and centres the camera on it.
		run.setLocation(50.46, 30.53);
		run.waitFor(() -> {
			run.idle(100);
			return near(client.getPosition(), 50.46, 30.53) && near(run.map().getCameraPosition().target, 50.46, 30.53);
		}, 10000);
		// The camera is moved by hand and left for 3.5 s. A later fix then moves only the marker:
		// the final check expects the camera still at 50.40, 30.40.
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.40, 30.40)));
		run.idle(3500);
		// The fix is stamped with the current wall-clock and elapsed-realtime times before the
		// shadow LocationManager delivers it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.47);
		fix.setLongitude(30.54);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) run.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		run.waitFor(() -> {
			run.idle(100);
			return near(client.getPosition(), 50.47, 30.54);
		}, 10000);
		run.idle(500);
		assertTrue(near(run.map().getCameraPosition().target, 50.40, 30.40));
	}

	@Test
	public void whereAmIReturnsCameraToUser() throws Exception {
		AppRun run = AppRun.start();
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.40, 30.40)));
		run.idle(1000);
		((View) AppRun.field(run.im.fragment_map, "rl_to_marker")).performClick();
		run.waitFor(() -> near(run.map().getCameraPosition().target, AppRun.LATITUDE, AppRun.LONGITUDE), 10000);
	}

	@Test
	public void clusterTapZoomsInAndSplitsCluster() throws Exception {
		AppRun run = AppRun.start();
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 10000);
		Store store = AppRun.server.store();
		// Adds six stations at one latitude, 0.00017 degrees of longitude apart (30.52 to
		// 30.52085), while holding the store's monitor.
		synchronized (store) {
			for (int i = 0; i < 6; i++) {
				Store.Station s = new Store.Station();
				s.id = 201 + i;
				s.partner_id = 1;
				s.type = 1;
				s.status = 1;
				s.name = "Fuel " + i;
				s.address = "-";
				s.latitude = 50.47;
				s.longitude = 30.52 + i * 0.00017;
				store.stations.add(s);
			}
		}
		// At this zoom the six are shown as one marker at the first station's position; the other
		// five positions have no marker of their own.
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.47, 30.5204)));
		run.waitFor(() -> run.markerAt(50.47, 30.52) != null, 10000);
		run.idle(1000);
		for (int i = 1; i < 6; i++) assertNull(run.markerAt(50.47, 30.52 + i * 0.00017));
		synchronized (store) { // the zoom's stage-37 reply then finds nothing: only the camera listener re-clusters
			store.stations.removeIf(s -> s.id > 200);
		}
		// Tapping that marker must zoom the camera to 17 and give each of the six positions its
		// own marker.
		run.map().clickMarker(run.markerAt(50.47, 30.52));
		run.waitFor(() -> {
			run.idle(400);
			for (int i = 0; i < 6; i++) if (run.markerAt(50.47, 30.52 + i * 0.00017) == null) return false;
			return true;
		}, 15000);
		assertEquals(17f, run.map().getCameraPosition().zoom, 0.01f);
	}

	@Test
	public void filterApplyShowsMatchingStations() throws Exception {
		AppRun run = AppRun.start();
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000); // the start-up markers are shown before the tap
		mapBarButton(run, 2).performClick();
		run.idle(1000);
		// The filter form's controls are reached by index. Child 1 is a seek bar set to 1, and one
		// toggle each is tapped in children 3 and 4. The result must keep two known stations and
		// drop two others.
		ViewGroup form = (ViewGroup) ((ViewGroup) run.im.fragment_map.rl_filter.getChildAt(0)).getChildAt(0);
		((SeekBar) form.getChildAt(1)).setProgress(1);
		((ViewGroup) form.getChildAt(3)).getChildAt(0).performClick();
		((ViewGroup) form.getChildAt(4)).getChildAt(1).performClick();
		((View) AppRun.field(run.im.fragment_map, "tv_apply")).performClick();
		run.waitFor(() -> run.markerAt(50.4400, 30.5350) != null && run.markerAt(50.4475, 30.5220) != null
				&& run.markerAt(50.4590, 30.5150) == null && run.markerAt(50.4560, 30.5000) == null, 10000);
	}

	@Test
	public void nearestStationOfTypeMovesCamera() throws Exception {
		AppRun run = AppRun.start();
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000); // the start-up markers are shown before the tap
		nearest(run, 6);
		run.waitFor(() -> near(run.map().getCameraPosition().target, 50.4400, 30.5350), 10000);
	}

	@Test
	public void longPressImportsPlacesShownAfterFilter() throws Exception {
		AppRun run = AppRun.start();
		// A long press at the start position begins the import. The test treats it as done once
		// the store holds more than five places, allowing up to 30 s.
		run.map().longClick(new LatLng(AppRun.LATITUDE, AppRun.LONGITUDE));
		run.waitFor(() -> AppRun.server.store().places.size() > 5, 30000);
		assertTrue(AppRun.server.store().places.stream().anyMatch(p -> "Автомийка Поділ".equals(p.name)));
		// Applying the filter without changes shows a marker for an imported place.
		mapBarButton(run, 2).performClick();
		run.idle(1000);
		((View) AppRun.field(run.im.fragment_map, "tv_apply")).performClick();
		run.waitFor(() -> run.markerAt(50.4620, 30.5180) != null, 10000);
	}
}
