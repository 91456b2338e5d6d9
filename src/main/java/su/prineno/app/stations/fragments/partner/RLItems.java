/*
 * Shows the goods or services of one station as a scrolling list, with a dialog for adding or
 * editing an entry and a button on each row for deleting it. setObjStation loads the station's
 * items into an array-backed adapter, keeping slot 0 empty so the list draws an add row first.
 * Clicks on the add row and on the dialog's OK and Cancel buttons all go to onClick; the edit and
 * delete buttons on each row have their own listeners. Changes are not made locally: each one is
 * packed as big-endian bytes and sent through interface_manager.incoming_handler with a Stages
 * code. The list only changes when setObjStation or updateAdapter runs again. The shared
 * select_item field tells onClick whether the dialog was opened to add an item or to edit one.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.CustomSpinnerAdapter;

import static su.prineno.app.stations.Template.color_orange;
import static su.prineno.app.stations.Template.color_white_gray;
import static su.prineno.app.stations.Template.createPush;
import static su.prineno.app.stations.Template.customShape;
import static su.prineno.app.stations.Template.font_regular;
import static su.prineno.app.stations.Template.setCustomScroll;
import static su.prineno.app.stations.Template.setCutomCursor;
import static su.prineno.app.stations.tool.Tool.H;
import static su.prineno.app.stations.tool.Tool.W;

/**
 * One onClick serves the add row and both dialog buttons, and tells them apart by the view ids
 * below.
 */
public class RLItems extends RelativeLayout implements View.OnClickListener {
    /**
     * View ids that onClick switches on. They only have to differ from each other, because only
     * the views built here are handed this listener.
     */
    private static final int button_add_item = 1;
    private static final int button_dialog_ok = 2;
    private static final int button_dialog_cancel = 3;

    final Context context;
    final InterfaceManager interface_manager;
    /**
     * Set only by setObjStation. updateAdapter, setAdapterByType and the OK handler read its id
     * and type, so a station must be loaded before any of them run.
     */
    ObjStation obj_station;

    public AnimatorProperty anim;
    final ListView lv_main;

    /**
     * Resource ids of the names each spinner lists. Their order decides the type code: an index i
     * maps to i + 1 for fuel, i + 14 for repair and i + 9 for wash. These offsets match the last
     * arguments passed to CustomSpinnerAdapter.
     */
    private static int[] fuel_type;
    private static int[] repair_type;
    private static int[] wash_type;
    final CustomSpinnerAdapter csa_fuel;
    final CustomSpinnerAdapter csa_repair;
    final CustomSpinnerAdapter csa_wash;

    final CustomDialogFragment dialog;
    Spinner dialog_spinner;
    EditText dialog_price;

    /**
     * Null when the station has no items. Otherwise index 0 is null (the add row) and indexes 1
     * and up hold the parsed items. The duplicate checks in onClick scan this array and skip the
     * null slot.
     */
    ObjStation.Item[] items;
    private ArrayAdapter<ObjStation.Item> adapter;

    /**
     * Null while the dialog is adding an item; set to the row's item when the edit button opens
     * it. onClick reads this to choose between an insert and an update message.
     */
    private ObjStation.Item select_item;

    public RLItems(Context context, InterfaceManager interface_manager) {
        super(context);

        this.context = context;
        this.interface_manager = interface_manager;

        // The panel is pushed down by offset_top, and its height is reduced by the same amount so
        // that it ends at the same bottom edge.
        int offset_top = H(0.13f);
        int height = H - offset_top;
        LayoutParams rlp = new LayoutParams(W, height);
        rlp.topMargin = offset_top;
        rlp.addRule(ALIGN_TOP);
        setLayoutParams(rlp);
        setGravity(Gravity.CENTER_HORIZONTAL);

        lv_main = new ListView(context);
        setCustomScroll(lv_main);
        addView(lv_main);

        fuel_type = new int[] {
                R.string.item_1, R.string.item_2, R.string.item_3, R.string.item_4,
                R.string.item_5, R.string.item_6, R.string.item_7, R.string.item_8
        };
        repair_type = new int[] {
                R.string.item_14, R.string.item_15, R.string.item_16
        };
        wash_type = new int[] {
                R.string.item_9, R.string.item_10, R.string.item_11, R.string.item_12, R.string.item_13
        };
        // the last argument is the item type of the first entry in each list
        csa_fuel = new CustomSpinnerAdapter(context, fuel_type, 1);
        csa_repair = new CustomSpinnerAdapter(context, repair_type, 14);
        csa_wash = new CustomSpinnerAdapter(context, wash_type, 9);
        // Must come after the three spinner adapters are built, because createDialog hands
        // csa_fuel to the spinner straight away.
        dialog = createDialog();
        anim = new AnimatorProperty(this, 0, W, offset_top, offset_top, AnimatorProperty.END);
    }

