/*
 * Runs a settings panel for one station's advertisement: a banner image, a single-line ad text, a
 * start and an end time, and a save button, with the whole view tree built in code. It works in
 * two modes, chosen by whether `ad` is set. With an existing ad, each edit (a text save, a time
 * picked in the dialog, a new banner) goes out at once as its own big-endian binary message
 * through interface_manager.incoming_handler. With no ad, the picked image and times wait in
 * banner_image, datetime_s and datetime_e until Save packs them into one insert message. One
 * date-time dialog of number pickers serves both time fields, and set_time_start records which
 * field opened it. Banner images come from a per-partner cache file; when that file is missing, a
 * server request is sent and the reply arrives through updateImage, which also fills the cache.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

/**
 * Listens for clicks on its own tappable children; onClick tells them apart by the view id each
 * one gets from the button_* constants.
 */
public class RLAdSettings extends RelativeLayout implements View.OnClickListener {

    final InterfaceManager interface_manager;
    final Context context;

    private static final String TAG = RLAdSettings.class.getSimpleName();
    /**
     * The ad being edited; null means a new ad is being composed, and most handlers branch on
     * this.
     */
    public ObjStation.Ad ad;
    /**
     * Owning station; its id, type and partner_id are written into the outgoing messages and cache
     * paths.
     */
    public ObjStation obj_station;

    /**
     * Created at the end of the constructor for this view; the two vertical arguments both equal
     * padding_top, so the top margin stays the same at both ends of the animation.
     */
    public AnimatorProperty anim;

    private final ImageView iv_ad_image;
    private final TextView tv_save_text;
    private final TextView tv_start, tv_end;
    private final EditText et_ad_text;
    /**
     * One dialog instance is reused for both the start and end fields; set_time_start decides
     * where the OK result goes.
     */
    private final CustomDialogFragment dialog_datetime;
    /**
     * Reused both to read a stored time into the pickers and to build a time from them. The
     * six-field set() in the OK handler does not touch MILLISECOND, so a picked time keeps
     * whatever milliseconds the calendar last held.
     */
    private final Calendar calendar;
    /**
     * Localized month names at index 0 for January, matching Calendar.MONTH numbering and
     * np_month's 0 to 11 range.
     */
    private final String[] month;

    /**
     * Times for a new ad only, in epoch milliseconds. Zero means not picked yet, and Save refuses
     * to insert while either one is zero.
     */
    private long datetime_s, datetime_e;
    /**
     * True when the start row opened the dialog, false for the end row; read only by the OK
     * handler.
     */
    private boolean set_time_start;

    /**
     * View ids for the six pickers, used by vcl to tell them apart; only v_year and v_month lead
     * to any action.
     */
    private static final int v_sec = 1;
    private static final int v_min = 2;
    private static final int v_hour = 3;
    private static final int v_year = 4;
    private static final int v_month = 5;
    private static final int v_day = 6;

    /**
     * Click ids for onClick. They reuse the numbers of the picker ids, which causes no clash
     * because pickers report only to vcl, never to onClick.
     */
    private static final int button_upload = 1;
    private static final int button_save_ad_text = 2;
    private static final int button_dialog_ok = 3;
    private static final int button_dialog_cancel = 4;
    private static final int button_set_time_start = 5;
    private static final int button_set_time_end = 6;
    private static final int button_save = 7;

