/*
 * Builds and drives the partner side of the app inside one fragment: welcome, login, registration
 * and code confirmation, the account form, the tabbed station list and the per-station panels. All
 * views are built in code in onCreate and stacked in rl_main, and PageSelector animates one group
 * in while ending the animators of the others. onClick dispatches on view ids, packs user input
 * into byte packets and sends them through interface_manager.incoming_handler with a Stages value.
 * Server replies come back as a short error code plus a byte array to the partnerRegistration,
 * update, insert and delete methods. Those methods patch obj_partner and its encoded station
 * blobs, then refresh the matching adapter or panel.
 */
package su.prineno.app.stations.fragments.partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.Validator;
import su.prineno.app.stations.data.ObjPartner;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.fragments.map.RLStationInfo;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.CustomSpinnerAdapter;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

public class FragmentPartners extends Fragment implements View.OnClickListener {
	public static final String fragment_tag = "partners";

	static final String TAG = FragmentPartners.class.getSimpleName();
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd.mm.yyyy | HH:mm:ss");

	// COLOR shadow on buttom selected station
	private BitmapDrawable orange_shadow;
	/**
	 * Both drawables are built in onCreate before createStationsBar runs. The selected category
	 * tab gets gray_shadow and the other three tabs get orange_shadow.
	 */
	private BitmapDrawable gray_shadow;

	// login data for incoming packet if connection is interrupted
	public final String[] login_data = new String[3];
	/**
	 * Holds the logged-in partner decoded in updateEnter, and is null while logged out. The reply
	 * handlers that touch station data return early while it is null, because clear() also drops
	 * the station adapters.
	 */
	public ObjPartner obj_partner;
	/**
	 * Assigned from getContext() in onCreate. Every create* builder uses it, so none of them may
	 * run before that assignment.
	 */
	private Context c;


	/**
	 * Root view returned by onCreateView. Every panel below is added to it in onCreate, and the
	 * order of those addView calls decides which panel draws on top.
	 */
	private RelativeLayout rl_main;
	private RelativeLayout rl_welcome;
	private RelativeLayout rl_login;
	private RelativeLayout rl_registration;
	private RelativeLayout rl_registration_confirm;
	private RelativeLayout rl_account;
	private RelativeLayout rl_account_bar;
	private RelativeLayout rl_stations_bar;
	private RelativeLayout rl_station_bar;



	/**
	 * These panels are public so other code can reach them; rl_ad_settings, for example, is
	 * reached through interface_manager.fragment_partners in insertStationAd. The button_station
	 * handler and insertStation hand the chosen station to rl_station, rl_ads, rl_items, rl_phones
	 * and rl_reviews.
	 */
	public RLStation rl_station;
	public RLAds rl_ads;
	public RLAdSettings rl_ad_settings;
	public RLItems rl_items;
	public RLPhones rl_phones;
	public RLReviews rl_reviews;
	private RelativeLayout rl_stations;

	private EditText et_email;
	private EditText et_password;
	private EditText et_registration_email;
	private EditText et_registration_password;
	private EditText et_code;

	private EditText et_partner_title;
	private TextView tv_save_title;
	private TextView tv_save_email;
	private TextView tv_address;
	private EditText et_partner_email;

	private LinearLayout ll_partner_phones;

	private TextView tv_station_bar;

	private ImageView iv_logo;
	private TextView tv_enter;

	// animators
	AnimatorProperty anim_welcome;
	AnimatorProperty anim_login;
	AnimatorProperty anim_registration;
	AnimatorProperty anim_registration_confirm;
	AnimatorProperty anim_account;
	AnimatorProperty anim_account_bar;
	AnimatorProperty anim_stations_bar;
	AnimatorProperty anim_staion_list;
	AnimatorProperty anim_station_bar;

	/**
	 * Email and password last saved by a successful validation in the button_ok case. onCreate
	 * loads them from SharedPreferences so createLogin can prefill its fields.
	 */
	String str_email;
	String str_pass;

	/**
	 * One dialog instance is reused both for adding and for editing a partner phone. onClick
	 * resets its fields each time before calling show().
	 */
	private CustomDialogFragment dialog_phone;
	private EditText et_dialog_number;
	private Spinner dialog_spinner;

	private TextView tv_button_dialog_delete;

	private ListView list_stations;

	private CustomSpinnerAdapter csa_phones;
	/**
	 * Null while the dialog creates a new phone; otherwise it is the phone whose row was tapped.
	 * It decides whether the save packet uses command 1 (create) or command 2 (update).
	 */
	private ObjStation.Phone partner_phone;
	private LinearLayout ll_bottom_station_fuel;
	private LinearLayout ll_bottom_station_repair;
	private LinearLayout ll_bottom_station_wash;
	private LinearLayout ll_bottom_station_tire;
	/**
	 * Per-category station lists that back the four adapters. createStations allocates them, and
	 * updateEnter refills each one with a shared empty ObjStation at its head, followed by the
	 * partner's stations of that type.
	 */
	private List<ObjStation> list_fuel;
	private List<ObjStation> list_repair;
	private List<ObjStation> list_wash;
	private List<ObjStation> list_tire;
	/**
	 * Built only in updateEnter after a successful login and set to null again by clear(). The
	 * numeric category passed to each adapter matches the ObjStation.type values used in
	 * updateEnter's switch.
	 */
	private StationArrayAdapter aa_fuel;
	private StationArrayAdapter aa_repair;
	private StationArrayAdapter aa_tire;
	private StationArrayAdapter aa_wash;
	/**
	 * Orders stations by creation_date, newest first. It is used after every change to a category
	 * list.
	 */
	private CustomComparator custom_comparator;

	// EditText ids and image request codes
	public static final int ET_LOGIN_PASS = 1;
	public static final int ET_LOGIN_EMAIL = 2;
	/**
	 * Codes 3 and 4 come back to onActivityResult from the gallery picker. Codes 11 and 12 are
	 * written as literals elsewhere for the partner address and the station address.
	 */
	public static final int REQUEST_CODE_LOAD_LOGO = 3;
	public static final int REQUEST_CODE_LOAD_AD = 4;

	// IDs for OnClickListener
	public static final int button_login = 10;
	public static final int button_registration = 11;
	public static final int button_ok = 12;
	public static final int button_add_phone = 13;
	public static final int button_dialog_phone_save = 14;
	public static final int button_dialog_phone_cancel = 15;
	public static final int button_dialog_phone_delete = 16;
	public static final int button_select_partner_phone = 17;
	public static final int buttom_fuel = 18;
	public static final int button_repair = 19;
	public static final int button_tire = 20;
	public static final int button_wash = 21;
	public static final int button_station = 22;
	public static final int button_registration_data = 23;
	public static final int button_registration_check_code = 24;
	public static final int button_registration_vk = 25;
	public static final int button_registration_fb = 26;
	public static final int button_registration_gp = 27;
	public static final int button_login_vk = 28;
	public static final int button_login_fb = 29;
	public static final int button_login_gp = 30;
	public static final int button_save_title = 31;
	public static final int button_save_account = 32;
	public static final int button_save_email = 33;
	/**
	 * Final, so it is null for any instance built through the no-argument constructor. onCreate
	 * checks this before building anything.
	 */
	final InterfaceManager interface_manager;

	/**
	 * No-argument constructor used when the system recreates the fragment. With no manager,
	 * onCreate returns early and leaves every view field null.
	 */
	public FragmentPartners() {
		this.interface_manager = null;
	}

	/**
	 * The normal constructor. The manager passed here supplies the network handler, the page
	 * stack, shared preferences and warnings.
	 */
	public FragmentPartners(InterfaceManager interface_manager) {
		this.interface_manager = interface_manager;
	}

	/**
	 * Drops all partner data and station adapters on logout. The four adapters go null here, so
	 * the next successful updateEnter must build new ones before any station reply can be handled.
	 */
	public void clear() {
		obj_partner = null;
		rl_ads.clear();
		rl_ad_settings.clear();
		iv_logo.setImageBitmap(null);
		list_fuel.clear();
		list_repair.clear();
		list_tire.clear();
		list_wash.clear();

		aa_fuel = null;
		aa_repair = null;
		aa_tire = null;
		aa_wash = null;

		// Detaching the list view releases its reference to the adapter that was just set to null.
		list_stations.setAdapter(null);
	}