    /**
     * Outline-only rectangle, given a stroke width and no fill, drawn as the border of the
     * dialog's spinner.
     */
    private ShapeDrawable customDrawable() {
        RectShape rect = new RectShape();

        final ShapeDrawable drawable = new ShapeDrawable(rect);

        final Paint paint = drawable.getPaint();
        paint.setColor(color_white_gray);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(W(0.002f));

        paint.setAntiAlias(true);

        return drawable;
    }

    /**
     * Builds the dialog content once and reuses it for every add and edit. A vertical column holds
     * the type spinner, the price field and a row with OK and Cancel. setDialogData refills the
     * spinner and the field before each show.
     */
    private CustomDialogFragment createDialog() {
        RelativeLayout rl = new RelativeLayout(context);
        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        rl.setBackgroundColor(Color.WHITE);
        Template.setBackgroundDrawable(rl, customShape(W(0.03f), Color.WHITE));

        int padding_v = H(0.06f);
        int padding_h = W(0.06f);


        LinearLayout ll_vertical = new LinearLayout(context);
        ll_vertical.setOrientation(LinearLayout.VERTICAL);
        ll_vertical.setPadding(padding_h, padding_v, padding_h, padding_v);
        ll_vertical.setGravity(Gravity.CENTER);
        {
            LinearLayout.LayoutParams vl_p = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            ll_vertical.setLayoutParams(vl_p);

                dialog_spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
                LinearLayout.LayoutParams sp_p = new LinearLayout.LayoutParams(
                        W(0.75f),
                        LayoutParams.WRAP_CONTENT);
                dialog_spinner.setLayoutParams(sp_p);
                // This is only a starting adapter. setAdapterByType replaces it with the list that
                // matches the station type.
                dialog_spinner.setAdapter(csa_fuel);
                dialog_spinner.setPadding(0,0,0,0);

                // Selection changes are ignored here. The chosen type is read from the spinner's
                // selected view only when OK is pressed.
                dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                Template.setBackgroundDrawable(dialog_spinner, customDrawable());

                int p_h = W(0.02f);
                int p_v = H(0.02f);

                dialog_price = new EditText(context);
                LinearLayout.LayoutParams ed_p = new LinearLayout.LayoutParams(
                        W(0.75f),
                        LayoutParams.WRAP_CONTENT);
                dialog_price.setLayoutParams(ed_p);
                dialog_price.setPadding(p_h, p_v, 0, p_v);
                // Raw numeric input for the keyboard. The text is still parsed with
                // Float.parseFloat in onClick, and text that fails to parse is rejected there.
                dialog_price.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                dialog_price.setSingleLine(true);
                dialog_price.setTextColor(color_orange);
                dialog_price.setHint(R.string.price);
                dialog_price.setHintTextColor(color_white_gray);
                dialog_price.setTypeface(font_regular, Typeface.BOLD);
                dialog_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                dialog_price.setGravity(Gravity.BOTTOM);
                dialog_price.setImeOptions(EditorInfo.IME_ACTION_DONE);
                dialog_price.setCursorVisible(true);
                dialog_price.setBackgroundColor(Color.TRANSPARENT);

                setCutomCursor(dialog_price, W(0.004f), H(0.01f), color_orange);

            LinearLayout ll_buttons = new LinearLayout(context);
            ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
            ll_buttons.setPadding(0, padding_v, 0, 0);
            ll_buttons.setGravity(Gravity.CENTER);
            {
                LinearLayout.LayoutParams hl_p = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                ll_buttons.setLayoutParams(hl_p);

                    TextView tv_ok = new TextView(context);
                    LinearLayout.LayoutParams tv_ok_p = new LinearLayout.LayoutParams(
                            W(0.25f),
                            LayoutParams.WRAP_CONTENT);
                    tv_ok.setLayoutParams(tv_ok_p);
                    tv_ok.setPadding(0, 0, 0, 0);
                    tv_ok.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    tv_ok.setTextColor(color_orange);
                    tv_ok.setText(R.string.ok);
                    tv_ok.setTypeface(font_regular, Typeface.BOLD);
                    tv_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                    tv_ok.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    tv_ok.setClickable(true);
                    // This id, and the Cancel id below, route the tap through this class's
                    // onClick.
                    tv_ok.setId(button_dialog_ok);
                    tv_ok.setOnClickListener(this);

                    TextView tv_cancel = new TextView(context);
                    LinearLayout.LayoutParams tv_cancel_p = new LinearLayout.LayoutParams(
                            W(0.25f),
                            LayoutParams.WRAP_CONTENT);
                    tv_cancel.setLayoutParams(tv_cancel_p);
                    tv_cancel.setPadding(0, 0, 0, 0);
                    tv_cancel.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    tv_cancel.setTextColor(color_orange);
                    tv_cancel.setText(R.string.cancel);
                    tv_cancel.setTypeface(font_regular, Typeface.BOLD);
                    tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                    tv_cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    tv_cancel.setClickable(true);
                    tv_cancel.setId(button_dialog_cancel);
                    tv_cancel.setOnClickListener(this);

                ll_buttons.addView(tv_ok);
                ll_buttons.addView(tv_cancel);
            }

            ll_vertical.addView(dialog_spinner);
            ll_vertical.addView(dialog_price);
            ll_vertical.addView(ll_buttons);
        }
        rl.addView(ll_vertical);

        return new CustomDialogFragment(interface_manager, rl);
    }

