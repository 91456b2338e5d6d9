/*
 * Drives the app under Robolectric against the stub server's store. open() starts one AppRun per
 * test instance, reads the panel from the map fragment and reuses it for every later open in the
 * same test, so a test can keep view references across stations. Most tests tap panel children by
 * index through AppRun.click, then read every shown text with texts() and compare it with resource
 * strings from s() and with values seeded in Store. Review tests chain showReviews(), review() and
 * a faked login result fed back through the activity shadow, then look the saved review up with
 * stored().
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import su.prineno.app.stations.fragments.map.RLStationInfo;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.Tool;

/** The station panel over the map (jobs 13-21), opened by tapping a station marker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationPanelTest {

	/**
	 * Null until the first open(); JUnit builds a fresh instance for each test method, so every
	 * test starts its own app run.
	 */
	AppRun run;
	RLStationInfo sip;

	/** Taps the station's marker, moving the camera to it first, and waits for the panel to fill. */
	void open(int id) throws Exception {
		// Only the first call starts the app. job14, job20 and job21 then open another station or
		// reopen the same one on the same panel, and job14 keeps reading the schedule box it
		// fetched for station 101.
		if (run == null) {
			run = AppRun.start();
			sip = AppRun.field(run.im.fragment_map, "rl_station_info");
		}
		// Coordinates come from the stub server's store entry for the id, so the tapped marker
		// matches the data the assertions check against that store.
		Store.Station s = AppRun.server.store().station(id);
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(s.latitude, s.longitude)));
		run.openStation(s.latitude, s.longitude);
	}

	String s(int id) {
		return run.string(id);
	}

	List<String> texts() {
		return AppRun.texts(sip);
	}

	void waitFor(BooleanSupplier c) throws InterruptedException {
		run.waitFor(c, 10000);
	}

	void showReviews() throws Exception {
		AppRun.click(sip, 12);
		// job17 shows the leave_comment text as the last entry of ll_comments, so waiting for it
		// means the review list has been built.
		waitFor(() -> texts().contains(s(R.string.leave_comment)));
	}

	/** Opens the review dialog, fills it in and taps the network button (6 FB, 7 VK, 8 Google). */
	View review(int star, String name, String text, int network) {
		CustomDialogFragment dialog = AppRun.field(sip, "dialog_comments");
		ViewGroup form = AppRun.field(dialog, "relative_layout");
		// The dialog is opened only when it is not yet added. Repeated calls within one test, as
		// in reviewFormRules and the cancel loop, therefore refill the open form instead of
		// tapping the panel again.
		if (!dialog.isAdded()) AppRun.click(sip, 11);
		run.idle(300);
		// A star of 0 taps nothing and leaves the rating unset, which reviewFormRules uses to get
		// error_incorrect_rating.
		if (star > 0) AppRun.click(form, star);
		List<EditText> fields = new ArrayList<>();
		// Fields are found depth-first in layout order, so the first EditText must be the name and
		// the second the review text; a form with fewer than two throws IndexOutOfBoundsException.
		collect(form, fields);
		fields.get(0).setText(name);
		fields.get(1).setText(text);
		AppRun.click(form, network);
		run.idle(300);
		return form;
	}

	static void collect(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	Store.Review stored(String text) {
		// Exact text match against the store's reviews; the first hit wins, and null means the
		// server never saved it, which the cancel check relies on.
		for (Store.Review r : AppRun.server.store().reviews) if (r.text.equals(text)) return r;
		return null;
	}

	@Test
	public void job13_stationDetails() throws Exception {
		open(101);
		List<String> t = texts();
		// Failure messages print every text. The expected strings keep the panel's exact spacing,
		// such as the space before the address and the double space before the metre unit.
		assertTrue(t.toString(), t.contains(s(R.string.name_station_refueling) + " Fuel Khreshchatyk"));
		assertTrue(t.contains(" Khreshchatyk St 15, Kyiv"));
		assertTrue(t.contains("+380441112233"));
		assertTrue(t.contains("+380671112233"));
		assertTrue(t.contains(s(R.string.working_around_the_clock)));
		assertTrue(t.contains("52.99 " + s(R.string.hryvnia)));
		assertTrue(t.contains(s(R.string.add_to_favorites)));
		assertTrue(t.toString(), t.contains(s(R.string.length) + " 311  " + s(R.string.m)));
		// The logo is checked in two stages: first the cached preview PNG for partner 1 must be
		// non-empty, then the shown bitmap must be Tool.W(0.5f) wide. The cast throws
		// ClassCastException if the drawable is not a BitmapDrawable.
		File logo = new File(AppSettings.getPartnerCacheFilePng(1, "preview"));
		waitFor(() -> logo.length() > 0);
		ImageView shown = AppRun.field(sip, "iv_station_logo");
		waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == Tool.W(0.5f));
	}

	@Test
	public void job14_weeklySchedule() throws Exception {
		open(101);
		View box = AppRun.field(sip, "ll_schedule");
		// Station 101 has no schedule, so the box is invisible. Because the panel is reused, the
		// same view object must then become visible for 102.
		assertEquals(View.INVISIBLE, box.getVisibility());
		open(102);
		assertEquals(View.VISIBLE, box.getVisibility());
		// The height is read before the tap so that the height after a second of idling can be
		// compared with it.
		int closed = box.getLayoutParams().height;
		box.performClick();
		run.idle(1000);
		assertTrue(box.getLayoutParams().height > closed);
		List<String> t = texts();
		assertTrue(t.toString(), t.contains(s(R.string.monday) + " " + s(R.string.from) + " 9:00 " + s(R.string.to) + " 19:00"));
		assertTrue(t.contains(s(R.string.sunday) + " " + s(R.string.day_off)));
	}

	@Test
	public void job15_callStation() throws Exception {
		open(101);
		ViewGroup phones = AppRun.field(sip, "ll_phones");
		((ViewGroup) phones.getChildAt(0)).getChildAt(0).performClick();
		// Robolectric records started activities instead of launching them; the dial intent must
		// carry the first number from job13 as a tel: URI.
		Intent dial = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+380441112233", dial.getDataString());
	}

	@Test
	public void job16_addToFavourites() throws Exception {
		open(101);
		AppRun.click(sip, 10);
		assertTrue(texts().contains(s(R.string.already_in_favorites)));
		// The favourite is checked in the app's local SQLite table rather than on screen.
		// Try-with-resources closes the cursor even when an assertion fails.
		try (Cursor c = run.im.sql.getReadableDatabase().rawQuery("SELECT name, partner_id FROM favorites WHERE id = ?", new String[]{"101"})) {
			assertTrue(c.moveToFirst());
			assertEquals("Fuel Khreshchatyk", c.getString(0));
			assertEquals(1, c.getInt(1));
		}
	}

	@Test
	public void job17_readReviews() throws Exception {
		open(101);
		showReviews();
		List<String> t = AppRun.texts((View) AppRun.field(sip, "ll_comments"));
		// Order matters: each review's name comes before its text, and the leave_comment entry
		// comes last.
		assertEquals(t.toString(), List.of("Olena", "Clean place, fair prices", "Ivan", "Good service and fast", s(R.string.leave_comment)), t);
	}

	@Test
	public void job18_leaveReviewWithFacebook() throws Exception {
		open(101);
		showReviews();
		review(4, "Petro", "Nice coffee", 6);
		// The login is faked. The test pops the intent the app started for a result, checks its
		// action, and returns user_id and token extras as if the network had signed in.
		Intent login = shadowOf(run.activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LOGIN", login.getAction());
		shadowOf(run.activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-77").putExtra("token", "fb-token"));
		waitFor(() -> texts().contains("Nice coffee"));
		Store.Review r = stored("Nice coffee");
		// The saved review must carry provider "2" for this login, the user_id from the result
		// extras, and the star count and name typed into the form.
		assertEquals("2", r.provider);
		assertEquals("fb-77", r.user_id);
		assertEquals(4, r.rating);
		assertEquals("Petro", r.name);
	}

	@Test
	public void job18_otherNetworksAndCancel() throws Exception {
		open(101);
		showReviews();
		review(5, "Oksana", "Good prices", 7);
		Intent login = shadowOf(run.activity).getNextStartedActivityForResult().intent;
		assertEquals("com.vk.sdk.LOGIN", login.getAction());
		shadowOf(run.activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("user_id", "vk-5").putExtra("token", "vk-token"));
		waitFor(() -> texts().contains("Good prices"));
		assertEquals("1", stored("Good prices").provider);
		assertEquals("vk-5", stored("Good prices").user_id);

		// The Google flow needs an account registered in the shadow AccountManager before the
		// button is tapped. Its result returns only the account name, and the review is saved with
		// provider "3".
		shadowOf(AccountManager.get(run.activity)).addAccount(new Account("oksana@gmail.com", "com.google"));
		review(5, "Oksana", "Fast service", 8);
		login = shadowOf(run.activity).getNextStartedActivityForResult().intent;
		shadowOf(run.activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "oksana@gmail.com"));
		waitFor(() -> texts().contains("Fast service"));
		assertEquals("3", stored("Fast service").provider);

		// Cancelling on network buttons 6 and 8 must show error_social_network_enter each time and
		// save nothing.
		for (int network : new int[]{6, 8}) {
			review(5, "Oksana", "Cancelled text", network);
			login = shadowOf(run.activity).getNextStartedActivityForResult().intent;
			// Clearing toasts before the cancelled result ensures lastToast comes from this cancel
			// and not from an earlier step.
			ShadowToast.reset();
			shadowOf(run.activity).receiveResult(login, Activity.RESULT_CANCELED, null);
			run.idle(500);
			assertEquals(s(R.string.error_social_network_enter), AppRun.lastToast());
		}
		assertNull(stored("Cancelled text"));
	}

	@Test
	public void reviewFormRules() throws Exception {
		open(101);
		showReviews();
		// Each row holds the star, name, text and expected error string id written as text. The
		// two digit cases show that digits are refused in the name and in the review.
		String[][] cases = {
				{"0", "Petro", "Nice coffee", "" + R.string.error_incorrect_rating},
				{"3", "Pe", "Nice coffee", "" + R.string.error_name_to_short},
				{"3", "P".repeat(46), "Nice coffee", "" + R.string.error_name_to_long},
				{"3", "Petro7", "Nice coffee", "" + R.string.error_incorrect_symbols},
				{"3", "Petro", "ok", "" + R.string.error_review_to_short},
				{"3", "Petro", "a".repeat(201), "" + R.string.error_review_to_long},
				{"3", "Petro", "Nice coffee 2", "" + R.string.error_incorrect_symbols}};
		for (String[] c : cases) {
			review(Integer.parseInt(c[0]), c[1], c[2], 6);
			assertEquals(c[1] + "/" + c[2], s(Integer.parseInt(c[3])), AppRun.lastToast());
			// Robolectric gives null when no activity was started for a result, so each invalid
			// form must be rejected before any login begins. The call also consumes a started
			// intent, so each case is checked on its own.
			assertNull(shadowOf(run.activity).getNextStartedActivityForResult());
		}
	}

	@Test
	public void job19_route() throws Exception {
		open(101);
		AppRun.click(sip, 15);
		// Waits until the map holds a polyline; the route is then read from the first one's
		// private points list.
		waitFor(() -> !run.map().getPolylines().isEmpty());
		List<LatLng> points = AppRun.field(run.map().getPolylines().get(0), "points");
		// The route must start at this point within 1e-5 degrees and end at AppRun.LATITUDE; only
		// the end's latitude is checked.
		assertEquals(50.4475, points.get(0).latitude, 1e-5);
		assertEquals(30.522, points.get(0).longitude, 1e-5);
		assertEquals(AppRun.LATITUDE, points.get(points.size() - 1).latitude, 1e-5);
	}

	@Test
	public void job20_discounts() throws Exception {
		open(101);
		AppRun.click(sip, 14);
		List<String> t = texts();
		assertTrue(t.toString(), t.contains("Free coffee with every full tank"));
		assertTrue(t.stream().anyMatch(x -> x.startsWith(s(R.string.ad_actual_to) + " ")));
		// The ad id comes from the store, and the banner is cached under partner 1 with that id as
		// the file name. In ll_ad, the view with that id carries the banner ImageView as its tag.
		int ad = AppRun.server.store().station(101).ads.get(0).id;
		waitFor(() -> new File(AppSettings.getPartnerCacheFile(1, "" + ad)).length() > 0);
		ImageView banner = (ImageView) ((View) AppRun.field(sip, "ll_ad")).findViewById(ad).getTag();
		waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
		// Station 102 has no ads, so the same tab must show ad_not_found on the reused panel.
		open(102);
		AppRun.click(sip, 14);
		assertTrue(texts().contains(s(R.string.ad_not_found)));
	}

	@Test
	public void job21_closePanel() throws Exception {
		open(101);
		AppRun.click(sip, 16);
		run.idle(1000);
		// The closed position is compared with Tool.H and the open one with Tool.H minus the panel
		// height, each within one pixel.
		assertEquals(Tool.H, sip.getY(), 1);
		open(101);
		assertEquals(Tool.H - sip.getHeight(), sip.getY(), 1);
		// A drag is simulated with three ACTION_MOVE events at y 100, 150 and 400 that share one
		// time stamp and have no ACTION_DOWN. The panel must treat this downward move as a close.
		long t = SystemClock.uptimeMillis();
		for (int y : new int[]{100, 150, 400})
			sip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		run.idle(1000);
		assertEquals(Tool.H, sip.getY(), 1);
		open(101);
		// Back press must close the panel; a discount entry from the favourites screen must then
		// reopen it.
		run.activity.onBackPressed();
		run.idle(1000);
		assertEquals(Tool.H, sip.getY(), 1);
		FavoritesDiscountsTest.discounts(run).getChildAt(0).performClick(); // the loaded station again, from its discount
		run.idle(1000);
		assertEquals(Tool.H - sip.getHeight(), sip.getY(), 1);
		AppRun.click(sip, 16);
		run.idle(1000);
		// After the last close, the search field must sit Tool.px(35f) above Tool.H, within one
		// pixel.
		assertEquals(Tool.H - Tool.px(35f), ((View) AppRun.field(run.im.fragment_map, "tv_search")).getY(), 1);
	}
}
