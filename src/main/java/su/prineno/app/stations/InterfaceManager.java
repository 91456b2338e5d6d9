/*
 * Coordinates the main screen: it builds one frame that holds four fragments (map, favorites,
 * advertisement, partners), shows one of them at a time and sends in-app page names to the
 * fragment that owns them. stackPageSelector records the page being left on the page_selector
 * history list, onBackPressed pops it again, and both end in pageSelector, which also sets screen
 * orientation and the server disconnect flag. Server callbacks (imageData, onConnectionChange,
 * connectionCode) and location updates (setLocation) come in here and are passed on to the
 * fragments. A single reused toast and a single InfoDialog carry user messages.
 */
package su.prineno.app.stations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import su.prineno.app.stations.fragments.advertisement.FragmentAdvertisement;
import su.prineno.app.stations.fragments.favorites.FragmentFavorites;
import su.prineno.app.stations.fragments.map.FragmentMap;
import su.prineno.app.stations.fragments.partner.FragmentPartners;
import su.prineno.app.stations.tool.InfoDialog;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Settings;
import su.prineno.app.stations.tool.Tool;

public class InterfaceManager {

	static final String TAG = InterfaceManager.class.getSimpleName();

	/**
	 * Container id given to frame_layout; every fragment transaction here adds, shows or replaces
	 * into this id.
	 */
	public static final int MAIN_FRAME_ID = 1234;

	/**
	 * Request codes handed through setLocation's bundle to the fragments, which use them to tell
	 * location requests apart.
	 */
	public static final int RC_PARTNER_ACCOUNT = 11;
	public static final int RC_PARTNER_STATION = 12;
	public static final int RC_MAP_LOCATION_UPDATE = 13;
	public static final int RC_MAP_LOCATION_MOVE = 14;

	/**
	 * Image type values that imageData compares with the type read from the settings byte of an
	 * incoming image packet.
	 */
	public static final int get_pic_account_logo = 0x00000001;
	public static final int get_pic_ads = 0x00000002;
	public static final int get_pic_ad_settings = 0x00000003;
	public static final int get_pic_logo = 0x00000004;
	public static final int get_pic_ad_info = 0x00000005;
	public static final int get_pic_ad_all = 0x00000006;

	public final Context context;
	public final ActivityMain activity_main;
	public FrameLayout frame_layout;

	public final FragmentManager fragment_manager;
	public final ServiceIncoming incoming_handler;
	public final SharedPreferences sp;
	public final InfoDialog info_dialog;
	public final StationIconManager icon_manager;
	private int orientation;
	/**
	 * selector_client picks which page set pageSelector serves: true for client pages (map,
	 * favorites, advertisement, partners login), false for partner pages (account, stations);
	 * is_connected holds the last value given to onConnectionChange.
	 */
	public boolean selector_client = true, is_connected = false;
	/**
	 * Set by activityGetIntent only when the intent carries a "notification" extra, otherwise
	 * cleared to null.
	 */
	Intent launch_intent;
	/**
	 * Time of the last accepted back press, for the 250 ms debounce in onBackPressed.
	 */
	long last_back_pressed = 0;

	public final SideMenu side_menu;
	public final FragmentMap fragment_map;
	public final FragmentFavorites fragment_favorites;
	public final FragmentAdvertisement fragment_advertisement;
	public final FragmentPartners fragment_partners;
	SQLGeo sql_geo;
	public SQL sql;

	/**
	 * History of pages left; the last entry is where back goes. previous_page is the page now on
	 * screen, not the one before it.
	 */
	public final List<PageSelector> page_selector;
	PageSelector previous_page;

	public enum PageSelector {
		map_google, map_filter, favorites, advertisement, // region / client
		partners, login, registration, registration_code, account,// Partners
		stations, station, station_ads, station_ad_settings, station_items, station_phones, station_reviews// Station
	}

	final Toast toast_warning;
	final Display display;
	final InputMethodManager imm;