    /**
     * Image picked for a new ad, held until Save. getDataBitmap compresses it, recycles it and
     * clears this field.
     */
    private Bitmap banner_image;
    /**
     * Scratch calendar used only by vcl to count the days of the chosen month.
     */
    private final GregorianCalendar gcal;
    /**
     * Keeps the day picker within the chosen month. For example, with the year at 2024 and the
     * month moved to index 1 (February), gcal.set(2024, 1, 1) gives an actual maximum of 29, so
     * np_day goes back to 1 and its maximum becomes 29.
     */
    NumberPicker.OnValueChangeListener vcl = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker np, int old_value, int new_value) {
                switch (np.getId()) {

                    case v_year: {
                        int year = np.getValue();
                        // This local `month` is the picker index and hides the month-name array
                        // field.
                        int month = np_month.getValue();

                        // Day 1 exists in every month, so setting it cannot roll the calendar into
                        // the next month before the maximum is read.
                        gcal.set(year, month, 1);
                        int day_in_month = gcal.getActualMaximum(Calendar.DAY_OF_MONTH);

                        // The day is reset to 1 on every year or month change, even when the old
                        // day would still fit.
                        np_day.setValue(1);
                        np_day.setMaxValue(day_in_month);
                        break;
                    }

                    case v_month: {
                        int year = np_year.getValue();
                        int month = np.getValue();

                        gcal.set(year, month, 1);
                        int day_in_month = gcal.getActualMaximum(Calendar.DAY_OF_MONTH);

                        np_day.setValue(1);
                        np_day.setMaxValue(day_in_month);
                        break;
                    }
                }
        }
    };

    /**
     * Assigned in createDialog, so they stay null until the last statement of the constructor has
     * run.
     */
    private NumberPicker np_day, np_month, np_year, np_hour, np_min, np_sec;

    /**
     * Builds the whole panel once; the order of the addView calls near the end sets the
     * top-to-bottom order on screen.
     */
    public RLAdSettings(final Context context, InterfaceManager interface_manager) {
        super(context);
        this.context = context;
        this.interface_manager = interface_manager;

        gcal = new GregorianCalendar();
        Resources res = context.getResources();
        month = new String[]{res.getString(R.string.January), res.getString(R.string.February), res.getString(R.string.March), res.getString(R.string.April), res.getString(R.string.May), res.getString(R.string.June),
                res.getString(R.string.July), res.getString(R.string.August), res.getString(R.string.September), res.getString(R.string.October), res.getString(R.string.November), res.getString(R.string.December)};
        calendar = Calendar.getInstance();

        int padding_top = Tool.H(0.13f);
        // The panel's height is Tool.H minus the top margin it is pushed down by.
        int H = Tool.H - padding_top;

        RelativeLayout.LayoutParams rlp = new LayoutParams(Tool.W, H);
        rlp.topMargin = padding_top;
        rlp.addRule(ALIGN_TOP);
        setLayoutParams(rlp);
        setGravity(Gravity.CENTER_HORIZONTAL);


        int w = Tool.W(0.95f);
        int padding_et_v = Tool.H(0.02f);
        int padding_h = Tool.W(0.02f);


        ScrollView sv_main = new ScrollView(context);
        LinearLayout.LayoutParams sv_rlp = new LinearLayout.LayoutParams(Tool.W, H);
        sv_main.setLayoutParams(sv_rlp);
        sv_main.fullScroll(ScrollView.FOCUS_DOWN);
        sv_main.setBackgroundColor(Color.TRANSPARENT);
        sv_main.setPadding(0, 0, 0, 0);
        Template.setCustomScroll(sv_main);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);


        ll.setLayoutParams(new RelativeLayout.LayoutParams(Tool.W, RelativeLayout.LayoutParams.WRAP_CONTENT));



        TextView tv_upload_image = new TextView(context);
        tv_upload_image.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.H(0.1f)));
        tv_upload_image.setPadding(0, 0, 0, 0);
        tv_upload_image.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_upload_image.setTextColor(Template.color_white_gray);
        tv_upload_image.setText(R.string.load_ad);
        tv_upload_image.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_upload_image.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
        tv_upload_image.setGravity(Gravity.CENTER);


        // Shows the placeholder photo until a banner is picked or loaded; the padding set
        // elsewhere insets the placeholder and is cleared for real images.
        iv_ad_image = new ImageView(context);
        iv_ad_image.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.7f)));
        iv_ad_image.setPadding(0, 0, 0, 0);
        iv_ad_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_ad_image.setBackgroundColor(Template.color_white_gray);
        iv_ad_image.setImageResource(R.drawable.photo);


        TextView tv_ad_image = new TextView(context);
        LinearLayout.LayoutParams llp_tv_button = new LinearLayout.LayoutParams(Tool.W(0.5f), Tool.H(0.08f));
        llp_tv_button.setMargins(0, padding_et_v, 0, padding_et_v);
        tv_ad_image.setLayoutParams(llp_tv_button);
        tv_ad_image.setPadding(0, 0, 0, 0);
        tv_ad_image.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_ad_image.setTextColor(Template.color_dark_gray);
        tv_ad_image.setText(R.string.upload);
        tv_ad_image.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_ad_image.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035f));
        tv_ad_image.setGravity(Gravity.CENTER);
        // Tapping this button goes to the button_upload case, which starts the system image
        // picker.
        tv_ad_image.setOnClickListener(this);
        tv_ad_image.setId(button_upload);
        tv_ad_image.setOnTouchListener(Template.createPush());
        Template.setBackgroundDrawable(tv_ad_image, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));




        int W = Tool.W(0.95f);
        LinearLayout ll_et_text = new LinearLayout(context);
        ll_et_text.setOrientation(LinearLayout.HORIZONTAL);
        ll_et_text.setPadding(0, padding_et_v, 0, padding_et_v);
        ll_et_text.setGravity(Gravity.CENTER_VERTICAL);
        ll_et_text.setLayoutParams(new LinearLayout.LayoutParams(W, RelativeLayout.LayoutParams.WRAP_CONTENT));


        // This small save button next to the text field is shown only while the typed text differs
        // from the stored ad text, and only in edit mode.
        tv_save_text = new TextView(context);
        tv_save_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), Tool.H(0.05f)));
        tv_save_text.setPadding(0, 0, 0, 0);
        tv_save_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_save_text.setTextColor(Template.color_dark_gray);
        tv_save_text.setText(R.string.save);
        tv_save_text.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_save_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
        tv_save_text.setGravity(Gravity.CENTER);
        tv_save_text.setOnClickListener(this);
        tv_save_text.setId(button_save_ad_text);
        Template.setBackgroundDrawable(tv_save_text, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

        et_ad_text = new EditText(context);
        et_ad_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), LayoutParams.WRAP_CONTENT));
        et_ad_text.setPadding(padding_h, 0, 0, 0);
        et_ad_text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et_ad_text.setSingleLine(true);
        et_ad_text.setTextColor(Template.color_dark_gray);
        et_ad_text.setHint(R.string.ad_text);
        et_ad_text.setHintTextColor(Template.color_white_gray);
        et_ad_text.setTypeface(Template.font_regular, Typeface.NORMAL);
        et_ad_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
        et_ad_text.setGravity(Gravity.BOTTOM);
        et_ad_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_ad_text.setCursorVisible(true);
        et_ad_text.setBackgroundColor(Color.TRANSPARENT);
        Template.setCutomCursor(et_ad_text, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

        // Toggles tv_save_text as the user types, and does nothing when no ad is set, so a new ad
        // never shows the small button. For example, with ad.text "Sale", typing "Sale!" shows it
        // and deleting back to "Sale" hides it again.
        et_ad_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(ad != null) {

                    String str = s.toString();

                    if(str.length() == 0 && ad.text == null) // Ignore change on create
                    {

                    }else if(s.toString().equals(ad.text)) { // Ignore change on set ad
                        tv_save_text.setEnabled(false);
                        tv_save_text.setVisibility(View.INVISIBLE);

                    }else {
                        tv_save_text.setEnabled(true);
                        tv_save_text.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ll_et_text.addView(et_ad_text);
        ll_et_text.addView(tv_save_text);



        TextView tv_ad_time_info = new TextView(context);
        tv_ad_time_info.setLayoutParams(new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));
        tv_ad_time_info.setPadding(0, padding_et_v, 0, 0);
        tv_ad_time_info.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_ad_time_info.setTextColor(Template.color_white_gray);
        tv_ad_time_info.setText(R.string.ad_time_action);
        tv_ad_time_info.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_ad_time_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
        tv_ad_time_info.setGravity(Gravity.CENTER_VERTICAL);


        LinearLayout ll_datetime = new LinearLayout(context);
        ll_datetime.setOrientation(LinearLayout.HORIZONTAL);
        ll_datetime.setPadding(0, 0, 0, 0);
        ll_datetime.setGravity(Gravity.LEFT);

        ll_datetime.setLayoutParams(new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));

        // Created here and passed into createDatetime so that it can style them while the fields
        // keep references for later text updates.
        tv_start = new TextView(context);
        tv_end = new TextView(context);

        // Each row becomes clickable with its own id, which onClick maps to opening the dialog for
        // the start or the end time.
        ll_datetime.addView(createDatetime(R.string.from, tv_start, button_set_time_start));
        ll_datetime.addView(createDatetime(R.string.to, tv_end, button_set_time_end));



        // A single Save button handles both modes; onClick picks insert or text update by whether
        // ad is set.
        TextView tv_save = new TextView(context);
        LinearLayout.LayoutParams llp_tv_save = new LinearLayout.LayoutParams(Tool.W(0.5f), Tool.H(0.08f));
        llp_tv_save.setMargins(0, padding_et_v, 0, padding_et_v);
        tv_save.setLayoutParams(llp_tv_save);
        tv_save.setPadding(0, 0, 0, 0);
        tv_save.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_save.setTextColor(Template.color_dark_gray);
        tv_save.setText(R.string.save);
        tv_save.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_save.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035f));
        tv_save.setGravity(Gravity.CENTER);
        tv_save.setOnClickListener(this);
        tv_save.setId(button_save);
        tv_save.setOnTouchListener(Template.createPush());
        Template.setBackgroundDrawable(tv_save, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));





        ll.addView(tv_upload_image);
        ll.addView(iv_ad_image);
        ll.addView(tv_ad_image);
        ll.addView(ll_et_text);
        // Thin divider between the text row and the time section.
        ll.addView(createLine(w, Tool.H(0.002f), Template.color_white_gray, Gravity.CENTER));
        ll.addView(tv_ad_time_info);
        ll.addView(ll_datetime);
        ll.addView(tv_save);



        sv_main.addView(ll);

        addView(sv_main);

        // Created after the view tree is complete.
        anim = new AnimatorProperty(this, 0, Tool.W, padding_top, padding_top, AnimatorProperty.END);

        // Must run last because it assigns the np_* picker fields that vcl and setDialogDatetime
        // use.
        dialog_datetime = createDialog();
    }

    /**
     * Builds one labelled time row. The whole horizontal row, not the text, is the click target
     * carrying the given id. tv_datetime starts out showing the current time in
     * AppSettings.ddmmyyhhmm format until setAd or reset overwrites it.
     */
    private LinearLayout createDatetime(int text_name, TextView tv_datetime, int id) {
        int h = Tool.H(0.1f);
        int padding_v = Tool.H(0.01f);

        LinearLayout ll_horizontal = new LinearLayout(context);
        ll_horizontal.setOrientation(LinearLayout.HORIZONTAL);
        ll_horizontal.setPadding(0, 0, 0, 0);
        ll_horizontal.setGravity(Gravity.CENTER_VERTICAL);
        ll_horizontal.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h));


        // Clickable with the caller's id so that a tap anywhere in the row reaches onClick.
        ll_horizontal.setClickable(true);
        ll_horizontal.setId(id);
        ll_horizontal.setOnClickListener(this);

        LinearLayout ll_vertical = new LinearLayout(context);
        ll_vertical.setOrientation(LinearLayout.VERTICAL);
        ll_vertical.setPadding(0, 0, 0, 0);
        ll_vertical.setGravity(Gravity.CENTER_VERTICAL);
        ll_vertical.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


        int padding_h = Tool.W(0.02f);

        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tv.setPadding(padding_h, padding_v, padding_h, padding_v);
        tv.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv.setTextColor(Template.color_white_gray);
        tv.setText(text_name);
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        int W = Tool.W(0.25f);

        tv_datetime.setLayoutParams(new LinearLayout.LayoutParams(W, LayoutParams.WRAP_CONTENT));
        tv_datetime.setPadding(0, padding_v, 0, padding_v);
        tv_datetime.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_datetime.setTextColor(Template.color_white_gray);
        tv_datetime.setText(AppSettings.ddmmyyhhmm.format(new Date()));
        tv_datetime.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_datetime.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_datetime.setGravity(Gravity.CENTER_HORIZONTAL);

        ll_vertical.addView(tv_datetime);
        // Underline drawn at the same width as the time text above it.
        ll_vertical.addView(createLine(W, Tool.H(0.002f), Template.color_white_gray, Gravity.CENTER));

        ll_horizontal.addView(tv);
        ll_horizontal.addView(ll_vertical);

        return ll_horizontal;
    }

    /**
     * Builds the dialog's content: a date row (day, month, year), a time row (hour, minute,
     * second) and OK and Cancel buttons. It creates and configures all six picker fields and wraps
     * the layout in a CustomDialogFragment that the callers show and dismiss.
     */
    private CustomDialogFragment createDialog() {

        RelativeLayout rl = new RelativeLayout(context);
        LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(rlp);
        rl.setGravity(Gravity.CENTER);
        rl.setBackgroundColor(Color.WHITE);
        Template.setBackgroundDrawable(rl, Template.customShape(Tool.W(0.03f), Color.WHITE));

        int padding_v = Tool.H(0.06f);
        int padding_h = Tool.W(0.06f);

        LinearLayout ll_vertical = new LinearLayout(context);
        ll_vertical.setOrientation(LinearLayout.VERTICAL);
        ll_vertical.setPadding(padding_h, padding_v, padding_h, padding_v);
        ll_vertical.setGravity(Gravity.LEFT);
        ll_vertical.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout ll_picker_date = new LinearLayout(context);
        ll_picker_date.setOrientation(LinearLayout.HORIZONTAL);
        ll_picker_date.setPadding(0, 0, 0, 0);
        ll_picker_date.setGravity(Gravity.CENTER_VERTICAL);
        ll_picker_date.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout ll_picker_time = new LinearLayout(context);
        ll_picker_time.setOrientation(LinearLayout.HORIZONTAL);
        ll_picker_time.setPadding(0, 0, 0, 0);
        ll_picker_time.setGravity(Gravity.CENTER_VERTICAL);
        ll_picker_time.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


        TextView tv_date = new TextView(context);
        tv_date.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tv_date.setPadding(0, 0, 0, 0);
        tv_date.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_date.setTextColor(Template.color_white_gray);
        tv_date.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_date.setGravity(Gravity.CENTER_VERTICAL);
        tv_date.setText(R.string.date);

        TextView tv_time = new TextView(context);
        tv_time.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tv_time.setPadding(0, 0, 0, 0);
        tv_time.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_time.setTextColor(Template.color_white_gray);
        tv_time.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_time.setGravity(Gravity.CENTER_VERTICAL);
        tv_time.setText(R.string.time);

        np_day = new NumberPicker(context);
        np_month = new NumberPicker(context);
        np_year = new NumberPicker(context);

        np_hour = new NumberPicker(context);
        np_min = new NumberPicker(context);
        np_sec = new NumberPicker(context);


        // Starts with a day maximum of 31; vcl narrows it only when the year or month picker
        // changes.
        np_day.setMinValue(1);
        np_day.setMaxValue(31);

        // Twelve names for the 0 to 11 range; a NumberPicker needs at least as many displayed
        // values as its range holds.
        np_month.setDisplayedValues(month);
        np_month.setMinValue(0);
        np_month.setMaxValue(11);

        // Picked years are limited to 2016 through 2100.
        np_year.setMinValue(2016);
        np_year.setMaxValue(2100);

        np_hour.setMinValue(0);
        np_hour.setMaxValue(23);

        np_min.setMinValue(0);
        np_min.setMaxValue(59);

        np_sec.setMinValue(0);
        np_sec.setMaxValue(59);

        // Narrow width shared by day, hour, minute and second; month gets more room for its names
        // and year for four digits.
        int w = Tool.W(0.08f);

        ll_picker_date.addView(tv_date);
        ll_picker_date.addView(createNumberPicker(np_day, w));
        ll_picker_date.addView(createNumberPicker(np_month, Tool.W(0.2f)));
        ll_picker_date.addView(createNumberPicker(np_year, Tool.W(0.1f)));

        ll_picker_time.addView(tv_time);
        ll_picker_time.addView(createNumberPicker(np_hour, w));
        ll_picker_time.addView(createSymbol(":"));
        ll_picker_time.addView(createNumberPicker(np_min, w));
        ll_picker_time.addView(createSymbol(":"));
        ll_picker_time.addView(createNumberPicker(np_sec, w));


        // All six share one listener; vcl's switch ignores every id except year and month.
        np_day.setOnValueChangedListener(vcl);
        np_month.setOnValueChangedListener(vcl);
        np_year.setOnValueChangedListener(vcl);

        np_hour.setOnValueChangedListener(vcl);
        np_min.setOnValueChangedListener(vcl);
        np_sec.setOnValueChangedListener(vcl);


        // These ids are what vcl switches on; they must match the v_* constants it checks.
        np_day.setId(v_day);
        np_month.setId(v_month);
        np_year.setId(v_year);

        np_hour.setId(v_hour);
        np_min.setId(v_min);
        np_sec.setId(v_sec);




        LinearLayout ll_buttons = new LinearLayout(context);
        ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
        ll_buttons.setPadding(0, padding_v, 0, 0);
        ll_buttons.setGravity(Gravity.CENTER);

        ll_buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView tv_ok = new TextView(context);
        tv_ok.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), LayoutParams.WRAP_CONTENT));
        tv_ok.setPadding(0, 0, 0, 0);
        tv_ok.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_ok.setTextColor(Template.color_orange);
        tv_ok.setText(R.string.ok);
        tv_ok.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_ok.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_ok.setClickable(true);
        // Routed through onClick to the button_dialog_ok case, which reads all six pickers.
        tv_ok.setId(button_dialog_ok);
        tv_ok.setOnClickListener(this);

        TextView tv_cancel = new TextView(context);
        tv_cancel.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), LayoutParams.WRAP_CONTENT));
        tv_cancel.setPadding(0, 0, 0, 0);
        tv_cancel.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_cancel.setTextColor(Template.color_orange);
        tv_cancel.setText(R.string.cancel);
        tv_cancel.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tv_cancel.setClickable(true);
        // Cancel only dismisses the dialog, leaving stored times and labels unchanged.
        tv_cancel.setId(button_dialog_cancel);
        tv_cancel.setOnClickListener(this);

        ll_buttons.addView(tv_ok);
        ll_buttons.addView(tv_cancel);

        ll_vertical.addView(ll_picker_date);
        ll_vertical.addView(ll_picker_time);
        ll_vertical.addView(ll_buttons);

        rl.addView(ll_vertical);

        // The dialog is tied to interface_manager, which the fragment class uses to show it.
        return new CustomDialogFragment(interface_manager, rl);
    }

    /**
     * Builds the colon label placed between the time pickers.
     */
    private TextView createSymbol(String symbol) {

        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tv.setPadding(0, 0, 0, 0);
        tv.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv.setTextColor(Template.color_white_gray);
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035f));
        tv.setGravity(Gravity.CENTER);
        tv.setText(symbol);
        return tv;
    }

    /**
     * Loads a stored time into the six pickers before the dialog opens; zero means no time was
     * picked yet, so the current time is shown instead. For example, 0 with the clock at 14:05:30
     * fills 14, 5 and 30 into the time pickers.
     */
    private void setDialogDatetime(long datetime) {
        long time = (datetime == 0) ? System.currentTimeMillis() : datetime;

        calendar.setTime(new Date(time));

        int day = calendar.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, which matches np_month's index range and month-name array
        // directly.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        np_day.setValue(day);
        np_month.setValue(month);
        np_year.setValue(year);

        np_hour.setValue(hour);
        np_min.setValue(min);
        np_sec.setValue(sec);
    }

    /**
     * Drops the current ad, station and picked banner, then empties the text field, hides the
     * small save button, shows the inset placeholder and blanks both time labels.
     */
    public void reset() {
        ad = null;
        obj_station = null;
        banner_image = null;

        et_ad_text.setEnabled(true);
        et_ad_text.setText(null);
        tv_save_text.setEnabled(false);
        tv_save_text.setVisibility(View.INVISIBLE);

        int w = Tool.W(0.2f);
        int h = Tool.H(0.2f);

        // The inset padding keeps the placeholder icon small inside the image frame; real images
        // are shown with zero padding.
        iv_ad_image.setPadding(w, h, w, h);

        iv_ad_image.setImageResource(R.drawable.photo);


        tv_start.setText(null);
        tv_end.setText(null);
    }

    /**
     * Opens the date-time dialog with whatever the pickers and set_time_start currently hold.
     */
    public void show(){
        dialog_datetime.show();
    }

    /**
     * Wraps a picker between two triangle markers (the top one rotated 180 degrees to point up)
     * and restyles it through reflection on NumberPicker internals. Any lookup failure is logged
     * and leaves the picker partly or fully in its default look.
     */
    public LinearLayout createNumberPicker(NumberPicker number_picker, int W) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(W, Tool.H(0.24f)));

        number_picker.setLayoutParams(new LinearLayout.LayoutParams(W, Tool.H(0.2f)));
        // Lets values wrap around, so scrolling past 59 minutes comes back to 0.
        number_picker.setWrapSelectorWheel(true);

        ImageView iv_top = new ImageView(context);
        iv_top.setLayoutParams(new LinearLayout.LayoutParams(W, Tool.H(0.01f)));
        iv_top.setImageResource(R.drawable.button_triangle);
        iv_top.setColorFilter(Template.color_white_gray);
        iv_top.setRotation(180f);

        ImageView iv_bottom = new ImageView(context);
        iv_bottom.setLayoutParams(new LinearLayout.LayoutParams(W, Tool.H(0.01f)));
        iv_bottom.setImageResource(R.drawable.button_triangle);
        iv_bottom.setColorFilter(Template.color_white_gray);

        ll.addView(iv_top);
        ll.addView(number_picker);
        ll.addView(iv_bottom);

        // Restyle the picker's private selection divider through reflection
        try {
            Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");

            // The field lookups name fields declared on NumberPicker itself, because the class
            // object comes from Class.forName, not from the instance.
            Field selection_divider = numberPickerClass.getDeclaredField("mSelectionDivider");
            selection_divider.setAccessible(true);
            ColorDrawable colorDrawable = new ColorDrawable(Template.color_white_gray);
            // The divider lines around the selected value become a flat drawable in the template's
            // light gray.
            selection_divider.set(number_picker, colorDrawable);

            Field selection_divider_height = numberPickerClass.getDeclaredField("mSelectionDividerHeight");
            selection_divider_height.setAccessible(true);
            selection_divider_height.setInt(number_picker, Tool.H(0.002f));

            Field mSelectionDividersDistance = numberPickerClass.getDeclaredField("mSelectionDividersDistance");
            mSelectionDividersDistance.setAccessible(true);
            // Sets the gap between the two divider lines; it is set last, so an exception on an
            // earlier field leaves it at its default because all three share one try block.
            mSelectionDividersDistance.setInt(number_picker, Tool.H(0.05f));


        }catch (NoSuchFieldException e) {
            Logcat.e(TAG, "NoSuchFieldException "+e);
        }catch (IllegalAccessException e) {
            Logcat.e(TAG, "IllegalAccessException "+e);
        }catch (IllegalArgumentException e) {
            Logcat.e(TAG, "IllegalArgumentException "+e);
        }catch (ClassNotFoundException e) {
            Logcat.e(TAG, "ClassNotFoundException "+e);
        }

        // The picker's EditText child shows the selected value, while mSelectorWheelPaint draws
        // the values scrolling past; both get the same color, size and bold face so the wheel
        // looks uniform.
        final int count = number_picker.getChildCount();
        int text_size_h = Tool.H(0.035f);
        Typeface bold_regular = Typeface.create(Template.font_regular, Typeface.BOLD);
        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = ((Paint)selectorWheelPaintField.get(number_picker));
                    paint.setColor(Template.color_dark_gray);
                    paint.setTypeface(bold_regular);
                    paint.setTextSize(text_size_h);
                    EditText et = (EditText) child;
                    et.setTextColor(Template.color_dark_gray);
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_h);
                    et.setTypeface(bold_regular);
                    et.setHighlightColor(Template.color_orange);

                    // Redraws so the changed paint takes effect at once instead of at the next
                    // scroll.
                    number_picker.invalidate();

                }catch (NoSuchFieldException e) {
                    Logcat.e(TAG, "NoSuchFieldException "+e);
                }catch (IllegalAccessException e) {
                    Logcat.e(TAG, "IllegalAccessException "+e);
                }catch (IllegalArgumentException e) {
                    Logcat.e(TAG, "IllegalArgumentException "+e);
                }
            }
        }
        return ll;
    }

    /**
     * Builds a plain colored view used as a divider, with the given size and gravity inside a
     * LinearLayout.
     */
    private View createLine(int width, int height, int color, int gravity) {
        View line = new View(context);
        line.setBackgroundColor(color);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
        llp.gravity = gravity;

        line.setLayoutParams(llp);
        return line;
    }

    /**
     * Switches the panel to edit mode for an existing ad, or to new-ad mode when ad is null.
     * Either way it drops any banner picked earlier. In edit mode the text, banner and time labels
     * come from the ad, and a zero time shows the "0:0:0:0" label; in new-ad mode both pending
     * times go back to zero.
     */
    public void setAd(ObjStation obj_station, ObjStation.Ad ad) {
        this.ad = ad;
        this.obj_station = obj_station;
        this.banner_image = null;

        if(this.ad != null) {
            et_ad_text.setEnabled(true);
            // setText fires the watcher, which hides the save button when the text equals ad.text;
            // the explicit hide below also covers a null ad.text, where the watcher takes no
            // action.
            et_ad_text.setText(this.ad.text);
            tv_save_text.setEnabled(false);
            tv_save_text.setVisibility(View.INVISIBLE);

            if(this.ad.banner_data_size != 0) {
                // A non-zero banner size means the ad has an image; it is loaded from cache or
                // requested from the server by the ad's db_id.
                loadBannerAsync(ad.db_id);
            }else{

                int w = Tool.W(0.2f);
                int h = Tool.H(0.2f);

                iv_ad_image.setPadding(w, h, w, h);

                iv_ad_image.setImageResource(R.drawable.photo);
            }

            if(this.ad.start_time != 0) {
                tv_start.setText(AppSettings.ddmmyyhhmm.format(new Date(this.ad.start_time)));

            }else {
                tv_start.setText("0:0:0:0");
            }

            if(this.ad.end_time != 0) {
                tv_end.setText(AppSettings.ddmmyyhhmm.format(new Date(this.ad.end_time)));

            }else {
                tv_end.setText("0:0:0:0");
            }

        }else{
            // Zero marks both times as not picked, which the Save handler and the OK handler's
            // fill-in rules depend on.
            datetime_s = 0;
            datetime_e = 0;

            et_ad_text.setEnabled(true);
            et_ad_text.setText(null);
            tv_save_text.setEnabled(false);
            tv_save_text.setVisibility(View.INVISIBLE);

            int w = Tool.W(0.2f);
            int h = Tool.H(0.2f);

            iv_ad_image.setPadding(w, h, w, h);

            iv_ad_image.setImageResource(R.drawable.photo);

            tv_start.setText("0:0:0:0");
            tv_end.setText("0:0:0:0");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id each tappable view was given in the constructor, createDatetime or
        // createDialog.
        switch (v.getId()) {
            // Saves only the text of an existing ad. The message is station id (4 bytes), ad db_id
            // (4 bytes) and the text bytes, so text bytes of length 5 give a 13-byte buffer. The
            // field stays disabled after sending, and updateText enables it again.
            case button_save_ad_text:

                if(ad != null) {
                    String ad_text = et_ad_text.getText().toString();
                    et_ad_text.setEnabled(false);

                    if (ad_text != null && ad_text.length() > 0) {

                        byte[] text_data = Tool.strToByte(ad_text);

                        ByteBuffer bb = ByteBuffer.allocate(8 + text_data.length).order(ByteOrder.BIG_ENDIAN);

                        bb.putInt(obj_station.id);
                        bb.putInt(ad.db_id);
                        bb.put(text_data);

                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_text);

                    }else if(ad.banner_data_size != 0){

                        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

                        bb.putInt(obj_station.id);
                        bb.putInt(ad.db_id);

                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_text);

                    }else{
                        // With neither text nor banner, nothing is sent and the field is enabled
                        // again right away.
                        interface_manager.showWarning(R.string.incorrect_ad_info);
                        et_ad_text.setEnabled(true);
                    }
                }

                break;

            case button_upload:
                // Opens the system picker over external images; the result is delivered to
                // fragment_partners under REQUEST_CODE_LOAD_AD, not to this view.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://media/external/images/media"));
                interface_manager.fragment_partners.startActivityForResult(photoPickerIntent, FragmentPartners.REQUEST_CODE_LOAD_AD);
                break;

            // Turns the six picker values into one time and stores it as the start or end, then
            // moves the other end if needed to keep the end at least one minute (60000 ms) after
            // the start.
            case button_dialog_ok: {
                int day = np_day.getValue();
                int month = np_month.getValue();
                int year = np_year.getValue();

                int hour = np_hour.getValue();
                int min = np_min.getValue();
                int sec = np_sec.getValue();

                calendar.set(year, month, day, hour, min, sec);

                if(ad != null) {

                    if (set_time_start) {
                        ad.start_time = calendar.getTimeInMillis();
                        // For example, a start of 10:00 against an end of 9:30 moves the end to
                        // 10:01. An end of zero is always earlier than a real start, so it is
                        // filled in the same way.
                        if(ad.end_time < ad.start_time) {
                            ad.end_time = ad.start_time+60000;
                        }
                    }else{
                        ad.end_time = calendar.getTimeInMillis();
                        // For example, an end of 9:00 against a start of 10:00 moves the start to
                        // 8:59.
                        if(ad.end_time < ad.start_time) {
                            ad.start_time = ad.end_time-60000;
                        }
                    }

                    tv_start.setText(AppSettings.ddmmyyhhmm.format(new Date(ad.start_time)));
                    tv_end.setText(AppSettings.ddmmyyhhmm.format(new Date(ad.end_time)));

                    dialog_datetime.dismiss();

                    // The message is station id (4), ad db_id (4), start time (8) and end time
                    // (8): 24 bytes, sent as soon as OK is pressed in edit mode.
                    ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);

                    bb.putInt(obj_station.id);
                    bb.putInt(ad.db_id);
                    bb.putLong(ad.start_time);
                    bb.putLong(ad.end_time);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_time);

                }else{

                    if (set_time_start) {
                        datetime_s = calendar.getTimeInMillis();
                        // Zero counts as not picked, so the first start picked also fills in an
                        // end one minute later.
                        if (datetime_e < datetime_s || datetime_e == 0) {
                            datetime_e = datetime_s+60000;
                        }

                    } else {
                        datetime_e = calendar.getTimeInMillis();

                        // Likewise, picking the end first fills in the start one minute before it.
                        if (datetime_s > datetime_e || datetime_s == 0) {
                            datetime_s = datetime_e - 60000;
                        }
                    }

                    tv_start.setText(AppSettings.ddmmyyhhmm.format(new Date(datetime_s)));
                    tv_end.setText(AppSettings.ddmmyyhhmm.format(new Date(datetime_e)));
                    dialog_datetime.dismiss();
                }


                break;
            }

            case button_dialog_cancel:

                dialog_datetime.dismiss();

                break;

            // The flag is set before the dialog opens so the OK handler knows which time to
            // update; the pickers are preloaded from the stored start, or from the current time
            // when it is zero.
            case button_set_time_start:

                set_time_start = true;

                if(ad != null) {
                    setDialogDatetime(ad.start_time);
                    dialog_datetime.show();

                }else{
                    setDialogDatetime(datetime_s);
                    dialog_datetime.show();

                }

                break;

            case button_set_time_end:

                // Same as the start row, but the OK result goes to the end time.
                set_time_start = false;

                if(ad != null) {
                    setDialogDatetime(ad.end_time);
                    dialog_datetime.show();

                }else{
                    setDialogDatetime(datetime_e);
                    dialog_datetime.show();
                }
                break;

            // In new-ad mode this builds one insert message once both times are set and there is
            // an image or some text. Its layout is station id (4), station type (1), start (8),
            // end (8), banner size (4), banner bytes, text size (4), text bytes. For example, a
            // 1000-byte banner and 10 bytes of text give 4+1+8+8+4+1000+4+10 = 1039 bytes.
            case button_save:

                if(ad == null) {

                    if (datetime_s != 0 && datetime_e != 0) {

                        // getDataBitmap also resets the image view and recycles the bitmap, so
                        // once Save gets this far the picked image is used up.
                        byte[] banner_data = getDataBitmap(banner_image);

                        int banner_data_size = 0;
                        if(banner_data != null) {
                            banner_data_size = banner_data.length;
                        }

                        String ad_text = et_ad_text.getText().toString();
                        byte[] text_data = null;
                        int text_data_size = 0;

                        if (ad_text != null && ad_text.length() > 0) {
                            text_data = Tool.strToByte(ad_text);
                            if (text_data != null) {
                                text_data_size = text_data.length;
                            }
                        }

                        // A zero size stands for an absent part, and at least one part must be
                        // present.
                        if (banner_data_size != 0 || text_data_size != 0) {

                            ByteBuffer bb = ByteBuffer.allocate( 4 + 1 + 8 + 8 + 4 + banner_data_size + 4 + text_data_size).order(ByteOrder.BIG_ENDIAN);

                            bb.putInt(obj_station.id);
                            // bb.put writes obj_station.type as a single byte, which fills the 1
                            // in the buffer size.
                            bb.put(obj_station.type);
                            bb.putLong(datetime_s);
                            bb.putLong(datetime_e);

                            bb.putInt(banner_data_size);
                            if(banner_data != null && banner_data_size != 0) {
                                bb.put(banner_data);
                            }
                            bb.putInt(text_data_size);
                            if(text_data != null && text_data_size != 0) {
                                bb.put(text_data);
                            }

                            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.insert_ad);
                        } else {
                            interface_manager.showWarning(R.string.incorrect_ad_info);
                        }
                    } else {
                        // One of the two times is still zero.
                        interface_manager.showWarning(R.string.incorrect_ad_timeout);
                    }
                }else{


                    // In edit mode only the text can still differ, since time and banner changes
                    // were already sent. An empty field is treated as null so it compares cleanly
                    // with ad.text.
                    String ad_text = et_ad_text.getText().toString();


                    if(ad_text.length() == 0) {
                        ad_text = null;
                    }

                    // Both empty: nothing to save, so the panel just closes.
                    if(ad.text == null && ad_text == null) {
                        interface_manager.onBackPressed();

                    }else if(ad.text != null && ad_text != null) {
                        // Unchanged text closes without sending; changed text sends the same
                        // 8-byte-header update as the small save button and closes.
                        if(ad_text.equals(ad.text)) {
                            interface_manager.onBackPressed();
                        } else {
                            byte[] text_data = Tool.strToByte(ad_text);

                            ByteBuffer bb = ByteBuffer.allocate(8 + text_data.length).order(ByteOrder.BIG_ENDIAN);

                            bb.putInt(obj_station.id);
                            bb.putInt(ad.db_id);
                            bb.put(text_data);

                            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_text);
                            interface_manager.onBackPressed();
                        }
                    }else if(ad_text == null && ad.text != null) {

                        // The user cleared an existing text, so an update carrying an empty string
                        // is sent.
                        byte[] text_data = Tool.strToByte("");

                        ByteBuffer bb = ByteBuffer.allocate(8 + text_data.length).order(ByteOrder.BIG_ENDIAN);

                        bb.putInt(obj_station.id);
                        bb.putInt(ad.db_id);
                        bb.put(text_data);

                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_text);
                        interface_manager.onBackPressed();

                    } else if(ad_text != null && ad.text == null) {
                        // Text added to an ad that had none.
                        byte[] text_data = Tool.strToByte(ad_text);

                        ByteBuffer bb = ByteBuffer.allocate(8 + text_data.length).order(ByteOrder.BIG_ENDIAN);

                        bb.putInt(obj_station.id);
                        bb.putInt(ad.db_id);
                        bb.put(text_data);

                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_text);

                        interface_manager.onBackPressed();
                    }else{
                        Toast.makeText(context, ad_text+" | "+ad.text, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }
    }

    /**
     * Re-enables and refills the text field from ad.text after a text save; ad must be set, since
     * its text is read without a null check.
     */
    public void updateText() {

        et_ad_text.setEnabled(true);
        et_ad_text.setText(ad.text);
        tv_save_text.setEnabled(false);
        tv_save_text.setVisibility(View.INVISIBLE);
    }

    /**
     * With no ad, the image is kept for the later insert and shown, or the placeholder returns
     * when bmp is null or recycled. With an ad, the image is compressed to JPEG at quality 80 and
     * sent at once as ad.station_id, ad.db_id and the image bytes; the image view is not changed
     * in that branch.
     */
    public void setBannerImage(Bitmap bmp) {

        if(ad == null) {
            if(bmp != null && !bmp.isRecycled()) {

                banner_image = bmp;

                iv_ad_image.setPadding(0, 0, 0, 0);
                iv_ad_image.setImageBitmap(bmp);
            }else{
                banner_image = null;

                int w = Tool.W(0.2f);
                int h = Tool.H(0.2f);

                iv_ad_image.setPadding(w, h, w, h);
                iv_ad_image.setImageResource(R.drawable.photo);
            }

        }else if(bmp != null && !bmp.isRecycled()) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] picture_data = stream.toByteArray();

            // Recycled right after compressing, so the caller must not use bmp again.
            bmp.recycle();

            if (picture_data != null) {
                ByteBuffer bb = ByteBuffer.allocate(8 + picture_data.length).order(ByteOrder.BIG_ENDIAN);

                bb.putInt(ad.station_id);
                bb.putInt(ad.db_id);
                bb.put(picture_data);

                interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_ad_banner);
            }
        }
    }

    /**
     * Returns the banner as JPEG bytes at quality 80, or null for a null or recycled bitmap. As a
     * side effect it clears banner_image, puts the placeholder back and recycles bmp.
     */
    private byte[] getDataBitmap(Bitmap bmp) {

        byte[] data;
        if(bmp != null && !bmp.isRecycled()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            data = stream.toByteArray();

            banner_image = null;

            int w = Tool.W(0.2f);
            int h = Tool.H(0.2f);

            iv_ad_image.setPadding(w, h, w, h);
            iv_ad_image.setImageResource(R.drawable.photo);

            bmp.recycle();

        }else
            data = null;

        return data;
    }

    /**
     * Loads an existing ad's banner off the UI thread. A cached file is decoded and shown.
     * Otherwise a get_image_data request is sent and null comes back, so the placeholder stays
     * until the reply reaches updateImage.
     */
    private void loadBannerAsync(int ad_id) {
        final int partner_id = obj_station.partner_id;

        new AsyncTask<Void, Void, Bitmap>() {
            // Held on the task and left null when the file is missing, which makes onPostExecute
            // show the placeholder.
            Bitmap bitmap = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {

                // The partner id is taken on the UI thread, so a reset meanwhile does not reach
                // this worker; the cache path depends on partner id and ad id.
                final String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));
                File jpg_file = new File(jpg_file_path);

                // The cache file is written by updateImage under the same partner id and ad id
                // path.
                if (jpg_file.exists()) {
                    bitmap = BitmapFactory.decodeFile(jpg_file_path);

                }else {

                    // The same settings byte as in reloadImage; the request is settings (1),
                    // partner id (4) and ad id (4), 9 bytes in all.
                    byte settings = (byte)Tool.setValue(0L, 0, 3L, 6);

                    ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
                    bb.put(settings);
                    bb.putInt(partner_id);
                    bb.putInt(ad_id);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_image_data);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Another ad opened meanwhile keeps its own image.
                if(ad == null || ad.db_id != ad_id) return;

                // A decode failure on a cached file also lands here and shows the placeholder.
                if(result != null && !result.isRecycled()) {
                    iv_ad_image.setPadding(0, 0, 0, 0);
                    iv_ad_image.setImageBitmap(result);
                }else{

                    int w = Tool.W(0.2f);
                    int h = Tool.H(0.2f);

                    iv_ad_image.setPadding(w, h, w, h);
                    iv_ad_image.setImageResource(R.drawable.photo);
                }
            }
        }.execute();
    }

    /**
     * Handles downloaded banner bytes. It writes them to the partner's cache file so later loads
     * skip the network, and it shows them only if they belong to the ad open now. A failed write
     * is logged and the bytes are still shown.
     */
    public void updateImage(byte[] bitmap_data, int partner_id, int ad_id) {
        final String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));
        final String jpg_file_dir = AppSettings.getPartnerCacheDir(partner_id);

        try {
            // mkdirs returns false when the directory already exists; its result is not checked,
            // and a directory that cannot be made surfaces as FileNotFoundException below.
            new File(jpg_file_dir).mkdirs();

            // try-with-resources closes the stream even when write throws.
            try (FileOutputStream out = new FileOutputStream(new File(jpg_file_path))) {
                out.write(bitmap_data);
                out.flush();
            }

        } catch (FileNotFoundException e) {
            Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] FileNotFoundException");

        } catch (IOException e) {
            Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] IOException");
        }

        // The reply may be for a different ad than the one now open, so the image is shown only
        // when partner and ad id both match.
        if(this.ad != null && obj_station != null && obj_station.partner_id == partner_id && this.ad.db_id == ad_id) {

            Bitmap bmp = BitmapFactory.decodeByteArray(bitmap_data, 0, bitmap_data.length);

            if(bmp != null && !bmp.isRecycled()) {
                iv_ad_image.setPadding(0, 0, 0, 0);
                iv_ad_image.setImageBitmap(bmp);

            }else{

                int w = Tool.W(0.2f);
                int h = Tool.H(0.2f);

                iv_ad_image.setPadding(w, h, w, h);
                iv_ad_image.setImageResource(R.drawable.photo);
            }

            // The ad list also refreshes for this station, but only while it shows the same
            // partner.
            if(interface_manager.fragment_partners.rl_ads.obj_station != null &&
                    interface_manager.fragment_partners.rl_ads.obj_station.partner_id == partner_id) {
                interface_manager.fragment_partners.rl_ads.updateAdAdapter(obj_station.id);
            }
        }
    }

    /**
     * Requests the open ad's banner from the server without checking the cache, using the same
     * 9-byte message as a cache miss; it does nothing when no ad or station is set.
     */
    public void reloadImage() {

        if(obj_station != null && ad != null) {
            byte settings = (byte)Tool.setValue(0L, 0, 3L, 6);

            ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
            bb.put(settings);
            bb.putInt(obj_station.partner_id);
            bb.putInt(ad.db_id);

            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_image_data);
        }
    }

    /**
     * Releases the displayed image and the ad and station references; unlike reset, it leaves the
     * text, time labels and banner_image as they are.
     */
    public void clear() {

        iv_ad_image.setImageBitmap(null);

        ad = null;
        obj_station = null;
    }
}
