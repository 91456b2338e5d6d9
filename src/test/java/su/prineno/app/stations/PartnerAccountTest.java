/*
 * Robolectric tests of the partner side: opening login and registration from the side menu,
 * logging in by email or social sign-in, registering and confirming a code, editing the account
 * page and logging out. setUp starts a fresh AppRun for each test and keeps its partner fragment
 * in fp. The helpers tap views by id, type into EditTexts looked up by field name, and answer
 * activities started for a result through the shadow activity. Which page is showing is read from
 * the fragment's AnimatorProperty fields. Results are checked both on screen and in the stub
 * server's Store.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.prineno.app.stations.fragments.partner.FragmentPartners.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.Store;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.tool.AnimatorProperty;

/** Jobs 3 and 27-38: partner login, registration, account page and logout, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PartnerAccountTest {
	AppRun run;
	FragmentPartners fp;

	@Before
	public void setUp() throws Exception {
		run = AppRun.start();
		fp = run.im.fragment_partners;
	}

	// helpers shared with PartnerRulesTest

	boolean shown(String anim) {
		// A page counts as shown once its AnimatorProperty field has started.
		return ((AnimatorProperty) AppRun.field(fp, anim)).isStart();
	}

	View page() {
		return fp.getView();
	}

	/** Opens the side menu and taps an item; returns the menu's texts as seen before the tap. */
	List<String> menu(int item) {
		run.im.side_menu.move();
		run.idle(500);
		ViewGroup drawer = AppRun.field(run.im.side_menu, "drawer_layout");
		List<String> texts = labels(drawer.getChildAt(1), new java.util.ArrayList<>());
		// Item 0 taps nothing and moves the menu again to close it. Either way, the labels are
		// read while the menu is open.
		if (item != 0) AppRun.click(drawer.getChildAt(1), item);
		else run.im.side_menu.move();
		run.idle(800);
		return texts;
	}

	/** The menu's item labels (the drawer may not be laid out as open under Robolectric). */
	static List<String> labels(View v, List<String> out) {
		// Depth-first walk that adds every TextView's text. Buttons and edit fields extend
		// TextView, so their texts are taken in too.
		if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) labels(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	void type(String field, String text) {
		((EditText) AppRun.field(fp, field)).setText(text);
	}

	void tap(int id) {
		AppRun.click(page(), id);
		run.idle(500);
	}

	/** Answers the screen the app started for a result (sign-in, picker), as the user would. */
	void answer(Intent data) throws InterruptedException {
		ShadowActivity sa = shadowOf(run.activity);
		// Waits up to 5 s for the app to start an activity for a result. It then hands that
		// request back with RESULT_OK and the given data.
		run.waitFor(() -> sa.peekNextStartedActivityForResult() != null, 5000);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	static Intent signIn(String user) {
		// A sign-in result: user_id, plus a token built as token- followed by the user.
		return new Intent().putExtra("user_id", user).putExtra("token", "token-" + user);
	}

	static final String GOOGLE = "partner.gp@gmail.com";

	/** Puts a Google account on the device; returns its account id, as Google gives it. */
	static String googleAccount() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Adds the account to the shadow AccountManager under type com.google, then asks
		// GoogleAuthUtil for its id.
		shadowOf(AccountManager.get(app)).addAccount(new Account(GOOGLE, "com.google"));
		return com.google.android.gms.auth.GoogleAuthUtil.getAccountId(app, GOOGLE);
	}

	/** Taps a social icon and answers its sign-in: Facebook and VK with a user, Google with the picked account. */
	void social(int button, String user) throws InterruptedException {
		tap(button);
		// Google buttons are answered with the account name under KEY_ACCOUNT_NAME; the others get
		// signIn(user).
		answer(button == button_login_gp || button == button_registration_gp
				? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE) : signIn(user));
	}

	void register(String email, String pass) {
		menu(SideMenu.BUTTON_PARTNER_LOGIN);
		tap(button_registration);
		type("et_registration_email", email);
		type("et_registration_password", pass);
		// Ends at the submit tap; callers wait for the confirm page themselves.
		tap(button_registration_data);
	}

	Store.Partner partner(int id) {
		return AppRun.server.store().partner(id);
	}

	void account(String email, String pass) throws InterruptedException {
		run.login(email, pass);
		menu(SideMenu.BUTTON_PARTNER_ACCOUNT);
	}

	void await(java.util.function.BooleanSupplier c) throws InterruptedException {
		// Polls for up to 10 s, then idles 500 ms so the page finishes reacting.
		run.waitFor(c, 10000);
		run.idle(500);
	}

	// job 27
	@Test
	public void opensLoginOrRegistrationFromTheMenu() {
		// Before any login, the drawer offers the partner item, and the page opens on its welcome
		// screen.
		assertTrue(menu(SideMenu.BUTTON_PARTNER_LOGIN).contains(run.string(R.string.side_bar_partner)));
		assertTrue(shown("anim_welcome"));
		assertTrue(AppRun.texts(page()).contains(run.string(R.string.to_partners)));
		tap(button_login);
		assertTrue(shown("anim_login"));
		menu(SideMenu.BUTTON_PARTNER_LOGIN);
		tap(button_registration);
		assertTrue(shown("anim_registration"));
	}

	// job 28
	@Test
	public void logsInWithEmailAndPassword() throws Exception {
		run.login("partner@example.com", "secret12");
		// After login the menu carries the account, stations and logout items, and the email is
		// kept in shared preferences.
		assertTrue(menu(0).containsAll(List.of(run.string(R.string.side_bar_partner_account),
				run.string(R.string.side_bar_partner_stations), run.string(R.string.side_bar_partner_logout))));
		assertTrue(shown("anim_staion_list"));
		assertEquals("partner@example.com", run.im.sp.getString("email", null));
	}

	// job 29
	@Test
	public void logsInWithFacebookVkAndGoogle() throws Exception {
		String[] users = {"fb-100", "vk-200", googleAccount()};
		int[] buttons = {button_login_fb, button_login_vk, button_login_gp};
		// Each pass seeds a partner with id 9000 + i and login_type 2 + i, paired in array order
		// with the Facebook, VK and Google buttons. Its account is the user that the matching
		// sign-in answer carries.
		for (int i = 0; i < 3; i++) {
			Store.Partner p = new Store.Partner();
			p.id = 9000 + i;
			p.login_type = (byte) (2 + i);
			p.account = users[i];
			p.title = "Social Partner " + i;
			AppRun.server.store().partners.add(p);
			menu(SideMenu.BUTTON_PARTNER_LOGIN);
			tap(button_login);
			social(buttons[i], users[i]);
			// Waits for selector_client to turn false. Logging out at the end of each pass lets
			// the next pass start from the login page.
			await(() -> !run.im.selector_client);
			assertTrue(shown("anim_account"));
			assertTrue(AppRun.texts(page()).contains(p.title));
			menu(SideMenu.BUTTON_PARTNER_LOGOUT);
		}
	}

	// job 30
	@Test
	public void registersWithEmailAndPassword() throws Exception {
		register("fresh@example.com", "fresh123");
		await(() -> shown("anim_registration_confirm"));
		assertTrue(AppRun.texts(page()).contains(run.string(R.string.code_send_to_email)));
		// The stub server keeps the activation code keyed by the email.
		assertTrue(AppRun.server.store().activation_codes.containsKey("fresh@example.com"));
	}

	// job 31
	@Test
	public void registersWithFacebookVkAndGoogle() throws Exception {
		String[] users = {"fb-300", "vk-400", googleAccount()};
		int[] buttons = {button_registration_fb, button_registration_vk, button_registration_gp};
		for (int i = 0; i < 3; i++) {
			menu(SideMenu.BUTTON_PARTNER_LOGIN);
			tap(button_registration);
			social(buttons[i], users[i]);
			// users[i] is copied to a local because a lambda can capture only effectively final
			// variables. The code is keyed by the social user, which for Google is the account id.
			String user = users[i];
			await(() -> AppRun.server.store().activation_codes.containsKey(user) && shown("anim_registration_confirm"));
		}
	}

	// job 32
	@Test
	public void confirmsTheRegistrationCodeAndIsLoggedIn() throws Exception {
		register("fresh@example.com", "fresh123");
		await(() -> shown("anim_registration_confirm"));
		// The code is read from the store and typed in.
		type("et_code", AppRun.server.store().activation_codes.get("fresh@example.com"));
		tap(button_registration_check_code);
		await(() -> !run.im.selector_client);
		assertTrue(shown("anim_account"));
		assertTrue(AppRun.texts(page()).contains("fresh@example.com"));
		assertTrue(menu(0).contains(run.string(R.string.side_bar_partner_logout)));
	}

	static int center(ImageView view) {
		// Returns the colour of the image bitmap's middle pixel, e.g. (400, 300) for 800 by 600.
		// It returns 0 when the drawable is not a BitmapDrawable, and 0 fails the red check.
		if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	// job 33
	@Test
	public void uploadsTheCompanyLogo() throws Exception {
		File jpeg = new File(run.activity.getCacheDir(), "photo.jpg");
		// An all-red 800 by 600 JPEG at quality 90, served by the Gallery provider under the
		// authority media.
		Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AppRun.Gallery.path = jpeg.getPath();
		Robolectric.setupContentProvider(AppRun.Gallery.class, "media");
		account("partner@example.com", "secret12");
		byte[] seeded = partner(1).logo;
		ImageView logo = AppRun.field(fp, "iv_logo");
		ViewGroup ll = (ViewGroup) logo.getParent();
		// The logo-picking control is the view right after iv_logo in its parent.
		ll.getChildAt(ll.indexOfChild(logo) + 1).performClick();
		assertEquals("content://media/external/images/media", shadowOf(run.activity).peekNextStartedActivityForResult().intent.getDataString());
		answer(new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Done when the partner's stored logo array is replaced (compared by reference) and the
		// shown image is red at its centre. The checks use thresholds rather than exact values
		// because JPEG is lossy.
		await(() -> partner(1).logo != seeded && Color.red(center(logo)) > 200 && Color.blue(center(logo)) < 60);
	}

	// job 34
	@Test
	public void savesTheCompanyName() throws Exception {
		account("partner@example.com", "secret12");
		type("et_partner_title", "Kyiv Fuel Plus");
		View save = AppRun.field(fp, "tv_save_title");
		// Editing the title reveals its save control. After saving, the control is hidden again
		// while the field stays enabled.
		assertEquals(View.VISIBLE, save.getVisibility());
		tap(button_save_title);
		await(() -> "Kyiv Fuel Plus".equals(partner(1).title) && save.getVisibility() == View.INVISIBLE);
		assertTrue(((View) AppRun.field(fp, "et_partner_title")).isEnabled());
	}

	// job 35
	@Test
	public void setsTheCompanyAddressWithThePlacePicker() throws Exception {
		// Logging in with this account lands straight on the account page; in the store it is
		// partner 3.
		run.login("new@example.com", "secret56");
		assertTrue(shown("anim_account"));
		((View) AppRun.field(fp, "tv_address")).performClick();
		// The picker's answer carries a name, an address and coordinates. The address must then
		// appear on the page and in the store.
		answer(new Intent().putExtra("name", "Office").putExtra("address", "Instytutska St 5, Kyiv")
				.putExtra("latitude", 50.447).putExtra("longitude", 30.531));
		await(() -> AppRun.texts(page()).contains("Instytutska St 5, Kyiv"));
		assertEquals("Instytutska St 5, Kyiv", partner(3).address);
	}

	// job 36
	@Test
	public void savesTheCompanyEmail() throws Exception {
		account("partner@example.com", "secret12");
		type("et_partner_email", "office@kyivfuel.com");
		tap(button_save_email);
		View save = AppRun.field(fp, "tv_save_email");
		await(() -> "office@kyivfuel.com".equals(partner(1).email) && save.getVisibility() == View.INVISIBLE);
	}

	// job 37
	@Test
	public void addsEditsAndDeletesCompanyPhones() throws Exception {
		account("partner@example.com", "secret12");
		ViewGroup phones = AppRun.field(fp, "ll_partner_phones");
		// The phone dialog is taken as the parent of its number field, and its buttons are clicked
		// within it.
		View dialog = (View) ((View) AppRun.field(fp, "et_dialog_number")).getParent();
		tap(button_add_phone);
		type("et_dialog_number", "+380501112233");
		AppRun.click(dialog, button_dialog_phone_save);
		// Partner 1 starts with one phone row, so one save gives two.
		await(() -> phones.getChildCount() == 2);
		assertTrue(AppRun.texts(phones).contains("+380501112233"));

		// Tapping row 1 reopens the dialog on that number. Saving replaces the number, so the
		// count stays at two.
		phones.getChildAt(1).performClick();
		run.idle(500);
		type("et_dialog_number", "+380509998877");
		AppRun.click(dialog, button_dialog_phone_save);
		await(() -> AppRun.texts(phones).contains("+380509998877"));
		assertEquals(2, partner(1).phones.size());

		phones.getChildAt(1).performClick();
		run.idle(500);
		// Delete in the dialog removes both the row and the stored phone.
		AppRun.click(dialog, button_dialog_phone_delete);
		await(() -> phones.getChildCount() == 1);
		assertFalse(AppRun.texts(phones).contains("+380509998877"));
		assertEquals(1, partner(1).phones.size());
	}

	// job 38
	@Test
	public void savesTheAccountAndContinuesToStations() throws Exception {
		account("partner@example.com", "secret12");
		type("et_partner_title", "Kyiv Fuel Two");
		type("et_partner_email", "two@kyivfuel.com");
		// One save stores both the title and the email, then moves to the station list.
		tap(button_save_account);
		await(() -> "Kyiv Fuel Two".equals(partner(1).title) && "two@kyivfuel.com".equals(partner(1).email));
		assertTrue(shown("anim_staion_list"));
	}

	// job 3
	@Test
	public void logsOutToTheMapAndTellsTheServer() throws Exception {
		run.login("partner@example.com", "secret12");
		menu(SideMenu.BUTTON_PARTNER_LOGOUT);
		// Logout returns to client mode, puts the partner item back in the menu and shows the map.
		assertTrue(run.im.selector_client);
		assertTrue(menu(0).contains(run.string(R.string.side_bar_partner)));
		assertTrue(run.im.fragment_map.isVisible());
		// the session no longer holds the partner: a name change on it is refused
		run.im.incoming_handler.sendData("Not Allowed".getBytes(StandardCharsets.UTF_8), false, Stages.update_partner_name);
		run.idle(200);
		Thread.sleep(500);
		assertEquals("Kyiv Fuel Group", partner(1).title);
	}
}
