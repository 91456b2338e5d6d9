/*
 * Drives a partner's station list and the RLStation settings page end to end against the stubbed
 * server store. login starts the app, signs in, and caches the partners fragment and its station
 * page. The helpers find list rows by their text, click views by id, and idle the looper so that
 * animations and requests can settle. Each test acts through the UI, then checks both the screen
 * and the store's station records, polling with waitFor wherever a server reply is awaited.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.prineno.app.stations.AppRun.click;
import static su.prineno.app.stations.AppRun.field;
import static su.prineno.app.stations.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.fragments.partner.RLStation;
import su.prineno.app.stations.tool.AnimatorProperty;

/** Jobs 39-49: a partner's stations list and the station settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PartnerStationsTest {
	/**
	 * run, fp and st are set by login; every test calls login first, because all the helpers read
	 * these fields.
	 */
	AppRun run;
	FragmentPartners fp;
	RLStation st;

	void login(String email, String pass) throws Exception {
		run = AppRun.start();
		run.login(email, pass);
		fp = run.im.fragment_partners;
		st = fp.rl_station;
	}

	/**
	 * Reads the store's current record, so each call sees any change the app has sent since the
	 * last read.
	 */
	Store.Station station(int id) {
		return AppRun.server.store().station(id);
	}

	ListView list() {
		// Idles first, so a reload triggered by the previous action has filled the list before its
		// children are read.
		run.idle(500);
		return field(fp, "list_stations");
	}

	/** The list item showing this text. */
	ViewGroup item(String text) {
		// Only the list's attached children are scanned, so a row scrolled out of view is not
		// found and the test fails with an AssertionError.
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) return (ViewGroup) list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	ViewGroup row(String name) {
		// The row body is the item's first child. Its children are used by index below: 0 is the
		// content whose alpha marks the status, 1 opens the settings, and 2 holds the slider.
		return (ViewGroup) item(name).getChildAt(0);
	}

	void add() {
		// The add row is matched by the add and add_gas_station strings joined with a space, as
		// the list shows it.
		item(run.string(R.string.add) + " " + run.string(R.string.add_gas_station)).performClick();
	}

	void tab(String bar) {
		((View) field(fp, bar)).performClick();
	}

	ImageView slider(String name) {
		return (ImageView) ((ViewGroup) row(name).getChildAt(2)).getChildAt(1);
	}

	boolean shows(ImageView iv, int res) {
		// Drawables inflated from the same resource share a ConstantState, so comparing the states
		// matches the slider's current image to a resource id.
		return iv.getDrawable().getConstantState().equals(run.activity.getDrawable(res).getConstantState());
	}

	boolean shown(Object anim) {
		// A started AnimatorProperty is taken to mean that its page is shown.
		return ((AnimatorProperty) anim).isStart();
	}

	void open(String bar, String name) throws Exception {
		tab(bar);
		// Opens a station's settings by switching to the type tab and clicking the row's second
		// child, then idles past the animation.
		row(name).getChildAt(1).performClick();
		run.idle(600);
		assertTrue(shown(st.anim));
	}

	void tap(int id) {
		// Clicks a view by id inside the station page and gives the UI a moment to react.
		click(st, id);
		run.idle(100);
	}

	void touch(View v) {
		// Sends a bare ACTION_UP at 0,0, because the confirmation ok here is driven by a touch
		// event rather than by performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		run.idle(500);
	}

	String toast() {
		return AppRun.lastToast();
	}

	@Test
	public void browseOwnStationsByType() throws Exception {
		login("partner@example.com", "secret12");
		assertTrue(shown(field(fp, "anim_staion_list")));
		List<String> rows = texts(list());
		// Olimpiiska must be present and must come before Khreshchatyk in the list.
		assertTrue(rows.toString(), rows.indexOf("Fuel Olimpiiska") >= 0 && rows.indexOf("Fuel Olimpiiska") < rows.indexOf("Fuel Khreshchatyk"));
		assertTrue(rows.contains("Khreshchatyk St 15, Kyiv"));
		assertTrue(rows.contains(run.string(R.string.add) + " " + run.string(R.string.add_gas_station)));
		assertFalse(rows.contains("Auto Repair Podil"));
		// Khreshchatyk shows slider1 and Olimpiiska shows slider2 with its content at half alpha;
		// switchStationOn shows that turning Olimpiiska on changes it to slider1 at full alpha
		// with status 1.
		assertTrue(shows(slider("Fuel Khreshchatyk"), R.drawable.slider1));
		assertTrue(shows(slider("Fuel Olimpiiska"), R.drawable.slider2));
		assertEquals(0.5f, row("Fuel Olimpiiska").getChildAt(0).getAlpha(), 0);
		// The repair tab switches the list to repair stations only.
		tab("ll_bottom_station_repair");
		rows = texts(list());
		assertTrue(rows.contains("Auto Repair Podil"));
		assertFalse(rows.contains("Fuel Khreshchatyk"));
	}

	@Test
	public void addStation() throws Exception {
		login("partner@example.com", "secret12");
		// The count is taken before adding, so the new station is the store record at that index.
		int count = AppRun.server.store().stations.size();
		add();
		// Waits until the settings page holds the created station, then idles for its animation.
		run.waitFor(() -> field(st, "obj_station") != null, 5000);
		run.idle(600);
		Store.Station s = AppRun.server.store().stations.get(count);
		assertEquals(1, s.partner_id);
		assertEquals(1, s.type);
		assertTrue(shown(st.anim));
		assertEquals(s.id, ((ObjStation) field(st, "obj_station")).id);
		assertEquals(4, list().getChildCount());
	}

	@Test
	public void addStationOpensAccountUntilItIsComplete() throws Exception {
		login("new@example.com", "secret56");
		click(run.activity.getWindow().getDecorView(), 35);
		run.idle(600);
		// After the click and the idle, the station list must be showing before add is tried.
		assertTrue(shown(field(fp, "anim_staion_list")));
		add();
		// The refusal arrives as a server message code, so its localised text is resolved with
		// MessageCode.get and awaited as a toast.
		run.waitFor(() -> MessageCode.get(run.activity, (short) 156).equals(toast()), 5000);
		run.idle(600);
		assertTrue(shown(field(fp, "anim_account")));
		// The store still holds five stations, so no station was added.
		assertEquals(5, AppRun.server.store().stations.size());
	}

	@Test
	public void switchStationOn() throws Exception {
		login("partner@example.com", "secret12");
		slider("Fuel Olimpiiska").performClick();
		// Polls until the slider image changes, then checks that the stored status and the row
		// alpha followed.
		run.waitFor(() -> shows(slider("Fuel Olimpiiska"), R.drawable.slider1), 5000);
		assertEquals(1, station(105).status);
		assertEquals(1f, row("Fuel Olimpiiska").getChildAt(0).getAlpha(), 0);
	}

	@Test
	public void openStationSettings() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		List<String> page = texts(st);
		assertTrue(page.contains("Fuel Khreshchatyk"));
		assertTrue(page.contains("Khreshchatyk St 15, Kyiv"));
		assertNotNull(((ImageView) field(st, "iv_cafe")).getDrawable());
		assertNotNull(((ImageView) field(st, "iv_wifi")).getDrawable());
		assertNotNull(((ImageView) field(st, "iv_bank")).getDrawable());
		// This station has icons for cafe, wifi and bank, but none for the toilet.
		assertNull(((ImageView) field(st, "iv_toilet")).getDrawable());
		((View) field(fp, "tv_station_bar")).performClick();
		// The back press closes the settings page, so its animation is no longer started.
		run.activity.onBackPressed();
		run.idle(600);
		assertFalse(shown(st.anim));
	}

	@Test
	public void renameStation() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		((EditText) field(st, "et_station_name")).setText("Fuel Center");
		// Waits for the list to show the new name, then checks that the store and the name field
		// both hold it.
		tap(RLStation.button_save_name);
		run.waitFor(() -> texts(list()).contains("Fuel Center"), 5000);
		assertEquals("Fuel Center", station(101).name);
		assertEquals("Fuel Center", ((EditText) field(st, "et_station_name")).getText().toString());
	}

	@Test
	public void setStationAddressWithPlacePicker() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		((View) field(st, "tv_station_address")).performClick();
		// Tapping the address starts an activity for result; the test takes its intent and answers
		// it with a place that carries name, address and coordinates.
		run.waitFor(() -> shadowOf(run.activity).peekNextStartedActivityForResult() != null, 5000);
		Intent picker = shadowOf(run.activity).getNextStartedActivityForResult().intent;
		Intent place = new Intent().putExtra("name", "Pharmacy").putExtra("address", "Khreshchatyk St 1, Kyiv")
				.putExtra("latitude", 50.4500).putExtra("longitude", 30.5230);
		shadowOf(run.activity).receiveResult(picker, Activity.RESULT_OK, place);
		// Two waits: first for the store's address, then for the settings page to display it.
		run.waitFor(() -> "Khreshchatyk St 1, Kyiv".equals(station(101).address), 5000);
		run.waitFor(() -> texts(st).contains("Khreshchatyk St 1, Kyiv"), 5000);
		assertEquals(50.45, station(101).latitude, 1e-9);
		// The partner's own address stays the same on both sides, so the station address update
		// leaves the partner record alone.
		assertEquals("Khreshchatyk St 22, Kyiv", fp.obj_partner.address);
		assertEquals("Khreshchatyk St 22, Kyiv", AppRun.server.store().partner(1).address);
	}

	@Test
	public void toggleAdditionalServices() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		tap(14);
		// Each tap waits for its icon to change before the next one, so the two updates reach the
		// store one after the other.
		run.waitFor(() -> ((ImageView) field(st, "iv_toilet")).getDrawable() != null, 5000);
		tap(11);
		run.waitFor(() -> ((ImageView) field(st, "iv_cafe")).getDrawable() == null, 5000);
		assertEquals(14, station(101).specification);
	}

	@Test
	public void chooseScheduleType() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		View block = field(st, "ll_schedule");
		// The collapsed height of the schedule block is the baseline for both checks.
		int closed = block.getLayoutParams().height;
		// Choosing the customizable schedule gives the station a schedule, grows the block and
		// shows 8:00 to 20:00; choosing around the clock clears it and restores the collapsed
		// height.
		tap(22);
		run.waitFor(() -> selected("iv_rb_customizable_graph"), 5000);
		run.idle(500);
		assertNotNull(station(101).schedule);
		assertTrue(block.getLayoutParams().height > closed);
		String from8to20 = run.string(R.string.from) + " 8:00 " + run.string(R.string.to) + " 20:00";
		assertTrue(texts(block).contains(from8to20));
		tap(21);
		run.waitFor(() -> selected("iv_rb_around_the_clock"), 5000);
		run.idle(500);
		assertNull(station(101).schedule);
		assertEquals(closed, block.getLayoutParams().height);
	}

	boolean selected(String radio) {
		// A radio counts as selected when its bitmap is the very Template.selector_1 instance,
		// compared by reference.
		return ((BitmapDrawable) ((ImageView) field(st, radio)).getDrawable()).getBitmap() == Template.selector_1;
	}

	void turn(String picker, int value) {
		// Sets the picker and then calls its change listener by hand, read from the private
		// mOnValueChangeListener field, because setValue does not notify the listener.
		NumberPicker np = field(st, picker);
		int old = np.getValue();
		np.setValue(value);
		((NumberPicker.OnValueChangeListener) field(np, "mOnValueChangeListener")).onValueChange(np, old, value);
	}

	@Test
	public void setOneDaysHours() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_repair", "Auto Repair Podil");
		// Each day stores a from/to pair of milliseconds since midnight, so Tuesday uses days[2]
		// and days[3]: 10 h is 36,000,000, and 18:30 is 64,800,000 + 1,800,000 = 66,600,000.
		tap(RLStation.tuesday);
		View dialog = ((TextView) field(st, "tv_dialog_weekday")).getRootView();
		assertTrue(texts(dialog).contains(run.string(R.string.tuesday_)));
		turn("np_dialog_time_from_hour", 10);
		turn("np_dialog_time_to_hour", 18);
		turn("np_dialog_time_to_min", 30);
		click(dialog, 26);
		run.waitFor(() -> texts(st).contains(run.string(R.string.from) + " 10:00 " + run.string(R.string.to) + " 18:30"), 5000);
		assertEquals(10 * 3600000, station(102).schedule.days[2]);
		assertEquals(18 * 3600000 + 30 * 60000, station(102).schedule.days[3]);
		tap(RLStation.sunday);
		dialog = ((TextView) field(st, "tv_dialog_weekday")).getRootView();
		// After view 23 is clicked, the end hour reads 23, and Sunday's stored end in days[13] is
		// 86,400,000 - 60,000, one minute before midnight.
		click(dialog, 23);
		turn("np_dialog_time_from_hour", 9);
		assertEquals(23, ((NumberPicker) field(st, "np_dialog_time_to_hour")).getValue());
		click(dialog, 26);
		run.waitFor(() -> station(102).schedule.days[13] == 86400000 - 60000, 5000);
		assertEquals(9 * 3600000, station(102).schedule.days[12]);
	}

	@Test
	public void deleteStation() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Olimpiiska");
		// The delete is confirmed through the info dialog's ok by touch; the row then leaves the
		// list and the store no longer has station 105.
		tap(16);
		TextView ok = field(run.im.info_dialog, "ok");
		assertTrue(texts(ok.getRootView()).contains(run.string(R.string.confirm_delete_station)));
		touch(ok);
		run.waitFor(() -> !texts(list()).contains("Fuel Olimpiiska"), 5000);
		assertTrue(shown(field(fp, "anim_staion_list")));
		assertNull(station(105));
	}

	@Test
	public void openPhonesItemsAdsAndReviews() throws Exception {
		login("partner@example.com", "secret12");
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		// The station page is reopened before each button, so each sub-page is opened from it.
		tap(19);
		run.idle(500);
		assertTrue(shown(fp.rl_phones.anim));
		assertTrue(texts(fp.rl_phones).contains("+380441112233"));
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		tap(17);
		run.idle(500);
		assertTrue(shown(fp.rl_items.anim));
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		tap(18);
		run.idle(500);
		assertTrue(shown(fp.rl_ads.anim));
		open("ll_bottom_station_fuel", "Fuel Khreshchatyk");
		tap(20);
		// Reviews are awaited because they appear only some time after the tap.
		run.waitFor(() -> texts(fp.rl_reviews).contains("Good service and fast"), 5000);
		run.idle(500);
		assertTrue(shown(fp.rl_reviews.anim));
	}

	@Test
	public void stationNameAndTyreItemRules() throws Exception {
		login("wash@example.com", "secret34");
		// This partner's tyre station refuses item management with a toast and keeps the items
		// page closed.
		open("ll_bottom_station_tire", "Tyre Service Lukianivka");
		tap(17);
		assertEquals(run.string(R.string.management_not_available), toast());
		assertFalse(shown(fp.rl_items.anim));
		((EditText) field(st, "et_station_name")).setText("AB");
		tap(RLStation.button_save_name);
		assertEquals(run.string(R.string.error_invalid_station_title), toast());
		// Resets the toasts so that the next check sees the toast from the view 15 tap, not the
		// one left by the name save.
		ShadowToast.reset();
		tap(15);
		assertEquals(run.string(R.string.error_invalid_station_title), toast());
		// After the second refused attempt the page stays open and the stored name is unchanged.
		run.idle(1000);
		assertTrue(shown(st.anim));
		assertEquals("Tyre Service Lukianivka", station(104).name);
	}
}