    /**
     * Refreshes the list only when the changed station is the one shown, for example after a reply
     * for station 7 while station 7 is open. It does not reload the array, so it shows changes
     * made inside the existing item objects.
     */
    public void updateAdapter(int station_id) {
        if(obj_station.id == station_id) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the shown station and rebuilds the adapter from its serialized items.
     */
    public void setObjStation(ObjStation station) {
        items = null;
        // Default is a one-slot array holding only null, so a station with no items still shows
        // the add row. The items field stays null in that case.
        adapter = createArrayAdapter(new ObjStation.Item[1]);

        if(station == null) {
            obj_station = null;
        } else {
            obj_station = station;
            // Points the dialog's spinner at the list for this station's type before the dialog
            // can be opened.
            setDialogData(null);
            if(obj_station.items != null) {
                // Parses the station's stored item data. An empty or null result keeps the
                // add-row-only adapter.
                ObjStation.Item[] item_array = ObjStation.getItems(obj_station.items);
                if(item_array != null && item_array.length > 0) {
                    items = new ObjStation.Item[item_array.length + 1];

                    // slot 0 stays empty and is shown as the add button
                    System.arraycopy(item_array, 0, items, 1, item_array.length);

                    adapter = createArrayAdapter(items);
                }
            }

            // A fresh adapter is set on every call, so no rows from the previous station remain.
            lv_main.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The anonymous adapter reads the items parameter, not the field, and builds a new view on
     * every getView call without reusing convertView. A null entry becomes the add row; any other
     * entry becomes an item row. A row shows the name, a date-and-price column, delete and edit
     * buttons, and a separator line under it.
     */
    private ArrayAdapter<ObjStation.Item> createArrayAdapter(ObjStation.Item[] items) {
        return new ArrayAdapter<ObjStation.Item>(context, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Final so that the delete and edit listeners below capture this row's own item.
                final ObjStation.Item item = items[position];

                View result;
                if (item == null) {
                    result = createAddButtons();
                } else {
                    LinearLayout layout = new LinearLayout(context);
                    result = layout;
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER);
                    layout.setPadding(0, 0, 0, 0);
                    layout.setClickable(true);

                    {
                        int w = W(0.95f);
                        LinearLayout ll_info = new LinearLayout(context);
                        ll_info.setOrientation(LinearLayout.HORIZONTAL);
                        ll_info.setGravity(Gravity.CENTER_VERTICAL);
                        ll_info.setPadding(0, 0, 0, 0);
                        ll_info.setClickable(true);
                        ll_info.setLayoutParams(new LinearLayout.LayoutParams(
                                w,
                                H(0.17f)));
                        {
                            TextView tv_name = new TextView(context);
                            tv_name.setPadding(0,0,0,0);
                            // A type code outside 1 to 16 gives null, which leaves the name blank.
                            tv_name.setText(itemIdToString(context, item.type));
                            tv_name.setTypeface(font_regular, Typeface.NORMAL);
                            tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                            tv_name.setTextColor(color_white_gray);
                            tv_name.setLayoutParams(new LinearLayout.LayoutParams(
                                    W(0.4f),
                                    LayoutParams.WRAP_CONTENT));
                            tv_name.setGravity(Gravity.CENTER_VERTICAL);

                            int w_text = W(0.3f);

                            LinearLayout ll_date_price = new LinearLayout(context);
                            ll_date_price.setOrientation(LinearLayout.VERTICAL);
                            ll_date_price.setGravity(Gravity.CENTER);
                            ll_date_price.setPadding(0, 0, 0, 0);
                            ll_date_price.setClickable(true);
                            ll_date_price.setLayoutParams(new LinearLayout.LayoutParams(
                                    w_text,
                                    LayoutParams.WRAP_CONTENT));
                            {
                                TextView tv_date = new TextView(context);
                                tv_date.setPadding(0, 0, 0, 0);
                                // creation_datetime is passed to Date as milliseconds since the
                                // epoch.
                                tv_date.setText(AppSettings.ddmmyy.format(new Date(item.creation_datetime)));
                                tv_date.setTypeface(font_regular, Typeface.NORMAL);
                                tv_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                                tv_date.setTextColor(color_white_gray);
                                tv_date.setLayoutParams(new LinearLayout.LayoutParams(
                                        w_text,
                                        H(0.065f)));
                                tv_date.setGravity(Gravity.CENTER_VERTICAL);

                                StringBuilder sb = new StringBuilder();
                                // Whole prices are shown without a fraction: 45.0f prints as "45",
                                // while 45.5f has a remainder of 0.5 and prints as "45.5".
                                if (item.price % 1 > 0) {
                                    sb.append(item.price);
                                } else {
                                    sb.append((int) item.price);
                                }
                                sb.append(" ").append(context.getResources().getString(R.string.hryvnia));
                                TextView tv_price = new TextView(context);
                                tv_price.setPadding(0, 0, 0, 0);
                                tv_price.setText(sb.toString());
                                tv_price.setTypeface(font_regular, Typeface.BOLD);
                                tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
                                tv_price.setTextColor(color_orange);
                                tv_price.setLayoutParams(new LinearLayout.LayoutParams(
                                        w_text,
                                        H(0.065f)));
                                tv_price.setGravity(Gravity.CENTER_VERTICAL);
                                ll_date_price.addView(tv_date);
                                ll_date_price.addView(tv_price);
                            }

                            int b_w = W(0.08f);
                            int b_h = H(0.08f);
                            int p_h = W(0.02f);

                            LinearLayout.LayoutParams llp_buttons = new LinearLayout.LayoutParams(b_w, b_h);
                            llp_buttons.setMargins(p_h, 0, p_h, 0);

                            ImageView iv_bin = new ImageView(context);
                            iv_bin.setLayoutParams(llp_buttons);
                            iv_bin.setPadding(0, 0, 0, 0);
                            iv_bin.setImageResource(R.drawable.button_remove);
                            iv_bin.setOnTouchListener(createPush());
                            iv_bin.setClickable(true);
                            iv_bin.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 8-byte delete request: station id, then the item's db_id,
                                    // each a 4-byte big-endian int.
                                    ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

                                    bb.putInt(obj_station.id);
                                    bb.putInt(item.db_id);

                                    // Nothing is removed from the list here; the list only changes
                                    // when setObjStation or updateAdapter runs again.
                                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.delete_item);
                                }
                            });

                            ImageView iv_edit = new ImageView(context);
                            iv_edit.setLayoutParams(llp_buttons);
                            iv_edit.setPadding(0, 0, 0, 0);
                            iv_edit.setImageResource(R.drawable.button_edit);
                            iv_edit.setOnTouchListener(createPush());
                            iv_edit.setClickable(true);
                            iv_edit.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is filled with this item's type and price, and
                                    // select_item is set before show, so OK takes the update
                                    // branch.
                                    setDialogData(item);
                                    select_item = item;
                                    dialog.show();
                                }
                            });