	// /////--------- Constructor ---------//////////
	public InterfaceManager(ActivityMain activity_main) {
		this.context = activity_main.getApplicationContext();
		this.activity_main = activity_main;
		this.fragment_manager = activity_main.getSupportFragmentManager();
		this.page_selector = new ArrayList<PageSelector>();

		// The preferences must be opened before Settings.load reads them further down.
		this.sp = activity_main.getSharedPreferences("social_settings", Context.MODE_PRIVATE);
		this.incoming_handler = new ServiceIncoming(this);

		this.icon_manager = new StationIconManager(this);

		this.info_dialog = new InfoDialog(activity_main, fragment_manager);
		this.toast_warning = createCustomToast();

		this.imm = (InputMethodManager) activity_main.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.display = ((WindowManager) activity_main.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Load SQL base
		this.sql_geo = new SQLGeo(activity_main);
		this.sql = new SQL(activity_main);
		Settings.load(sp);

		// frame_layout has to exist before SideMenu is built, because SideMenu receives it.
		FrameLayout.LayoutParams frame_layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Tool.H);
		frame_layout = new FrameLayout(activity_main);
		frame_layout.setLayoutParams(frame_layout_params);
		frame_layout.setId(MAIN_FRAME_ID);
		frame_layout.setBackgroundColor(0x00000000);

		this.side_menu = new SideMenu(this, frame_layout);
		// Started locked; the lock and unlock calls live in SideMenu, which this class doesn't
		// show.
		side_menu.lock();

		// Setup fragment
		FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();

		fragment_map = FragmentMap.newInstance(this);
		// The tags given here match the names that show() is called with, and the map is the only
		// fragment left visible.
		fragment_transaction.add(MAIN_FRAME_ID, fragment_map, "map");

		fragment_favorites = new FragmentFavorites(this);
		fragment_transaction.add(MAIN_FRAME_ID, fragment_favorites, "favorites");
		fragment_transaction.hide(fragment_favorites);

		fragment_advertisement = new FragmentAdvertisement(this);
		fragment_transaction.add(MAIN_FRAME_ID, fragment_advertisement, "discount");
		fragment_transaction.hide(fragment_advertisement);

		fragment_partners = new FragmentPartners(this);
		fragment_transaction.add(MAIN_FRAME_ID, fragment_partners, "partners");
		fragment_transaction.hide(fragment_partners);

		// commit() runs the transaction later on the main thread, so the fragments aren't attached
		// yet when the constructor returns.
		fragment_transaction.commit();
		// Matches the visible map fragment, so the first stackPageSelector call pushes map_google
		// as the place to go back to.
		previous_page = PageSelector.map_google;

	}

