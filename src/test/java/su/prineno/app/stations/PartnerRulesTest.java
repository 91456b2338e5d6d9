/*
 * Checks the input rules of partner login, registration and the account page through a
 * PartnerAccountTest helper, whose setUp runs before each test and whose register, menu, tap,
 * type, await and shown calls drive the UI. Each test enters bad input, reads the last toast, and
 * then checks that the same animated page is still shown and that the stubbed server store has not
 * changed.
 */
package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static su.prineno.app.stations.fragments.partner.FragmentPartners.*;

import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules partner login, registration and the account page rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PartnerRulesTest {
	/**
	 * JUnit builds a fresh instance of this class for each test, so each test gets its own helper
	 * and no state carries over from the one before.
	 */
	PartnerAccountTest t = new PartnerAccountTest();

	@Before
	public void setUp() throws Exception {
		// Delegates to the helper so that its app and server state is in place before any test
		// method runs.
		t.setUp();
	}

	@Test
	public void registrationRefusesABadEmailOrAShortPassword() {
		// Both refusals happen before anything is stored, so the store still holds no activation
		// code afterwards.
		t.register("fresh@", "fresh123");
		assertEquals(t.run.string(R.string.incorrect_email), AppRun.lastToast());
		t.register("fresh@example.com", "ab");
		assertEquals(t.run.string(R.string.incorrect_pass_toshort), AppRun.lastToast());
		assertTrue(t.shown("anim_registration"));
		assertTrue(AppRun.server.store().activation_codes.isEmpty());
	}

	@Test
	public void serverRefusesAWrongPasswordAndAWrongCode() throws Exception {
		t.menu(SideMenu.BUTTON_PARTNER_LOGIN);
		t.tap(button_login);
		t.type("et_email", "partner@example.com");
		t.type("et_password", "wrong12");
		t.tap(button_ok);
		// The wrong password is answered by the server, so the toast is awaited rather than read
		// at once.
		t.await(() -> t.run.string(R.string.incorrect_password).equals(AppRun.lastToast()));
		assertTrue(t.run.im.selector_client);
		assertTrue(t.shown("anim_login"));
		// login_data[0] staying null shows that the refused login left no session data behind.
		assertNull(t.fp.login_data[0]);

		// A wrong activation code keeps the confirm page open, with the client selector still set.
		t.register("fresh@example.com", "fresh123");
		t.await(() -> t.shown("anim_registration_confirm"));
		t.type("et_code", "x");
		t.tap(button_registration_check_code);
		t.await(() -> t.run.string(R.string.incorrect_code).equals(AppRun.lastToast()));
		assertTrue(t.shown("anim_registration_confirm"));
		assertTrue(t.run.im.selector_client);
	}

	@Test
	public void accountRefusesAnInvalidNameOrPhone() throws Exception {
		t.account("partner@example.com", "secret12");
		t.type("et_partner_title", "AB");
		t.tap(button_save_title);
		assertEquals(t.run.string(R.string.incorrect_partner_title), AppRun.lastToast());
		// After the refused save, the title field shows the stored title again.
		assertEquals("Kyiv Fuel Group", ((TextView) AppRun.field(t.fp, "et_partner_title")).getText().toString());

		t.tap(button_add_phone);
		t.type("et_dialog_number", "12-34-56");
		// The save button is clicked inside the dialog, which is reached as the parent of the
		// number field.
		AppRun.click((View) ((View) AppRun.field(t.fp, "et_dialog_number")).getParent(), button_dialog_phone_save);
		assertEquals(t.run.string(R.string.error_incorrect_phone), AppRun.lastToast());
		// Idles before reading the store; the unchanged title and the single phone show that
		// neither refused save changed it.
		t.run.idle(500);
		assertEquals("Kyiv Fuel Group", t.partner(1).title);
		assertEquals(1, t.partner(1).phones.size());
	}

	@Test
	public void loginWhileDisconnectedWarns() throws Exception {
		t.menu(SideMenu.BUTTON_PARTNER_LOGIN);
		t.tap(button_login);
		// Disconnecting after the login page is open but before OK is tapped sends the submit down
		// the lost-connection path.
		t.run.disconnect();
		t.type("et_email", "partner@example.com");
		t.type("et_password", "secret12");
		t.tap(button_ok);
		assertEquals(t.run.string(R.string.error_connection_lost), AppRun.lastToast());
		// The enter label is left showing the please-wait text.
		assertEquals(t.run.string(R.string.please_wait), ((TextView) AppRun.field(t.fp, "tv_enter")).getText().toString());
		assertTrue(t.run.im.selector_client);
		t.menu(SideMenu.BUTTON_PARTNER_LOGIN);
		t.tap(button_login);
		// Opening partner login again does not bring the login page back.
		assertFalse(t.shown("anim_login"));
	}
}
