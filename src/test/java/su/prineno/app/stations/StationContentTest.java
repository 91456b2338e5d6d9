/*
 * Exercises a partner's station ads, items, phones and reviews pages against the stubbed server
 * store. open starts the app, logs the partner in, opens one station from the list and clicks a
 * page button on its settings page. find and text then locate views by predicate or by exact
 * label, and await polls a condition and then idles. Each test acts through the pages and their
 * dialogs, then checks the screen and the store's record for station 101, or the review list for
 * 105.
 */
package su.prineno.app.stations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.Store;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.fragments.partner.RLAdSettings;
import su.prineno.app.stations.tool.CustomDialogFragment;

/** Jobs 50-62: a partner's station ads, items, phones and reviews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationContentTest {
	/**
	 * View ids of the station page's buttons, one per sub-page, passed to open as page.
	 */
	static final int ITEMS = 17, ADS = 18, PHONES = 19, REVIEWS = 20;
	AppRun run;
	FragmentPartners fp;

	/**
	 * Depth-first, pre-order search that returns the first match, the root included, or null when
	 * nothing matches.
	 */
	static View find(View v, Predicate<View> p) {
		if (p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), p);
				if (r != null) return r;
			}
		return null;
	}

	static TextView text(View root, String s) {
		// The whole text must match exactly, so a label with a suffix, such as a price with its
		// unit, is not found by its bare value.
		return (TextView) find(root, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
	}

	/** Taps the button labelled with the string res under root. */
	void tap(View root, int res) {
		// Throws NullPointerException when no view shows the label.
		text(root, run.string(res)).performClick();
		run.idle(300);
	}

	/** The ad row's switch (0), bin (1) or edit icon (2). */
	View adButton(int i) {
		// Climbs two parents up from the ad text to the row, whose second child holds the row's
		// buttons.
		return ((ViewGroup) ((ViewGroup) text(fp.rl_ads, AD).getParent().getParent()).getChildAt(1)).getChildAt(i);
	}

	/** The item row's bin (2) or edit icon (3). */
	View itemButton(int type, int i) {
		// An item is found by its type's label; its buttons sit beside the label in the same
		// parent.
		return ((ViewGroup) text(fp.rl_items, run.string(type)).getParent()).getChildAt(i);
	}

	/** Logs the partner in, opens a station and one of its pages (a station page button). */
	void open(int station, int page) throws Exception {
		run = AppRun.start();
		run.login("partner@example.com", "secret12");
		fp = run.im.fragment_partners;
		// Matches by the id in the ObjStation tag; if no such view is on screen, find returns null
		// and performClick throws.
		find(fp.getView(), v -> v.getId() == 22 && v.getTag() instanceof ObjStation && ((ObjStation) v.getTag()).id == station).performClick();
		run.idle(1000);
		AppRun.click(fp.rl_station, page);
		run.idle(1000);
	}

	/**
	 * Always station 101; noReviews opens 105 but reads no store record.
	 */
	Store.Station station() {
		return AppRun.server.store().station(101);
	}

	void await(BooleanSupplier c) throws Exception {
		run.waitFor(c, 10000);
		run.idle(500);
	}

	static View dialog(Object holder) {
		// The ad settings page keeps its picker dialog in dialog_datetime, while the items and
		// phones pages use dialog; the decor view is the root of the dialog's window.
		return ((CustomDialogFragment) AppRun.field(holder, holder instanceof RLAdSettings ? "dialog_datetime" : "dialog")).dialog.getWindow().getDecorView();
	}

	/** The confirmation dialog's ok, which acts on touch. */
	void confirm() {
		View ok = text(run.im.info_dialog.dialog.getWindow().getDecorView(), run.string(R.string.ok));
		// Sends only ACTION_UP, with zero times and position.
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		run.idle(300);
	}

	/** Answers the gallery the app opened with a 64x48 JPEG. */
	void pickBanner() throws Exception {
		// A 64x48 bitmap is written as JPEG so that the decoded banner can later be checked for
		// width 64.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff1e88e5);
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		// Gallery is given the file path before it is registered under the media authority that
		// the returned URI names.
		AppRun.Gallery.path = jpeg.getPath();
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Robolectric.setupContentProvider(AppRun.Gallery.class, "media");
		// Takes the pick intent the app started and answers it with a media content URI.
		ShadowActivity.IntentForResult pick = shadowOf(run.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		run.idle(300);
	}

	String period(long start, long end) {
		// Builds the period label the way the ads page shows it, using the app's own date format.
		return run.string(R.string.from) + " " + AppSettings.ddmmyyhhmm.format(new Date(start)) + " " + run.string(R.string.to) + " "
				+ AppSettings.ddmmyyhhmm.format(new Date(end));
	}

	static final String AD = "Free coffee with every full tank";

	// job 50
	@Test
	public void browseAds() throws Exception {
		open(101, ADS);
		Store.Ad ad = station().ads.get(0);
		List<String> texts = AppRun.texts(fp.rl_ads);
		assertEquals(run.string(R.string.add_advertistment), texts.get(0));
		assertTrue(texts.contains(AD));
		assertTrue(texts.contains(period(ad.start, ad.end)));
		// The banner loads after the page does, so the test waits for a BitmapDrawable; then the
		// cached file's size must equal the stored banner's length.
		await(() -> ((ImageView) ((ViewGroup) text(fp.rl_ads, AD).getParent()).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertEquals(ad.banner.length, new File(AppSettings.getPartnerCacheFile(1, "" + ad.id)).length());
	}

	// job 51
	@Test
	public void switchAdOff() throws Exception {
		open(101, ADS);
		adButton(0).performClick();
		// Alpha 0.5 marks a switched-off ad, matching status 0 in the store.
		await(() -> ((ViewGroup) text(fp.rl_ads, AD).getParent()).getChildAt(0).getAlpha() == 0.5f);
		assertEquals(0, station().ads.get(0).status);
	}

	// job 52
	@Test
	public void deleteAd() throws Exception {
		open(101, ADS);
		adButton(1).performClick();
		run.idle(300);
		// The confirmation text is checked in the info dialog before ok is touched.
		assertNotNull(text(run.im.info_dialog.dialog.getWindow().getDecorView(), run.string(R.string.confirm_delete_ad)));
		confirm();
		await(() -> !AppRun.texts(fp.rl_ads).contains(AD));
		assertTrue(station().ads.isEmpty());
	}

	// job 53
	@Test
	public void createAd() throws Exception {
		open(101, ADS);
		((View) text(fp.rl_ads, run.string(R.string.add_advertistment)).getParent()).performClick();
		run.idle(1000);
		// View 1 starts the gallery pick that pickBanner answers, view 5 opens the date dialog
		// confirmed with ok, and view 7 saves.
		AppRun.click(fp.rl_ad_settings, 1);
		pickBanner();
		((EditText) AppRun.field(fp.rl_ad_settings, "et_ad_text")).setText("Car wash as a gift");
		AppRun.click(fp.rl_ad_settings, 5);
		run.idle(500);
		tap(dialog(fp.rl_ad_settings), R.string.ok);
		AppRun.click(fp.rl_ad_settings, 7);
		await(() -> AppRun.texts(fp.rl_ads).contains("Car wash as a gift"));
		// The new ad comes second, after the seeded one.
		Store.Ad ad = station().ads.get(1);
		assertEquals("Car wash as a gift", ad.text);
		// Confirming the date dialog unchanged gives a period of 60,000 ms, one minute.
		assertEquals(60000, ad.end - ad.start);
		assertEquals(64, android.graphics.BitmapFactory.decodeByteArray(ad.banner, 0, ad.banner.length).getWidth());
		assertTrue(AppRun.texts(fp.rl_ads).contains(period(ad.start, ad.end)));
	}

	void editAd() throws Exception {
		open(101, ADS);
		adButton(2).performClick();
		run.idle(1000);
	}

	// job 54
	@Test
	public void changeBanner() throws Exception {
		editAd();
		// The array is kept by reference, so the wait ends when the store holds a different array,
		// whatever its content.
		byte[] old = station().ads.get(0).banner;
		AppRun.click(fp.rl_ad_settings, 1);
		pickBanner();
		await(() -> station().ads.get(0).banner != old);
		Store.Ad ad = station().ads.get(0);
		ImageView iv = AppRun.field(fp.rl_ad_settings, "iv_ad_image");
		await(() -> new File(AppSettings.getPartnerCacheFile(1, "" + ad.id)).length() == ad.banner.length);
		// The settings page's banner_data_size must match the number of uploaded bytes.
		assertEquals(ad.banner.length, fp.rl_ad_settings.ad.banner_data_size);
		assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}

	// job 55
	@Test
	public void editAdText() throws Exception {
		editAd();
		EditText et = AppRun.field(fp.rl_ad_settings, "et_ad_text");
		assertEquals(AD, et.getText().toString());
		et.setText("Free tea");
		// View 2 saves the edited text on its own.
		AppRun.click(fp.rl_ad_settings, 2);
		await(() -> AppRun.texts(fp.rl_ads).contains("Free tea"));
		assertEquals("Free tea", et.getText().toString());
		assertEquals("Free tea", station().ads.get(0).text);
	}

	// job 56
	@Test
	public void changeAdPeriod() throws Exception {
		editAd();
		long start = station().ads.get(0).start;
		AppRun.click(fp.rl_ad_settings, 6);
		run.idle(500);
		NumberPicker year = AppRun.field(fp.rl_ad_settings, "np_year");
		// Only the end year moves one ahead; start is read beforehand so that the expected label
		// can be built from both ends.
		year.setValue(year.getValue() + 1);
		tap(dialog(fp.rl_ad_settings), R.string.ok);
		// The expected end is read from the settings page's ad after ok rather than computed.
		long end = fp.rl_ad_settings.ad.end_time;
		await(() -> AppRun.texts(fp.rl_ads).contains(period(start, end)));
		assertEquals(end, station().ads.get(0).end);
		assertEquals(AppSettings.ddmmyyhhmm.format(new Date(end)), ((TextView) AppRun.field(fp.rl_ad_settings, "tv_end")).getText().toString());
	}

	// jobs 53, 55: an ad needs a period and a banner or text
	@Test
	public void adRules() throws Exception {
		open(101, ADS);
		((View) text(fp.rl_ads, run.string(R.string.add_advertistment)).getParent()).performClick();
		run.idle(1000);
		((EditText) AppRun.field(fp.rl_ad_settings, "et_ad_text")).setText("No period");
		// Text without a period is refused for the period; then a period without text or banner is
		// refused for missing info, and after idling the store still holds only the seeded ad.
		AppRun.click(fp.rl_ad_settings, 7);
		assertEquals(run.string(R.string.incorrect_ad_timeout), AppRun.lastToast());
		((EditText) AppRun.field(fp.rl_ad_settings, "et_ad_text")).setText("");
		AppRun.click(fp.rl_ad_settings, 5);
		run.idle(500);
		tap(dialog(fp.rl_ad_settings), R.string.ok);
		AppRun.click(fp.rl_ad_settings, 7);
		assertEquals(run.string(R.string.incorrect_ad_info), AppRun.lastToast());
		run.idle(1000);
		assertEquals(1, station().ads.size());
	}

	Spinner itemDialog(View open) {
		open.performClick();
		run.idle(500);
		return AppRun.field(fp.rl_items, "dialog_spinner");
	}

	void saveItem(String price) {
		((EditText) AppRun.field(fp.rl_items, "dialog_price")).setText(price);
		run.idle(300);
		tap(dialog(fp.rl_items), R.string.ok);
	}

	Store.Item item(int type) {
		for (Store.Item it : station().items) if (it.type == type) return it;
		return null;
	}

	// job 57
	@Test
	public void addItem() throws Exception {
		open(101, ITEMS);
		// Spinner position 2 gives item_3 and type 3, and position 3 gives type 4, so positions
		// run one below the types.
		itemDialog(fp.rl_items.findViewById(1)).setSelection(2);
		saveItem("49.5");
		await(() -> text(fp.rl_items, run.string(R.string.item_3)) != null);
		// The price is shown as entered, followed by the hryvnia label, and stored as 49.5f.
		assertNotNull(text(fp.rl_items, "49.5 " + run.string(R.string.hryvnia)));
		assertEquals(49.5f, item(3).price, 0);
	}

	// job 58
	@Test
	public void editItem() throws Exception {
		open(101, ITEMS);
		itemDialog(itemButton(R.string.item_2, 3)).setSelection(3);
		saveItem("56");
		await(() -> text(fp.rl_items, run.string(R.string.item_4)) != null);
		assertNotNull(text(fp.rl_items, "56 " + run.string(R.string.hryvnia)));
		// Editing replaces the type: type 2 is gone and type 4 holds the new price.
		assertNull(item(2));
		assertEquals(56f, item(4).price, 0);
	}

	// job 59
	@Test
	public void deleteItem() throws Exception {
		open(101, ITEMS);
		itemButton(R.string.item_5, 2).performClick();
		await(() -> text(fp.rl_items, run.string(R.string.item_5)) == null);
		assertNull(item(5));
		// Two of the three seeded items remain.
		assertEquals(2, station().items.size());
	}

	// jobs 57, 58: an item type once per station, a price above 0
	@Test
	public void itemRules() throws Exception {
		open(101, ITEMS);
		// Position 0 picks type 1, which already exists; position 5, type 6, is refused for price
		// 0 and later for an empty price; editing item 5 to position 1, type 2, is refused because
		// that type exists.
		itemDialog(fp.rl_items.findViewById(1)).setSelection(0);
		saveItem("50");
		assertEquals(run.string(R.string.error_item_alredy_exist), AppRun.lastToast());
		((Spinner) AppRun.field(fp.rl_items, "dialog_spinner")).setSelection(5);
		saveItem("0");
		assertEquals(run.string(R.string.error_item_price), AppRun.lastToast());
		tap(dialog(fp.rl_items), R.string.cancel);
		itemDialog(itemButton(R.string.item_5, 3)).setSelection(1);
		saveItem("50");
		assertEquals(run.string(R.string.error_item_alredy_exist), AppRun.lastToast());
		((Spinner) AppRun.field(fp.rl_items, "dialog_spinner")).setSelection(5);
		saveItem("");
		assertEquals(run.string(R.string.error_item_price), AppRun.lastToast());
		run.idle(1000);
		// Still three items and no type 6 after idling, so none of the refused saves changed the
		// store.
		assertEquals(3, station().items.size());
		assertNull(item(6));
	}

	void savePhone(String number, int type) {
		((EditText) AppRun.field(fp.rl_phones, "et_dialog_number")).setText(number);
		((Spinner) AppRun.field(fp.rl_phones, "dialog_spinner")).setSelection(type);
		run.idle(300);
		tap(dialog(fp.rl_phones), R.string.save);
	}

	Store.Phone phone(String number) {
		for (Store.Phone p : station().phones) if (p.number.equals(number)) return p;
		return null;
	}

	// job 60
	@Test
	public void addPhone() throws Exception {
		open(101, PHONES);
		// View 4 opens the new-phone dialog.
		AppRun.click(fp.rl_phones, 4);
		run.idle(500);
		savePhone("+380501234567", 2);
		await(() -> text(fp.rl_phones, "+380501234567") != null);
		assertEquals(2, phone("+380501234567").type);
	}

	// job 61
	@Test
	public void editAndDeletePhone() throws Exception {
		open(101, PHONES);
		((View) text(fp.rl_phones, "+380671112233").getParent()).performClick();
		run.idle(500);
		savePhone("+380679998877", 3);
		await(() -> text(fp.rl_phones, "+380679998877") != null);
		assertEquals(3, phone("+380679998877").type);
		((View) text(fp.rl_phones, "+380679998877").getParent()).performClick();
		run.idle(500);
		tap(dialog(fp.rl_phones), R.string.delete);
		await(() -> text(fp.rl_phones, "+380679998877") == null);
		assertNotNull(text(fp.rl_phones, "+380441112233"));
		// Only +380441112233 remains of the two seeded numbers.
		assertEquals(1, station().phones.size());
	}

	// job 60: a bad number is refused
	@Test
	public void phoneRule() throws Exception {
		open(101, PHONES);
		AppRun.click(fp.rl_phones, 4);
		run.idle(500);
		// 12ab is refused with a toast, and after idling the store still keeps its two phones.
		savePhone("12ab", 0);
		assertEquals(run.string(R.string.error_incorrect_phone), AppRun.lastToast());
		run.idle(1000);
		assertEquals(2, station().phones.size());
	}

	// job 62
	@Test
	public void readReviews() throws Exception {
		open(101, REVIEWS);
		// Waits for one review's text, then checks that the reviewers' names and another review's
		// text are shown as well.
		await(() -> text(fp.rl_reviews, "Good service and fast") != null);
		List<String> texts = AppRun.texts(fp.rl_reviews);
		assertTrue(texts.containsAll(List.of("Ivan", "Olena", "Clean place, fair prices")));
	}

	// job 62: a station with no reviews
	@Test
	public void noReviews() throws Exception {
		open(105, REVIEWS);
		// Station 105 shows the no_reviews label.
		await(() -> text(fp.rl_reviews, run.string(R.string.no_reviews)) != null);
	}
}