	// //------------- Message ---------/////////////
	private Toast createCustomToast() {
		// Padding is 1% of screen width and height; the text size is 4% of screen height in
		// pixels.
		int pw = Tool.W(0.01f);
		int ph = Tool.H(0.01f);

		Toast toast = new Toast(context);
		TextView tv_toast = new TextView(context);
		tv_toast.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tv_toast.setPadding(pw, ph, pw, ph);

		tv_toast.setTextColor(0xffffffff);
		tv_toast.setGravity(Gravity.CENTER);
		tv_toast.setBackgroundColor(0x00000000);
		tv_toast.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_toast.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));

		Template.setBackgroundDrawable(tv_toast, Template.customShape(Tool.W(0.01f), Template.color_green));
		// Shown 10% of screen height below the centre.
		toast.setGravity(Gravity.CENTER, 0, Tool.H(0.1f));
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(tv_toast);
		return toast;
	}

	/**
	 * Every showWarning overload reuses toast_warning, so a new warning overwrites the text of one
	 * still on screen.
	 */
	public void showWarning(int res_id) {
		String res_str = context.getResources().getString(res_id);
		TextView tv = (TextView) toast_warning.getView();
		tv.setText(res_str);
		toast_warning.show();
	}

	public void showWarning(String text) {
		TextView tv = (TextView) toast_warning.getView();
		tv.setText(text);
		toast_warning.show();
	}

	/**
	 * Nothing is shown when MessageCode has no text for the code, or when its text is one
	 * character or shorter.
	 */
	public void showWarning(short code) {
		String str_code = MessageCode.get(context, code);
		if (str_code != null && str_code.length() > 1) {
			TextView tv = (TextView) toast_warning.getView();
			tv.setText(str_code);
			toast_warning.show();
		}
	}

	public void hideSoftInput(View view) {
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void hideSoftInput() {
		if (imm != null && activity_main != null) {
			View v = activity_main.getCurrentFocus();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			// Besides hiding the keyboard, this switches the window to pan mode, so the layout is
			// panned, not resized, the next time the keyboard opens.
			activity_main.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	/**
	 * Pushes the current page only when the new page differs. The list is trimmed to 50 before the
	 * push, so it never holds more than 51 entries: at 51, one oldest entry is removed, then one
	 * is added. Selecting the current page again pushes nothing but still redraws it.
	 */
	public void stackPageSelector(PageSelector page) {
		if (previous_page != null) {
			if (previous_page != page) {
				while (page_selector.size() > 50) {
					page_selector.remove(0);
				}
				page_selector.add(previous_page);
				previous_page = page;
			}
		} else {
			previous_page = page;
		}
		pageSelector(page);
	}

	public void pageSelector(PageSelector page) {
		Logcat.w(TAG, "APGE:[ " + page + " ]");
		hideSoftInput();
		// Pages outside the active set fall to default, which shows the fragment without telling
		// it which page to open.
		if (selector_client) {
			switch (page) {
			case map_google:
			case map_filter:
				// Client pages call setDisconnectFromServer(true); partner pages call it with
				// false.
				incoming_handler.setDisconnectFromServer(true);
				fragment_map.PageSelector(page);
				show("map");
				// Only the map allows free rotation; every other branch forces portrait through
				// setOrientationPortrait.
				if (ActivityInfo.SCREEN_ORIENTATION_USER != activity_main.getRequestedOrientation()) {
					activity_main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					Tool.versionSetup(activity_main);
				}

				// orientation is the last value given to orientationChanged; the map is rebuilt
				// only when its layout was built for a different one.
				if (fragment_map.orientation != orientation) {
					fragment_map.rebuildInterface(orientation);
					side_menu.rebuild();
				}
				break;
			case favorites:
				incoming_handler.setDisconnectFromServer(true);
				fragment_favorites.PageSelector(page);
				show("favorites");
				setOrientationPortrait();
				break;
			case advertisement:
				incoming_handler.setDisconnectFromServer(true);
				fragment_advertisement.PageSelector(page);
				show("discount");
				setOrientationPortrait();
				break;
			case partners:
			case login:
			case registration:
			case registration_code:
				incoming_handler.setDisconnectFromServer(false);
				fragment_partners.PageSelector(page);
				show("partners");
				setOrientationPortrait();
				break;
			default:
				show("map");
				break;
			}
		} else {
			switch (page) {
			case account:
			case stations:
			case station:
			case station_ads:
			case station_ad_settings:
			case station_items:
			case station_phones:
			case station_reviews:
				incoming_handler.setDisconnectFromServer(false);
				fragment_partners.PageSelector(page);
				show("partners");
				setOrientationPortrait();
				break;
			default:
				show("partners");
				break;
			}
		}
	}

	private void setOrientationPortrait() {
		// Does nothing when portrait is already requested, so pages switched in a row don't
		// rebuild the side menu each time.
		if (activity_main.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			activity_main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Tool.versionSetup(activity_main);
			side_menu.rebuild();
		}
	}

	/**
	 * The value is always stored, so pageSelector can rebuild the map later when it becomes
	 * visible again. The cast needs frame_layout to sit inside a DrawerLayout, otherwise it throws
	 * ClassCastException.
	 */
	public void orientationChanged(int orientation) {
		this.orientation = orientation;
		if (fragment_map.isVisible() && fragment_map.orientation != orientation) {
			DrawerLayout.LayoutParams frame_layout_params = (DrawerLayout.LayoutParams) frame_layout
					.getLayoutParams();
			frame_layout_params.width = DrawerLayout.LayoutParams.MATCH_PARENT;
			frame_layout_params.height = Tool.H;
			frame_layout.setLayoutParams(frame_layout_params);

			fragment_map.rebuildInterface(orientation);
			side_menu.rebuild();
		}
	}

	/**
	 * Shows the fragment matching the tag and hides each other one that is visible; a tag that
	 * matches nothing hides them all. commitAllowingStateLoss lets this run after the activity has
	 * saved its state.
	 */
	private void show(String fragment_tag) {
		FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();

		if (fragment_tag.equals("map")) {
			fragment_transaction.show(fragment_map);
		} else if (fragment_map.isVisible()) {
			fragment_transaction.hide(fragment_map);
		}

		if (fragment_tag.equals("favorites")) {
			fragment_transaction.show(fragment_favorites);
		} else if (fragment_favorites.isVisible()) {
			fragment_transaction.hide(fragment_favorites);
		}

		if (fragment_tag.equals("discount")) {
			fragment_transaction.show(fragment_advertisement);
		} else if (fragment_advertisement.isVisible()) {
			fragment_transaction.hide(fragment_advertisement);
		}

		if (fragment_tag.equals("partners")) {
			fragment_transaction.show(fragment_partners);
		} else if (fragment_partners.isVisible()) {
			fragment_transaction.hide(fragment_partners);
		}

		fragment_transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		fragment_transaction.commitAllowingStateLoss();
	}

	public void activityGetIntent(Intent intent) {
		String value = intent.getStringExtra("notification");
		if (value != null) {
			launch_intent = intent;
		} else {
			launch_intent = null;
		}
	}

	public void intent(Intent intent) {
		if (intent != null) {
			String value = intent.getStringExtra("notification");
			if (value != null) {
				if (value.equals("msg")) {
				} else if (value.equals("visitors")) {
				} else if (value.equals("agree")) {
				}
			}
		}
	}

	/**
	 * Passes received image data to the view that matches its type: 1 account
	 * logo, 2 ads, 3 ad settings, 4 station logo, 5 ad banner, 6 advertisement.
	 */
	public void imageData(short code, byte[] data) {
		// Only code 0 is handled. The packet layout is a settings byte at 0, partner id at 1 to 4
		// and ad id at 5 to 8, both big-endian, then the bitmap. data needs at least 9 bytes, or
		// getInt throws IndexOutOfBoundsException.
		if (code == 0 && data != null) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			byte settings = bb.get(0);
			int partner_id = bb.getInt(1);
			int ad_id = bb.getInt(5);
			// For a 20-byte packet, size is 20 - 9 = 11 bitmap bytes; a 9-byte packet gives 0 and
			// is dropped below.
			int size = bb.capacity() - 9;

			int type = (byte) Tool.getValue(settings, 0, 6);
			byte[] bitmap_data = null;
			if (size > 0) {
				bitmap_data = new byte[size];
				((Buffer) bb).position(9);
				bb.get(bitmap_data, 0, size);
			}

			if (bitmap_data != null && bitmap_data.length > 0) {
				// Type values other than 1 to 6 are ignored.
				switch (type) {
				case get_pic_account_logo:
					fragment_partners.updateImage(bitmap_data, partner_id);
					break;
				case get_pic_ads:
					fragment_partners.rl_ads.updateImage(bitmap_data, partner_id, ad_id);
					break;
				case get_pic_ad_settings:
					fragment_partners.rl_ad_settings.updateImage(bitmap_data, partner_id, ad_id);
					break;
				case get_pic_logo:
					// A new station logo is stored in the shared icon manager first, so the map
					// info panel and the favorites lists can redraw from it.
					icon_manager.updateImage(bitmap_data, partner_id);
					fragment_map.rl_station_info.updateLogo();
					fragment_favorites.updateAdapters();
					break;
				case get_pic_ad_info:
					fragment_map.rl_station_info.updateAdBanner(bitmap_data, partner_id, ad_id);
					break;
				case get_pic_ad_all:
					fragment_advertisement.updateImage(bitmap_data, partner_id, ad_id);
					break;
				}
			}
		}
	}

	public void onStop() {
		incoming_handler.onStop();
	}

	public void onStart() {
		incoming_handler.onStart();
	}

	public void onResume() {
	}

	/**
	 * replace removes every fragment now in the container, including the four added in the
	 * constructor, before adding this one.
	 */
	public void replaceFragment(String tag, Fragment fragment) {
		FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
		fragment_transaction.replace(MAIN_FRAME_ID, fragment, tag);
		fragment_transaction.commit();
	}

	public void onBackPressed() {
		// Presses less than 250 ms after the last accepted one are ignored.
		if (System.currentTimeMillis() - last_back_pressed >= 250) {
			last_back_pressed = System.currentTimeMillis();
			// When the map is visible, closeInfo runs first, and a true result consumes the press.
			if (!fragment_map.isVisible() || !fragment_map.closeInfo()) {
				int size = page_selector.size();
				if (size > 0) {
					// The popped page becomes current without being pushed again, so repeated back
					// presses walk down the history.
					PageSelector go_back = page_selector.remove(size - 1);
					previous_page = go_back;
					pageSelector(go_back);
				} else if (selector_client) {
					previous_page = PageSelector.map_google;
					pageSelector(PageSelector.map_google);
				} else {
					previous_page = PageSelector.account;
					pageSelector(PageSelector.account);
				}
			}
		}
	}

	/**
	 * Called when the connection state is changed; is_connected is false when
	 * the connection is lost.
	 */
	public void onConnectionChange(boolean is_connected) {
		// The flag is stored before the fragments are told, so they see the new value when they
		// read it.
		this.is_connected = is_connected;
		if (!is_connected) {
			showWarning(R.string.error_connection_lost);
		}

		fragment_partners.onConnectionChange(is_connected);
		fragment_map.onConnectionChange(is_connected);
	}

	public void setLocation(Bundle bundle) {
		if (bundle != null) {
			// Missing keys read as false, 0.0 and 0, and both fragments get the same values.
			boolean provider_enabled = bundle.getBoolean("provider_enabled");
			double latitude = bundle.getDouble("latitude");
			double longitude = bundle.getDouble("longitude");
			int request_code = bundle.getInt("request_code");

			fragment_partners.setLocation(latitude, longitude, request_code, provider_enabled);
			fragment_map.setLocation(latitude, longitude, request_code, provider_enabled);
		}
	}

	public void showLocationProviderWarning() {
		info_dialog.setText(context.getResources().getString(R.string.enable_location_provider));
		info_dialog.setOkListener(new InfoDialog.OkClickListener() {
			@Override
			public void click() {
				Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				// Needed because the activity is started from the application context, not from an
				// activity.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
				info_dialog.dismiss();
			}
		});
		info_dialog.setCancelListener(new InfoDialog.CancelClickListener() {
			@Override
			public void click() {
				info_dialog.dismiss();
			}
		});
		info_dialog.show();
	}

	public void connectionCode(short code) {
		// Only the OK listener is set here; whatever cancel listener the shared dialog already has
		// is left as it was.
		info_dialog.setText(MessageCode.get(context, code));
		info_dialog.setOkListener(new InfoDialog.OkClickListener() {
			@Override
			public void click() {
				info_dialog.dismiss();
			}
		});
		info_dialog.show();
	}

}
