/*
 * Robolectric tests that drive the favourites and discounts pages through the UI, against the stub
 * server's Store. Each test starts a fresh AppRun and seeds favourites either through the map's
 * info panel or straight into the SQL layer. It then opens a page through the side menu and checks
 * three things: what the window shows, what the list adapters hold, and where the map camera ends
 * up. The static helpers at the bottom wrap those steps. They pause with run.idle between actions
 * so that posted UI work and server replies land before the next step reads the screen.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.Store;
import su.prineno.app.stations.data.ObjStation;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesDiscountsTest {

	@Test
	public void browseFavouritesByType() throws Exception {
		AppRun run = AppRun.start();
		// Station 101 goes in through the panel and the other two go in directly, so both paths
		// feed the same favourites list.
		addFromPanel(run, 101);
		addFavorite(run, 105);
		addFavorite(run, 103);
		menu(run, SideMenu.BUTTON_FAVORITE);
		// The page that opens first lists both refuelling favourites, so it must not show the
		// empty message.
		List<String> fuel = screen(run);
		assertTrue(fuel.contains(run.string(R.string.name_station_refueling) + " Fuel Khreshchatyk"));
		assertTrue(fuel.contains(run.string(R.string.name_station_refueling) + " Fuel Olimpiiska"));
		assertFalse(fuel.contains(run.string(R.string.no_favorites)));
		// Tapping id 4 narrows the list to the single wash favourite, which is checked both by
		// text and by adapter count. Id 3 matches nothing, so the page shows its rl_empty layout.
		tab(run, 4);
		assertTrue(screen(run).contains(run.string(R.string.name_station_wash) + " Car Wash Pechersk"));
		assertEquals(1, rows(run).getAdapter().getCount());
		tab(run, 3);
		assertTrue(screen(run).contains(run.string(R.string.no_favorites)));
		assertEquals(View.VISIBLE, ((View) AppRun.field(run.im.fragment_favorites, "rl_empty")).getVisibility());
	}

	@Test
	public void showFavouriteOnMap() throws Exception {
		AppRun run = AppRun.start();
		addFavorite(run, 103);
		menu(run, SideMenu.BUTTON_FAVORITE);
		tab(run, 4);
		// Each row's first child is a box. Its child 1 is the control clicked here, and
		// pressDelete uses child 2 of the same box.
		ViewGroup box = (ViewGroup) ((ViewGroup) rows(run).getChildAt(0)).getChildAt(0);
		box.getChildAt(1).performClick();
		assertCentredOn(run, 103);
	}

	@Test
	public void deleteFavourite() throws Exception {
		AppRun run = AppRun.start();
		addFavorite(run, 101);
		menu(run, SideMenu.BUTTON_FAVORITE);
		pressDelete(run, 0);
		// Delete only asks first. The row and the database entry go only after ok is pressed on
		// info_dialog.
		assertEquals(run.string(R.string.confirm_delete_favorites), dialogText(run));
		// Dialog buttons are pressed with raw touch events through touch, not with performClick.
		touch(AppRun.field(run.im.info_dialog, "ok"));
		run.idle(500);
		assertFalse(screen(run).contains(run.string(R.string.name_station_refueling) + " Fuel Khreshchatyk"));
		assertTrue(screen(run).contains(run.string(R.string.no_favorites)));
		assertTrue(run.im.sql.loadFavorites().isEmpty());
	}

	@Test
	public void cancelledDeleteKeepsRow() throws Exception {
		AppRun run = AppRun.start();
		addFavorite(run, 101);
		addFavorite(run, 105);
		menu(run, SideMenu.BUTTON_FAVORITE);
		pressDelete(run, 1);
		touch(AppRun.field(run.im.info_dialog, "cancel"));
		run.idle(500);
		// Cancel leaves both the adapter and the stored favourites at two entries.
		assertEquals(2, rows(run).getAdapter().getCount());
		assertEquals(2, run.im.sql.loadFavorites().size());
	}

	@Test
	public void browseNearbyDiscounts() throws Exception {
		AppRun run = AppRun.start();
		ListView list = discounts(run);
		// The first ad of station 101 is the one the first card must show.
		Store.Ad ad = AppRun.server.store().station(101).ads.get(0);
		assertFalse(screen(run).contains(run.string(R.string.no_ad)));
		// The card's texts come in order: the ad text, then the actual-to label followed by the
		// end time formatted with AppSettings.ddmmyyhhmm.
		List<String> card = AppRun.texts(list.getChildAt(0));
		assertEquals(ad.text, card.get(0));
		assertEquals(run.string(R.string.ad_actual_to) + " " + AppSettings.ddmmyyhhmm.format(new Date(ad.end)), card.get(1));
		// Waits up to 10 s for the card's image (child 0 of the row) to get a drawable.
		run.waitFor(() -> ((ImageView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getDrawable() != null, 10000);
		// the ads have ended by the next visit: the server answers 165 and its message shows
		for (Store.Station s : AppRun.server.store().stations) s.ads.clear();
		// Reopening the page makes a fresh request, which now finds no ads and reports this
		// through a toast rather than the list.
		menu(run, SideMenu.BUTTON_DISCOUNT);
		run.waitFor(() -> run.string(R.string.ads_not_found).equals(AppRun.lastToast()), 10000);
	}

	@Test
	public void showDiscountStationOnMap() throws Exception {
		AppRun run = AppRun.start();
		// Tapping a whole card centres the map on that card's station.
		discounts(run).getChildAt(0).performClick();
		assertCentredOn(run, 101);
	}

	@Test
	public void noStationsWithAdsShowsNoAd() throws Exception {
		// Starts at other coordinates and gives start-up 3 s before the discounts page is opened.
		AppRun run = AppRun.start(48.0, 20.0);
		run.idle(3000);
		menu(run, SideMenu.BUTTON_DISCOUNT);
		assertTrue(screen(run).contains(run.string(R.string.no_ad)));
	}

	@Test
	public void discountsSortedByDistanceInPagesOfTen() throws Exception {
		AppRun run = AppRun.start();
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000);
		Store store = AppRun.server.store();
		List<Store.Station> added = new java.util.ArrayList<>();
		// Builds twelve stations, each with one live ad that started a minute ago and ends a day
		// later. The loop runs i from 12 down to 1, so added[0] is i = 12 and added[8] is i = 4.
		// Latitude is 50.5 + i * 0.0005, so i = 4 gives 50.502 and i = 12 gives 50.506.
		for (int i = 12; i > 0; i--) {
			Store.Station s = new Store.Station();
			s.id = 200 + i;
			s.partner_id = s.type = s.status = 1;
			s.latitude = 50.5 + i * 0.0005;
			s.longitude = 30.6;
			Store.Ad ad = new Store.Ad();
			ad.id = 9000 + i;
			ad.station_id = s.id;
			ad.status = 1;
			ad.text = "Ad " + i;
			ad.start = System.currentTimeMillis() - 60000;
			ad.end = ad.start + 86400000L;
			s.ads.add(ad);
			added.add(s);
		}
		store.stations.addAll(added.subList(0, 9)); // with station 101, exactly ten stations with ads
		// Moving the camera makes the map reload its markers, which refreshes stations_list to the
		// ten stations with ads.
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.503, 30.6)));
		run.waitFor(() -> ((List<?>) AppRun.field(run.im.fragment_advertisement, "stations_list")).size() == 10, 15000);
		ListView list = discounts(run);
		String first = store.station(101).ads.get(0).text;
		// Expected order: station 101's ad first, then the added ads by rising i, which here means
		// rising latitude.
		List<String> page = List.of(first, "Ad 4", "Ad 5", "Ad 6", "Ad 7", "Ad 8", "Ad 9", "Ad 10", "Ad 11", "Ad 12");
		assertEquals(page, adTexts(list));
		// Scrolling to the tenth row is what would ask for another page.
		list.setSelection(9);
		run.idle(500);
		// The last three stations (i = 3, 2, 1, at latitudes 50.5015 down to 50.5005) join the
		// store only now.
		store.stations.addAll(added.subList(9, 12));
		run.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.503, 30.6), 15f)); // its markers' reply comes after any ad reply
		run.waitFor(() -> ((List<?>) AppRun.field(run.im.fragment_advertisement, "stations_list")).size() == 13, 15000);
		assertEquals(page, adTexts(list)); // the ten were all asked for at once: the last row asks for no more
		// Reopening the page reloads its first ten. Scrolling to the last row then fetches the
		// next page, bringing the count to 13. The three new ads are sorted in ahead of Ad 4.
		discounts(run);
		run.waitFor(() -> page.equals(adTexts(list)), 10000);
		list.setSelection(9);
		run.waitFor(() -> list.getCount() == 13, 10000);
		assertEquals(List.of(first, "Ad 1", "Ad 2", "Ad 3", "Ad 4"), adTexts(list).subList(0, 5));
	}

	/**
	 * Reads the adapter's items through getItemAtPosition, so rows off screen count too. Each item
	 * is cast to ObjStation.Ad.
	 */
	static List<String> adTexts(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(((ObjStation.Ad) list.getItemAtPosition(i)).text);
		return out;
	}

	/** Taps the station's marker on the map and presses add_to_favorites in its info panel. */
	static void addFromPanel(AppRun run, int id) throws InterruptedException {
		Store.Station s = AppRun.server.store().station(id);
		run.openStation(s.latitude, s.longitude);
		AppRun.click(run.im.fragment_map.rl_station_info, 10);
		run.idle(500);
	}

	/** Saves the station as the info panel does: SQL.addFavorite, then the favourites page update. */
	static void addFavorite(AppRun run, int id) {
		Store.Station s = AppRun.server.store().station(id);
		ObjStation o = new ObjStation();
		o.id = s.id;
		o.partner_id = s.partner_id;
		o.type = s.type;
		o.name = s.name;
		o.address = s.address;
		o.latitude = s.latitude;
		o.longitude = s.longitude;
		run.im.sql.addFavorite(o);
		run.im.fragment_favorites.update();
	}

	/**
	 * Opens the side menu and taps the item with the given id. The idles give the drawer time to
	 * open and the new page time to show.
	 */
	static void menu(AppRun run, int item) {
		run.im.side_menu.move();
		run.idle(500);
		AppRun.click(run.im.side_menu.rl_client_menu, item);
		run.idle(1000);
	}

	/**
	 * Clicks the view with the given id inside the favourites page.
	 */
	static void tab(AppRun run, int id) {
		AppRun.click(run.im.fragment_favorites.getView(), id);
		run.idle(500);
	}

	static ListView rows(AppRun run) {
		return AppRun.field(run.im.fragment_favorites, "lv_stations");
	}

	/**
	 * Every text in the activity's window, gathered from its decor view.
	 */
	static List<String> screen(AppRun run) {
		return AppRun.texts(run.activity.getWindow().getDecorView());
	}

	static void pressDelete(AppRun run, int row) {
		ViewGroup box = (ViewGroup) ((ViewGroup) rows(run).getChildAt(row)).getChildAt(0);
		box.getChildAt(2).performClick();
		run.idle(500);
	}

	static String dialogText(AppRun run) {
		return ((android.widget.TextView) AppRun.field(run.im.info_dialog, "text")).getText().toString();
	}

	/**
	 * Sends a down and then an up at (1, 1) through dispatchTouchEvent, so touch listeners see a
	 * full press, which performClick would not deliver.
	 */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Waits for the map's markers (and with them the stations with ads), then opens the discounts page. */
	static ListView discounts(AppRun run) throws InterruptedException {
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000);
		run.idle(500);
		menu(run, SideMenu.BUTTON_DISCOUNT);
		// lv_ad fills after a request, so this waits for at least one row before returning.
		ListView list = AppRun.field(run.im.fragment_advertisement, "lv_ad");
		run.waitFor(() -> list.getChildCount() > 0, 10000);
		return list;
	}

	/**
	 * Allows 3.5 s for the camera to move and the map page to show. The target must then match the
	 * station within 1e-6 degrees on each axis.
	 */
	static void assertCentredOn(AppRun run, int id) throws InterruptedException {
		Store.Station s = AppRun.server.store().station(id);
		run.idle(3500);
		assertTrue(run.im.fragment_map.isVisible());
		LatLng c = run.map().getCameraPosition().target;
		assertEquals(s.latitude, c.latitude, 1e-6);
		assertEquals(s.longitude, c.longitude, 1e-6);
	}
}
