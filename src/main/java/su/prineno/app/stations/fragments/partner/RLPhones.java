/*
 * Shows one station's phone numbers in a full-screen list and edits them through a single reusable
 * dialog. setObjStation fills the list, with a null first row that draws an "add phone" row above
 * the real entries. Tapping a row sets selected and prefills the dialog with setDialogData before
 * showing it. Save and delete then pack big-endian payloads and send them through
 * interface_manager.incoming_handler under the matching Stages value. setObjStation must receive a
 * non-null station before updateAdapter or any dialog button is used, because these read
 * obj_station.id and the adapter.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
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
import android.widget.Toast;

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
import su.prineno.app.stations.tool.CustomSpinnerAdapter;
import su.prineno.app.stations.tool.Tool;

/**
 * One onClick serves the three dialog buttons and the add row, and tells them apart by view id.
 */
public class RLPhones extends RelativeLayout implements View.OnClickListener{

	final Context context;
	final InterfaceManager interface_manager;
	final ListView lv_main;

	public final AnimatorProperty anim;

	/**
	 * These ids are given to views with setId and matched in onClick, so each must stay distinct.
	 */
	private static final int button_dialog_save = 1;
	private static final int button_dialog_cancel = 2;
	private static final int button_dialog_delete = 3;
	private static final int button_add_phone = 4;

	/**
	 * Holds the phone type labels and is the spinner's adapter, so it must exist before
	 * createDialog runs.
	 */
	private CustomSpinnerAdapter csa_phones;
	final CustomDialogFragment dialog;
	EditText et_dialog_number;
	private Spinner dialog_spinner;
	TextView tv_button_dialog_delete;

	ObjStation obj_station;
	private ArrayAdapter<ObjStation.Phone> adapter;
	/**
	 * Slot 0 stays null and the station's phones sit from index 1, so list position 1 is the first
	 * real phone.
	 */
	ObjStation.Phone[] phones;
	/**
	 * The phone whose dialog is open, or null when the dialog is adding a new phone; save and
	 * delete read it to choose the request.
	 */
	private ObjStation.Phone selected;

	/**
	 * Label resources for phone types; a phone's description holds an index into this array as
	 * decimal text.
	 */
	public static final int[] phone_list = {
		R.string.phone_0,
		R.string.phone_1,
		R.string.phone_2,
		R.string.phone_3,
		R.string.phone_4,
		R.string.phone_5
	};

	public RLPhones(Context context, InterfaceManager interface_manager){
		super(context);
		this.context = context;
		this.interface_manager = interface_manager;

		// The panel starts top pixels down and its height is Tool.H minus top, so its bottom edge
		// lands at Tool.H.
		final int top = Tool.H(0.13f);
		final int height = Tool.H - top;
		final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, height);
		rlp.topMargin = top;
		rlp.addRule(RelativeLayout.ALIGN_TOP);
		setLayoutParams(rlp);
		setGravity(Gravity.CENTER_HORIZONTAL);

		lv_main = new ListView(context);
		Template.setCustomScroll(lv_main);
		addView(lv_main);