                            ll_info.addView(tv_name);
                            ll_info.addView(ll_date_price);
                            ll_info.addView(iv_bin);
                            ll_info.addView(iv_edit);
                        }
                        layout.addView(ll_info);
                        // The separator line spans the full width W, wider than the row content.
                        layout.addView(createLine(W, H(0.002f), color_white_gray));
                    }

                }
                return result;
            }
        };
    }

    /**
     * Thin horizontal rule. A height below 1 is raised to 1 so that the line still draws.
     */
    private View createLine(int w, int h, int color) {
        if(h < 1) {
            h = 1;
        }
        View line = new View(context);
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
        line.setLayoutParams(llp);
        return line;
    }

    /**
     * Maps type codes 1 to 16 to their display names. The fuel, wash and repair code ranges are
     * listed in the arrays above. Any other code returns null.
     */
    public static String itemIdToString(Context context, int id) {
        final Resources r = context.getResources();

        String string;
        switch (id) {
            case 1: {
                string = r.getString(R.string.item_1);
                break;
            }
            case 2: {
                string = r.getString(R.string.item_2);
                break;
            }
            case 3: {
                string = r.getString(R.string.item_3);
                break;
            }
            case 4: {
                string = r.getString(R.string.item_4);
                break;
            }
            case 5: {
                string = r.getString(R.string.item_5);
                break;
            }
            case 6: {
                string = r.getString(R.string.item_6);
                break;
            }
            case 7: {
                string = r.getString(R.string.item_7);
                break;
            }
            case 8: {
                string = r.getString(R.string.item_8);
                break;
            }
            case 9: {
                string = r.getString(R.string.item_9);
                break;
            }
            case 10: {
                string = r.getString(R.string.item_10);
                break;
            }
            case 11: {
                string = r.getString(R.string.item_11);
                break;
            }
            case 12: {
                string = r.getString(R.string.item_12);
                break;
            }
            case 13: {
                string = r.getString(R.string.item_13);
                break;
            }
            case 14: {
                string = r.getString(R.string.item_14);
                break;
            }
            case 15: {
                string = r.getString(R.string.item_15);
                break;
            }
            case 16: {
                string = r.getString(R.string.item_16);
                break;
            }
            default: {
                string = null;
                break;
            }
        }
        return string;
    }

    /**
     * Builds the row shown for a null slot. The whole column carries the button_add_item id and
     * this listener, so a tap anywhere in the row opens the dialog in add mode.
     */
    private View createAddButtons() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        ll.setOnClickListener(this);
        ll.setId(button_add_item);

        {
            ImageView iv_button = new ImageView(context);
            LinearLayout.LayoutParams llp_add_button = new LinearLayout.LayoutParams(
                    W(0.15f), H(0.15f));
            llp_add_button.topMargin = H(0.033f);
            iv_button.setPadding(0, 0, 0, 0);
            iv_button.setImageResource(R.drawable.photo);
            iv_button.setLayoutParams(llp_add_button);
            iv_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This second setImageResource replaces the photo drawable set a few lines above, so
            // the row shows button_plus.
            iv_button.setImageResource(R.drawable.button_plus);

            TextView tv_text = new TextView(context);
            tv_text.setLayoutParams(new LinearLayout.LayoutParams(
                    W(0.7f),
                    H(0.1f)));
            tv_text.setPadding(0,0,0,0);
            tv_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
            tv_text.setTextColor(color_white_gray);
            tv_text.setText(R.string.add_item);
            tv_text.setTypeface(font_regular, Typeface.NORMAL);
            tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, H(0.03f));
            tv_text.setGravity(Gravity.CENTER);

            ll.addView(iv_button);
            ll.addView(tv_text);
        }
        ll.addView(createLine(W, H(0.002f), color_white_gray));

        return ll;
    }

    /**
     * Prepares the dialog for one item, or for a new one when item is null. A zero price leaves
     * the field empty so that the hint shows. Any other price is written with Float.toString, so
     * 45f appears as "45.0".
     */
    private void setDialogData(ObjStation.Item item) {
        if(item != null) {
            setAdapterByType(item.type);
            if (item.price != 0f) {
                dialog_price.setText(Float.toString(item.price));
            } else {
                dialog_price.setText(null);
            }
        } else {
            // Type 0 matches no code, so the spinner is switched to the station's list without
            // changing its selection.
            setAdapterByType(0);
            dialog_price.setText(null);
        }
    }

    /**
     * Swaps the spinner adapter for the station's type (1 fuel, 2 repair, 3 wash) and selects the
     * entry for item_type. Any other station type leaves the spinner as it is.
     */
    private void setAdapterByType(int item_type) {
        switch (obj_station.type) {
            case 1: {
                dialog_spinner.setAdapter(csa_fuel);
                // item_type 0 means a new item, so the spinner keeps its current selection; a code
                // outside the station's range also leaves the selection unchanged.
                if(item_type != 0) {
                    for (int i = 0; i < fuel_type.length; i++) {
                        // Fuel codes start at 1. For example, item_type 3 matches at i = 2, the
                        // third entry of fuel_type.
                        if (i + 1 == item_type) {
                            dialog_spinner.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                dialog_spinner.setAdapter(csa_repair);
                if(item_type != 0) {
                    for (int i = 0; i < repair_type.length; i++) {
                        // Repair codes start at 14. For example, item_type 15 selects index 1.
                        if (i + 14 == item_type) {
                            dialog_spinner.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                dialog_spinner.setAdapter(csa_wash);
                if(item_type != 0) {
                    for (int i = 0; i < wash_type.length; i++) {
                        // Wash codes start at 9. For example, item_type 11 selects index 2.
                        if (i + 9 == item_type) {
                            dialog_spinner.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The add row resets the dialog to add mode and shows it. OK validates the input and sends an
     * insert or an update. Cancel closes the dialog and hides the keyboard. A failed check shows a
     * warning and leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        ByteBuffer bb;
        switch (v.getId()) {
            case button_add_item:{
                setDialogData(null);
                select_item = null;
                dialog.show();
                break;
            }
            case button_dialog_ok: {
                if(select_item == null) {
                    // The item type is the id of the spinner's selected view. No spinner position
                    // is mapped to a code here.
                    int item_type = dialog_spinner.getSelectedView().getId();

                    // A station can hold only one item of each type. If the type is already
                    // listed, the user gets a warning and nothing is sent. When items is null,
                    // there is nothing to compare against.
                    if(items != null) {
                        for (ObjStation.Item item : items) {
                            if (item != null && item.type == item_type) {
                                interface_manager.showWarning(R.string.error_item_alredy_exist);
                                return;
                            }
                        }
                    }
                    // Empty or non-numeric text throws NumberFormatException. The price then stays
                    // 0 and is rejected by the check that follows.
                    float price = 0f;

                    try {
                        price = Float.parseFloat(dialog_price.getText().toString());
                    } catch (NumberFormatException e) {
                    }

                    if(price <= 0f) {
                        interface_manager.showWarning(R.string.error_item_price);
                        // A break leaves the switch before the dismiss calls, so the dialog stays
                        // open for correction.
                        break;
                    }

                    // 13-byte insert request: station id (4), station type (1), item type (4),
                    // price as a float (4), all big-endian.
                    bb = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN);

                    bb.putInt(obj_station.id);
                    bb.put(obj_station.type);
                    bb.putInt(item_type);
                    bb.putFloat(price);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.insert_item);
                    dialog.dismiss();
                } else {
                    // In edit mode the duplicate check runs only when the type changed, so saving
                    // an item with its own type passes.
                    int new_type = dialog_spinner.getSelectedView().getId();

                    if(new_type != select_item.type && items != null)
                        for (ObjStation.Item item : items) {
                            if (item != null && item.type == new_type) {
                                interface_manager.showWarning(R.string.error_item_alredy_exist);
                                return;
                            }
                        }

                    // As in add mode, a price that fails to parse, or a zero or negative price,
                    // is rejected with a warning.
                    float new_price = 0f;

                    try {
                        new_price = Float.parseFloat(dialog_price.getText().toString());
                    } catch (NumberFormatException e) {
                    }

                    if(new_price <= 0f) {
                        interface_manager.showWarning(R.string.error_item_price);
                        break;
                    }

                    // 20-byte update request: station id, item db_id, old type, new type (4-byte
                    // ints each), then the new price as a 4-byte float.
                    bb = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);

                    bb.putInt(obj_station.id);
                    bb.putInt(select_item.db_id);
                    bb.putInt(select_item.type);
                    bb.putInt(new_type);
                    bb.putFloat(new_price);

                    interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_item);
                }

                // Reached only after a message was sent. The dialog closes and the keyboard opened
                // by the price field is hidden.
                dialog.dismiss();
                interface_manager.hideSoftInput();
                break;
            }
            // Cancel sends nothing. The dialog is filled again before it is next shown.
            case button_dialog_cancel: {
                dialog.dismiss();
                interface_manager.hideSoftInput();
                break;
            }
        }
    }
}