	/**
	 * Builds the panel where the emailed registration code is typed. It stores the panel's
	 * animator in anim_registration_confirm so PageSelector can show and hide it, and it stores
	 * the code field in et_code for the button_registration_check_code case.
	 */
	private RelativeLayout createRegistrationConfirm() {
		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.WHITE);
		//END INIT RELATIVE LAYOUT

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);

		// One shared vertical gap, so the hint, the field and the button are spaced evenly.
		int top_m = Tool.H(0.05f);

		TextView tv_method = new TextView(c);
		LinearLayout.LayoutParams llp_tv_method = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_method.topMargin = top_m;
		tv_method.setPadding(0, 0, 0, 0);
		tv_method.setText(R.string.code_send_to_email);
		tv_method.setTextColor(Template.color_white_gray);
		tv_method.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_method.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_method.setGravity(Gravity.CENTER);
		tv_method.setLayoutParams(llp_tv_method);


		LinearLayout.LayoutParams llp_tv_code = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_tv_code.topMargin = top_m;
		et_code = new EditText(c);
		et_code.setLayoutParams(llp_tv_code);
		et_code.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_code.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		et_code.setTextColor(Template.color_dark_gray);
		et_code.setHint(R.string.enter_code);
		et_code.setHintTextColor(Template.color_white_gray);
		et_code.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		et_code.setGravity(Gravity.CENTER_VERTICAL);
		et_code.setTransformationMethod(new SingleLineTransformationMethod());
		et_code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_code.setSingleLine(true);
		// These ids and focus links are the same ones the login fields use, so the IME next action
		// follows the same id pattern there.
		et_code.setNextFocusForwardId(ET_LOGIN_PASS);
		et_code.setId(ET_LOGIN_EMAIL);
		et_code.setCursorVisible(true);
		et_code.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_code, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);
		Template.setBackgroundDrawable(et_code, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.005f), 0, Template.color_orange));


		LinearLayout.LayoutParams llp_enter = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_enter.setMargins(0, top_m, 0, 0);
		TextView tv_check = new TextView(c);
		// The id routes the tap to the button_registration_check_code case of onClick, which sends
		// the code text.
		tv_check.setId(button_registration_check_code);
		tv_check.setOnClickListener(this);
		tv_check.setPadding(0, 0, 0, 0);
		tv_check.setText(R.string.enter);
		tv_check.setTextColor(Template.color_dark_gray);
		tv_check.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_check.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_check.setGravity(Gravity.CENTER);
		tv_check.setLayoutParams(llp_enter);
		tv_check.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_check, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

		ll.addView(tv_method);
		ll.addView(et_code);
		ll.addView(tv_check);
		rl.addView(ll);
		//END INIT SECOND LINEAR LAYOUT

		anim_registration_confirm = new AnimatorProperty(rl, 0, -Tool.W, 0, 0, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the registration panel: three social buttons, then email and password fields, then a
	 * submit button. Each clickable view gets a button_registration_* id that onClick switches on,
	 * and the panel's animator is stored in anim_registration.
	 */
	private RelativeLayout createRegistration() {
		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.WHITE);
		//END INIT RELATIVE LAYOUT

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);

		int top_m = Tool.H(0.05f);

		TextView tv_method = new TextView(c);
		LinearLayout.LayoutParams llp_tv_method = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_method.topMargin = top_m;
		tv_method.setPadding(0, 0, 0, 0);
		tv_method.setText(R.string.registration_method);
		tv_method.setTextColor(Template.color_white_gray);
		tv_method.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_method.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_method.setGravity(Gravity.CENTER);
		tv_method.setLayoutParams(llp_tv_method);


		LinearLayout ll_sn = new LinearLayout(c);
		LinearLayout.LayoutParams llp_sn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.1f));
		llp_sn.setMargins(0, top_m, 0, 0);
		ll_sn.setOrientation(LinearLayout.HORIZONTAL);
		ll_sn.setGravity(Gravity.CENTER);
		ll_sn.setLayoutParams(llp_sn);

		// The same value sets the icon width and, on the middle icon only, the left and right
		// margins, which keeps the three icons evenly spaced.
		int sn_w = Tool.W(0.1f);
		int sn_h = Tool.H(0.1f);
		int sn_ph = Tool.W(0.1f);

		// Tapping this icon runs the loginFB path of onClick under button_registration_fb, which
		// registers with account type "2".
		ImageView iv_facebook = new ImageView(c);
		iv_facebook.setLayoutParams(new LinearLayout.LayoutParams(sn_w, sn_h));
		iv_facebook.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_facebook.setImageResource(R.drawable.button_fb);
		iv_facebook.setPadding(0, 0, 0, 0);
		iv_facebook.setClickable(true);
		iv_facebook.setOnClickListener(this);
		iv_facebook.setId(button_registration_fb);
		iv_facebook.setOnTouchListener(Template.createPush());

		LinearLayout.LayoutParams llvk = new LinearLayout.LayoutParams(sn_w, sn_h);
		llvk.setMargins(sn_ph, 0, sn_ph, 0);
		ImageView iv_vkontakt = new ImageView(c);
		iv_vkontakt.setLayoutParams(llvk);
		iv_vkontakt.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_vkontakt.setImageResource(R.drawable.button_vk);
		iv_vkontakt.setPadding(0, 0, 0, 0);
		iv_vkontakt.setClickable(true);
		iv_vkontakt.setOnClickListener(this);
		iv_vkontakt.setId(button_registration_vk);
		iv_vkontakt.setOnTouchListener(Template.createPush());

		ImageView iv_googleplus = new ImageView(c);
		iv_googleplus.setLayoutParams(new LinearLayout.LayoutParams(sn_w, sn_h));
		iv_googleplus.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_googleplus.setImageResource(R.drawable.button_gp);
		iv_googleplus.setPadding(0, 0, 0, 0);
		iv_googleplus.setClickable(true);
		iv_googleplus.setOnClickListener(this);
		iv_googleplus.setId(button_registration_gp);
		iv_googleplus.setOnTouchListener(Template.createPush());

		ll_sn.addView(iv_facebook);
		ll_sn.addView(iv_vkontakt);
		ll_sn.addView(iv_googleplus);


		TextView tv_or = new TextView(c);
		LinearLayout.LayoutParams llp_tv_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_text.topMargin = top_m;
		tv_or.setPadding(0, 0, 0, 0);
		tv_or.setText(R.string.or);
		tv_or.setTextColor(Template.color_white_gray);
		tv_or.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_or.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_or.setGravity(Gravity.CENTER);
		tv_or.setLayoutParams(llp_tv_text);


		LinearLayout ll_email = new LinearLayout(c);
		LinearLayout.LayoutParams llp_et = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_et.setMargins(0, top_m, 0, 0);
		ll_email.setOrientation(LinearLayout.HORIZONTAL);
		ll_email.setPadding(0, 0, 0, 0);
		ll_email.setGravity(Gravity.CENTER);
		ll_email.setLayoutParams(llp_et);
		Template.setBackgroundDrawable(ll_email, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.005f), 0, Template.color_orange));

		ImageView iv_email = new ImageView(c);
		iv_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.1f), Tool.H(0.1f)));
		iv_email.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_email.setImageResource(R.drawable.letter);
		iv_email.setPadding(Tool.W(0.03f), 0, Tool.W(0.03f), 0);

		// Read only by the button_registration_data case. partnerRegistrationCode clears it once
		// code 148 comes back.
		et_registration_email = new EditText(c);
		et_registration_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		et_registration_email.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_registration_email.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		et_registration_email.setTextColor(Template.color_dark_gray);
		et_registration_email.setHint(R.string.email);
		et_registration_email.setHintTextColor(Template.color_white_gray);
		et_registration_email.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_registration_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		et_registration_email.setGravity(Gravity.CENTER_VERTICAL);
		et_registration_email.setTransformationMethod(new SingleLineTransformationMethod());
		et_registration_email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_registration_email.setSingleLine(true);
		et_registration_email.setNextFocusForwardId(ET_LOGIN_PASS);
		et_registration_email.setId(ET_LOGIN_EMAIL);
		et_registration_email.setCursorVisible(true);
		et_registration_email.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_registration_email, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		ll_email.addView(iv_email);
		ll_email.addView(et_registration_email);


		LinearLayout ll_pass = new LinearLayout(c);
		ll_pass.setOrientation(LinearLayout.HORIZONTAL);
		ll_pass.setPadding(0, 0, 0, 0);
		ll_pass.setGravity(Gravity.CENTER);
		// llp_et is reused from the email row, so both bordered rows get the same size and top
		// margin.
		ll_pass.setLayoutParams(llp_et);
		Template.setBackgroundDrawable(ll_pass, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.005f), 0, Template.color_orange));

		ImageView iv_pass = new ImageView(c);
		iv_pass.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.1f), Tool.H(0.1f)));
		iv_pass.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_pass.setImageResource(R.drawable.lock);
		iv_pass.setPadding(Tool.W(0.03f), 0, Tool.W(0.03f), 0);

		et_registration_password = new EditText(c);
		et_registration_password.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		et_registration_password.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_registration_password.setRawInputType(InputType.TYPE_CLASS_TEXT);
		et_registration_password.setSingleLine(true);
		et_registration_password.setTextColor(Template.color_dark_gray);
		et_registration_password.setHint(R.string.password);
		et_registration_password.setHintTextColor(Template.color_white_gray);
		et_registration_password.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_registration_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		et_registration_password.setGravity(Gravity.CENTER_VERTICAL);
		// The masking transformation is applied after setSingleLine, so the password stays hidden
		// while it is typed.
		et_registration_password.setTransformationMethod(new PasswordTransformationMethod());
		et_registration_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_registration_password.setId(ET_LOGIN_PASS);
		et_registration_password.setNextFocusDownId(ET_LOGIN_PASS);
		et_registration_password.setCursorVisible(true);
		et_registration_password.setCursorVisible(true);
		et_registration_password.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_registration_password, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		ll_pass.addView(iv_pass);
		ll_pass.addView(et_registration_password);


		LinearLayout.LayoutParams llp_enter = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_enter.setMargins(0, top_m, 0, 0);
		TextView tv_registration = new TextView(c);
		// The id routes the tap to the button_registration_data case, which checks the email and a
		// password of at least three characters before sending.
		tv_registration.setId(button_registration_data);
		tv_registration.setOnClickListener(this);
		tv_registration.setPadding(0, 0, 0, 0);
		tv_registration.setText(R.string.enter);
		tv_registration.setTextColor(Template.color_dark_gray);
		tv_registration.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_registration.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_registration.setGravity(Gravity.CENTER);
		tv_registration.setLayoutParams(llp_enter);
		tv_registration.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_registration, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

		ll.addView(tv_method);
		ll.addView(ll_sn);
		ll.addView(tv_or);
		ll.addView(ll_email);
		ll.addView(ll_pass);
		ll.addView(tv_registration);
		rl.addView(ll);
		//END INIT SECOND LINEAR LAYOUT

		anim_registration = new AnimatorProperty(rl, 0, -Tool.W, 0, 0, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Shows one partner page by calling start(0, 400) on the target panel's animators and end(0,
	 * 100) on the other animators each case lists. The station_* cases also retitle the shared
	 * station bar before animating. A value with no case falls to default and changes nothing.
	 */
	public void PageSelector(InterfaceManager.PageSelector p) {
		switch (p) {
			// Welcome page: every panel is ended except the welcome one. This case does not call
			// end on anim_staion_list.
			case partners:
				anim_stations_bar.end(0, 100);
				anim_account.end(0, 100);
				anim_login.end(0, 100);
				anim_account_bar.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				// Each case starts its target after ending the others, so the incoming panel's
				// animation is requested last.
				anim_welcome.start(0, 400);
				break;
			case login:
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				anim_account.end(0, 100);
				anim_welcome.end(0, 100);
				anim_account_bar.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_login.start(0, 400);
				break;
			case registration:
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				anim_account.end(0, 100);
				anim_welcome.end(0, 100);
				anim_account_bar.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_login.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_registration.start(0, 400);
				break;
			case registration_code:
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				anim_account.end(0, 100);
				anim_welcome.end(0, 100);
				anim_account_bar.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_login.end(0, 100);
				anim_registration.end(0, 100);

				anim_registration_confirm.start(0, 400);
				break;
			// The account page is the form panel plus its separate header bar, so both animators
			// start together.
			case account:
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				anim_welcome.end(0, 100);
				anim_login.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_account.start(0, 400);
				anim_account_bar.start(0, 400);
				break;
			// The stations page pairs the tall category bar with the station list below it.
			case stations:
				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				rl_station.anim.end(0, 100);
				anim_station_bar.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_stations_bar.start(0, 400);
				anim_staion_list.start(0, 400);
				break;
			case station:
				// The bar title is set before the animation starts, so the bar shows the right
				// label as it comes in.
				tv_station_bar.setText(R.string.settings_station);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				rl_station.anim.start(0, 400);
				anim_station_bar.start(0, 400);
				break;
			// The ads list and the ad-settings page share one title string but use different
			// content panels.
			case station_ads:
				tv_station_bar.setText(R.string.settings_ad);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_station.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_station_bar.start(0, 400);
				rl_ads.anim.start(0, 400);
				break;
			case station_ad_settings:
				tv_station_bar.setText(R.string.settings_ad);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_station.anim.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_station_bar.start(0, 400);
				rl_ad_settings.anim.start(0, 400);
				break;
			case station_items:
				tv_station_bar.setText(R.string.settings_items);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_station.anim.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_station_bar.start(0, 400);
				rl_items.anim.start(0, 400);
				break;
			// Here the phones panel is started before the bar; in the other station_* cases the
			// bar is started first.
			case station_phones:
				tv_station_bar.setText(R.string.settings_phones);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_station.anim.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_reviews.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				rl_phones.anim.start(0, 400);
				anim_station_bar.start(0, 400);
				break;
			case station_reviews:
				tv_station_bar.setText(R.string.settings_reviews);

				anim_account.end(0, 100);
				anim_account_bar.end(0, 100);
				anim_login.end(0, 100);
				anim_welcome.end(0, 100);
				anim_stations_bar.end(0, 100);
				anim_staion_list.end(0, 100);
				rl_station.anim.end(0, 100);
				rl_ads.anim.end(0, 100);
				rl_ad_settings.anim.end(0, 100);
				rl_items.anim.end(0, 100);
				rl_phones.anim.end(0, 100);
				anim_registration.end(0, 100);
				anim_registration_confirm.end(0, 100);

				anim_station_bar.start(0, 400);
				rl_reviews.anim.start(0, 400);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the container for the station list and allocates the four category lists. It must run
	 * before updateEnter or clear() touch those lists.
	 */
	private RelativeLayout createStations() {
		// Tool.H(0.35f) is also the height createStationsBar gives its bar, so the list starts
		// where the bar ends. height is the rest of Tool.H.
		int offset_top = Tool.H(0.35f);
		int height = Tool.H - offset_top;


		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, height);
		rlp.topMargin = offset_top;
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER_HORIZONTAL);
		rl.setBackgroundColor(Color.WHITE);

		list_stations = new ListView(c);
		list_stations.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The lists are created once here and then cleared and refilled in place. The adapters
		// built later keep references to these same objects.
		list_fuel = new ArrayList<>();
		list_repair = new ArrayList<>();
		list_tire = new ArrayList<>();
		list_wash = new ArrayList<>();
		rl.addView(list_stations);



		// The list panel keeps its top margin as the third and fourth animator arguments, unlike
		// the full-screen panels, which pass 0.
		anim_staion_list = new AnimatorProperty(rl, 0, Tool.W, offset_top, offset_top, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the add/edit phone dialog: a number field, a phone-type spinner and save, delete and
	 * cancel buttons. All three buttons route to onClick by id. csa_phones must already exist, so
	 * onCreate builds it first.
	 */
	private CustomDialogFragment createDialogPhone() {
		RelativeLayout rl = new RelativeLayout(c);
		rl.setGravity(Gravity.CENTER);
		Template.setBackgroundDrawable(rl, Template.customShape(Tool.W(0.03f), Color.WHITE));
		//END INIT MAIN DIALOG RELATIVE LAYOUT

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W(0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Tool.W(0.05f), Tool.H(0.05f), Tool.W(0.05f), Tool.H(0.05f));
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);

		et_dialog_number = new EditText(c);
		et_dialog_number.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));
		et_dialog_number.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_dialog_number.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et_dialog_number.setTextColor(Template.color_dark_gray);
		et_dialog_number.setHint(R.string.phone_number);
		et_dialog_number.setHintTextColor(Template.color_white_gray);
		et_dialog_number.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_dialog_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		et_dialog_number.setGravity(Gravity.CENTER_VERTICAL);
		et_dialog_number.setTransformationMethod(new SingleLineTransformationMethod());
		et_dialog_number.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_dialog_number.setSingleLine(true);
		et_dialog_number.setCursorVisible(true);
		et_dialog_number.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_dialog_number, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		dialog_spinner = new Spinner(c, Spinner.MODE_DROPDOWN);
		dialog_spinner.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
		// csa_phones is built in onCreate from RLPhones.phone_list. The button_dialog_phone_save
		// case reads the chosen type from the selected row view's id.
		dialog_spinner.setAdapter(csa_phones);
		dialog_spinner.setPadding(0, 0, 0, 0);
		// The selection is read only when save is tapped, so both callbacks stay empty.
		dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter_view, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		Template.setBackgroundDrawable(dialog_spinner, customDrawable());


		LinearLayout ll_buttons = new LinearLayout(c);
		ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
		ll_buttons.setPadding(0, 0, 0, 0);
		ll_buttons.setGravity(Gravity.CENTER);
		ll_buttons.setLayoutParams(new RelativeLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));

		TextView tv_button_save = new TextView(c);
		tv_button_save.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_save.setPadding(0, 0, 0, 0);
		tv_button_save.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_save.setTextColor(Template.color_orange);
		tv_button_save.setText(R.string.save);
		tv_button_save.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_save.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_save.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
		tv_button_save.setOnClickListener(this);
		tv_button_save.setId(button_dialog_phone_save);

		// Kept in a field because onClick hides it for new phones and when fewer than two phone
		// rows exist.
		tv_button_dialog_delete = new TextView(c);
		tv_button_dialog_delete.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_dialog_delete.setPadding(0, 0, 0, 0);
		tv_button_dialog_delete.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_dialog_delete.setTextColor(Template.color_orange);
		tv_button_dialog_delete.setText(R.string.delete);
		tv_button_dialog_delete.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_dialog_delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_dialog_delete.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
		tv_button_dialog_delete.setOnClickListener(this);
		tv_button_dialog_delete.setId(button_dialog_phone_delete);

		TextView tv_button_cancel = new TextView(c);
		tv_button_cancel.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_cancel.setPadding(0, 0, 0, 0);
		tv_button_cancel.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_cancel.setTextColor(Template.color_orange);
		tv_button_cancel.setText(R.string.cancel);
		tv_button_cancel.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
		tv_button_cancel.setOnClickListener(this);
		tv_button_cancel.setId(button_dialog_phone_cancel);

		ll_buttons.addView(tv_button_save);
		ll_buttons.addView(tv_button_dialog_delete);
		ll_buttons.addView(tv_button_cancel);

		ll.addView(et_dialog_number);
		ll.addView(dialog_spinner);
		ll.addView(ll_buttons);
		rl.addView(ll);

		// The dialog wraps this view together with interface_manager. onClick calls show() and
		// dismiss() on it.
		return new CustomDialogFragment(interface_manager, rl);
	}

	/**
	 * Gives the spinner a plain rectangle outline: stroke only and anti-aliased, with
	 * Template.color_white_gray as the colour and Tool.W(0.002f) as the stroke width.
	 */
	private ShapeDrawable customDrawable() {
		RectShape rect = new RectShape();
		ShapeDrawable drawable = new ShapeDrawable(rect);
		Paint paint = drawable.getPaint();
		paint.setColor(Template.color_white_gray);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Tool.W(0.002f));
		paint.setAntiAlias(true);
		return drawable;
	}

	/**
	 * Builds the login panel with social login icons and email/password fields prefilled from the
	 * saved credentials. The submit view is kept in the tv_enter field, which onConnectionChange
	 * and updateEnter enable and disable.
	 */
	private RelativeLayout createLogin() {
		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.WHITE);
		// END INIT RELATIVE LAYOUT

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);
		int top_m = Tool.H(0.05f);

		TextView tv_method = new TextView(c);
		LinearLayout.LayoutParams llp_tv_method = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_method.topMargin = top_m;
		tv_method.setPadding(0, 0, 0, 0);
		tv_method.setText(R.string.input_method);
		tv_method.setTextColor(Template.color_white_gray);
		tv_method.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_method.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_method.setGravity(Gravity.CENTER);
		tv_method.setLayoutParams(llp_tv_method);


		LinearLayout ll_sn = new LinearLayout(c);
		LinearLayout.LayoutParams llp_sn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.1f));
		llp_sn.setMargins(0, top_m, 0, 0);
		ll_sn.setOrientation(LinearLayout.HORIZONTAL);
		ll_sn.setGravity(Gravity.CENTER);
		ll_sn.setLayoutParams(llp_sn);

		int sn_w = Tool.W(0.1f);
		int sn_h = Tool.H(0.1f);
		int sn_ph = Tool.W(0.1f);

		ImageView iv_facebook = new ImageView(c);
		iv_facebook.setLayoutParams(new LinearLayout.LayoutParams(sn_w, sn_h));
		iv_facebook.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_facebook.setImageResource(R.drawable.button_fb);
		iv_facebook.setPadding(0, 0, 0, 0);
		iv_facebook.setClickable(true);
		iv_facebook.setOnClickListener(this);
		iv_facebook.setId(button_login_fb);
		iv_facebook.setOnTouchListener(Template.createPush());

		LinearLayout.LayoutParams llvk = new LinearLayout.LayoutParams(sn_w, sn_h);
		llvk.setMargins(sn_ph, 0, sn_ph, 0);
		ImageView iv_vkontakt = new ImageView(c);
		iv_vkontakt.setLayoutParams(llvk);
		iv_vkontakt.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_vkontakt.setImageResource(R.drawable.button_vk);
		iv_vkontakt.setPadding(0, 0, 0, 0);
		iv_vkontakt.setClickable(true);
		iv_vkontakt.setOnClickListener(this);
		iv_vkontakt.setId(button_login_vk);
		iv_vkontakt.setOnTouchListener(Template.createPush());

		ImageView iv_googleplus = new ImageView(c);
		iv_googleplus.setLayoutParams(new LinearLayout.LayoutParams(sn_w, sn_h));
		iv_googleplus.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_googleplus.setImageResource(R.drawable.button_gp);
		iv_googleplus.setPadding(0, 0, 0, 0);
		iv_googleplus.setClickable(true);
		iv_googleplus.setOnClickListener(this);
		iv_googleplus.setId(button_login_gp);
		iv_googleplus.setOnTouchListener(Template.createPush());


		ll_sn.addView(iv_facebook);
		ll_sn.addView(iv_vkontakt);
		ll_sn.addView(iv_googleplus);


		TextView tv_or = new TextView(c);
		LinearLayout.LayoutParams llp_tv_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_text.topMargin = top_m;
		tv_or.setPadding(0, 0, 0, 0);
		tv_or.setText(R.string.or);
		tv_or.setTextColor(Template.color_white_gray);
		tv_or.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_or.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_or.setGravity(Gravity.CENTER);
		tv_or.setLayoutParams(llp_tv_text);


		LinearLayout ll_email = new LinearLayout(c);
		LinearLayout.LayoutParams llp_et = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_et.setMargins(0, top_m, 0, 0);
		ll_email.setOrientation(LinearLayout.HORIZONTAL);
		ll_email.setPadding(0, 0, 0, 0);
		ll_email.setGravity(Gravity.CENTER);
		ll_email.setLayoutParams(llp_et);
		Template.setBackgroundDrawable(ll_email, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.005f), 0, Template.color_orange));

		ImageView iv_email = new ImageView(c);
		iv_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.1f), Tool.H(0.1f)));
		iv_email.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_email.setImageResource(R.drawable.letter);
		iv_email.setPadding(Tool.W(0.03f), 0, Tool.W(0.03f), 0);

		et_email = new EditText(c);
		et_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		et_email.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_email.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		et_email.setTextColor(Template.color_dark_gray);
		et_email.setHint(R.string.email);
		// str_email may be null on first launch. onCreate reads it before calling this builder, so
		// the last validated email is shown.
		et_email.setText(str_email);
		et_email.setHintTextColor(Template.color_white_gray);
		et_email.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		et_email.setGravity(Gravity.CENTER_VERTICAL);
		et_email.setTransformationMethod(new SingleLineTransformationMethod());
		et_email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_email.setSingleLine(true);
		// The email field points its forward focus at ET_LOGIN_PASS, which is the id this method
		// gives the password field.
		et_email.setNextFocusForwardId(ET_LOGIN_PASS);
		et_email.setId(ET_LOGIN_EMAIL);
		et_email.setCursorVisible(true);
		et_email.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_email, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		ll_email.addView(iv_email);
		ll_email.addView(et_email);


		LinearLayout ll_pass = new LinearLayout(c);
		ll_pass.setOrientation(LinearLayout.HORIZONTAL);
		ll_pass.setPadding(0, 0, 0, 0);
		ll_pass.setGravity(Gravity.CENTER);
		ll_pass.setLayoutParams(llp_et);
		Template.setBackgroundDrawable(ll_pass, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.005f), 0, Template.color_orange));

		ImageView iv_pass = new ImageView(c);
		iv_pass.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.1f), Tool.H(0.1f)));
		iv_pass.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_pass.setImageResource(R.drawable.lock);
		iv_pass.setPadding(Tool.W(0.03f), 0, Tool.W(0.03f), 0);

		et_password = new EditText(c);
		et_password.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		et_password.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_password.setRawInputType(InputType.TYPE_CLASS_TEXT);
		et_password.setSingleLine(true);
		et_password.setTextColor(Template.color_dark_gray);
		et_password.setHint(R.string.password);
		// The saved password is restored from SharedPreferences too, so a returning partner only
		// has to tap enter.
		et_password.setText(str_pass);
		et_password.setHintTextColor(Template.color_white_gray);
		et_password.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		et_password.setGravity(Gravity.CENTER_VERTICAL);
		et_password.setTransformationMethod(new PasswordTransformationMethod());
		et_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_password.setId(ET_LOGIN_PASS);
		et_password.setNextFocusDownId(ET_LOGIN_PASS);
		et_password.setCursorVisible(true);
		et_password.setCursorVisible(true);
		et_password.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_password, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		ll_pass.addView(iv_pass);
		ll_pass.addView(et_password);


		LinearLayout.LayoutParams llp_enter = new LinearLayout.LayoutParams(Tool.W(0.8f), Tool.H(0.1f));
		llp_enter.setMargins(0, top_m, 0, 0);
		// The field version of tv_enter. Its enabled state and text act as the "waiting for
		// server" indicator for login.
		tv_enter = new TextView(c);
		// button_ok triggers validation, saving the credentials and sending a partner_login
		// packet.
		tv_enter.setId(button_ok);
		tv_enter.setOnClickListener(this);
		tv_enter.setPadding(0, 0, 0, 0);
		tv_enter.setText(R.string.enter);
		tv_enter.setTextColor(Template.color_dark_gray);
		tv_enter.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
		tv_enter.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_enter.setGravity(Gravity.CENTER);
		tv_enter.setLayoutParams(llp_enter);
		tv_enter.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_enter, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

		ll.addView(tv_method);
		ll.addView(ll_sn);
		ll.addView(tv_or);
		ll.addView(ll_email);
		ll.addView(ll_pass);
		ll.addView(tv_enter);
		rl.addView(ll);
		// END INIT SECOND LINEAR LAYOUT

		anim_login = new AnimatorProperty(rl, 0, -Tool.W, 0, 0, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the first partner page with an intro text and two buttons, one for login and one for
	 * registration. Both buttons only navigate, and only while the connection is up.
	 */
	private RelativeLayout createWelcome() {
		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.WHITE);
		//END INIT RELATIVE LAYOUT

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);

		TextView tv_text = new TextView(c);
		LinearLayout.LayoutParams llp_tv_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp_tv_text.bottomMargin = Tool.H(0.1f);
		tv_text.setPadding(0, 0, 0, 0);
		tv_text.setText(R.string.to_partners);
		tv_text.setTextColor(Template.color_white_gray);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text.setGravity(Gravity.CENTER);
		tv_text.setLayoutParams(llp_tv_text);
		tv_text.setLineSpacing(Tool.H(0.02f), 1);

		int margin = Tool.H(0.02f);
		LinearLayout.LayoutParams llp_tv = new LinearLayout.LayoutParams(Tool.W(0.57f), Tool.H(0.08f));
		llp_tv.setMargins(0, margin, 0, margin);
		// This local view is separate from the tv_enter field, which belongs to the login panel.
		// Only the field is toggled by onConnectionChange.
		TextView tv_enter = new TextView(c);
		tv_enter.setId(button_login);
		tv_enter.setOnClickListener(this);
		tv_enter.setPadding(0, 0, 0, 0);
		tv_enter.setText(R.string.enter);
		tv_enter.setTextColor(Template.color_dark_gray);
		tv_enter.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_enter.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_enter.setGravity(Gravity.CENTER);
		tv_enter.setLayoutParams(llp_tv);
		tv_enter.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_enter, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

		TextView tv_registraion = new TextView(c);
		tv_registraion.setId(button_registration);
		tv_registraion.setOnClickListener(this);
		tv_registraion.setPadding(0, 0, 0, 0);
		tv_registraion.setText(R.string.registration);
		tv_registraion.setTextColor(Template.color_dark_gray);
		tv_registraion.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_registraion.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_registraion.setGravity(Gravity.CENTER);
		tv_registraion.setLayoutParams(llp_tv);
		tv_registraion.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_registraion, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));


		ll.addView(tv_text);
		ll.addView(tv_enter);
		ll.addView(tv_registraion);
		rl.addView(ll);
		//END INIT SECOND LINEAR LAYOUT

		anim_welcome = new AnimatorProperty(rl, 0, Tool.W, 0, 0, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the header shown over the per-station pages. Its title is the tv_station_bar field,
	 * which PageSelector rewrites per page, and its back arrow delegates to
	 * interface_manager.onBackPressed.
	 */
	private RelativeLayout createStationBar() {
		int w = Tool.W(1f);
		int h = Tool.H(0.13f);

		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);

		Template.setBackgroundDrawable(rl, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(w, h);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setLayoutParams(llp);

		ImageView iv_back = new ImageView(c);
		LinearLayout.LayoutParams llp_iv_back = new LinearLayout.LayoutParams(Tool.W(0.13f), Tool.H(0.13f));
		llp_iv_back.gravity = Gravity.CENTER;
		iv_back.setLayoutParams(llp_iv_back);
		iv_back.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_back.setImageResource(R.drawable.button_back);
		iv_back.setPadding(Tool.W(0.031f), 0, Tool.W(0.031f), 0);
		// Back is handled by the manager, which owns the page stack that stackPageSelector pushes
		// to.
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interface_manager.onBackPressed();
			}
		});

		// It reuses the button_login id but gets no click listener, so taps on the title do
		// nothing.
		tv_station_bar = new TextView(c);
		tv_station_bar.setId(button_login);
		tv_station_bar.setPadding(0, 0, 0, 0);
		tv_station_bar.setText(R.string.settings_station);
		tv_station_bar.setTextColor(Template.color_orange);
		tv_station_bar.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_station_bar.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_station_bar.setGravity(Gravity.CENTER);
		tv_station_bar.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.74f), h));

		ll.addView(iv_back);
		ll.addView(tv_station_bar);
		rl.addView(ll);
		//END INIT FIRST LINEAR LAYOUT

		anim_station_bar = new AnimatorProperty(rl, 0, 0, 0, -h, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Reacts to connectivity changes. If a login attempt filled login_data, a reconnect resends it
	 * as partner_login; a disconnect while logged in clears all partner state and returns to the
	 * login page. In every case the login button is disabled with a wait text while offline.
	 */
	public void onConnectionChange(boolean connected) {
		// All three slots are set only by the paths that write login_data, and updateEnter nulls
		// them after a failed login. Registration also fills them, so a reconnect after
		// registering is resent as a login.
		if (login_data[0] != null && login_data[1] != null && login_data[2] != null) {
			if (connected) {
				byte[] data = Tool.stringAToByteA(login_data);
				interface_manager.incoming_handler.sendData(data, true, Stages.partner_login);
			} else {
				// The logout branch runs only once: obj_partner is nulled here, so the next
				// disconnect skips it.
				if (obj_partner != null) {
					clear();
					interface_manager.page_selector.clear();
					interface_manager.selector_client = true;
					interface_manager.side_menu.setType(0);
					interface_manager.pageSelector(InterfaceManager.PageSelector.login);
					obj_partner = null;
				}

			}
		}

		// Applies even with no login in progress, so the enter button is never clickable while
		// offline.
		if (connected) {
			tv_enter.setEnabled(true);
			tv_enter.setText(R.string.enter);
		}else{
			tv_enter.setEnabled(false);
			tv_enter.setText(R.string.please_wait);
		}
	}

	/**
	 * Builds the scrollable account form: logo with an upload button, company title, address,
	 * company email, partner phones, an add-phone button and a final save button. Title and email
	 * rows each carry a small save button shown only when the text differs from the stored value.
	 */
	private RelativeLayout createAccount() {
		// Tool.H(0.13f) is the account bar's height, so the form sits right below that bar.
		int offset_top = Tool.H(0.13f);
		int height = Tool.H - offset_top;

		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, height);
		rlp.topMargin = offset_top;
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER_HORIZONTAL);
		rl.setBackgroundColor(Color.WHITE);



		ScrollView sv = new ScrollView(c);
		LinearLayout.LayoutParams sv_rlp = new LinearLayout.LayoutParams(Tool.W, height);
		sv.setLayoutParams(sv_rlp);
		sv.fullScroll(ScrollView.FOCUS_DOWN);
		sv.setBackgroundColor(Color.TRANSPARENT);
		Template.setCustomScroll(sv);


		LinearLayout ll = new LinearLayout(c);
		LinearLayout.LayoutParams ll_rlp = new LinearLayout.LayoutParams(Tool.W, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Tool.W(0.025f), 0, Tool.W(0.025f), 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(ll_rlp);
		sv.addView(ll);
		rl.addView(sv);

		int w = Tool.W(0.95f);
		LinearLayout ll_title = new LinearLayout(c);
		ll_title.setOrientation(LinearLayout.HORIZONTAL);
		ll_title.setPadding(0, 0, 0, 0);
		ll_title.setGravity(Gravity.CENTER_VERTICAL);
		ll_title.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Hidden and disabled by updateEnter and updatePartnerName. The watcher below shows it
		// only when the title differs from obj_partner.title.
		tv_save_title = new TextView(c);
		tv_save_title.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), Tool.H(0.05f)));
		tv_save_title.setPadding(0, 0, 0, 0);
		tv_save_title.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_save_title.setTextColor(Template.color_dark_gray);
		tv_save_title.setText(R.string.save);
		tv_save_title.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_save_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
		tv_save_title.setGravity(Gravity.CENTER);
		tv_save_title.setOnClickListener(this);
		tv_save_title.setId(button_save_title);
		Template.setBackgroundDrawable(tv_save_title, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));


		et_partner_title = new EditText(c);
		et_partner_title.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));
		et_partner_title.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_partner_title.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et_partner_title.setSingleLine(true);
		et_partner_title.setTextColor(Color.BLACK);
		et_partner_title.setHintTextColor(Template.color_white_gray);
		et_partner_title.setHint(R.string.company_name);
		et_partner_title.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_partner_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		et_partner_title.setGravity(Gravity.BOTTOM);
		et_partner_title.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_partner_title.setCursorVisible(true);
		et_partner_title.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_partner_title, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);
		et_partner_title.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence char_sequence, int start, int before, int count) {
				// Edits made before login, or after logout, leave the button untouched because
				// obj_partner is null then.
				if (obj_partner != null) {
					String str = char_sequence.toString();
					// Empty text with no stored title counts as unchanged. Example: stored title
					// null and text "" hides the button; stored null and text "x" shows it,
					// because "x".equals(null) is false.
					if (str.length() == 0 && obj_partner.title == null) {
						tv_save_title.setEnabled(false);
						tv_save_title.setVisibility(View.INVISIBLE);
					} else {
						// Example: stored "Shell" and typed "Shell1" shows the button; deleting
						// back to "Shell" hides it again.
						if (str.equals(obj_partner.title)) {
							tv_save_title.setEnabled(false);
							tv_save_title.setVisibility(View.INVISIBLE);
						} else {
							tv_save_title.setEnabled(true);
							tv_save_title.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		ll_title.addView(et_partner_title);
		ll_title.addView(tv_save_title);

		// A TextView, not an editor. It is filled only from obj_partner.address in updateEnter and
		// updatePartnerAddress, and tapping it starts the location flow.
		tv_address = new TextView(c);
		tv_address.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.H(0.1f)));
		tv_address.setPadding(Tool.W(0.02f), 0, 0, 0);
		tv_address.setTextColor(Color.BLACK);
		tv_address.setHintTextColor(Template.color_white_gray);
		tv_address.setHint(R.string.address);
		tv_address.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_address.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_address.setGravity(Gravity.BOTTOM);
		tv_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				// Request code 11 marks the partner address. setLocation and onActivityResult
				// branch on this same value, while 12 is used for a station's address.
				bundle.putInt("request_code", 11);
				interface_manager.incoming_handler.sendBundle(bundle, Stages.service_get_location);
			}
		});

		w = Tool.W(0.95f);
		LinearLayout ll_email = new LinearLayout(c);
		ll_email.setOrientation(LinearLayout.HORIZONTAL);
		ll_email.setPadding(0, 0, 0, 0);
		ll_email.setGravity(Gravity.CENTER_VERTICAL);
		ll_email.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Same show/hide rule as the title button, compared against obj_partner.email.
		tv_save_email = new TextView(c);
		tv_save_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), Tool.H(0.05f)));
		tv_save_email.setPadding(0, 0, 0, 0);
		tv_save_email.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_save_email.setTextColor(Template.color_dark_gray);
		tv_save_email.setText(R.string.save);
		tv_save_email.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_save_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
		tv_save_email.setGravity(Gravity.CENTER);
		tv_save_email.setOnClickListener(this);
		tv_save_email.setId(button_save_email);
		Template.setBackgroundDrawable(tv_save_email, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));


		et_partner_email = new EditText(c);
		et_partner_email.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));
		et_partner_email.setPadding(Tool.W(0.02f), 0, 0, 0);
		et_partner_email.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et_partner_email.setSingleLine(true);
		et_partner_email.setTextColor(Color.BLACK);
		et_partner_email.setHintTextColor(Template.color_white_gray);
		et_partner_email.setHint(R.string.company_email);
		et_partner_email.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_partner_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		et_partner_email.setGravity(Gravity.BOTTOM);
		et_partner_email.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_partner_email.setCursorVisible(true);
		et_partner_email.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_partner_email, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);
		et_partner_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence char_sequence, int start, int before, int count) {
				if (obj_partner != null) {
					String str = char_sequence.toString();
					// Empty text with a null stored email counts as unchanged; any other
					// difference shows the save button.
					if (str.length() == 0 && obj_partner.email == null) {
						tv_save_email.setEnabled(false);
						tv_save_email.setVisibility(View.INVISIBLE);
					} else {
						if (str.equals(obj_partner.email)) {
							tv_save_email.setEnabled(false);
							tv_save_email.setVisibility(View.INVISIBLE);
						} else {
							tv_save_email.setEnabled(true);
							tv_save_email.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		ll_email.addView(et_partner_email);
		ll_email.addView(tv_save_email);


		// Refilled from obj_partner.phones by updateEnter and updatePartnerPhone. Its child count
		// also decides whether the phone dialog offers delete.
		ll_partner_phones = new LinearLayout(c);
		ll_partner_phones.setOrientation(LinearLayout.VERTICAL);
		ll_partner_phones.setPadding(0, 0, 0, 0);
		ll_partner_phones.setGravity(Gravity.CENTER);
		ll_partner_phones.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		TextView tv_text_add_phone = new TextView(c);
		tv_text_add_phone.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		tv_text_add_phone.setPadding(Tool.W(0.02f), 0, 0, 0);
		tv_text_add_phone.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_text_add_phone.setTextColor(Template.color_white_gray);
		tv_text_add_phone.setText(R.string.add_phone);
		tv_text_add_phone.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text_add_phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text_add_phone.setGravity(Gravity.CENTER);

		ImageView iv_add_phone = new ImageView(c);
		iv_add_phone.setPadding(0, 0, 0, 0);
		iv_add_phone.setImageResource(R.drawable.photo);
		iv_add_phone.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.15f), Tool.H(0.15f)));
		iv_add_phone.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_add_phone.setImageResource(R.drawable.button_plus);
		// button_add_phone opens the phone dialog in create mode.
		iv_add_phone.setId(button_add_phone);
		iv_add_phone.setOnClickListener(this);

		TextView tv_text_uplpad_photo = new TextView(c);
		tv_text_uplpad_photo.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		tv_text_uplpad_photo.setPadding(Tool.W(0.02f), 0, 0, 0);
		tv_text_uplpad_photo.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_text_uplpad_photo.setTextColor(Template.color_white_gray);
		tv_text_uplpad_photo.setText(R.string.load_image);
		tv_text_uplpad_photo.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text_uplpad_photo.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text_uplpad_photo.setGravity(Gravity.CENTER);

		// These two values supply the logo's width and height and also size the placeholder
		// background behind it.
		int img_w = Tool.H(0.35f);
		int img_h = Tool.W(0.35f);
		int img_p = Tool.W(0.1f);

		// Starts with the R.drawable.photo placeholder and side padding. updateImage and
		// loadLogoAsync swap in the cropped logo and drop the padding.
		iv_logo = new ImageView(c);
		iv_logo.setPadding(img_p, 0, img_p, 0);
		iv_logo.setImageResource(R.drawable.photo);
		iv_logo.setLayoutParams(new LinearLayout.LayoutParams(img_w, img_h));
		iv_logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Template.setBackgroundDrawable(iv_logo, new BitmapDrawable(c.getResources(), Template.createPoint(img_w, img_h, Template.color_white_gray)));


		TextView tv_upload_image = new TextView(c);
		tv_upload_image.setLayoutParams(Tool.LinearLayout(Tool.W(0.5f), Tool.H(0.08f), 0, Tool.H(0.02f), Gravity.CENTER));
		tv_upload_image.setPadding(0, 0, 0, 0);
		tv_upload_image.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_upload_image.setTextColor(Template.color_orange);
		tv_upload_image.setText(R.string.upload);
		tv_upload_image.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_upload_image.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035f));
		tv_upload_image.setGravity(Gravity.CENTER);
		Template.setBackgroundDrawable(tv_upload_image, Template.customShapeStroke(Tool.W(0.25f), Tool.H(0.004f), 0, Template.color_orange));
		tv_upload_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker result returns to onActivityResult with REQUEST_CODE_LOAD_LOGO. There
				// the image is scaled, rotated by EXIF and uploaded.
				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://media/external/images/media"));
				startActivityForResult(intent, REQUEST_CODE_LOAD_LOGO);
			}
		});

		int padding_v = Tool.H(0.02f);
		TextView tv_save = new TextView(c);
		LinearLayout.LayoutParams llp_tv_button = new LinearLayout.LayoutParams(Tool.W(0.5f), Tool.H(0.08f));
		llp_tv_button.setMargins(0, padding_v, 0, padding_v);
		tv_save.setLayoutParams(llp_tv_button);
		tv_save.setPadding(0, 0, 0, 0);
		tv_save.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_save.setTextColor(Template.color_dark_gray);
		tv_save.setText(R.string.save);
		tv_save.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_save.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035f));
		tv_save.setGravity(Gravity.CENTER);
		tv_save.setOnClickListener(this);
		// button_save_account saves any changed, valid title and email, then moves to the stations
		// page only if an address is set.
		tv_save.setId(button_save_account);
		tv_save.setOnTouchListener(Template.createPush());
		Template.setBackgroundDrawable(tv_save, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));


		// The dividers use createLine, which raises a computed height below 1 to 1 pixel.
		int line_h = Tool.H(0.002f);
		ll.addView(tv_text_uplpad_photo);
		ll.addView(iv_logo);
		ll.addView(tv_upload_image);

		ll.addView(ll_title);
		ll.addView(createLine(w, line_h, Template.color_white_gray, Gravity.CENTER));

		ll.addView(tv_address);
		ll.addView(createLine(w, line_h, Template.color_white_gray, Gravity.CENTER));

		ll.addView(ll_email);
		ll.addView(createLine(w, line_h, Template.color_white_gray, Gravity.CENTER));

		ll.addView(ll_partner_phones);
		ll.addView(tv_text_add_phone);
		ll.addView(iv_add_phone);
		ll.addView(tv_save);




		// As in createStations, the account panel keeps its top offset in the animator arguments
		// so it stays below the bar.
		anim_account = new AnimatorProperty(rl, 0, Tool.W, offset_top, offset_top, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the account page header: a menu icon that toggles interface_manager.side_menu and a
	 * fixed title.
	 */
	private RelativeLayout createAccountBar() {
		int w = Tool.W(1f);
		int h = Tool.H(0.13f);


		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);

		Template.setBackgroundDrawable(rl, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(w, h);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setLayoutParams(llp);

		ImageView iv_menu = new ImageView(c);
		LinearLayout.LayoutParams llp_iv_back = new LinearLayout.LayoutParams(Tool.W(0.13f), Tool.H(0.13f));
		llp_iv_back.gravity = Gravity.CENTER;
		iv_menu.setLayoutParams(llp_iv_back);
		iv_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_menu.setImageResource(R.drawable.button_menu);
		iv_menu.setPadding(Tool.W(0.04f), 0, Tool.W(0.04f), 0);
		iv_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interface_manager.side_menu.move();
			}
		});

		TextView tv_text = new TextView(c);
		tv_text.setPadding(0, 0, 0, 0);
		tv_text.setText(R.string.account);
		tv_text.setTextColor(Template.color_orange);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_text.setGravity(Gravity.CENTER);
		tv_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.74f), h));

		ll.addView(iv_menu);
		ll.addView(tv_text);
		rl.addView(ll);

		anim_account_bar = new AnimatorProperty(rl, 0, 0, 0, -h, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds the stations page header. It has a top row with the menu button and title, and an
	 * orange row of four category tabs. The tab views are kept in fields so onClick and
	 * updateEnter can restyle them.
	 */
	private RelativeLayout createStationsBar() {
		// This height is also createStations' top offset, so the list below starts exactly at the
		// bar's bottom edge.
		int h = Tool.H(0.35f);

		RelativeLayout rl = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, h);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl.setLayoutParams(rlp);

		LinearLayout ll = new LinearLayout(c);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W, h);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);


		LinearLayout ll_top_bar = new LinearLayout(c);
		ll_top_bar.setOrientation(LinearLayout.HORIZONTAL);
		ll_top_bar.setPadding(0, 0, 0, 0);
		ll_top_bar.setGravity(Gravity.CENTER_VERTICAL);
		ll_top_bar.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.H(0.13f)));
		ll_top_bar.setClickable(true);
		Template.setBackgroundDrawable(ll_top_bar, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));


		ImageView iv_menu = new ImageView(c);
		LinearLayout.LayoutParams llp_iv_back = new LinearLayout.LayoutParams(Tool.W(0.13f), Tool.H(0.13f));
		llp_iv_back.gravity = Gravity.CENTER;
		iv_menu.setLayoutParams(llp_iv_back);
		iv_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_menu.setImageResource(R.drawable.button_menu);
		iv_menu.setPadding(Tool.W(0.04f), 0, Tool.W(0.04f), 0);
		iv_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interface_manager.side_menu.move();
			}
		});

		TextView tv_text = new TextView(c);
		tv_text.setPadding(0, 0, 0, 0);
		tv_text.setText(R.string.station_control);
		tv_text.setTextColor(Template.color_orange);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_text.setGravity(Gravity.CENTER);
		tv_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.74f), h));
		ll_top_bar.addView(iv_menu);
		ll_top_bar.addView(tv_text);


		LinearLayout ll_bottom_bar = new LinearLayout(c);
		ll_bottom_bar.setOrientation(LinearLayout.HORIZONTAL);
		ll_bottom_bar.setPadding(0, 0, 0, 0);
		ll_bottom_bar.setGravity(Gravity.CENTER);
		ll_bottom_bar.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.H(0.22f)));
		ll_bottom_bar.setBackgroundColor(Template.color_orange);

		// Only the fuel tab starts selected, which matches updateEnter pointing list_stations at
		// aa_fuel after login.
		ll_bottom_station_fuel = createBarItem(R.drawable.fuel1, R.string.name_station_refueling, buttom_fuel, true);

		ll_bottom_station_repair = createBarItem(R.drawable.repair1, R.string.name_station_repair, button_repair, false);

		ll_bottom_station_tire = createBarItem(R.drawable.tire1, R.string.name_station_tire, button_tire, false);

		ll_bottom_station_wash = createBarItem(R.drawable.carwash1, R.string.name_station_wash, button_wash, false);

		// The tabs are added in the order fuel, tire, repair, wash, which differs from the order
		// they were created.
		ll_bottom_bar.addView(ll_bottom_station_fuel);
		ll_bottom_bar.addView(ll_bottom_station_tire);
		ll_bottom_bar.addView(ll_bottom_station_repair);
		ll_bottom_bar.addView(ll_bottom_station_wash);

		ll.addView(ll_top_bar);
		ll.addView(ll_bottom_bar);
		rl.addView(ll);
		//END INIT FIRST LINEAR LAYOUT

		anim_stations_bar = new AnimatorProperty(rl, 0, 0, 0, -h, AnimatorProperty.END);
		return rl;
	}

	/**
	 * Builds one category tab: a clickable column holding an icon at child 0 and a label at child
	 * 1. onClick and updateEnter depend on that child order when they cast getChildAt(0) and
	 * getChildAt(1). select picks the initial selected or unselected colours and background.
	 */
	private LinearLayout createBarItem(int res_image, int res_text, int id, boolean select){
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), Tool.H(0.22f)));
		ll.setId(id);
		ll.setClickable(true);
		if (select) {
			Template.setBackgroundDrawable(ll, gray_shadow);
		}else{
			Template.setBackgroundDrawable(ll, orange_shadow);
		}
		ll.setOnClickListener(this);

		int padding_h = Tool.W(0.014f);
		ImageView iv = new ImageView(c);
		iv.setPadding(padding_h, 0, padding_h, 0);
		iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.13f), Tool.H(0.13f)));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageResource(res_image);
		if (select) {
			iv.setColorFilter(Template.color_orange);
		}else{
			iv.setColorFilter(Template.color_dark_gray);
		}

		TextView tv = new TextView(c);
		tv.setPadding(0, 0, 0, 0);
		tv.setText(res_text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv.setTypeface(Template.font_regular, Typeface.BOLD);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.74f), Tool.H(0.05f)));
		if (select) {
			tv.setTextColor(Template.color_orange);
		}else{
			tv.setTextColor(Template.color_dark_gray);
		}

		ll.addView(iv);
		ll.addView(tv);
		return ll;
	}



	private View createLine(int w, int h, int color, int gravity) {
		// A computed height below 1 becomes 1 pixel, so the divider never vanishes.
		if (h < 1) h = 1;

		View line = new View(c);
		line.setBackgroundColor(color);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
		llp.gravity = gravity;
		line.setLayoutParams(llp);

		return line;
	}

	/**
	 * Builds one tappable partner-phone row with the number on the left and the type label on the
	 * right. The row is tagged with its ObjStation.Phone so the button_select_partner_phone case
	 * can open the dialog on it.
	 */
	private LinearLayout createPhone(ObjStation.Phone phone){
		LinearLayout ll_phones = new LinearLayout(c);
		ll_phones.setOrientation(LinearLayout.HORIZONTAL);
		ll_phones.setPadding(0, Tool.H(0.02f), 0, Tool.H(0.02f));
		ll_phones.setGravity(Gravity.CENTER);
		ll_phones.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.95f), ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_phones.setTag(phone);
		ll_phones.setOnClickListener(this);
		ll_phones.setId(button_select_partner_phone);

		int padding_w = Tool.W(0.02f);
		LinearLayout ll_phone = new LinearLayout(c);
		ll_phone.setOrientation(LinearLayout.VERTICAL);
		ll_phone.setPadding(0, 0, 0, 0);
		ll_phone.setGravity(Gravity.CENTER);
		ll_phone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		int line_h = Tool.H(0.0025f);
		TextView tv_phone = new TextView(c);
		tv_phone.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.3f), Tool.H(0.05f)));
		tv_phone.setPadding(padding_w, 0, 0, 0);
		tv_phone.setTextColor(Template.color_dark_gray);
		tv_phone.setText(phone.number);
		tv_phone.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_phone.setGravity(Gravity.CENTER_VERTICAL);
		ll_phone.addView(tv_phone);
		ll_phone.addView(createLine(Tool.W(0.25f), line_h, Template.color_white_gray, Gravity.LEFT));


		LinearLayout ll_description = new LinearLayout(c);
		ll_description.setOrientation(LinearLayout.VERTICAL);
		ll_description.setPadding(0, 0, 0, 0);
		ll_description.setGravity(Gravity.CENTER);
		ll_description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_description = new TextView(c);
		tv_description.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.65f), Tool.H(0.05f)));
		tv_description.setPadding(padding_w, 0, 0, 0);
		tv_description.setTextColor(Template.color_dark_gray);
		tv_description.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
		tv_description.setGravity(Gravity.CENTER_VERTICAL);
		// A numeric description is taken as an index into RLPhones.phone_list and shown through
		// phoneType. Any other text is shown as written, and null shows an empty label.
		if (phone.description != null) {
			try{
				int index = Integer.parseInt(phone.description);
				tv_description.setText(phoneType(index));
			}catch (NumberFormatException e){
				tv_description.setText(phone.description);
			}
		}else{
			tv_description.setText("");
		}
		ll_description.addView(tv_description);
		ll_description.addView(createLine(Tool.W(0.65f), line_h, Template.color_white_gray, Gravity.LEFT));

		ll_phones.addView(ll_phone);
		ll_phones.addView(ll_description);
		return ll_phones;
	}

	/**
	 * Maps a phone-type index to an entry of RLPhones.phone_list, which setText receives as an int
	 * resource id. Out-of-range input falls back to entry 0; with a four-entry list, index 7 or -1
	 * both return phone_list[0].
	 */
	private int phoneType(int index) {
		return (index < 0 || index > RLPhones.phone_list.length-1) ? RLPhones.phone_list[0] : RLPhones.phone_list[index];
	}

	/**
	 * Central click handler. Every clickable view built here gets one of the button_* ids and this
	 * switch routes on it. Network actions pack their data and send it through
	 * interface_manager.incoming_handler, and the server replies arrive at the handler methods
	 * further down.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The welcome buttons only push a page, and only while connected; otherwise they show
			// the connection-lost warning.
			case button_login:
				// LOGIN
				if (interface_manager.is_connected) {
					interface_manager.stackPageSelector(InterfaceManager.PageSelector.login);
				} else {
					interface_manager.showWarning(R.string.error_connection_lost);
				}
				break;
			case button_registration:
				// REGISTRATION
				if (interface_manager.is_connected) {
					interface_manager.stackPageSelector(InterfaceManager.PageSelector.registration);
				} else {
					interface_manager.showWarning(R.string.error_connection_lost);
				}
				break;
			// The button is disabled with a wait text before sending, and updateEnter re-enables
			// it when the reply arrives. If validation fails it is re-enabled straight away, with
			// no warning.
			case button_ok:
				tv_enter.setEnabled(false);
				tv_enter.setText(R.string.please_wait);
				str_email = et_email.getText().toString();
				str_pass = et_password.getText().toString();

				// Credentials are saved only after both pass validation, so createLogin never
				// prefills rejected input.
				if (Validator.Email(str_email) && Validator.Pass(str_pass)) {
					SharedPreferences.Editor editor = interface_manager.sp.edit();
					editor.putString("email", str_email);
					editor.putString("pass", str_pass);
					editor.apply();

					// Slot 0 is the account type ("1" for email and password, per the type comment
					// further down). Filling login_data also lets onConnectionChange resend this
					// login after a reconnect.
					login_data[0] = "1";
					login_data[1] = str_email;
					login_data[2] = str_pass;
					interface_manager.incoming_handler.sendData(Tool.stringAToByteA(login_data), true, Stages.partner_login);
				}else {
					tv_enter.setEnabled(true);
					tv_enter.setText(R.string.enter);
				}
				break;
			// Create mode: the number is cleared, the type spinner moves to position 1, and
			// partner_phone is nulled so save sends command 1.
			case button_add_phone:
				et_dialog_number.setText(null);
				dialog_spinner.setSelection(1);
				partner_phone = null;

				dialog_phone.show();
				// Delete is hidden after show(), because a phone that does not exist yet cannot be
				// deleted.
				tv_button_dialog_delete.setVisibility(View.INVISIBLE);
				tv_button_dialog_delete.setEnabled(false);
				break;
			// Packs a create or update packet for update_partner_phone. The dialog closes only if
			// a packet is built and sent; invalid input leaves it open with a warning.
			case button_dialog_phone_save:
				String number = et_dialog_number.getText().toString();
				// The type sent is the id of the selected spinner row view, which csa_phones
				// assigns.
				int phone_type = dialog_spinner.getSelectedView().getId();

				if (Validator.phone(number)) {
					byte[] phone_data = Tool.strToByte(number);
					if (phone_data != null && phone_data.length != 0) {
						ByteBuffer bb;
						// Create layout is 1 command byte, a 4-byte type and the number bytes. An
						// 11-byte number gives 1 + 4 + 11 = 16 bytes, matching allocate(11 + 5).
						if (partner_phone == null) {
							// CREATE
							bb = ByteBuffer.allocate(phone_data.length + 5).order(ByteOrder.BIG_ENDIAN);
							bb.put((byte) 1); // command
							bb.putInt(phone_type);
							bb.put(phone_data);
						}else{
							// UPDATE
							bb = ByteBuffer.allocate(phone_data.length + 9).order(ByteOrder.BIG_ENDIAN);
							// Update layout adds the phone's db_id after the command: 1 + 4 + 4 +
							// number bytes. An 11-byte number gives 20 bytes.
							bb.put((byte) 2); // command
							bb.putInt(partner_phone.db_id);
							bb.putInt(phone_type);
							bb.put(phone_data);
						}
						interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_partner_phone);
						dialog_phone.dismiss();
					}else{
						interface_manager.showWarning(R.string.error_save_phone);
					}
				}else{
					interface_manager.showWarning(R.string.error_incorrect_phone);
				}
				break;
			case button_dialog_phone_cancel:
				dialog_phone.dismiss();
				break;
			// Delete packet is 5 bytes: command 0, then the 4-byte db_id, big-endian. The dialog
			// closes even when no phone is selected.
			case button_dialog_phone_delete:
				if (partner_phone != null) {
					ByteBuffer bb = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
					bb.put((byte) 0); // command
					bb.putInt(partner_phone.db_id);
					interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_partner_phone);
				}
				dialog_phone.dismiss();
				break;
			// Edit mode, reached from a phone row's tag. Selecting the row sets partner_phone, so
			// save sends command 2.
			case button_select_partner_phone:
				if (view.getTag() != null && view.getTag() instanceof ObjStation.Phone) {
					partner_phone = (ObjStation.Phone) view.getTag();
					if (partner_phone.description != null) {
						try{
							// A numeric description is used as the spinner position; non-numeric
							// or null falls back to position 0.
							int index = Integer.parseInt(partner_phone.description);
							dialog_spinner.setSelection(index);
						}catch (NumberFormatException e){
							dialog_spinner.setSelection(0);
						}
					} else {
						dialog_spinner.setSelection(0);
					}
					et_dialog_number.setText(partner_phone.number);

					dialog_phone.show();
					// With fewer than two phone rows delete is hidden, so the dialog cannot remove
					// the last partner phone.
					if (ll_partner_phones.getChildCount() < 2) {
						tv_button_dialog_delete.setVisibility(View.INVISIBLE);
						tv_button_dialog_delete.setEnabled(false);
					}else{
						tv_button_dialog_delete.setVisibility(View.VISIBLE);
						tv_button_dialog_delete.setEnabled(true);
					}
				}
				break;
			// Each category tab swaps the list's adapter, then restyles all four tabs: the chosen
			// one gets gray_shadow and orange icon and text, the rest get orange_shadow and dark
			// gray. The casts depend on createBarItem's child order of icon then label.
			case buttom_fuel:
				// Before the first successful login aa_fuel is null, so this detaches the list
				// instead of showing stations.
				list_stations.setAdapter(aa_fuel);
				Template.setBackgroundDrawable(ll_bottom_station_fuel, gray_shadow);
				((ImageView) ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_orange);
				((TextView) ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_orange);
				Template.setBackgroundDrawable(ll_bottom_station_repair, orange_shadow);
				((ImageView) ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_tire, orange_shadow);
				((ImageView) ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_wash, orange_shadow);
				((ImageView) ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
				break;
			case button_repair:
				list_stations.setAdapter(aa_repair);
				Template.setBackgroundDrawable(ll_bottom_station_fuel, orange_shadow);
				((ImageView) ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_repair, gray_shadow);
				((ImageView) ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_orange);
				((TextView) ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_orange);
				Template.setBackgroundDrawable(ll_bottom_station_tire, orange_shadow);
				((ImageView) ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_wash, orange_shadow);
				((ImageView) ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
				break;
			case button_tire:
				list_stations.setAdapter(aa_tire);
				Template.setBackgroundDrawable(ll_bottom_station_fuel, orange_shadow);
				((ImageView) ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_repair, orange_shadow);
				((ImageView) ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_tire, gray_shadow);
				((ImageView) ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_orange);
				((TextView) ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_orange);
				Template.setBackgroundDrawable(ll_bottom_station_wash, orange_shadow);
				((ImageView) ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
				break;
			case button_wash:
				list_stations.setAdapter(aa_wash);
				Template.setBackgroundDrawable(ll_bottom_station_fuel, orange_shadow);
				((ImageView) ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_repair, orange_shadow);
				((ImageView) ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_tire, orange_shadow);
				((ImageView) ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_wash, gray_shadow);
				((ImageView) ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_orange);
				((TextView) ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_orange);
				break;
			// Fired by a station row whose tag is the ObjStation. The adapters receive this
			// fragment as their click listener when updateEnter creates them.
			case button_station:
				Object tag = view.getTag();
				if (tag != null && tag instanceof ObjStation) {
					ObjStation station = (ObjStation) tag;

					// Five station panels get the station before the page is pushed, so each one
					// renders current data when shown. rl_ad_settings is not updated here.
					rl_station.setObjStation(station);
					rl_ads.setObjStation(station);
					rl_items.setObjStation(station);
					rl_phones.setObjStation(station);
					rl_reviews.setObjStation(station);

					interface_manager.stackPageSelector(InterfaceManager.PageSelector.station);
				}
				break;
			// Registration by email: the email must pass Validator.Email and the password must
			// have at least 3 characters. Each failure warns and stops.
			case button_registration_data:
				String email = et_registration_email.getText().toString();
				String pass = et_registration_password.getText().toString();

				if (!Validator.Email(email)) {
					interface_manager.showWarning(R.string.incorrect_email);
					return;
				}

				if (pass == null) {
					interface_manager.showWarning(R.string.incorrect_pass_toshort);
					return;
				} else if (pass.length() < 3) {
					interface_manager.showWarning(R.string.incorrect_pass_toshort);
					return;
				}

				// login_data is filled with type "1" before sending, so a reconnect would resend
				// these values as a partner_login.
				login_data[0] = "1";
				login_data[1] = email;
				login_data[2] = pass;

				final byte[] registration_data = Tool.stringAToByteA(login_data);
				if (registration_data != null && registration_data.length != 0) {
					// The buffer is the same length as registration_data, so it carries the same
					// bytes in a new array.
					ByteBuffer bb = ByteBuffer.allocate(registration_data.length).order(ByteOrder.BIG_ENDIAN);
					bb.put(registration_data);
					interface_manager.incoming_handler.sendData(bb.array(), true, Stages.partner_registration);
				}
				break;
			// Sends the typed code only when it converts to at least one byte. An empty field
			// sends nothing and shows no warning.
			case button_registration_check_code:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				String code = et_code.getText().toString();
				byte[] code_data = Tool.strToByte(code);

				if (code_data != null && code_data.length > 0)
					interface_manager.incoming_handler.sendData(code_data, true, Stages.partner_registration_code);
				break;
			// Social registration: the connection is checked first, then the login callback sends
			// type, account id and token to partner_registration. This path writes the result into
			// login_data, so onConnectionChange will resend it.
			case button_registration_vk:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginVK(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							// type: 1 - login and password, 2 - facebook, 3 - vkontakt, 4 - google+
							// ACCOUNT_ID//TOKEN
							login_data[0] = "3";
							login_data[1] = account_id;
							login_data[2] = token;
							byte[] data = Tool.stringAToByteA(login_data);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_registration);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			case button_registration_fb:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginFB(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							// This path builds its packet directly and does not write login_data,
							// so onConnectionChange has nothing to resend for it.
							byte[] data = Tool.stringAToByteA("2", account_id, token);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_registration);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			case button_registration_gp:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginGP(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							byte[] data = Tool.stringAToByteA("4", account_id, token);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_registration);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			// Social login with type "3". The packet is built directly, so login_data keeps
			// whatever it held before.
			case button_login_vk:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginVK(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							// type: 1 - login and password, 2 - facebook, 3 - vkontakt, 4 - google+
							// ACCOUNT_ID//TOKEN
							byte[] data = Tool.stringAToByteA("3", account_id, token);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_login);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			// Social login with type "2". login_data is filled first, so a reconnect resends these
			// credentials.
			case button_login_fb:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginFB(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							// type: 1 - login and password, 2 - facebook, 3 - vkontakt, 4 - google+
							// ACCOUNT_ID//TOKEN
							login_data[0] = "2";
							login_data[1] = account_id;
							login_data[2] = token;
							byte[] data = Tool.stringAToByteA(login_data);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_login);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			// Social login with type "4", stored in login_data like the type "2" path.
			case button_login_gp:
				if (!interface_manager.is_connected) {
					interface_manager.showWarning(R.string.error_connection_lost);
					return;
				}
				interface_manager.activity_main.social_network.loginGP(new RLStationInfo.SocialNetworkLoginListener() {
					@Override
					public void result(boolean success, String token, String account_id) {
						if (success) {
							// type: 1 - login and password, 2 - facebook, 3 - vkontakt, 4 - google+
							// ACCOUNT_ID//TOKEN
							login_data[0] = "4";
							login_data[1] = account_id;
							login_data[2] = token;
							byte[] data = Tool.stringAToByteA(login_data);
							interface_manager.incoming_handler.sendData(data, true, Stages.partner_login);
						} else {
							interface_manager.showWarning(R.string.error_social_network_enter);
						}
					}
				});
				break;
			// Saves only the title. An invalid title warns and restores the stored one; an
			// unchanged title sends nothing.
			case button_save_title:
				String new_title = et_partner_title.getText().toString();

				if (!Validator.Name(new_title)){
					interface_manager.showWarning(R.string.incorrect_partner_title);
					et_partner_title.setText(obj_partner.title);
					return;
				}else {
					if (!new_title.equals(obj_partner.title)) {
						byte[] name_data = Tool.strToByte(new_title);
						if (name_data != null) {
							interface_manager.incoming_handler.sendData(name_data, false, Stages.update_partner_name);
							// The field stays disabled until updatePartnerName re-enables it on a
							// successful reply, which blocks edits while the request is in flight.
							et_partner_title.setEnabled(false);
						}
					}
				}
				break;
			// Same flow as the title save, checked with Validator.Email and confirmed by
			// updatePartnerEmail.
			case button_save_email:
				String new_email = et_partner_email.getText().toString();

				if (!Validator.Email(new_email)){
					interface_manager.showWarning(R.string.incorrect_partner_email);
					et_partner_email.setText(obj_partner.email);
					return;
				}else {
					if (!new_email.equals(obj_partner.email)) {
						byte[] email_data = Tool.strToByte(new_email);
						if (email_data != null) {
							interface_manager.incoming_handler.sendData(email_data, false, Stages.update_partner_email);
							et_partner_email.setEnabled(false);
						}
					}
				}
				break;
			// Saves each changed field that validates and skips invalid ones without a warning. It
			// then moves to the stations page only when an address is set, since the address is
			// changed only through the location flow.
			case button_save_account:
				if (obj_partner != null) {
					new_title = et_partner_title.getText().toString();
					new_email = et_partner_email.getText().toString();

					if (Validator.Name(new_title)) {
						if (!new_title.equals(obj_partner.title)) {
							byte[] name_data = Tool.strToByte(new_title);
							if (name_data != null) {
								interface_manager.incoming_handler.sendData(name_data, false, Stages.update_partner_name);
								et_partner_title.setEnabled(false);
							}
						}
					}

					if (Validator.Email(new_email)) {
						if (!new_email.equals(obj_partner.email)) {
							byte[] email_data = Tool.strToByte(new_email);
							if (email_data != null) {
								interface_manager.incoming_handler.sendData(email_data, false, Stages.update_partner_email);
								et_partner_email.setEnabled(false);
							}
						}
					}

					// getText() on a TextView returns a non-null value, so the length check is
					// what catches the unset address.
					String address = tv_address.getText().toString();
					if (address == null || address.length() == 0) {
						interface_manager.showWarning(R.string.incorrect_partner_address);
						return;
					}

					interface_manager.stackPageSelector(InterfaceManager.PageSelector.stations);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reply to a registration packet. Code 0 moves to the code-entry page; any other code is shown
	 * through showWarning.
	 */
	public void partnerRegistration(short errorCode, byte[] data) {
		if (errorCode == 0) {
			interface_manager.pageSelector(InterfaceManager.PageSelector.registration_code);
		} else {
			interface_manager.showWarning(errorCode);
		}
	}

	/**
	 * Reply to a submitted registration code. Code 0 changes nothing. Code 148 returns to the
	 * welcome page and clears the registration fields. Any other code is shown as a warning.
	 */
	public void partnerRegistrationCode(short error_code, byte[] data) {
		if (error_code == 0) {
			return;
		}else if (error_code == 148){
			interface_manager.pageSelector(InterfaceManager.PageSelector.partners);
			et_registration_email.setText(null);
			et_registration_password.setText(null);
		}else{
			interface_manager.showWarning(error_code);
		}
	}


	/**
	 * Reply to any partner_login, whether from the button, a social path or a reconnect resend.
	 * The button is re-enabled first. On success it builds the adapters, decodes the partner,
	 * loads the logo, picks the start page and fills every list and field. On failure it warns and
	 * empties login_data so the failed credentials are not resent.
	 */
	public void updateEnter(short error_code, byte[] data) {
		tv_enter.setEnabled(true);
		tv_enter.setText(R.string.enter);

		if (error_code == 0) {

			// Each adapter gets its category number and the list it wraps. The lists are cleared
			// and refilled in place below, so the adapters see the new content.
			aa_fuel = new StationArrayAdapter(interface_manager, (byte) 1, list_fuel, this);
			aa_repair = new StationArrayAdapter(interface_manager, (byte) 2, list_repair, this);
			aa_tire = new StationArrayAdapter(interface_manager, (byte) 4, list_tire, this);
			aa_wash = new StationArrayAdapter(interface_manager, (byte) 3, list_wash, this);
			list_stations.setAdapter(aa_fuel);

			interface_manager.side_menu.setType(1);
			// If decoding returns null, the adapters and side menu are already set but no page
			// changes and no fields are filled.
			obj_partner = (ObjPartner) Tool.byteAToObj(data);

			if (obj_partner != null) {

				// true means the cached logo file is used when it exists; only when it is missing
				// is the image requested from the server.
				loadLogoAsync(true);


				// The page stack is cleared so back navigation cannot return to the login pages.
				interface_manager.page_selector.clear();

				interface_manager.selector_client = false;
				// A partner with no title or address is sent to the account form first; otherwise
				// it opens on the stations page.
				if (obj_partner.title == null || obj_partner.address == null) {
					interface_manager.stackPageSelector(InterfaceManager.PageSelector.account);
				}else{
					interface_manager.stackPageSelector(InterfaceManager.PageSelector.stations);
				}

				ll_partner_phones.removeAllViews();
				ObjStation.Phone[] list = ObjStation.getPhones(obj_partner.phones);
				if (list != null) {
					for (ObjStation.Phone p : list)
						ll_partner_phones.addView(createPhone(p));
				}



				// Each list gets the same empty ObjStation instance at its head. insertStation and
				// deleteStation then work on the real stations added after it.
				list_fuel.clear();
				list_repair.clear();
				list_tire.clear();
				list_wash.clear();
				ObjStation empty_station = new ObjStation();
				list_fuel.add(empty_station);
				list_repair.add(empty_station);
				list_tire.add(empty_station);
				list_wash.add(empty_station);
				// Stations are split by type: 1 fuel, 2 repair, 3 wash, 4 tire. A type outside 1
				// to 4 appears in no list.
				if (obj_partner.list != null) {
					for (ObjStation s : obj_partner.list) {
						switch (s.type) {
							case 1:
								list_fuel.add(s);
								break;
							case 2:
								list_repair.add(s);
								break;
							case 3:
								list_wash.add(s);
								break;
							case 4:
								list_tire.add(s);
								break;
						}
					}
				}

				// Sorting through the adapter reorders the backing list by newest creation_date,
				// then notifyDataSetChanged redraws.
				aa_fuel.sort(custom_comparator);
				aa_repair.sort(custom_comparator);
				aa_tire.sort(custom_comparator);
				aa_wash.sort(custom_comparator);
				aa_fuel.notifyDataSetChanged();
				aa_repair.notifyDataSetChanged();
				aa_tire.notifyDataSetChanged();
				aa_wash.notifyDataSetChanged();

				// setText fires the watchers, which may show the save buttons. They are hidden
				// again right after, so a fresh login starts with no pending changes.
				et_partner_email.setText(obj_partner.email);
				tv_save_email.setEnabled(false);
				tv_save_email.setVisibility(View.INVISIBLE);
				et_partner_title.setText(obj_partner.title);
				tv_save_title.setEnabled(false);
				tv_save_title.setVisibility(View.INVISIBLE);
				tv_address.setText(obj_partner.address);


				// Resets the tab bar to fuel as selected, the same styling the buttom_fuel case
				// applies.
				list_stations.setAdapter(aa_fuel);
				Template.setBackgroundDrawable(ll_bottom_station_fuel, gray_shadow);
				((ImageView) ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_orange);
				((TextView) ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_orange);
				Template.setBackgroundDrawable(ll_bottom_station_repair, orange_shadow);
				((ImageView) ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_tire, orange_shadow);
				((ImageView) ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(ll_bottom_station_wash, orange_shadow);
				((ImageView) ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
				((TextView) ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
			}
		}else{
			interface_manager.showWarning(error_code);
			login_data[0] = null;
			login_data[1] = null;
			login_data[2] = null;
		}
	}


	/**
	 * Reply to a phone create, update or delete. A non-empty payload is the partner's full encoded
	 * phone list and replaces obj_partner.phones before the rows are rebuilt; an empty payload
	 * means no phones are left.
	 */
	public void updatePartnerPhone(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ll_partner_phones.removeAllViews();
				obj_partner.phones = data;

				ObjStation.Phone[] list = ObjStation.getPhones(obj_partner.phones);
				if (list != null) {
					for (ObjStation.Phone p : list)
						ll_partner_phones.addView(createPhone(p));
				}
			}else{
				ll_partner_phones.removeAllViews();
				obj_partner.phones = null;
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * The address text comes from obj_partner.address, which onActivityResult set before sending,
	 * not from the reply payload.
	 */
	public void updatePartnerAddress(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			tv_address.setText(obj_partner.address);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Lets rl_station apply the reply, re-sorts the list of the station's type, then reminds the
	 * partner that a title is still missing. No separate check of error_code happens here.
	 */
	public void updateStationAddress(short error_code, byte[] data) {
		if (obj_partner == null) return;

		rl_station.updateAddress(error_code, data);
		if (rl_station.obj_station != null) {
			updateArrayList(rl_station.obj_station.type);
		}

		String partner_title = et_partner_title.getText().toString();
		if (partner_title == null || partner_title.length() == 0) {
			interface_manager.showWarning(R.string.incorrect_partner_title);
		}
	}

	/**
	 * On success the field is re-enabled and its current text becomes the stored title, which the
	 * text watcher then compares against. A reminder follows if the address is still empty.
	 */
	public void updatePartnerName(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			et_partner_title.setEnabled(true);
			obj_partner.title = et_partner_title.getText().toString();
			tv_save_title.setEnabled(false);
			tv_save_title.setVisibility(View.INVISIBLE);
			String address = tv_address.getText().toString();
			if (address == null || address.length() == 0) {
				interface_manager.showWarning(R.string.incorrect_partner_address);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Mirrors updatePartnerName for the company email and tv_save_email.
	 */
	public void updatePartnerEmail(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			et_partner_email.setEnabled(true);
			obj_partner.email = et_partner_email.getText().toString();
			tv_save_email.setEnabled(false);
			tv_save_email.setVisibility(View.INVISIBLE);
			String address = tv_address.getText().toString();
			if (address == null || address.length() == 0) {
				interface_manager.showWarning(R.string.incorrect_partner_address);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is a 4-byte station id, then the name bytes. A 10-byte payload gives size 6
	 * and a 6-byte name; a 4-byte payload leaves the name null.
	 */
	public void updateStationName(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int size = bb.capacity()-4;
			String new_station_name = null;
			if (size > 0) {
				byte[] str_data = new byte[size];
				bb.position(4);
				bb.get(str_data, 0, str_data.length);
				new_station_name = Tool.byteToString(str_data);
			}

			// Only the first station with that id is renamed, and only its type's list is
			// re-sorted.
			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id) {
					os.name = new_station_name;
					updateArrayList(os.type);
					break;
				}
			}

			// The open station panel redraws its name only when it shows this station.
			if (rl_station.obj_station != null && rl_station.obj_station.id == station_id) {
				rl_station.updateName();
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is the station id at 0, the type byte at 4 and the status byte at 5, so it
	 * must be at least 6 bytes.
	 */
	public void updateStationStatus(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt();
				byte type = bb.get(4);
				byte status = bb.get(5);

				for (ObjStation os : obj_partner.list) {
					if (os.id == station_id) {
						os.status = status;
						break;
					}
				}

				// The re-sort uses the type from the payload, not the type of the station found
				// above.
				updateArrayList(type);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is a 4-byte station id, then an 8-byte specification value at offset 4, 12
	 * bytes in all.
	 */
	public void updateSpecification(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			long specification = bb.getLong(4);

			for (ObjStation os : obj_partner.list)
				if (os.id == station_id) {
					os.specification = specification;
					break;
				}

			if (rl_station.obj_station != null && rl_station.obj_station.id == station_id)
				rl_station.updateSpecification();
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * A payload longer than 4 bytes is a full encoded schedule that replaces the station's stored
	 * one. A payload of 4 bytes or less is only the station id and means the schedule was removed.
	 */
	public void updateSchedule(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {

			ObjStation.Schedule new_schedule = null;
			if (data.length > 4) {
				new_schedule = ObjStation.getSchedule(data);
				for (ObjStation os : obj_partner.list) {
					if (os.id == new_schedule.station_id) {
						os.schedule = data;
						break;
					}
				}

				if (rl_station.obj_station != null && rl_station.obj_station.id == new_schedule.station_id)
					rl_station.updateSchedule(new_schedule, true);
			} else {
				// Removal branch: the stored schedule is cleared, and the open station panel
				// receives a null schedule.
				int station_id = Tool.byteArray2Int(data);

				for (ObjStation os : obj_partner.list) {
					if (os.id == station_id) {
						os.schedule = null;
						break;
					}
				}

				if (rl_station.obj_station != null && rl_station.obj_station.id == station_id)
					rl_station.updateSchedule(new_schedule, true);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Applies a single-day schedule change the same way, but passes false to
	 * rl_station.updateSchedule instead of true.
	 */
	public void updateScheduleDay(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ObjStation.Schedule new_schedule = ObjStation.getSchedule(data);

				for (ObjStation os : obj_partner.list) {
					if (os.id == new_schedule.station_id) {
						os.schedule = data;
						break;
					}
				}

				if (rl_station.obj_station != null && rl_station.obj_station.id == new_schedule.station_id)
					rl_station.updateSchedule(new_schedule, false);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}


	/**
	 * Reply to creating a station. The add-station action is re-enabled on all four adapters
	 * whatever the result. On success the new station is prepended to obj_partner.list, inserted
	 * into its category list and opened on the station page.
	 */
	public void insertStation(short error_code, byte[] data) {
		if (obj_partner == null) return;

		aa_fuel.enableAddStation();
		aa_tire.enableAddStation();
		aa_repair.enableAddStation();
		aa_wash.enableAddStation();

		if (error_code == 0) {
			if (data != null) {
				ObjStation new_station = (ObjStation) Tool.byteAToObj(data);
				if (new_station != null) {
					if (obj_partner.list == null) {
						obj_partner.list = new ObjStation[]{new_station};
					} else {
						// The array is rebuilt one longer with the new station at index 0 and the
						// old entries shifted to index 1 and up.
						ObjStation[] new_list = new ObjStation[obj_partner.list.length + 1];
						System.arraycopy(obj_partner.list, 0, new_list, 1, obj_partner.list.length);
						new_list[0] = new_station;
						obj_partner.list = new_list;
					}

					switch (new_station.type) {
						case 1:{
							// Index 1 puts the station after the head placeholder; the sort that
							// follows then orders the list by creation_date.
							list_fuel.add(1, new_station);
							aa_fuel.sort(custom_comparator);
							aa_fuel.notifyDataSetChanged();
						} break;
						case 2:{
							list_repair.add(1, new_station);
							aa_repair.sort(custom_comparator);
							aa_repair.notifyDataSetChanged();
						} break;
						case 3:{
							list_wash.add(1, new_station);
							aa_wash.sort(custom_comparator);
							aa_wash.notifyDataSetChanged();
						} break;
						case 4:{
							list_tire.add(1, new_station);
							aa_tire.sort(custom_comparator);
							aa_tire.notifyDataSetChanged();
						} break;
					}

					// The new station is handed to the same five panels as a tapped row before its
					// page is pushed.
					rl_station.setObjStation(new_station);
					rl_ads.setObjStation(new_station);
					rl_items.setObjStation(new_station);
					rl_phones.setObjStation(new_station);
					rl_reviews.setObjStation(new_station);

					interface_manager.stackPageSelector(InterfaceManager.PageSelector.station);
				}
			}
		}else{
			// For these four codes the account form is opened before the warning is shown.
			if (error_code == 156 || error_code == 154 || error_code == 166 || error_code == 149) {
				interface_manager.stackPageSelector(InterfaceManager.PageSelector.account);
			}
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Reply to deleting a station. The payload is the 4-byte station id followed by its type byte.
	 * The station leaves obj_partner.list and its category list, and the station panel is reset to
	 * null.
	 */
	public void deleteStation(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt(0);
				byte type = bb.get(4);

				if(obj_partner.list.length == 1 && obj_partner.list[0] != null && obj_partner.list[0].id == station_id){
					obj_partner.list = null;
				}else {
					// The copy is one shorter than the old array, so station_id must appear in the
					// list exactly once.
					ObjStation[] new_list = new ObjStation[obj_partner.list.length - 1];
					int new_index = 0;
					for (ObjStation os : obj_partner.list) {
						if (os.id != station_id) {
							new_list[new_index] = os;
							new_index++;
						}
					}
					obj_partner.list = new_list;
				}

				switch (type) {
					case 1:
						for (ObjStation os : list_fuel) {
							if (os.id == station_id) {
								// The break right after remove stops the for-each before it steps
								// over the changed list.
								list_fuel.remove(os);
								aa_fuel.sort(custom_comparator);
								aa_fuel.notifyDataSetChanged();
								break;
							}
						}
						break;
					case 2:
						for (ObjStation os : list_repair) {
							if (os.id == station_id) {
								list_repair.remove(os);
								aa_repair.sort(custom_comparator);
								aa_repair.notifyDataSetChanged();
								break;
							}
						}
						break;
					case 3:
						for (ObjStation os : list_wash) {
							if (os.id == station_id) {
								list_wash.remove(os);
								aa_wash.sort(custom_comparator);
								aa_wash.notifyDataSetChanged();
								break;
							}
						}
						break;
					case 4:
						for (ObjStation os : list_tire) {
							if (os.id == station_id) {
								list_tire.remove(os);
								aa_tire.sort(custom_comparator);
								aa_tire.notifyDataSetChanged();
								break;
							}
						}
						break;
				}
				rl_station.setObjStation(null);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}


	/**
	 * Reply to a new ad. The payload is one or more encoded ads. Its raw bytes are appended to the
	 * matching station's advertisement blob, the ad-settings panel is pointed at the first ad, and
	 * the page goes back one step.
	 */
	public void insertStationAd(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ObjStation.Ad[] new_ad = ObjStation.getAd(data);
			if (new_ad != null && new_ad.length > 0) {
				for (ObjStation os : obj_partner.list) {
					if (os.id == new_ad[0].station_id) {
						if (os.advertisement == null) {
							os.advertisement = data;
						}else{
							// The two encoded blobs are joined byte for byte, old ads first, so
							// ObjStation.getAd can later decode them as one list.
							ByteBuffer bb = ByteBuffer.allocate(os.advertisement.length + data.length).order(ByteOrder.BIG_ENDIAN);
							bb.put(os.advertisement);
							bb.put(data);
							os.advertisement = bb.array();
						}
						break;
					}
				}
				interface_manager.fragment_partners.rl_ad_settings.setAd(rl_ads.obj_station, new_ad[0]);
				interface_manager.onBackPressed();
			}
			// The ads panel is refreshed even when the payload decoded to no ads.
			rl_ads.setObjStation(rl_ads.obj_station);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is the station id at 0, the ad id at 4 and the banner byte size at 8. The
	 * station's blob is decoded, patched and re-encoded with ObjStation.setAd.
	 */
	public void updateStationAdBanner(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int ad_id = bb.getInt(4);
			int banner_data_size = bb.getInt(8);

			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id && os.advertisement != null) {
					ObjStation.Ad[] ads = ObjStation.getAd(os.advertisement);
					for (ObjStation.Ad ad : ads) {
						if (ad.db_id == ad_id) {
							ad.banner_data_size = banner_data_size;
							break;
						}
					}
					os.advertisement = ObjStation.setAd(ads);
					break;
				}
			}

			// Ad settings reloads its banner image only when it is showing this exact station and
			// ad.
			if (rl_ad_settings.obj_station != null && rl_ad_settings.ad != null && rl_ad_settings.obj_station.id == station_id && rl_ad_settings.ad.db_id == ad_id) {
				rl_ad_settings.ad.banner_data_size = banner_data_size;
				rl_ad_settings.reloadImage();
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is station id, ad id, then the text bytes from offset 8. An 8-byte payload
	 * leaves the ad text null.
	 */
	public void updateStationAdText(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int ad_id = bb.getInt(4);
			int capacity = (bb.capacity()-8);
			String str_ad = null;
			if (capacity > 0) {
				bb.position(8);
				byte[] str_data = new byte[capacity];
				bb.get(str_data, 0, capacity);
				str_ad = Tool.byteToString(str_data);
			}

			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id && os.advertisement != null) {
					ObjStation.Ad[] ads = ObjStation.getAd(os.advertisement);
					for (ObjStation.Ad ad : ads) {
						if (ad.db_id == ad_id) {
							ad.text = str_ad;
							break;
						}
					}
					os.advertisement = ObjStation.setAd(ads);
					break;
				}
			}

			if (rl_ad_settings.obj_station != null && rl_ad_settings.ad != null && rl_ad_settings.obj_station.id == station_id && rl_ad_settings.ad.db_id == ad_id) {
				rl_ad_settings.ad.text = str_ad;
				rl_ad_settings.updateText();
			}

			if (rl_ads.obj_station != null && rl_ads.obj_station.id == station_id)
				rl_ads.setObjStation(rl_ads.obj_station);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is station id, ad id, start_time at 8 and end_time at 16, 24 bytes in all.
	 */
	public void updateStationAdTime(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int ad_id = bb.getInt(4);
			long start_time = bb.getLong(8);
			long end_time = bb.getLong(16);

			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id && os.advertisement != null) {
					ObjStation.Ad[] ads = ObjStation.getAd(os.advertisement);
					for (ObjStation.Ad ad : ads) {
						if (ad.db_id == ad_id) {
							ad.start_time = start_time;
							ad.end_time = end_time;
							break;
						}
					}
					os.advertisement = ObjStation.setAd(ads);
					break;
				}
			}

			if (rl_ad_settings.obj_station != null && rl_ad_settings.ad != null && rl_ad_settings.obj_station.id == station_id && rl_ad_settings.ad.db_id == ad_id) {
				rl_ad_settings.ad.start_time = start_time;
				rl_ad_settings.ad.end_time = end_time;
				rl_ad_settings.updateText();
			}

			if (rl_ads.obj_station != null && rl_ads.obj_station.id == station_id)
				rl_ads.setObjStation(rl_ads.obj_station);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is station id, ad id and a status byte at offset 8. The change is applied
	 * both to the stored blob and to rl_ads.ads, then rl_ads redraws its adapter.
	 */
	public void updateAdStatus(short error_code, byte[]data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int ad_id = bb.getInt(4);
			byte ad_status = bb.get(8);

			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id && os.advertisement != null) {
					ObjStation.Ad[] ads = ObjStation.getAd(os.advertisement);
					for (ObjStation.Ad ad : ads) {
						if (ad.db_id == ad_id) {
							ad.status = ad_status;
							break;
						}
					}
					os.advertisement = ObjStation.setAd(ads);
					break;
				}
			}

			if (rl_ads.ads != null) {
				for (ObjStation.Ad this_ad : rl_ads.ads) {
					if (this_ad != null && this_ad.db_id == ad_id) {
						this_ad.status = ad_status;
						break;
					}
				}
			}

			rl_ads.updateAdAdapter(station_id);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Removes one ad. The matching entry is nulled in the decoded array, and that array, nulled
	 * slot included, is passed to ObjStation.setAd to rebuild the blob.
	 */
	public void deleteStationAd(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			int station_id = bb.getInt(0);
			int ad_id = bb.getInt(4);

			for (ObjStation os : obj_partner.list) {
				if (os.id == station_id && os.advertisement != null) {
					ObjStation.Ad[] ads = ObjStation.getAd(os.advertisement);
					int new_index = 0;
					for (ObjStation.Ad ad : ads) {
						if (ad.db_id == ad_id) {
							ads[new_index] = null;
							break;
						}
						new_index++;
					}
					os.advertisement = ObjStation.setAd(ads);
					break;
				}
			}

			// The ad-settings panel is reset only if it is showing the deleted ad.
			if (rl_ad_settings.obj_station != null && rl_ad_settings.ad != null && rl_ad_settings.obj_station.id == station_id && rl_ad_settings.ad.db_id == ad_id) {
				rl_ad_settings.reset();
			}

			if (rl_ads.obj_station != null && rl_ads.obj_station.id == station_id)
				rl_ads.setObjStation(rl_ads.obj_station);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Reply to a new item. The payload must decode to exactly one item; its raw bytes are appended
	 * to the station's items blob.
	 */
	public void insertItem(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ObjStation.Item[] item = ObjStation.getItems(data);
				if (item != null && item.length == 1) {
					for (ObjStation os : obj_partner.list) {
						if (os.id == item[0].station_id) {
							if (os.items == null) {
								os.items = data;
							}else{
								ByteBuffer bb = ByteBuffer.allocate(os.items.length + data.length).order(ByteOrder.BIG_ENDIAN);
								bb.put(os.items);
								bb.put(data);
								os.items = bb.array();
							}
							break;
						}
					}
					rl_items.setObjStation(rl_items.obj_station);
				}
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is station id, item id, a 4-byte type at 8 and a float price at 12, 16 bytes
	 * in all.
	 */
	public void updateItem(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt(0);
				int item_id = bb.getInt(4);
				int type = bb.getInt(8);
				float price = bb.getFloat(12);

				for (ObjStation os : obj_partner.list) {
					if (os.id == station_id) {
						if (os.items != null) {
							ObjStation.Item[] items = ObjStation.getItems(os.items);
							if (items != null && items.length > 0) {
								for (ObjStation.Item item : items) {
									if (item.db_id == item_id) {
										item.price = price;
										item.type = type;
										break;
									}
								}
							}
							os.items = ObjStation.setItems(items);
						}
						break;
					}
				}
				rl_items.setObjStation(rl_items.obj_station);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Removes one item by nulling its slot before ObjStation.setItems re-encodes the array. The
	 * items panel is refreshed either way.
	 */
	public void deleteItem(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt(0);
				int item_id = bb.getInt(4);

				for (ObjStation os : obj_partner.list)
					if (os.id == station_id) {
						if (os.items != null) {
							ObjStation.Item[] items = ObjStation.getItems(os.items);
							if (items != null && items.length > 0) {
								for (int item_index = 0; item_index < items.length; item_index++) {
									if (items[item_index].db_id == item_id) {
										items[item_index] = null;
										break;
									}
								}
							}
							os.items = ObjStation.setItems(items);
						}
						break;
					}

				rl_items.setObjStation(rl_items.obj_station);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Reply to a new station phone. The payload must decode to exactly one phone; the station is
	 * matched on that phone's id field, and the bytes are appended to its phones blob.
	 */
	public void insertPhone(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ObjStation.Phone[] phone_arr = ObjStation.getPhones(data);
				if (phone_arr != null && phone_arr.length == 1) {
					for (ObjStation os : obj_partner.list) {
						if (os.id == phone_arr[0].id) {
							if (os.phones == null) {
								os.phones = data;
							} else {
								ByteBuffer bb = ByteBuffer.allocate(os.phones.length + data.length).order(ByteOrder.BIG_ENDIAN);
								bb.put(os.phones);
								bb.put(data);
								os.phones = bb.array();
							}
							break;
						}
					}
					rl_phones.setObjStation(rl_phones.obj_station);
				}
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is station id, phone id, then an encoded string array from offset 8. The
	 * array must hold exactly two strings, the number and the description, or nothing changes.
	 */
	public void updatePhone(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt(0);
				int phone_id = bb.getInt(4);
				int capacity = bb.capacity() - 8;
				String[] phone_info = null;

				if (capacity > 0) {
					bb.position(8);
					byte[] arr = new byte[capacity];
					bb.get(arr, 0, capacity);
					phone_info = Tool.byteAToStringA(arr);
				}

				if (phone_info != null && phone_info.length == 2) {
					for (ObjStation os : obj_partner.list) {
						if (os.id == station_id) {
							if (os.phones != null) {
								ObjStation.Phone[] phones = ObjStation.getPhones(os.phones);
								for (ObjStation.Phone phone : phones) {
									if (phone.db_id == phone_id) {
										phone.number = phone_info[0];
										phone.description = phone_info[1];
										break;
									}
								}
								os.phones = ObjStation.setPhones(phones);
							}
							break;
						}
					}
					rl_phones.setObjStation(rl_phones.obj_station);
				}
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Unlike the item and ad deletes, this loop keeps going after a match, so every phone with
	 * that db_id is nulled.
	 */
	public void deletePhone(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt(0);
				int phone_id = bb.getInt(4);

				for (ObjStation os : obj_partner.list)
					if (os.id == station_id) {
						if (os.phones != null) {
							ObjStation.Phone[] phones = ObjStation.getPhones(os.phones);
							for (int phone_index = 0; phone_index < phones.length; phone_index++) {
								if (phones[phone_index].db_id == phone_id) {
									phones[phone_index] = null;
								}
							}
							os.phones = ObjStation.setPhones(phones);
						}
						break;
					}

				rl_phones.setObjStation(rl_phones.obj_station);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Payload layout is a 4-byte station id, then the encoded reviews. The reviews are decoded
	 * only if the reviews panel still shows that station; otherwise it receives null.
	 */
	public void stationReviews(short error_code, byte[] data) {
		if (obj_partner == null) return;

		if (error_code == 0) {
			if (data != null && data.length > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
				int station_id = bb.getInt();
				int capacity = bb.capacity() - 4;
				ObjStation.Review[] reviews = null;

				if (rl_reviews.obj_station != null && rl_reviews.obj_station.id == station_id) {
					if (capacity > 0) {
						byte[] reviews_data = new byte[capacity];
						bb.position(4);
						bb.get(reviews_data, 0, capacity);
						reviews = ObjStation.getReviews(reviews_data);
					}
				}
				rl_reviews.setReviews(reviews);
			}
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Re-sorts and redraws the adapter for one category: 1 fuel, 2 repair, 3 wash, 4 tire. The
	 * obj_partner check avoids touching adapters that clear() has nulled.
	 */
	private void updateArrayList(byte type) {
		if (obj_partner != null)
		switch (type) {
			case 1:
				aa_fuel.sort(custom_comparator);
				aa_fuel.notifyDataSetChanged();
				break;
			case 2:
				aa_repair.sort(custom_comparator);
				aa_repair.notifyDataSetChanged();
				break;
			case 3:
				aa_wash.sort(custom_comparator);
				aa_wash.notifyDataSetChanged();
				break;
			case 4:
				aa_tire.sort(custom_comparator);
				aa_tire.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * The view tree is built once in onCreate, so no layout is inflated here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rl_main;
	}

	/**
	 * On hide, calls end(100, 1) on six page animators. Each one is null-checked because onCreate
	 * returns early for an instance without a manager.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			if (anim_welcome != null)
				anim_welcome.end(100, 1);
			if (anim_login != null)
				anim_login.end(100, 1);
			if (anim_account != null)
				anim_account.end(100, 1);
			if (anim_account_bar != null)
				anim_account_bar.end(100, 1);
			if (anim_stations_bar != null)
				anim_stations_bar.end(100, 1);
			if (anim_staion_list != null)
				anim_staion_list.end(100, 1);
		}
	}

	/**
	 * Called with a device position for request code 11 (partner address) or 12 (station address).
	 * Other codes are ignored. With the location provider off, the manager's warning is shown
	 * instead of the place picker.
	 */
	public void setLocation(double latitude, double longitude, int request_code, boolean location_provider_enable) {
		if (request_code == 11 || request_code == 12) {
			if (location_provider_enable) {
				getPlaces(new LatLng(latitude, longitude), request_code);
			}else{
				interface_manager.showLocationProviderWarning();
			}
		}
	}

	/**
	 * Opens the place picker limited to a square around the given point. The result returns to
	 * onActivityResult under the same request code. Play Services failures are only logged.
	 */
	private void getPlaces(LatLng lat_lng, int request_code) {
		try {
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
			builder.setLatLngBounds(getLatLngBounds(lat_lng));
			startActivityForResult(builder.build(interface_manager.activity_main), request_code);
		} catch (GooglePlayServicesRepairableException e) {
			Logcat.e(TAG, "GooglePlayServicesRepairableException: " + e.getMessage());
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			Logcat.e(TAG, "GooglePlayServicesNotAvailableException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a square of about 2 km per side centred on the point. The corners lie sqrt(2) * 1000
	 * ≈ 1414 m away at headings 225 (southwest) and 45 (northeast), which is 1000 m along each
	 * axis from the centre.
	 */
	public static LatLngBounds getLatLngBounds(LatLng center) {
		double radius = 1000.0;
		LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 225.0);
		LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 45.0);
		return new LatLngBounds(southwest, northeast);
	}

	/**
	 * Handles three kinds of result: 12 updates the open station's address and coordinates, 11
	 * updates the partner address, and 3 or 4 load a gallery image for the logo or an ad banner.
	 * Cancelled results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			Place place = PlaceAutocomplete.getPlace(c, data);
			String str_address = place.getAddress().toString();
			byte[] str_data = Tool.strToByte(str_address);
			LatLng coords = place.getLatLng();

			// The new address is sent only when there is a station open, the address converts to
			// bytes and coordinates are present; the local station object is updated before the
			// packet goes out.
			if (str_data != null && str_data.length > 0 && rl_station.obj_station != null && coords != null) {
				rl_station.obj_station.latitude = coords.latitude;
				rl_station.obj_station.longitude = coords.longitude;
				rl_station.obj_station.address = str_address;

				// Layout is a 4-byte station id, latitude and longitude as 8-byte doubles, then
				// the address bytes: 4 + 8 + 8 = 20 fixed bytes. ByteBuffer defaults to
				// big-endian.
				ByteBuffer bb = ByteBuffer.allocate(str_data.length + 20);
				bb.putInt(rl_station.obj_station.id);
				bb.putDouble(coords.latitude);
				bb.putDouble(coords.longitude);
				bb.put(str_data);
				interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_station_address);
			}
		}else if(requestCode == 11 && resultCode == Activity.RESULT_OK){
			Place place = PlaceAutocomplete.getPlace(c, data);
			String str_address = place.getAddress().toString();
			byte[] str_data = Tool.strToByte(str_address);

			if (str_data != null && str_data.length > 0) {
				interface_manager.incoming_handler.sendData(str_data, false, Stages.update_partner_address);
				// obj_partner.address is set right after sending, so updatePartnerAddress shows
				// this value when the reply arrives.
				obj_partner.address = str_address;
			}
		}else if((requestCode == REQUEST_CODE_LOAD_LOGO || requestCode == REQUEST_CODE_LOAD_AD) && resultCode == Activity.RESULT_OK){
			Uri selected_image = data.getData();
			String[] file_path_column = {MediaStore.Images.Media.DATA};

			// The picked content URI is resolved to a file path through the MediaStore DATA
			// column, because both ExifInterface and decodeFile here need a path.
			Cursor cursor = c.getContentResolver().query(selected_image, file_path_column, null, null, null);
			if(cursor != null && cursor.getCount() >= 1){
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(file_path_column[0]);
				if(columnIndex >= 0) {
					String picture_path = cursor.getString(columnIndex);
					// Without readable EXIF the orientation stays normal and the image is used
					// unrotated.
					int orientation = ExifInterface.ORIENTATION_NORMAL;
					try {
						orientation = new ExifInterface(picture_path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					} catch (IOException e) {
						Logcat.e(TAG, "EXIF not found: " + e.getMessage());
					}
					cursor.close();
					Bitmap bitmap = BitmapFactory.decodeFile(picture_path);
					// Scaled to at most 512 pixels on the longer side before rotation. The
					// original bitmap is recycled whenever a scaled copy is made.
					Bitmap scaled_bmp = scaledBitmapFromBitmap(bitmap, 512, 512, true);
					if (scaled_bmp != null && !scaled_bmp.isRecycled()) {
						Bitmap rotated_bmp = scaled_bmp;
						// The flip variants map to plain rotations: TRANSVERSE to -90,
						// FLIP_VERTICAL to 180 and TRANSPOSE to 90. The mirror is not applied.
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, -90);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, 180);
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, 90);
								break;
							case ExifInterface.ORIENTATION_TRANSVERSE:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, -90);
								break;
							case ExifInterface.ORIENTATION_FLIP_VERTICAL:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, 180);
								break;
							case ExifInterface.ORIENTATION_TRANSPOSE:
								rotated_bmp = Tool.rotateBitmap(scaled_bmp, 90);
								break;
						}

						if (rotated_bmp != null) {
							if (requestCode == REQUEST_CODE_LOAD_LOGO) {
								// getDataBitmap recycles rotated_bmp, so this branch must not use
								// it afterwards. The ad branch hands over a bitmap that is still
								// live.
								byte[] bmp_data = getDataBitmap(rotated_bmp);
								interface_manager.incoming_handler.sendData(bmp_data, false, Stages.upload_logo);
							} else if (requestCode == REQUEST_CODE_LOAD_AD) {
								rl_ad_settings.setBannerImage(rotated_bmp);
							}
						}
					} else {
						Logcat.e(TAG, "Load bitmap is NULL: " + picture_path);
					}
				}
			}
		}
	}

	/**
	 * Encodes the bitmap as JPEG at quality 80 and returns the bytes. The bitmap is recycled
	 * afterwards, and a null or recycled input returns null.
	 */
	private byte[] getDataBitmap(Bitmap bmp) {
		byte[] byteArray = null;

		if(bmp != null && !bmp.isRecycled()){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byteArray = stream.toByteArray();
			bmp.recycle();
		}
		return byteArray;
	}

	/**
	 * Fits the bitmap within max_width by max_height while keeping its aspect ratio, deciding by
	 * the longer side; a square one takes the width branch. Example: 2048x1536 with 512 max
	 * becomes 512x384. A portrait 1000x3000 becomes 170x512, since 512 * 0.333 truncates to 170.
	 * Smaller images are returned unchanged.
	 */
	private static Bitmap scaledBitmapFromBitmap(Bitmap bitmap, int max_width, int max_height, boolean filter) {
		if(bitmap != null && !bitmap.isRecycled()) {
			Bitmap scaled;
			if (bitmap.getWidth() >= bitmap.getHeight()) {
				if (bitmap.getWidth() > max_width) {
					float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
					int w = max_width;
					int h = (int) (ratio * max_width);
					scaled = Bitmap.createScaledBitmap(bitmap, w, h, filter);
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}else {
					scaled = bitmap;
				}
			} else {
				if (bitmap.getHeight() > max_height) {
					float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
					int w = (int) (max_height * ratio);
					int h = max_height;
					scaled = Bitmap.createScaledBitmap(bitmap, w, h, filter);
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}else{
					scaled = bitmap;
				}
			}
			return scaled;
		}else{
			return null;
		}
	}

	private void createAutocomplete(LatLng lat_lng, int request_code) {
		try {
			Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
					.setBoundsBias(getLatLngBounds(lat_lng))
					.build(interface_manager.activity_main);
			startActivityForResult(intent, request_code);
		} catch (GooglePlayServicesRepairableException e) {
		} catch (GooglePlayServicesNotAvailableException e) {
		}
	}


	/**
	 * A successful logo upload reloads the logo with from_cache false, so a fresh copy is
	 * requested from the server.
	 */
	public void updateLogo(short error_code, byte[] data) {
		if (error_code == 0) {
			loadLogoAsync(false);
		}else{
			interface_manager.showWarning(error_code);
		}
	}

	/**
	 * Caches received logo bytes as the partner's "original" file, then shows them circle-cropped.
	 * A failed cache write is only logged, and the image is still decoded and displayed.
	 */
	public void updateImage(byte[] bitmap_data, int partner_id) {
		String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, "original");
		String jpg_file_dir = AppSettings.getPartnerCacheDir(partner_id);

		try {
			new File(jpg_file_dir).mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(jpg_file_path))) {
				out.write(bitmap_data);
				out.flush();
			}
		} catch (FileNotFoundException e) {
			Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] FileNotFoundException");
		} catch (IOException e) {
			Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] IOException");
		}

		Bitmap bmp = BitmapFactory.decodeByteArray(bitmap_data, 0, bitmap_data.length);
		Bitmap crop_bmp = Tool.getCircleCroppedBitmap(bmp, Tool.W(0.5f), false);
		if (crop_bmp != null) {
			iv_logo.setImageBitmap(crop_bmp);
			iv_logo.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Loads the logo off the UI thread. With from_cache true and a cached file present, it decodes
	 * and circle-crops that file. Otherwise it sends a get_image_data request and returns null, so
	 * the placeholder is shown; updateImage is the method here that stores and displays received
	 * image bytes.
	 */
	public void loadLogoAsync(final boolean from_cache) {
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result restores the placeholder and its side padding; a bitmap replaces
				// it with no padding.
				if(result != null) {
					iv_logo.setImageBitmap(result);
					iv_logo.setPadding(0, 0, 0, 0);
					super.onPostExecute(result);
				}else{
					int img_p = Tool.W(0.1f);
					iv_logo.setPadding(img_p, 0, img_p, 0);
					iv_logo.setImageResource(R.drawable.photo);
				}
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				String jpg_file_path = AppSettings.getPartnerCacheFile(obj_partner.id, "original");
				File jpg_file = new File(jpg_file_path);
				if (from_cache && jpg_file.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(jpg_file_path);
					return Tool.getCircleCroppedBitmap(bmp, Tool.W(0.5f), false);
				} else {
					// The request is 9 bytes: one settings byte, the 4-byte partner id and a
					// 4-byte zero, big-endian.
					byte settings = (byte) Tool.setValue(64, 0, 1, 6);
					ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
					bb.put(settings);
					bb.putInt(obj_partner.id);
					bb.putInt(0);
					interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_image_data);
					return null;
				}
			}
		};
		task.execute();
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logcat.d(TAG, "onAttach");
	}

	/**
	 * Builds the whole UI once. The order matters: the context comes first, then the tab drawables
	 * that createStationsBar needs, then the saved credentials that createLogin prefills, then
	 * csa_phones that the phone dialog's spinner uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.d(TAG, "onCreate");
		// A copy the system restores through the empty constructor stays blank.
		if (interface_manager == null) return;

		c = getContext();
		custom_comparator = new CustomComparator();

		// These values feed Template.createTab for both tab backgrounds; only the gradient's
		// second colour differs between them.
		int lw = Tool.W(0.003f);
		int lh = Tool.H(0.18f);
		float[] grad_pos = new float[]{0, 0.05f};
		orange_shadow = new BitmapDrawable(Template.createTab(lw, lh, Tool.W(0.25f), Tool.H(0.21f), new int[]{Color.BLACK, Template.color_orange}, grad_pos, Template.color_dark_gray));
		gray_shadow = new BitmapDrawable(Template.createTab(lw, lh, Tool.W(0.25f), Tool.H(0.21f), new int[]{Color.BLACK, Template.color_dark_gray}, grad_pos, Template.color_dark_gray));

		// Reads the credentials the button_ok case stored. Both stay null until a first valid
		// login.
		str_email = interface_manager.sp.getString("email", null);
		str_pass = interface_manager.sp.getString("pass", null);
		csa_phones = new CustomSpinnerAdapter(c, RLPhones.phone_list, 0);

		rl_main = new RelativeLayout(c);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, Tool.H);
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		rl_main.setLayoutParams(rlp);
		rl_main.setBackgroundColor(Color.WHITE);

		// The dialog is built first, because only it needs csa_phones from the line above.
		dialog_phone = createDialogPhone();
		rl_welcome = createWelcome();
		rl_login = createLogin();
		rl_account = createAccount();
		rl_account_bar = createAccountBar();
		rl_stations_bar = createStationsBar();
		rl_stations = createStations();
		rl_registration = createRegistration();
		rl_registration_confirm = createRegistrationConfirm();

		// The station panels are constructed classes that take the context and the manager, not
		// builders in this file.
		rl_station = new RLStation(c, interface_manager);
		rl_station_bar = createStationBar();

		rl_ads = new RLAds(c, interface_manager);
		rl_ad_settings = new RLAdSettings(c, interface_manager);
		rl_items = new RLItems(c, interface_manager);
		rl_phones = new RLPhones(c, interface_manager);
		rl_reviews = new RLReviews(c, interface_manager);

		// Child order sets drawing order: content panels first, then the three header bars above
		// them, then the ad settings, items, phones and reviews panels on top.
		rl_main.removeAllViews();
		rl_main.addView(rl_welcome);
		rl_main.addView(rl_login);
		rl_main.addView(rl_registration);
		rl_main.addView(rl_registration_confirm);
		rl_main.addView(rl_account);
		rl_main.addView(rl_stations);
		rl_main.addView(rl_station);
		rl_main.addView(rl_ads);

		rl_main.addView(rl_account_bar);
		rl_main.addView(rl_stations_bar);
		rl_main.addView(rl_station_bar);

		rl_main.addView(rl_ad_settings);
		rl_main.addView(rl_items);
		rl_main.addView(rl_phones);
		rl_main.addView(rl_reviews);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logcat.d(TAG, "onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logcat.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logcat.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logcat.d(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logcat.d(TAG, "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logcat.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logcat.d(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logcat.d(TAG, "onDetach");
	}



	/**
	 * Sorts stations by creation_date, newest first. It returns -1 when s1 is newer and 1
	 * otherwise.
	 */
	class CustomComparator implements Comparator<ObjStation> {
		@Override
		public int compare(ObjStation s1, ObjStation s2) {
			return s1.creation_date > s2.creation_date ? -1 : 1;
		}
	}

}