		// The adapter is built before createDialog because the dialog's spinner takes it as its
		// adapter.
		csa_phones = new CustomSpinnerAdapter(context, phone_list, 0);
		dialog = createDialog();
		anim = new AnimatorProperty(RLPhones.this, 0, Tool.W, top, top, AnimatorProperty.END);
	}

	/**
	 * Builds the dialog content once: a white shaped container holding the number field, the type
	 * spinner and a row of save, delete and cancel buttons, all wrapped in a CustomDialogFragment.
	 * setDialogData switches this one dialog between add and edit modes before each show.
	 */
	private CustomDialogFragment createDialog(){
		final RelativeLayout rl = new RelativeLayout(context);
		rl.setGravity(Gravity.CENTER);
		Template.setBackgroundDrawable(rl, Template.customShape(Tool.W(0.03f), Color.WHITE));

		//main ll
		final LinearLayout ll = new LinearLayout(context);
		final RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W(0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_TOP);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Tool.W(0.05f), Tool.H(0.05f), Tool.W(0.05f), Tool.H(0.05f));
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(llp);

		//et_dialog_number
		et_dialog_number = new EditText(context);
		et_dialog_number.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));
		et_dialog_number.setPadding(Tool.W(0.02f), 0, 0, 0);
		// Opens a phone keypad and turns off suggestions; the single-line settings below keep the
		// field to one row.
		et_dialog_number.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et_dialog_number.setTextColor(Template.color_dark_gray);
		et_dialog_number.setHint(R.string.phone_number);
		et_dialog_number.setHintTextColor(Color.GRAY);
		et_dialog_number.setTypeface(Template.font_regular, Typeface.NORMAL);
		et_dialog_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		et_dialog_number.setGravity(Gravity.CENTER_VERTICAL);
		et_dialog_number.setTransformationMethod(new SingleLineTransformationMethod());
		et_dialog_number.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_dialog_number.setSingleLine(true);
		et_dialog_number.setCursorVisible(true);
		et_dialog_number.setBackgroundColor(Color.TRANSPARENT);
		Template.setCutomCursor(et_dialog_number, Tool.W(0.004f), Tool.H(0.01f), Template.color_dark_gray);

		//spinner type phone number
		dialog_spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
		dialog_spinner.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog_spinner.setAdapter(csa_phones);
		dialog_spinner.setPadding(0, 0, 0, 0);
		// Selection changes are not handled here; save reads the spinner's selected view only when
		// it is pressed.
		dialog_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id){

			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent){

			}
		});
		Template.setBackgroundDrawable(dialog_spinner, customDrawable());

		//ll buttons
		final LinearLayout ll_buttons = new LinearLayout(context);
		ll_buttons.setOrientation(LinearLayout.HORIZONTAL);
		ll_buttons.setPadding(0, 0, 0, 0);
		ll_buttons.setGravity(Gravity.CENTER);
		ll_buttons.setLayoutParams(new RelativeLayout.LayoutParams(Tool.W(0.75f), Tool.H(0.1f)));

		//tv_button_save
		final TextView tv_button_save = new TextView(context);
		tv_button_save.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_save.setPadding(0, 0, 0, 0);
		tv_button_save.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_save.setTextColor(Template.color_orange);
		tv_button_save.setText(R.string.save);
		tv_button_save.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_save.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_save.setGravity(Gravity.CENTER);
		tv_button_save.setOnClickListener(this);
		// This id routes the tap to the save case in onClick.
		tv_button_save.setId(button_dialog_save);

		//tv_button_delete
		tv_button_dialog_delete = new TextView(context);
		tv_button_dialog_delete.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_dialog_delete.setPadding(0, 0, 0, 0);
		tv_button_dialog_delete.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_dialog_delete.setTextColor(Template.color_orange);
		tv_button_dialog_delete.setText(R.string.delete);
		tv_button_dialog_delete.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_dialog_delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_dialog_delete.setGravity(Gravity.CENTER);
		tv_button_dialog_delete.setOnClickListener(this);
		tv_button_dialog_delete.setId(button_dialog_delete);

		//tv_button_cancel
		final TextView tv_button_cancel = new TextView(context);
		tv_button_cancel.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.23f), Tool.H(0.1f)));
		tv_button_cancel.setPadding(0, 0, 0, 0);
		tv_button_cancel.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_button_cancel.setTextColor(Template.color_orange);
		tv_button_cancel.setText(R.string.cancel);
		tv_button_cancel.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_button_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_button_cancel.setGravity(Gravity.CENTER);
		tv_button_cancel.setOnClickListener(this);
		tv_button_cancel.setId(button_dialog_cancel);

		ll_buttons.addView(tv_button_save);
		ll_buttons.addView(tv_button_dialog_delete);
		ll_buttons.addView(tv_button_cancel);

		ll.addView(et_dialog_number);
		ll.addView(dialog_spinner);
		ll.addView(ll_buttons);

		rl.addView(ll);

		return new CustomDialogFragment(interface_manager, rl);
	}

	/**
	 * Draws only the rectangle's outline, so the spinner gets a thin border with no fill.
	 */
	private ShapeDrawable customDrawable(){
		final RectShape rect = new RectShape();
		final ShapeDrawable drawable = new ShapeDrawable(rect);
		final Paint paint = drawable.getPaint();
		paint.setColor(Template.color_white_gray);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Tool.W(0.002f));
		paint.setAntiAlias(true);
		return drawable;
	}

	/**
	 * Refreshes only when the change concerns the station on screen; another station's id leaves
	 * the list alone.
	 */
	public void updateAdapter(final int station_id){
		if(obj_station.id == station_id){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null station clears the reference but leaves the current list adapter in place.
	 */
	public void setObjStation(final ObjStation obj_station){
		if(obj_station == null){
			this.obj_station = null;
		}else{
			this.obj_station = obj_station;
			updatePhones();
		}
	}

	/**
	 * Rebuilds the adapter with one null slot ahead of the phones, which becomes the add row. For
	 * example, three decoded phones give a four-slot array with the phones at positions 1 to 3.
	 * With no phone data, or none decoded, the array is a single null slot and only the add row
	 * shows.
	 */
	private void updatePhones(){
		if(obj_station.phones != null){
			final ObjStation.Phone[] phone_array = ObjStation.getPhones(obj_station.phones);
			if(phone_array != null && phone_array.length > 0){
				phones = new ObjStation.Phone[phone_array.length + 1];
				System.arraycopy(phone_array, 0, phones, 1, phone_array.length);
				adapter = createArrayAdapter(phones);
			}else{
				adapter = createArrayAdapter(new ObjStation.Phone[1]);
			}
		}else{
			adapter = createArrayAdapter(new ObjStation.Phone[1]);
		}
		lv_main.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each call to getView builds a fresh view and ignores convertView. The resource id 0 is never
	 * inflated because getView is overridden.
	 */
	private ArrayAdapter<ObjStation.Phone> createArrayAdapter(final ObjStation.Phone[] list_phones){
		return new ArrayAdapter<ObjStation.Phone>(context, 0, list_phones){
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent){
				final ObjStation.Phone phone = list_phones[position];
				final View view;
				// The null slot becomes the add row, whose click reaches onClick through the
				// button_add_phone id.
				if(phone == null){
					view = createAddButtons();
				}else{
					//top bottom padding in textviews
					final int padding_v = Tool.H(0.03f);

					final LinearLayout layout = new LinearLayout(context);
					view = layout;
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER);
					layout.setPadding(0, Tool.H(0.1f), 0, 0);
					layout.setClickable(true);
					// The row's phone is stored in selected before the dialog opens, so a later
					// save sends an update for this phone rather than an insert.
					layout.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(final View v){
							selected = phone;
							setDialogData(phone);
							dialog.show();
						}
					});

					final int w = Tool.W(0.95f);

					final TextView tv_number = new TextView(context);
					tv_number.setPadding(0, padding_v, 0, padding_v);
					tv_number.setText(phone.number);
					tv_number.setTypeface(Template.font_regular, Typeface.NORMAL);
					tv_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
					tv_number.setTextColor(Template.color_dark_gray);
					tv_number.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv_number.setGravity(Gravity.CENTER_VERTICAL);

					final TextView tv_description = new TextView(context);
					tv_description.setPadding(0, padding_v, 0, padding_v);
					tv_description.setTypeface(Template.font_regular, Typeface.NORMAL);
					tv_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
					tv_description.setTextColor(Template.color_dark_gray);
					tv_description.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv_description.setGravity(Gravity.CENTER_VERTICAL);
					// A numeric description picks its label through phoneType, so "2" shows
					// phone_list[2]. Text that is not a number, such as "abc", falls back to
					// phone_list[0].
					try{
						final int index = Integer.parseInt(phone.description);
						tv_description.setText(phoneType(index));
					}catch(NumberFormatException e){
						tv_description.setText(phone_list[0]);
					}

					layout.addView(tv_number);
					// Each text is followed by a thin divider of the same width.
					layout.addView(createLine(w, Tool.H(0.002f), Template.color_white_gray));

					layout.addView(tv_description);
					layout.addView(createLine(w, Tool.H(0.002f), Template.color_white_gray));
				}
				return view;
			}
		};
	}

	private int phoneType(final int index){
		// Indexes past either end of phone_list fall back to the first type; with six entries,
		// index 6 or -1 maps to phone_list[0].
		return index < 0 || index > phone_list.length - 1 ? phone_list[0] : phone_list[index];
	}

	/**
	 * Raises the height to at least 1 pixel, so a fractional size that rounds to 0 on a small
	 * screen still draws a visible line.
	 */
	private View createLine(final int w, final int h, final int color){
		final int height = h < 1 ? 1 : h;
		final View line = new View(context);
		line.setBackgroundColor(color);
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, height);
		line.setLayoutParams(llp);
		return line;
	}

	/**
	 * The row's id is button_add_phone and its listener is this class, so tapping anywhere on it
	 * opens the dialog in add mode.
	 */
	private View createAddButtons(){
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setOnClickListener(this);
		ll.setId(button_add_phone);

		final ImageView iv_button = new ImageView(context);
		final LinearLayout.LayoutParams llp_add_button = new LinearLayout.LayoutParams(Tool.W(0.15f), Tool.H(0.15f));
		llp_add_button.topMargin = Tool.H(0.033f);
		iv_button.setPadding(0, 0, 0, 0);
		iv_button.setImageResource(R.drawable.photo);
		iv_button.setLayoutParams(llp_add_button);
		iv_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_button.setImageResource(R.drawable.button_plus);

		final TextView tv_text = new TextView(context);
		tv_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.1f)));
		tv_text.setPadding(0, 0, 0, 0);
		tv_text.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tv_text.setTextColor(Template.color_white_gray);
		tv_text.setText(R.string.add_phone);
		tv_text.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
		tv_text.setGravity(Gravity.CENTER);

		ll.addView(iv_button);
		ll.addView(tv_text);
		// This divider spans the full width Tool.W, while dividers in phone rows use 95% of it.
		ll.addView(createLine(Tool.W, Tool.H(0.002f), Template.color_white_gray));

		return ll;
	}

	/**
	 * With a phone, the method shows the delete button, fills in the number and selects the
	 * spinner position given by the description, or 0 if that is not numeric. With null, it hides
	 * delete and clears the field for a new entry. INVISIBLE keeps the button's space, so save and
	 * cancel do not shift.
	 */
	private void setDialogData(final ObjStation.Phone phone){
		if(phone != null){
			tv_button_dialog_delete.setEnabled(true);
			tv_button_dialog_delete.setVisibility(VISIBLE);
			et_dialog_number.setText(phone.number);
			try{
				final int index = Integer.parseInt(phone.description);
				dialog_spinner.setSelection(index);
			}catch(NumberFormatException e){
				dialog_spinner.setSelection(0);
			}
		}else{
			tv_button_dialog_delete.setEnabled(false);
			tv_button_dialog_delete.setVisibility(INVISIBLE);
			et_dialog_number.setText(null);
			dialog_spinner.setSelection(0);
		}
	}

	@Override
	public void onClick(final View view){
		switch(view.getId()){
			case button_dialog_save:
				// The type comes from the id of the spinner's selected view, not from its
				// position, and becomes the type field of the payload.
				final String number = et_dialog_number.getText().toString();
				final int phone_type = dialog_spinner.getSelectedView().getId();
				Toast.makeText(context, "description [ " + phone_type + " ]", Toast.LENGTH_SHORT).show();
				// An invalid number stops at break before dismiss, so the dialog stays open for
				// correction.
				if(!Validator.phone(number)){
					interface_manager.showWarning(R.string.error_incorrect_phone);
					break;
				}
				// A conversion that gives null or no bytes also keeps the dialog open and shows a
				// save error.
				final byte[] phone_data = Tool.strToByte(number);
				if(phone_data == null || phone_data.length == 0){
					interface_manager.showWarning(R.string.error_save_phone);
					break;
				}

				final byte[] new_phone_data = Tool.strToByte(number);
				if(new_phone_data != null && new_phone_data.length > 0){
					// selected is null only after the add row was tapped, so null here means an
					// insert and anything else means an update.
					if(selected == null){
						//add phone request
						final ByteBuffer bb = ByteBuffer.allocate(8 + new_phone_data.length).order(ByteOrder.BIG_ENDIAN);
						bb.putInt(obj_station.id);
						bb.putInt(phone_type);
						bb.put(new_phone_data);
						interface_manager.incoming_handler.sendData(bb.array(), false, Stages.insert_phone);
					}else{
						//edit phone request
						final ByteBuffer bb = ByteBuffer.allocate(12 + new_phone_data.length).order(ByteOrder.BIG_ENDIAN);
						bb.putInt(obj_station.id);
						bb.putInt(selected.db_id);
						bb.putInt(phone_type);
						bb.put(new_phone_data);
						interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_phone);
					}
				}
				// The dialog closes and the keyboard is hidden only after a request was built.
				dialog.dismiss();
				interface_manager.hideSoftInput();
			break;
			case button_dialog_cancel:
				dialog.dismiss();
				interface_manager.hideSoftInput();
			break;
			case button_dialog_delete:
				// In add mode selected is null and the button is hidden, so nothing is sent and
				// the dialog just closes.
				if(selected != null){
					//delete phone request
					final ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
					bb.putInt(obj_station.id);
					bb.putInt(selected.db_id);
					interface_manager.incoming_handler.sendData(bb.array(), false, Stages.delete_phone);
				}
				dialog.dismiss();
				interface_manager.hideSoftInput();
			break;
			case button_add_phone:
				// Clearing selected first makes the next save take the insert branch.
				selected = null;
				setDialogData(null);
				dialog.show();
			break;
		}
	}

}
