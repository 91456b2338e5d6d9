/*
 * Builds and runs the editing screen for one partner station: a scrolling form with name, address,
 * service checkboxes, a weekly schedule and navigation rows, plus a time-range dialog for a single
 * weekday. setObjStation loads a station, and until it does, onClick and the name watcher ignore
 * input because obj_station is null. Edits are not applied locally: clicks encode big-endian byte
 * payloads for interface_manager.incoming_handler and disable the touched controls, which
 * setObjStation or the public update methods re-enable and redraw. The weekly schedule lives in
 * schedule, while the dialog works on time_s, time_e, dialog_weekday_id and dialog_day_type.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.Validator;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.InfoDialog;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

/**
 * A RelativeLayout that holds the whole form and acts as its own click listener; most clickable
 * children are told apart in onClick by the view id they get from the constants below.
 */
public class RLStation extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = RLStation.class.getSimpleName();

    /**
     * Public byte id of the small save button beside the name field; it lies between the weekday
     * ids 1 to 7 and the ids from 11 upward, so every case label in the onClick switch stays
     * distinct.
     */
    public static final byte button_save_name = 8;

    /**
     * Ids of the four service checkbox rows; in onClick and setSpecification each maps to one flag
     * index of the station's specification: cafe 0, wifi 1, bank 2, toilet 3.
     */
    private static final int checkbox_cafe = 11;
    private static final int checkbox_wifi = 12;
    private static final int checkbox_bank = 13;
    private static final int checkbox_toilet = 14;

    /**
     * Ids of the full-width navigation rows and of the large bottom save button, all routed
     * through onClick.
     */
    private static final int button_station_save = 15;
    private static final int button_station_delete = 16;
    private static final int button_station_items = 17;
    private static final int button_station_ads = 18;
    private static final int button_station_phone = 19;
    private static final int button_station_reviews = 20;

    /**
     * Ids of the two schedule-type radio rows, the three day-type radio rows inside the time
     * dialog, and the dialog's OK and Cancel texts.
     */
    private static final int radio_button_around_the_clock = 21;
    private static final int radio_button_customizable_graph = 22;
    private static final int radio_button_dialog_time = 23;
    private static final int radio_button_dialog_day = 24;
    private static final int radio_button_dialog_day_off = 25;
    private static final int dialog_ok = 26;
    private static final int dialog_cancel = 27;

    private final TextView tv_station_address;
    private final EditText et_station_name;
    /**
     * Bound to the small save button in the name row; the constructor later declares a local with
     * the same name for the bottom button, so every method outside the constructor reaches this
     * small one.
     */
    private TextView tv_save;

    private final InterfaceManager interface_manager;
    private final Context context;
    /**
     * Station being edited; reset sets it to null, and while it is null onClick and the name
     * watcher do nothing.
     */
    ObjStation obj_station;

    public RLStation(Context context, InterfaceManager interface_manager) {

        super(context);

        this.interface_manager = interface_manager;
        this.context = context;

        // minimal_size is the schedule block's collapsed height and open_size the extra height
        // added when it expands; the animations and setObjStation read both. offset_top pushes the
        // panel down, and height is what is left of Tool.H below that offset.
        minimal_size = Tool.H(0.20f);
        open_size = Tool.H(0.42f);
        int offset_top = Tool.H(0.13f);
        int height = Tool.H - offset_top;
        int left_padding = Tool.W(0.025f);

        // The panel spans the full width Tool.W and sits offset_top below the top of its parent,
        // with a white background behind the scroll view.
        LayoutParams rlp = new LayoutParams(Tool.W, height);
        rlp.topMargin = offset_top;
        rlp.addRule(ALIGN_TOP);
        setLayoutParams(rlp);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.WHITE);

        // The time dialog is built once, before the form, and kept for the panel's life; building
        // it assigns the picker, radio-image and title fields that onClick and setDialogTimer use
        // later.
        dialog_time = createDialogTimer();

        ScrollView sv_main = new ScrollView(context);
        LinearLayout.LayoutParams sv_rlp = new LinearLayout.LayoutParams(Tool.W, height);
        sv_main.setLayoutParams(sv_rlp);
        sv_main.fullScroll(ScrollView.FOCUS_DOWN);
        sv_main.setBackgroundColor(Color.TRANSPARENT);
        sv_main.setPadding(0, 0, 0, 0);
        Template.setCustomScroll(sv_main);

        // ll is the one vertical column inside the scroll view; every row created below is
        // appended to it in display order.
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams ll_rlp = new LinearLayout.LayoutParams(Tool.W, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setLayoutParams(ll_rlp);

        int w = Tool.W(0.95f);

        LinearLayout ll_name = new LinearLayout(context);
        ll_name.setOrientation(LinearLayout.HORIZONTAL);
        ll_name.setPadding(0, 0, 0, 0);
        ll_name.setGravity(Gravity.CENTER_VERTICAL);
        ll_name.setLayoutParams(new LinearLayout.LayoutParams (w, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Small save button beside the name field. setObjStation hides it, and the text watcher
        // shows it only when the typed text differs from the stored name; its id routes to the
        // button_save_name case, which saves without leaving the page.
        tv_save = new TextView(context);
        tv_save.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.20f), Tool.H(0.05f)));
        tv_save.setPadding(0, 0, 0, 0);
        tv_save.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_save.setTextColor(Template.color_dark_gray);
        tv_save.setText(R.string.save);
        tv_save.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_save.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
        tv_save.setGravity(Gravity.CENTER);
        tv_save.setOnClickListener(this);
        tv_save.setId(button_save_name);
        Template.setBackgroundDrawable(tv_save, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f),
                Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

        et_station_name = new EditText(context);
        et_station_name.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));
        et_station_name.setPadding(Tool.W(0.02f), 0, 0, 0);
        et_station_name.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et_station_name.setSingleLine(true);
        et_station_name.setTextColor(Color.BLACK);
        et_station_name.setHintTextColor(Template.color_white_gray);
        et_station_name.setHint(R.string.station_name);
        et_station_name.setTypeface(Template.font_regular, Typeface.NORMAL);
        et_station_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        et_station_name.setGravity(Gravity.BOTTOM);
        et_station_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_station_name.setCursorVisible(true);
        et_station_name.setBackgroundColor(Color.TRANSPARENT);
        Template.setCutomCursor(et_station_name, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);
        et_station_name.addTextChangedListener(new TextWatcher () {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Shows the save button only for a real change. Example: stored name "Station A";
                // typing "Station AB" shows it, deleting back to "Station A" hides it again; with
                // no stored name an empty field keeps it hidden. Nothing changes before a station
                // is loaded.
                if (obj_station != null) {
                    String str = s.toString();
                    if (str.length() == 0 && obj_station.name == null) {
                        tv_save.setEnabled(false);
                        tv_save.setVisibility(View.INVISIBLE);
                    } else if (str.equals(obj_station.name)) {
                        tv_save.setEnabled(false);
                        tv_save.setVisibility(View.INVISIBLE);
                    } else {
                        tv_save.setEnabled(true);
                        tv_save.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        ll_name.addView(et_station_name);
        ll_name.addView(tv_save);

        tv_station_address = new TextView(context);
        tv_station_address.setLayoutParams(new LinearLayout.LayoutParams (w, Tool.H(0.1f)));
        tv_station_address.setPadding(Tool.W(0.02f), 0, 0, 0);
        tv_station_address.setTextColor(Color.BLACK);
        tv_station_address.setHintTextColor(Template.color_white_gray);
        tv_station_address.setHint(R.string.address);
        tv_station_address.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_station_address.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_station_address.setGravity(Gravity.BOTTOM);
        tv_station_address.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the address does not edit it in place: it sends a bundle with
                // request_code 12 to the handler under Stages.service_get_location.
                Bundle bundle = new Bundle();
                bundle.putInt("request_code", 12);
                interface_manager.incoming_handler.sendBundle(bundle, Stages.service_get_location);
            }
        });

        TextView tv_specification = new TextView(context);
        tv_specification.setLayoutParams(new LinearLayout.LayoutParams (w, Tool.H(0.10f)));
        tv_specification.setPadding(0, 0, 0, 0);
        tv_specification.setTextColor(Color.BLACK);
        tv_specification.setText(R.string.additional_services);
        tv_specification.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_specification.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_specification.setGravity(Gravity.CENTER_VERTICAL);

        // h is the height of each checkbox row; two rows of two checkboxes each hold the four
        // services.
        int h = Tool.H(0.15f);

        LinearLayout ll_row_service_1 = new LinearLayout(context);
        ll_row_service_1.setOrientation(LinearLayout.HORIZONTAL);
        ll_row_service_1.setPadding(left_padding, 0, 0, 0);
        ll_row_service_1.setGravity(Gravity.CENTER);
        ll_row_service_1.setLayoutParams(new LinearLayout.LayoutParams (w, h));

        // The checkbox images are kept as fields: setSpecification sets their check marks, and
        // onClick reaches their parents, the clickable rows, to disable and re-enable them.
        iv_cafe = new ImageView(context);
        iv_toilet = new ImageView(context);
        iv_wifi = new ImageView(context);
        iv_bank = new ImageView(context);

        ll_row_service_1.addView(createCheckBox(iv_cafe, false, checkbox_cafe, R.string.additional_services_food));
        ll_row_service_1.addView(createCheckBox(iv_bank, false, checkbox_bank, R.string.additional_services_bank));

        LinearLayout ll_row_service_2 = new LinearLayout(context);
        ll_row_service_2.setOrientation(LinearLayout.HORIZONTAL);
        ll_row_service_2.setPadding(left_padding, 0, 0, 0);
        ll_row_service_2.setGravity(Gravity.CENTER);
        ll_row_service_2.setLayoutParams(new LinearLayout.LayoutParams(w, h));

        ll_row_service_2.addView(createCheckBox(iv_toilet, false, checkbox_toilet, R.string.additional_services_toilet));
        ll_row_service_2.addView(createCheckBox(iv_wifi, false, checkbox_wifi, R.string.additional_services_wifi));

        // Navigation rows at full width; each carries its own id, so one onClick switch handles
        // them all.
        TextView tv_phones_control = createButton(R.string.control_phones, button_station_phone, Tool.W);
        TextView tv_item_control = createButton(R.string.control_items, button_station_items, Tool.W);
        TextView tv_ad_control = createButton(R.string.control_ad, button_station_ads, Tool.W);
        TextView tv_review = createButton(R.string.reviews, button_station_reviews, Tool.W);
        TextView tv_delete = createButton(R.string.delete_small, button_station_delete, Tool.W);

        // line_h is the divider thickness; createLine raises it to at least one pixel.
        int line_h = Tool.H(0.002f);

        ll.addView(ll_name);
        ll.addView(createLine(w, line_h, Template.color_white_gray));
        ll.addView(tv_station_address);
        ll.addView(createLine(w, line_h, Template.color_white_gray));
        ll.addView(tv_specification);
        ll.addView(ll_row_service_1);
        ll.addView(ll_row_service_2);

        // ll_schedule holds the schedule title, the two type radios and seven weekday rows.
        // setObjStation and the animations force its height to minimal_size or minimal_size +
        // open_size, so the weekday rows show only in the expanded state.
        ll_schedule = new LinearLayout(context);
        ll_schedule.setOrientation(LinearLayout.VERTICAL);
        ll_schedule.setPadding(0, 0, 0, 0);
        ll_schedule.setGravity(Gravity.CENTER_HORIZONTAL);
        ll_schedule.setLayoutParams(new LinearLayout.LayoutParams (Tool.W, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tv_schedule = new TextView(context);
        tv_schedule.setLayoutParams(new LinearLayout.LayoutParams (w, Tool.H(0.10f)));
        tv_schedule.setPadding(0, 0, 0, 0);
        tv_schedule.setTextColor(Color.BLACK);
        tv_schedule.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_schedule.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_schedule.setGravity(Gravity.CENTER_VERTICAL);
        tv_schedule.setText(R.string.schedule);

        // Collapses the schedule block over 300 ms, shrinking from minimal_size + open_size to
        // minimal_size. With open_size 400 and interpolatedTime 0.25 the height is minimal_size +
        // 300; the last frame sets the exact collapsed height so int truncation leaves no
        // remainder.
        schedule_close = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime < 1.0f) {
                    ll_schedule.getLayoutParams().height = minimal_size + (int) (open_size * (1.0f - interpolatedTime));
                    ll_schedule.requestLayout();
                } else {
                    ll_schedule.getLayoutParams().height = minimal_size;
                    ll_schedule.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        schedule_close.setDuration(300);

        // Mirror of schedule_close: the height grows from minimal_size to minimal_size +
        // open_size, for example minimal_size + 200 halfway through with open_size 400, and the
        // last frame sets the exact full height.
        schedule_open = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1.0f) {
                    ll_schedule.getLayoutParams().height = minimal_size + (int) (open_size * interpolatedTime);
                    ll_schedule.requestLayout();
                } else {
                    ll_schedule.getLayoutParams().height = minimal_size + open_size;
                    ll_schedule.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        schedule_open.setDuration(300);

        ll_schedule.addView(tv_schedule);

        LinearLayout ll_schedule_type = new LinearLayout(context);
        ll_schedule_type.setOrientation(LinearLayout.HORIZONTAL);
        ll_schedule_type.setPadding(0, 0, 0, 0);
        ll_schedule_type.setGravity(Gravity.CENTER_HORIZONTAL);
        ll_schedule_type.setLayoutParams(new LinearLayout.LayoutParams (Tool.W, ViewGroup.LayoutParams.WRAP_CONTENT));

        iv_rb_around_the_clock = new ImageView(context);
        iv_rb_customizable_graph = new ImageView(context);

        // Each radio row is 47.5% of the width, so the two schedule types sit side by side in one
        // row.
        int rbw = Tool.W(0.475f);
        int rbh = Tool.H(0.10f);

        ll_schedule_type.addView(createRadioButton(rbw, rbh, iv_rb_around_the_clock, R.string.around_the_clock, radio_button_around_the_clock));
        ll_schedule_type.addView(createRadioButton(rbw, rbh, iv_rb_customizable_graph, R.string.customizable_graph, radio_button_customizable_graph));

        ll_schedule.addView(ll_schedule_type);

        // Weekday text views are kept as fields; updateSchedule writes each day's range into them
        // through createText.
        tv_monday = new TextView(context);
        tv_tuesday = new TextView(context);
        tv_wednesday = new TextView(context);
        tv_thursday = new TextView(context);
        tv_friday = new TextView(context);
        tv_saturday = new TextView(context);
        tv_sunday = new TextView(context);

        // Each weekday row gets its weekday constant (1 to 7) as view id, so a tap reaches the
        // weekday cases in onClick, and that same byte becomes dialog_weekday_id.
        ll_schedule.addView(workingTime(tv_monday, R.string.monday, monday));
        ll_schedule.addView(workingTime(tv_tuesday, R.string.tuesday, tuesday));
        ll_schedule.addView(workingTime(tv_wednesday, R.string.wednesday, wednesday));
        ll_schedule.addView(workingTime(tv_thursday, R.string.thursday, thursday));
        ll_schedule.addView(workingTime(tv_friday, R.string.friday, friday));
        ll_schedule.addView(workingTime(tv_saturday, R.string.saturday, saturday));
        ll_schedule.addView(workingTime(tv_sunday, R.string.sunday, sunday));

        int padding_v = Tool.H(0.02f);

        // This local shadows the field tv_save for the rest of the constructor. It is the large
        // bottom button with id button_station_save, which saves a changed name and then leaves
        // the page; the field stays bound to the small name-row button.
        TextView tv_save = new TextView(context);
        LinearLayout.LayoutParams llp_tv_button = new LinearLayout.LayoutParams(Tool.W(0.50f), Tool.H(0.08f));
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
        tv_save.setId(button_station_save);
        tv_save.setOnTouchListener(Template.createPush());

        Template.setBackgroundDrawable(tv_save, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f),
                Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));

        // Gradient spacers frame the schedule block above and below; the navigation rows and the
        // bottom save button follow in order.
        ll.addView(createGradient());

        ll.addView(ll_schedule);

        ll.addView(createGradient());

        ll.addView(tv_phones_control);
        ll.addView(createLine(Tool.W, line_h, Template.color_white_gray));
        ll.addView(tv_item_control);
        ll.addView(createLine(Tool.W, line_h, Template.color_white_gray));
        ll.addView(tv_ad_control);
        ll.addView(createLine(Tool.W, line_h, Template.color_white_gray));
        ll.addView(tv_review);
        ll.addView(createLine(Tool.W, line_h, Template.color_white_gray));
        ll.addView(tv_delete);

        ll.addView(createLine(Tool.W, line_h, Template.color_white_gray));

        ll.addView(tv_save);


        sv_main.addView(ll);

        addView(sv_main);

        anim = new AnimatorProperty(this, 0, Tool.W, offset_top, offset_top, AnimatorProperty.END);
    }

    /**
     * Returns a full-width spacer painted with the shared Template.grad_space bitmap.
     */
    private View createGradient() {

        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.H(0.07f)));
        Template.setBackgroundDrawable(view, new BitmapDrawable(context.getResources(), Template.grad_space));
        return view;
    }

    /**
     * Builds a tall clickable text row for navigation; the caller chooses the width, and the id
     * sends clicks to the matching onClick case.
     */
    private TextView createButton(int res, int id, int width) {

        int padd = Tool.W(0.02f);

        final TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(width, Tool.H(0.15f)));
        tv.setPadding(padd, 0, 0, 0);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(res);
        tv.setOnClickListener(this);
        tv.setClickable(true);
        tv.setId(id);
        // highlight the row while it is pressed
        tv.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        tv.setBackgroundColor(Template.color_ww_gray);
                        break;

                    case MotionEvent.ACTION_UP:
                        tv.setBackgroundColor(Color.WHITE);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        tv.setBackgroundColor(Color.WHITE);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires
                // after ACTION_UP; ACTION_CANCEL restores white so sliding a finger off the row
                // leaves no grey highlight.
                return false;
            }
        });

        return tv;
    }

    /**
     * Wraps a picker in a column with a triangle image above (rotated 180 degrees) and below, then
     * restyles its divider and digits through private NumberPicker fields reached by reflection.
     * Each reflective step is best effort: a missing field or access error is logged and that part
     * keeps its stock look. The wrapper column, not the picker, is returned for callers to add.
     */
    public LinearLayout createNumberPicker(NumberPicker number_picker) {

        int width = Tool.W(0.08f);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams (width, Tool.H(0.24f)));

        number_picker.setLayoutParams(new LinearLayout.LayoutParams (width, Tool.H(0.20f)));
        number_picker.setWrapSelectorWheel(true);

        ImageView iv_top = new ImageView(context);
        iv_top.setLayoutParams(new LinearLayout.LayoutParams(width, Tool.H(0.01f)));
        iv_top.setImageResource(R.drawable.button_triangle);
        iv_top.setColorFilter(Template.color_white_gray);
        iv_top.setRotation(180);

        ImageView iv_bottom = new ImageView(context);
        iv_bottom.setLayoutParams(new LinearLayout.LayoutParams(width, Tool.H(0.01f)));
        iv_bottom.setImageResource(R.drawable.button_triangle);
        iv_bottom.setColorFilter(Template.color_white_gray);

        ll.addView(iv_top);
        ll.addView(number_picker);
        ll.addView(iv_bottom);

        // The three divider fields share one try block, so a failure on the first field also skips
        // the two after it.
        try {
            Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");

            Field selection_divider = numberPickerClass.getDeclaredField("mSelectionDivider");
            selection_divider.setAccessible(true);
            ColorDrawable colorDrawable = new ColorDrawable(Template.color_white_gray);
            selection_divider.set(number_picker, colorDrawable);

            Field selection_divider_height = numberPickerClass.getDeclaredField("mSelectionDividerHeight");
            selection_divider_height.setAccessible(true);
            selection_divider_height.setInt(number_picker, Tool.H(0.002f));

            Field selection_dividers_distance = numberPickerClass.getDeclaredField("mSelectionDividersDistance");
            selection_dividers_distance.setAccessible(true);
            selection_dividers_distance.setInt(number_picker, Tool.H(0.05f));

        } catch (NoSuchFieldException e) {
            Logcat.e(TAG, "NoSuchFieldException " + e);
        } catch (IllegalAccessException e) {
            Logcat.e(TAG, "IllegalAccessException " + e);
        } catch (IllegalArgumentException e) {
            Logcat.e(TAG, "IllegalArgumentException " + e);
        } catch (ClassNotFoundException e) {
            Logcat.e(TAG, "ClassNotFoundException " + e);
        }

        // Text is restyled in two places, the wheel paint mSelectorWheelPaint and the picker's
        // EditText child, with the same colour, bold face and pixel size so values on the wheel
        // and in the edit field look alike.
        int count = number_picker.getChildCount();

        int text_size_h = Tool.H(0.035f);
        Typeface bold = Typeface.create(Template.font_regular, Typeface.BOLD);

        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            if(child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    Paint paint = ((Paint) selectorWheelPaintField.get(number_picker));
                    paint.setColor(Template.color_dark_gray);
                    paint.setTypeface(bold);
                    paint.setTextSize(text_size_h);

                    EditText et = ((EditText) child);
                    et.setTextColor(Template.color_dark_gray);
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_h);
                    et.setTypeface(bold);
                    et.setHighlightColor(Template.color_orange);

                    // invalidate makes the picker redraw with the changed paint.
                    number_picker.invalidate();
                } catch (NoSuchFieldException e) {
                    Logcat.e(TAG, "NoSuchFieldException " + e);
                } catch (IllegalAccessException e) {
                    Logcat.e(TAG, "IllegalAccessException " + e);
                } catch (IllegalArgumentException e) {
                    Logcat.e(TAG, "IllegalArgumentException " + e);
                }
            }
        }
        return ll;
    }

    /**
     * Loads a station into the form. reset runs first and clears the previous station and dialog
     * state, so passing null leaves the form inert (obj_station stays null, clicks are ignored)
     * without clearing the texts already shown.
     */
    public void setObjStation(final ObjStation new_station) {

        reset();

        if (new_station != null) {

            this.obj_station = new_station;

            // The schedule is applied without animation; with animate false updateSchedule only
            // sets the radios and, for a non-null schedule, the weekday texts.
            updateSchedule(ObjStation.getSchedule(obj_station.schedule), false);

            // The block height is set directly through layout params instead of the animations, so
            // a newly loaded station appears collapsed (no schedule) or expanded at once.
            if (schedule == null) {
                iv_rb_around_the_clock.setImageBitmap(Template.selector_1);
                iv_rb_customizable_graph.setImageBitmap(Template.selector_0);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ll_schedule.getLayoutParams();
                llp.height = minimal_size;
                ll_schedule.setLayoutParams(llp);
            } else {
                iv_rb_around_the_clock.setImageBitmap(Template.selector_0);
                iv_rb_customizable_graph.setImageBitmap(Template.selector_1);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ll_schedule.getLayoutParams();
                llp.height = minimal_size + open_size;
                ll_schedule.setLayoutParams(llp);
            }

            // setSpecification also re-enables the four checkbox rows, in case a toggle on the
            // previous station left them disabled.
            setSpecification(obj_station.specification);

            // Editing is re-enabled here because the button_save_name case disables the name field
            // until updateName or a new station arrives.
            tv_station_address.setEnabled(true);
            et_station_name.setEnabled(true);
            tv_save.setEnabled(false);

            tv_save.setEnabled(true);
            // Setting the name fires the watcher, which hides the save button when the text equals
            // the stored name; the explicit INVISIBLE afterwards hides it in every case, so a
            // freshly loaded form never offers to save.
            tv_station_address.setText(obj_station.address);
            et_station_name.setText(obj_station.name);
            tv_save.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the current station and resets the dialog's working range to 0 and 86400000 - 60000
     * ms (0:00 to 23:59) with weekday id 0; views and schedule are left as they are.
     */
    public void reset() {

        this.obj_station = null;
        time_s = 0;
        time_e = 86400000 - 60000;
        dialog_weekday_id = 0;
    }

    /**
     * Redraws the checkboxes from obj_station.specification and re-enables them; it needs a loaded
     * station, since obj_station is dereferenced directly.
     */
    public void updateSpecification() {

        setSpecification(obj_station.specification);
    }

    /**
     * Stores the schedule, where null means the around-the-clock choice, re-enables both type
     * radios that onClick disabled, and marks the matching one. With animate true the block
     * collapses or expands; weekday texts are rewritten only for a non-null schedule, so after a
     * switch to around the clock the old texts stay in the hidden rows.
     */
    public void updateSchedule(ObjStation.Schedule new_schedule, boolean animate) {

        schedule = new_schedule;

        ((LinearLayout) iv_rb_around_the_clock.getParent()).setEnabled(true);
        ((LinearLayout) iv_rb_customizable_graph.getParent()).setEnabled(true);

        if (schedule == null) {

            iv_rb_around_the_clock.setImageBitmap(Template.selector_1);
            iv_rb_customizable_graph.setImageBitmap(Template.selector_0);

            if (animate) {
                ll_schedule.startAnimation(schedule_close);
            }

        } else {

            iv_rb_around_the_clock.setImageBitmap(Template.selector_0);
            iv_rb_customizable_graph.setImageBitmap(Template.selector_1);

            if (animate) {
                ll_schedule.startAnimation(schedule_open);
            }

            // createText turns each day's start and end, in ms from midnight, into day-off,
            // whole-day or from/to text.
            tv_monday.setText(createText(schedule.monday_s, schedule.monday_e));
            tv_tuesday.setText(createText(schedule.tuesday_s, schedule.tuesday_e));
            tv_wednesday.setText(createText(schedule.wednesday_s, schedule.wednesday_e));
            tv_thursday.setText(createText(schedule.thursday_s, schedule.thursday_e));
            tv_friday.setText(createText(schedule.friday_s, schedule.friday_e));
            tv_saturday.setText(createText(schedule.saturday_s, schedule.saturday_e));
            tv_sunday.setText(createText(schedule.sunday_s, schedule.sunday_e));
        }
    }

    /**
     * Handles a reply holding a status code and data. Code 0 means success: the first four bytes
     * are read as a big-endian station id and must be present, or getInt throws
     * IndexOutOfBoundsException. A matching id refreshes the address from obj_station.address, any
     * other id clears it; a non-zero code goes to showWarning and the text is left alone.
     */
    public void updateAddress(short code, byte[] data) {

        if (code == 0) {
            int station_id = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt(0);

            if (obj_station != null && obj_station.id == station_id) {
                tv_station_address.setText(obj_station.address);
            } else {
                tv_station_address.setText(null);
            }
        } else {
            interface_manager.showWarning(code);
        }
    }

    /**
     * Re-enables name editing after a small-button save, hides that button and shows the stored
     * name again; ignored when no station is loaded. Setting the text fires the watcher, which
     * keeps the button hidden because the text then equals obj_station.name.
     */
    public void updateName() {

        if (obj_station != null) {
            et_station_name.setEnabled(true);
            tv_save.setEnabled(false);
            tv_save.setVisibility(View.INVISIBLE);
            et_station_name.setText(obj_station.name);
        }
    }

    /**
     * Central click router keyed by view id, inert until a station is loaded. Server-bound actions
     * build big-endian ByteBuffers whose layout is fixed by the allocate size and the order of
     * puts, and pass them to sendData with a Stages code.
     */
    @Override
    public void onClick(View view) {

        if (obj_station != null) {

            switch (view.getId()) {

                // A checkbox tap first disables all four rows, so no second toggle can be sent
                // until setSpecification re-enables them. The flag is flipped in a copy of the
                // specification and sent; obj_station.specification itself stays unchanged here.
                case checkbox_cafe:
                    ((LinearLayout) iv_bank.getParent()).setEnabled(false);
                    ((LinearLayout) iv_cafe.getParent()).setEnabled(false);
                    ((LinearLayout) iv_wifi.getParent()).setEnabled(false);
                    ((LinearLayout) iv_toilet.getParent()).setEnabled(false);

                    long new_specification;

                    if (Tool.getBoolean(obj_station.specification, 0)) {
                        new_specification = Tool.setBoolean(obj_station.specification, 0, false);
                    } else {
                        new_specification = Tool.setBoolean(obj_station.specification, 0, true);
                    }

                    // Payload of 12 bytes: station id as int (4) then the new specification as
                    // long (8). Example: station id 7 starts the array with 00 00 00 07, followed
                    // by the eight bytes of new_specification, most significant first.
                    ByteBuffer bb = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.putLong(new_specification);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_specification);
                    break;


                // Same steps as the cafe case, toggling flag index 1.
                case checkbox_wifi:
                    ((LinearLayout) iv_bank.getParent()).setEnabled(false);
                    ((LinearLayout) iv_cafe.getParent()).setEnabled(false);
                    ((LinearLayout) iv_wifi.getParent()).setEnabled(false);
                    ((LinearLayout) iv_toilet.getParent()).setEnabled(false);

                    if (Tool.getBoolean(obj_station.specification, 1)) {
                        new_specification = Tool.setBoolean(obj_station.specification, 1, false);
                    } else {
                        new_specification = Tool.setBoolean(obj_station.specification, 1, true);
                    }

                    bb = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.putLong(new_specification);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_specification);
                    break;

                // Same steps as the cafe case, toggling flag index 2.
                case checkbox_bank:
                    ((LinearLayout) iv_bank.getParent()).setEnabled(false);
                    ((LinearLayout) iv_cafe.getParent()).setEnabled(false);
                    ((LinearLayout) iv_wifi.getParent()).setEnabled(false);
                    ((LinearLayout) iv_toilet.getParent()).setEnabled(false);

                    if (Tool.getBoolean(obj_station.specification, 2)) {
                        new_specification = Tool.setBoolean(obj_station.specification, 2, false);
                    } else {
                        new_specification = Tool.setBoolean(obj_station.specification, 2, true);
                    }

                    bb = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.putLong(new_specification);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_specification);
                    break;

                // Same steps as the cafe case, toggling flag index 3.
                case checkbox_toilet:
                    ((LinearLayout) iv_bank.getParent()).setEnabled(false);
                    ((LinearLayout) iv_cafe.getParent()).setEnabled(false);
                    ((LinearLayout) iv_wifi.getParent()).setEnabled(false);
                    ((LinearLayout) iv_toilet.getParent()).setEnabled(false);

                    if (Tool.getBoolean(obj_station.specification, 3)) {
                        new_specification = Tool.setBoolean(obj_station.specification, 3, false);
                    } else {
                        new_specification = Tool.setBoolean(obj_station.specification, 3, true);
                    }

                    bb = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.putLong(new_specification);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_specification);
                    break;

                // Around-the-clock choice: both type radios stay disabled until updateSchedule
                // runs. The 6-byte payload is id (4), station type (1) and 0; the customizable
                // case sends 1 in the last byte.
                case radio_button_around_the_clock:
                    ((LinearLayout) iv_rb_around_the_clock.getParent()).setEnabled(false);
                    ((LinearLayout) iv_rb_customizable_graph.getParent()).setEnabled(false);

                    bb = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.put(obj_station.type);
                    bb.put((byte) 0);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_schedule);
                    break;

                // Large save button: an invalid name shows a warning and stays on the page; a
                // valid name is sent only if it differs from the stored one, and the page is left
                // in either case.
                case button_station_save:

                    String new_title = et_station_name.getText().toString();

                    if (!Validator.Name(new_title)) {
                        interface_manager.showWarning(R.string.error_invalid_station_title);
                        return;
                    }

                    if (!new_title.equals(obj_station.name)) {

                        // If strToByte returns null nothing is sent but the page is still left.
                        // The payload is the id (4) followed by the name bytes, so a 10-byte name
                        // gives a 14-byte buffer.
                        byte[] name_data = Tool.strToByte(new_title);
                        if (name_data != null) {
                            bb = ByteBuffer.allocate(name_data.length + 4).order(ByteOrder.BIG_ENDIAN);
                            bb.putInt(obj_station.id);
                            bb.put(name_data);

                            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_station_name);
                        }
                    }

                    interface_manager.onBackPressed();

                    break;

                // Delete goes through the shared confirmation dialog; only OK sends the 5-byte
                // payload (id, type), disables the small save button and returns to the stations
                // page. The OK listener reads obj_station when pressed, not when the dialog opens.
                case button_station_delete:
                    interface_manager.info_dialog.setText(context.getResources().getString(R.string.confirm_delete_station));
                    interface_manager.info_dialog.setOkListener(new InfoDialog.OkClickListener() {

                        @Override
                        public void click() {
                            ByteBuffer bb = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
                            bb.putInt(obj_station.id);
                            bb.put(obj_station.type);

                            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.delete_station);
                            tv_save.setEnabled(false);
                            interface_manager.stackPageSelector(InterfaceManager.PageSelector.stations);
                        }
                    });
                    interface_manager.info_dialog.setCancelListener(new InfoDialog.CancelClickListener() {

                        @Override
                        public void click() { }
                    });

                    interface_manager.info_dialog.show();
                    break;

                // Item management is refused with a warning when obj_station.type is 4; any other
                // type opens the items page.
                case button_station_items:

                    if (obj_station != null && obj_station.type == 4) {
                        interface_manager.showWarning(R.string.management_not_available);
                        return;
                    }

                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_items);
                    break;

                case button_station_ads:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_ads);
                    break;

                case button_station_phone:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_phones);
                    break;

                // Reviews first send a request with the station id as four bytes from
                // int2ByteArray, then push the reviews page.
                case button_station_reviews:

                    interface_manager.incoming_handler.sendData(Tool.int2ByteArray(obj_station.id), false, Stages.station_reviews);
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.station_reviews);
                    break;

                // The three dialog radios only swap images and set dialog_day_type (2 custom
                // range, 0 day off, 1 whole day); nothing is sent until OK.
                case radio_button_dialog_time:

                    iv_rb_day_off.setImageBitmap(Template.selector_0);
                    iv_rb_day.setImageBitmap(Template.selector_0);
                    iv_rb_time.setImageBitmap(Template.selector_1);

                    dialog_day_type = 2;
                    break;

                case radio_button_dialog_day_off:

                    iv_rb_day_off.setImageBitmap(Template.selector_1);
                    iv_rb_day.setImageBitmap(Template.selector_0);
                    iv_rb_time.setImageBitmap(Template.selector_0);

                    dialog_day_type = 0;
                    break;

                case radio_button_dialog_day:

                    iv_rb_day_off.setImageBitmap(Template.selector_0);
                    iv_rb_day.setImageBitmap(Template.selector_1);
                    iv_rb_time.setImageBitmap(Template.selector_0);

                    dialog_day_type = 1;
                    break;

                case radio_button_customizable_graph:

                    ((LinearLayout) iv_rb_around_the_clock.getParent()).setEnabled(false);
                    ((LinearLayout) iv_rb_customizable_graph.getParent()).setEnabled(false);

                    bb = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.put(obj_station.type);
                    bb.put((byte) 1);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_schedule);
                    break;

                // Small save button: validates like button_station_save but sends even an
                // unchanged name and stays on the page.
                case button_save_name:

                    new_title = et_station_name.getText().toString();

                    if (!Validator.Name(new_title)) {
                        interface_manager.showWarning(R.string.error_invalid_station_title);
                        return;
                    }

                    byte[] name_data = Tool.strToByte(new_title);

                    if (name_data != null) {
                        bb = ByteBuffer.allocate(name_data.length + 4).order(ByteOrder.BIG_ENDIAN);
                        bb.putInt(obj_station.id);
                        bb.put(name_data);

                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_station_name);
                    }

                    // The field and button stay disabled, with the button left visible, until
                    // updateName or setObjStation restores them, so only one name save is in
                    // flight from this row.
                    et_station_name.setEnabled(false);
                    tv_save.setEnabled(false);
                    tv_save.setVisibility(View.VISIBLE);
                    break;

                // Dialog OK sends 17 bytes: station id (4), schedule.db_id (4), weekday (1), start
                // (4), end (4). schedule is non-null here because the dialog is only opened from
                // the weekday case when a schedule exists.
                case dialog_ok:

                    bb = ByteBuffer.allocate(17).order(ByteOrder.BIG_ENDIAN);
                    bb.putInt(obj_station.id);
                    bb.putInt(schedule.db_id);
                    bb.put(dialog_weekday_id);

                    // Day off goes out as 0..0 and whole day as 0..86400000. A custom range that
                    // still spans 0:00 to 23:59 (0 and 86340000) is also sent as whole day; any
                    // other range goes as picked, for example 9:00 to 18:30 as 32400000 and
                    // 66600000.
                    if (dialog_day_type == 0) {
                        bb.putInt(0);
                        bb.putInt(0);
                    } else if (dialog_day_type == 1) {
                        bb.putInt(0);
                        bb.putInt(86400000);
                    } else {

                        if (time_s == 0 && time_e == 86400000 - 60000) {
                            bb.putInt(0);
                            bb.putInt(86400000);
                        } else {
                            bb.putInt(time_s);
                            bb.putInt(time_e);
                        }
                    }

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_schedule_day);
                    dialog_time.dismiss();
                    break;

                case dialog_cancel:
                    dialog_time.dismiss();
                    break;

                // Weekday rows: the id (1 to 7) is stored as the dialog weekday even without a
                // schedule, but the dialog opens only for a customizable schedule, after
                // setDialogTimer loads that day's values.
                case monday:
                case tuesday:
                case wednesday:
                case thursday:
                case friday:
                case saturday:
                case sunday:

                    dialog_weekday_id = (byte) view.getId();

                    if (schedule != null) {
                        setDialogTimer(view.getId());
                        dialog_time.show();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the dialog layout once: weekday title, a "from hh:mm to hh:mm" row of four pickers,
     * the day/day-off/time radios and OK/Cancel, wrapped in a CustomDialogFragment. It assigns the
     * pickers, radio images and title fields, so it must run before setDialogTimer; its buttons
     * report to onClick and its pickers to one shared listener.
     */
    private CustomDialogFragment createDialogTimer() {

        RelativeLayout rl = new RelativeLayout(context);
        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        rl.setBackgroundColor(Color.WHITE);
        Template.setBackgroundDrawable(rl, Template.customShape(Tool.W(0.03f), Color.WHITE));


        int padding_v = Tool.H(0.06f);
        int padding_h = Tool.W(0.06f);

        LinearLayout ll_vertical = new LinearLayout (context);
        ll_vertical.setOrientation(LinearLayout.VERTICAL);
        ll_vertical.setPadding(padding_h, padding_v,padding_h, padding_v);
        ll_vertical.setGravity(Gravity.CENTER);
        ll_vertical.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        tv_dialog_weekday = new TextView(context);
        tv_dialog_weekday.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.50f), Tool.H(0.10f)));
        tv_dialog_weekday.setPadding(0, 0, 0, 0);
        tv_dialog_weekday.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_dialog_weekday.setTextColor(Template.color_white_gray);
        tv_dialog_weekday.setText(R.string.monday_);
        tv_dialog_weekday.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_dialog_weekday.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
        tv_dialog_weekday.setGravity(Gravity.CENTER);

        LinearLayout ll_clock = new LinearLayout(context);
        ll_clock.setOrientation(LinearLayout.HORIZONTAL);
        ll_clock.setPadding(0, 0, 0, 0);
        ll_clock.setGravity(Gravity.CENTER);
        ll_clock.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int height = Tool.H(0.10f);

        TextView tv_from = new TextView(context);
        tv_from.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.05f), height));
        tv_from.setPadding(0, 0, 0, 0);
        tv_from.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_from.setTextColor(Template.color_white_gray);
        tv_from.setText(R.string.from);
        tv_from.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_from.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
        tv_from.setGravity(Gravity.CENTER);

        TextView tv_to = new TextView(context);
        tv_to.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.07f), height));
        tv_to.setPadding(0, 0, 0, 0);
        tv_to.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_to.setTextColor(Template.color_white_gray);
        tv_to.setText(R.string.to);
        tv_to.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_to.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
        tv_to.setGravity(Gravity.CENTER);

        TextView tv_twopoint_from = new TextView(context);
        tv_twopoint_from.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.02f), height));
        tv_twopoint_from.setPadding(0, 0, 0, 0);
        tv_twopoint_from.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_twopoint_from.setTextColor(Template.color_white_gray);
        tv_twopoint_from.setText(":");
        tv_twopoint_from.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_twopoint_from.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
        tv_twopoint_from.setGravity(Gravity.CENTER);

        TextView tv_twopoint_to = new TextView(context);
        tv_twopoint_to.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.02f), height));
        tv_twopoint_to.setPadding(0, 0, 0, 0);
        tv_twopoint_to.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_twopoint_to.setTextColor(Template.color_white_gray);
        tv_twopoint_to.setText(":");
        tv_twopoint_to.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_twopoint_to.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.04f));
        tv_twopoint_to.setGravity(Gravity.CENTER);

        // One listener serves all four pickers, told apart by ids 1 to 4 set below. It rebuilds
        // time_s or time_e in ms from hour and minute and keeps start no later than end by moving
        // the other side. Example: end 17:00, from-minute 30, from-hour turned to 18 gives time_s
        // = 66600000 > time_e, so time_e becomes 66600000 and the to-pickers show 18 and 30.
        NumberPicker.OnValueChangeListener vcl = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker np, int old_value, int new_value) {

                switch (np.getId()) {

                    case 1: {
                        int from_m = np_dialog_time_from_min.getValue();

                        time_s = new_value * 3600000 + from_m * 60000;

                        if (time_s > time_e) {

                            time_e = time_s;

                            // Splitting ms back into parts: 66600000 / 3600000 = 18 hours, the
                            // remainder 1800000 / 60000 = 30 minutes.
                            int to_h = time_e / 3600000;
                            int to_m = (time_e - to_h * 3600000) / 60000;

                            np_dialog_time_to_hour.setValue(to_h);
                            np_dialog_time_to_min.setValue(to_m);
                        }

                        break;
                    }

                    // The from-minute picker recomputes time_s with the current from-hour and
                    // pushes time_e forward the same way when the start passes it.
                    case 2: {
                        int from_h = np_dialog_time_from_hour.getValue();

                        time_s = from_h * 3600000 + new_value * 60000;

                        if (time_s > time_e) {

                            time_e = time_s;
                            time_e = time_s;

                            int to_h = time_e / 3600000;
                            int to_m = (time_e - to_h * 3600000) / 60000;

                            np_dialog_time_to_hour.setValue(to_h);
                            np_dialog_time_to_min.setValue(to_m);
                        }

                        break;
                    }

                    // Moving an end picker below the start pulls the start down instead; for
                    // example to-hour 8 with to-minute 0 while the start is 9:00 sets both to
                    // 28800000 and the from-pickers to 8:00.
                    case 3: {
                        int to_m = np_dialog_time_to_min.getValue();

                        time_e = new_value * 3600000 + to_m * 60000;

                        if (time_e < time_s) {

                            time_s = time_e;

                            int from_h = time_s / 3600000;
                            int from_m = (time_s - from_h * 3600000) / 60000;

                            np_dialog_time_from_hour.setValue(from_h);
                            np_dialog_time_from_min.setValue(from_m);
                        }
                        break;
                    }

                    case 4: {
                        int to_h = np_dialog_time_to_hour.getValue();

                        time_e = to_h * 3600000 + new_value * 60000;

                        if (time_e < time_s) {

                            time_s = time_e;

                            int from_h = time_s / 3600000;
                            int from_m = (time_s - from_h * 3600000) / 60000;

                            np_dialog_time_from_hour.setValue(from_h);
                            np_dialog_time_from_min.setValue(from_m);
                        }
                        break;
                    }
                }
            }
        };

        np_dialog_time_from_hour = new NumberPicker(context);
        np_dialog_time_from_min = new NumberPicker(context);
        np_dialog_time_to_hour = new NumberPicker(context);
        np_dialog_time_to_min = new NumberPicker(context);

        np_dialog_time_from_hour.setOnValueChangedListener(vcl);
        np_dialog_time_from_min.setOnValueChangedListener(vcl);
        np_dialog_time_to_hour.setOnValueChangedListener(vcl);
        np_dialog_time_to_min.setOnValueChangedListener(vcl);

        // These ids 1 to 4 are what the value listener switches on; they equal weekday ids, but
        // the pickers do not use this class as click listener, so the two sets never meet in
        // onClick.
        np_dialog_time_from_hour.setId(1);
        np_dialog_time_from_min.setId(2);
        np_dialog_time_to_hour.setId(3);
        np_dialog_time_to_min.setId(4);

        // Hours run 0 to 23 and minutes 0 to 59, so the latest pickable end is 23:59, that is
        // 86400000 - 60000 ms, the value tested against throughout.
        np_dialog_time_from_hour.setMinValue(0);
        np_dialog_time_from_hour.setMaxValue(23);
        np_dialog_time_from_min.setMinValue(0);
        np_dialog_time_from_min.setMaxValue(59);

        np_dialog_time_to_hour.setMinValue(0);
        np_dialog_time_to_hour.setMaxValue(23);
        np_dialog_time_to_min.setMinValue(0);
        np_dialog_time_to_min.setMaxValue(59);

        ll_clock.addView(tv_from);

        ll_clock.addView(createNumberPicker(np_dialog_time_from_hour));
        ll_clock.addView(tv_twopoint_from);
        ll_clock.addView(createNumberPicker(np_dialog_time_from_min));

        ll_clock.addView(tv_to);

        ll_clock.addView(createNumberPicker(np_dialog_time_to_hour));
        ll_clock.addView(tv_twopoint_to);
        ll_clock.addView(createNumberPicker(np_dialog_time_to_min));

        LinearLayout ll_day_settings = new LinearLayout(context);
        ll_day_settings.setOrientation(LinearLayout.HORIZONTAL);
        ll_day_settings.setPadding(0, 0, 0, 0);
        ll_day_settings.setGravity(Gravity.CENTER_VERTICAL);
        ll_day_settings.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        iv_rb_day_off = new ImageView(context);
        iv_rb_day = new ImageView(context);
        iv_rb_time = new ImageView(context);

        int rbh = Tool.H(0.10f);

        // Radio order in the dialog is day, day off, time; their ids select the dialog_day_type
        // cases in onClick.
        ll_day_settings.addView(createRadioButton(ViewGroup.LayoutParams.WRAP_CONTENT, rbh, iv_rb_day, R.string.day, radio_button_dialog_day));
        ll_day_settings.addView(createRadioButton(ViewGroup.LayoutParams.WRAP_CONTENT, rbh, iv_rb_day_off, R.string.day_off, radio_button_dialog_day_off));
        ll_day_settings.addView(createRadioButton(ViewGroup.LayoutParams.WRAP_CONTENT, rbh, iv_rb_time, R.string.time, radio_button_dialog_time));

        LinearLayout ll_buttons = new LinearLayout(context);
        ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
        ll_buttons.setPadding(0, 0, 0, 0);
        ll_buttons.setGravity(Gravity.CENTER);
        ll_buttons.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tv_ok = new TextView(context);
        tv_ok.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), Tool.H(0.10f)));
        tv_ok.setPadding(0, 0, 0, 0);
        tv_ok.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv_ok.setTextColor(Template.color_orange);
        tv_ok.setText(R.string.ok);
        tv_ok.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_ok.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv_ok.setClickable(true);
        tv_ok.setOnClickListener(this);
        tv_ok.setId(dialog_ok);

        TextView tv_cancel = new TextView(context);
        tv_cancel.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.25f), Tool.H(0.10f)));
        tv_cancel.setPadding(0, 0, 0, 0);
        tv_cancel.setRawInputType(InputType.TYPE_CLASS_TEXT );
        tv_cancel.setTextColor(Template.color_orange);
        tv_cancel.setText(R.string.cancel);
        tv_cancel.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tv_cancel.setClickable(true);
        tv_cancel.setOnClickListener(this);
        tv_cancel.setId(dialog_cancel);

        ll_buttons.addView(tv_ok);
        ll_buttons.addView(tv_cancel);

        ll_vertical.addView(tv_dialog_weekday);
        ll_vertical.addView(ll_clock);
        ll_vertical.addView(ll_day_settings);
        ll_vertical.addView(ll_buttons);

        rl.addView(ll_vertical);

        // The returned dialog is stored in dialog_time and reused for every weekday.
        return new CustomDialogFragment(interface_manager, rl);
    }

    /**
     * Loads the chosen weekday's start and end from schedule into time_s and time_e, sets the
     * title, and picks the day type with matching picker values and radio images. Requires a
     * non-null schedule; an id outside 1 to 7 leaves time_s and time_e as they were.
     */
    private void setDialogTimer(int weekday) {

        switch (weekday) {

            case monday:
                time_s = schedule.monday_s;
                time_e = schedule.monday_e;
                tv_dialog_weekday.setText(R.string.monday_);
                break;

            case tuesday:
                time_s = schedule.tuesday_s;
                time_e = schedule.tuesday_e;
                tv_dialog_weekday.setText(R.string.tuesday_);
                break;

            case wednesday:
                time_s = schedule.wednesday_s;
                time_e = schedule.wednesday_e;
                tv_dialog_weekday.setText(R.string.wednesday_);
                break;

            case thursday:
                time_s = schedule.thursday_s;
                time_e = schedule.thursday_e;
                tv_dialog_weekday.setText(R.string.thursday_);
                break;

            case friday:
                time_s = schedule.friday_s;
                time_e = schedule.friday_e;
                tv_dialog_weekday.setText(R.string.friday_);
                break;

            case saturday:
                time_s = schedule.saturday_s;
                time_e = schedule.saturday_e;
                tv_dialog_weekday.setText(R.string.saturday_);
                break;

            case sunday:
                time_s = schedule.sunday_s;
                time_e = schedule.sunday_e;
                tv_dialog_weekday.setText(R.string.sunday_);
                break;
        }

        // 0/0 is a day off; the pickers show the full 0:00 to 23:59 range, and time_e follows them.
        if (time_s == 0 && time_e == 0) {

            time_e = 86400000 - 60000;

            np_dialog_time_from_hour.setValue(0);
            np_dialog_time_from_min.setValue(0);
            np_dialog_time_to_hour.setValue(23);
            np_dialog_time_to_min.setValue(59);

            iv_rb_day_off.setImageBitmap(Template.selector_1);
            iv_rb_day.setImageBitmap(Template.selector_0);
            iv_rb_time.setImageBitmap(Template.selector_0);

            dialog_day_type = 0;

        } else if (time_s == 0 && time_e >= 86400000 - 60000) {

            // Start 0 with end at or past 23:59, including a stored 86400000, counts as a whole
            // day; the pickers show 0:00 to 23:59 while time_e keeps the stored value.
            np_dialog_time_from_hour.setValue(0);
            np_dialog_time_from_min.setValue(0);
            np_dialog_time_to_hour.setValue(23);
            np_dialog_time_to_min.setValue(59);

            iv_rb_day_off.setImageBitmap(Template.selector_0);
            iv_rb_day.setImageBitmap(Template.selector_1);
            iv_rb_time.setImageBitmap(Template.selector_0);

            dialog_day_type = 1;

        } else {

            // Custom range example: 30600000 to 64800000 gives from 8:30 (30600000 / 3600000 = 8,
            // remainder 1800000 / 60000 = 30) and to 18:00.
            int from_h = time_s / 3600000;
            int from_m = (time_s - from_h * 3600000) / 60000;
            int to_h = time_e / 3600000;
            int to_m = (time_e - to_h * 3600000) / 60000;

            np_dialog_time_from_hour.setValue(from_h);
            np_dialog_time_from_min.setValue(from_m);
            np_dialog_time_to_hour.setValue(to_h);
            np_dialog_time_to_min.setValue(to_m);

            iv_rb_day_off.setImageBitmap(Template.selector_0);
            iv_rb_day.setImageBitmap(Template.selector_0);
            iv_rb_time.setImageBitmap(Template.selector_1);

            dialog_day_type = 2;
        }
    }

    /**
     * Re-enables the four checkbox rows and shows a check mark for each set flag, while resource
     * id 0 clears the image. Flag indexes (0 cafe, 1 wifi, 2 bank, 3 toilet) match the toggles in
     * onClick.
     */
    private void setSpecification(long specification) {

        ((LinearLayout) iv_bank.getParent()).setEnabled(true);
        ((LinearLayout) iv_cafe.getParent()).setEnabled(true);
        ((LinearLayout) iv_wifi.getParent()).setEnabled(true);
        ((LinearLayout) iv_toilet.getParent()).setEnabled(true);

        // Logs the whole specification in binary to help trace which flags a station carries.
        Logcat.i(TAG, "specification[" + Long.toBinaryString(specification) + "]");

        if (Tool.getBoolean(specification, 2)) {
            iv_bank.setImageResource(R.drawable.check_mark);
        } else {
            iv_bank.setImageResource(0);
        }

        if (Tool.getBoolean(specification, 0)) {
            iv_cafe.setImageResource(R.drawable.check_mark);
        } else {
            iv_cafe.setImageResource(0);
        }

        if (Tool.getBoolean(specification, 1)) {
            iv_wifi.setImageResource(R.drawable.check_mark);
        } else {
            iv_wifi.setImageResource(0);
        }

        if (Tool.getBoolean(specification, 3)) {
            iv_toilet.setImageResource(R.drawable.check_mark);
        } else {
            iv_toilet.setImageResource(0);
        }
    }

    /**
     * Builds a clickable row of image plus label carrying the given id; the image starts as
     * selector_0, and callers swap selector_0 and selector_1 to show the choice. Clicks land on
     * the row, which is why onClick enables or disables the image's parent.
     */
    private LinearLayout createRadioButton(int w, int h, ImageView iv, int text_res_id, int id) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams (w, h));
        ll.setId(id);
        ll.setClickable(true);
        ll.setOnClickListener(this);

        int margin = Tool.W(0.02f);

        LinearLayout.LayoutParams ll_iv= new LinearLayout.LayoutParams (Tool.W(0.05f), Tool.H(0.05f));
        ll_iv.setMargins(margin, 0, margin, 0);
        iv.setLayoutParams(ll_iv);
        iv.setPadding(0, 0, 0, 0);
        iv.setImageBitmap(Template.selector_0);

        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setPadding(0, 0, 0, 0);
        tv.setRawInputType(InputType.TYPE_CLASS_TEXT);
        tv.setTextColor(Template.color_dark_gray);
        tv.setText(text_res_id);
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.028f));
        tv.setGravity(Gravity.LEFT);

        ll.addView(iv);
        ll.addView(tv);

        return ll;
    }

    /**
     * Examples: 0 and 0 give the day-off string, 0 and 86400000 the whole-day string, 32400000 and
     * 66600000 give the from/to words around "9:00" and "18:30". A 0 to 86340000 range is not
     * treated as whole day here and prints as 0:00 to 23:59.
     */
    private String createText(int s, int e) {

        String string;

        if (s == 0 && e == 0) {
            string = context.getResources().getString(R.string.day_off);
        } else if (s == 0 && e == 86400000) {
            string = context.getResources().getString(R.string.day);
        } else {

            StringBuilder sb = new StringBuilder();
            sb.append(context.getResources().getString(R.string.from)).append(" ");
            sb.append(timeToString(s)).append(" ");
            sb.append(context.getResources().getString(R.string.to)).append(" ");
            sb.append(timeToString(e));
            string = sb.toString();
        }

        return string;
    }

    /**
     * Builds one weekday row: a grey day label and a frame with the range text over an underline.
     * Both the row and the inner frame carry the weekday id and this listener, so a tap on either
     * reaches the same onClick case.
     */
    private LinearLayout workingTime(TextView tv_text, int res_id, int id) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams (Tool.W, Tool.H(0.060f)));
        ll.setPadding(Tool.W(0.02f), 0, 0, 0);
        ll.setOnClickListener(this);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setClickable(true);
        ll.setOnClickListener(this);
        ll.setId(id);

        int padd = Tool.W(0.02f);

        TextView tv_weekday = new TextView(context);
        tv_weekday.setLayoutParams(new LinearLayout.LayoutParams (Tool.W(0.070f), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_weekday.setPadding(padd, 0, 0, 0);
        tv_weekday.setTextColor(Template.color_white_gray);
        tv_weekday.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_weekday.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
        tv_weekday.setGravity(Gravity.CENTER_VERTICAL);
        tv_weekday.setText(res_id);

        int w = Tool.W(0.5f);

        LinearLayout ll_frame = new LinearLayout(context);
        ll_frame.setOrientation(LinearLayout.VERTICAL);
        ll_frame.setLayoutParams(new LinearLayout.LayoutParams (w, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_frame.setPadding(Tool.W(0.02f), 0, 0, 0);
        ll_frame.setOnClickListener(this);
        ll_frame.setGravity(Gravity.CENTER_VERTICAL);
        ll_frame.setClickable(true);
        ll_frame.setOnClickListener(this);
        ll_frame.setId(id);

        tv_text.setLayoutParams(new LinearLayout.LayoutParams (w, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_text.setPadding(padd, 0, 0, 0);
        tv_text.setTextColor(Template.color_dark_gray);
        tv_text.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
        tv_text.setGravity(Gravity.CENTER_VERTICAL);

        ll_frame.addView(tv_text);
        ll_frame.addView(createLine(w, Tool.H(0.002f), Template.color_white_gray));

        ll.addView(tv_weekday);
        ll.addView(ll_frame);

        return ll;
    }

    /**
     * Builds a column showing a time as H:MM with a triangle beside it and an underline below; the
     * text is fixed once from timeToString when the column is built.
     */
    private LinearLayout createTimer(TextView tv_time, int time) {

        int width = Tool.W(0.20f);
        int padd = Tool.W(0.02f);

        LinearLayout ll_vertical = new LinearLayout(context);
        ll_vertical.setOrientation(LinearLayout.VERTICAL);
        ll_vertical.setLayoutParams(new LinearLayout.LayoutParams (width, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_vertical.setPadding(0, 0, 0, padd);
        ll_vertical.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ll_vertical.setClickable(false);

        LinearLayout ll_horizontal = new LinearLayout(context);
        ll_horizontal.setOrientation(LinearLayout.HORIZONTAL);
        ll_horizontal.setLayoutParams(new LinearLayout.LayoutParams (width, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_horizontal.setPadding(0, 0, 0, 0);
        ll_horizontal.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ll_horizontal.setClickable(false);

        tv_time.setLayoutParams(new LinearLayout.LayoutParams (Tool.W(0.10f), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_time.setPadding(0, 0, 0, 0);
        tv_time.setTextColor(Template.color_white_gray);
        tv_time.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_time.setGravity(Gravity.BOTTOM);
        tv_time.setText(timeToString(time));

        ImageView iv_select = new ImageView(context);
        iv_select.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.025f), Tool.H(0.025f)));
        iv_select.setPadding(0, 0, 0, 0);
        iv_select.setImageResource(R.drawable.button_triangle);
        iv_select.setColorFilter(Template.color_white_gray);

        ll_horizontal.addView(tv_time);
        ll_horizontal.addView(iv_select);

        ll_vertical.addView(ll_horizontal);
        ll_vertical.addView(createLine(width, Tool.H(0.002f), Template.color_white_gray));

        return ll_vertical;
    }

    /**
     * Formats ms from midnight as hour:minutes with the hour unpadded and minutes always two
     * digits. Example: 32700000 gives hour 9, remainder 300000 / 60000 = 5, so "9:05"; 86400000
     * gives "24:00".
     */
    private static String timeToString(int time) {

        int hour = time / 3600000;
        int min = (time - 3600000 * hour) / 60000;

        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(hour)).append(":");

        // Zero and single-digit minutes both end up as two digits, so 9:00 and 9:05 line up with
        // 9:30.
        if (min == 0) {
            sb.append("00");
        } else if (min < 10) {
            sb.append("0").append(min);
        } else {
            sb.append(Integer.toString(min));
        }

        return sb.toString();
    }

    /**
     * Builds a clickable row with a bordered image box and a label; mark only sets the initial
     * check mark, and setSpecification later shows the real state. The row, not the image, holds
     * the id, so onClick disables it through iv.getParent().
     */
    private LinearLayout createCheckBox(ImageView iv, boolean mark, int id, int text_res_id) {

        int padding_v = Tool.H(0.010f);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams (Tool.W(0.45f), ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setPadding(0, padding_v, 0, padding_v);
        ll.setOnClickListener(this);
        ll.setId(id);

        TextView tv = new TextView(context);
        tv.setPadding(Tool.W(0.02f), 0, 0, 0);
        tv.setTextColor(Template.color_dark_gray);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.028f));
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setText(text_res_id);
        tv.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.07f)));

        iv.setPadding(Tool.W(0.008f), Tool.H(0.008f), Tool.W(0.008f), Tool.H(0.008f));
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.07f), Tool.H(0.07f)));

        if (mark) {
            iv.setImageResource(R.drawable.check_mark);
        }

        Template.setBackgroundDrawable(iv, Template.customShapeStroke(Tool.W(0.010f), Tool.W(0.005f),
                Color.WHITE, Template.color_dark_gray));

        ll.addView(iv);
        ll.addView(tv);

        return ll;
    }

    /**
     * Returns a solid divider of the given size; a height below 1 is raised to 1 so a
     * fraction-based height that comes out as 0 still draws a line.
     */
    private View createLine(int w, int h, int color) {

        h = (h < 1) ? 1 : h;

        View line = new View(context);
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams (w, h);
        line.setLayoutParams(llp);
        return line;
    }

    /**
     * Time dialog built once in the constructor and reused for every weekday; shown from the
     * weekday case and dismissed by OK or Cancel.
     */
    public final CustomDialogFragment dialog_time;
    /**
     * Dialog radio images for day, day off and time; createDialogTimer creates them, while onClick
     * and setDialogTimer swap their selector images.
     */
    ImageView iv_rb_day;
    ImageView iv_rb_day_off;
    ImageView iv_rb_time;

    private TextView tv_dialog_weekday;

    /**
     * Per-weekday range texts, filled by updateSchedule.
     */
    private TextView tv_monday;
    private TextView tv_tuesday;
    private TextView tv_wednesday;
    private TextView tv_thursday;
    private TextView tv_friday;
    private TextView tv_saturday;
    private TextView tv_sunday;

    /**
     * The four dialog pickers; their values and time_s/time_e are kept in step by the shared value
     * listener and by setDialogTimer.
     */
    private NumberPicker np_dialog_time_from_min;
    private NumberPicker np_dialog_time_from_hour;
    private NumberPicker np_dialog_time_to_min;
    private NumberPicker np_dialog_time_to_hour;

    /**
     * Checkbox images whose parents are the clickable service rows.
     */
    final ImageView iv_cafe;
    final ImageView iv_toilet;
    final ImageView iv_wifi;
    final ImageView iv_bank;

    /**
     * Schedule-type radio images whose parents are the clickable type rows.
     */
    final ImageView iv_rb_around_the_clock;
    final ImageView iv_rb_customizable_graph;

    /**
     * Weekday ids 1 (Monday) to 7 (Sunday), used as row view ids, as onClick case labels and as
     * the weekday byte in the update_schedule_day payload.
     */
    public final static byte monday = 1;
    public final static byte tuesday = 2;
    public final static byte wednesday = 3;
    public final static byte thursday = 4;
    public final static byte friday = 5;
    public final static byte saturday = 6;
    public final static byte sunday = 7;

    /**
     * Height animations of ll_schedule, each 300 ms, started by updateSchedule when animate is
     * true.
     */
    final Animation schedule_close;
    final Animation schedule_open;

    /**
     * Schedule block whose height switches between minimal_size and minimal_size + open_size.
     */
    final LinearLayout ll_schedule;
    final int minimal_size;
    final int open_size;

    /**
     * Current weekly schedule; null selects the around-the-clock radio and keeps the weekday
     * dialog from opening.
     */
    private ObjStation.Schedule schedule;

    /**
     * Dialog working range in ms from midnight; reset and the day-off case put time_e at 86400000
     * - 60000 (23:59).
     */
    private int time_s;
    private int time_e;
    /**
     * Weekday (1 to 7) of the open dialog, 0 after reset; written into the payload on OK.
     */
    private byte dialog_weekday_id;
    /**
     * Dialog day type: 0 day off, 1 whole day, 2 custom range; decides which start and end OK
     * sends.
     */
    private byte dialog_day_type = 0;

    public AnimatorProperty anim;
}
