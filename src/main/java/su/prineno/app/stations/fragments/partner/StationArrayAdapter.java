/*
 * Builds the rows of a station list for one station type, for both list and drop-down display,
 * through one shared builder. A station with id 0 becomes an add-station row whose tap sends an
 * insert request carrying the type byte. Other stations get an icon, name, address, star rating
 * and an on/off switch. A tap on the switch sends the station's id, its type and its flipped
 * status. Taps on the icon and the info block go to the listener given by the caller, with the
 * station as the view tag. The add row sends one request, then ignores taps until enableAddStation
 * is called.
 */
package su.prineno.app.stations.fragments.partner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.Tool;

public class StationArrayAdapter extends ArrayAdapter<ObjStation>{
		// *** 2 *** //
		private final InterfaceManager interface_manager;
		private final Context context;
		private final View.OnClickListener ocl;
		/**
		 * Values 1 to 4 pick the icon and the add-row label. Any other value leaves the icon
		 * without an image and the label as the bare add text.
		 */
		private final byte satations_type; // Тип станций, которые мы выводим !!!
		/**
		 * Read directly by getCount and getCustomView, so the rows follow this list rather than a
		 * copy.
		 */
		private List<ObjStation> stations;
		/**
		 * Set by the first tap on the add row and cleared only by enableAddStation, so repeated
		 * taps send one insert request.
		 */
		private boolean add_click;
		
		
		
		// *** 3 ***
		public StationArrayAdapter(final InterfaceManager interface_manager, final byte satations_type, List<ObjStation> stations,
															 final View.OnClickListener ocl){
				// The context comes from interface_manager.context and is kept for every view
				// built later.
				super(interface_manager.context, 0, stations);
				add_click = false;
				this.stations = stations;
				this.interface_manager = interface_manager;
				this.satations_type = satations_type;
				this.context = interface_manager.context;
				this.ocl = ocl;
		}
		
		
		
		// *** 4 ***
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Drop-down rows are built exactly like list rows.
				return getCustomView(position, convertView, parent);
		}

		
		// *** 5 ***
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
		}
		
		
		// *** 6 ***
		@Override
		public int getCount() {
				// The count is the list size, so an id-0 entry counts as one row like any station.
				return stations.size();
		}
		
		
		
		
		// *** 7 ***
		public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
				// A new row is built on every call; convertView is not used.
				final LinearLayout box;
				final ObjStation station = stations.get(position);
				
				// Id 0 marks the add-station entry instead of a real station.
				if(station.id == 0){
						box = createAddStation();
				}else{
						box = new LinearLayout(context);
						box.setOrientation(LinearLayout.VERTICAL);
						box.setGravity(Gravity.CENTER);
						box.setPadding(0, 0, 0, 0);
						
								// *** 0 *** //
								final int p_v = Tool.H(0.025f);
								final LinearLayout fields = new LinearLayout(context);
								fields.setOrientation(LinearLayout.HORIZONTAL);
								fields.setGravity(Gravity.CENTER);
								fields.setPadding(0, p_v, 0, p_v);
								fields.setLayoutParams(new LinearLayout.LayoutParams(
										Tool.W(0.95f), ViewGroup.LayoutParams.WRAP_CONTENT
										));
								
								
								
								
										// *** .1 *** ImageView station *** //
										final ImageView iv = new ImageView(context);
										final LinearLayout.LayoutParams llp_iv = new LinearLayout.LayoutParams(
												Tool.W(0.15f), Tool.H(0.15f));
										iv.setLayoutParams(llp_iv);
										iv.setPadding(0, 0, 0, 0);
										iv.setClickable(true);
										iv.setOnClickListener(ocl);
										// The icon and the info block share this id and carry the
										// station as their tag. This lets the caller's listener
										// tell a station tap from other clicks and know which
										// station was tapped.
										iv.setId(FragmentPartners.button_station);
										iv.setTag(station);
										
										
										// Type 1 shows button_fuel, 2 button_repair, 3
										// button_carwash and 4 button_tire; any other type sets no
										// image.
										switch(satations_type){
												case 1:{
														iv.setImageResource(R.drawable.button_fuel);
												}break;
												case 2:{
														iv.setImageResource(R.drawable.button_repair);
												}break;		
												case 3:{
														iv.setImageResource(R.drawable.button_carwash);
												}break;		
												case 4:{
														iv.setImageResource(R.drawable.button_tire);
												}break;
										}
										
										// Status 0 dims the icon to half opacity; any other status
										// shows it fully.
										if(station.status == 0){
												iv.setAlpha(0.5f);
										}
										
										
										
										
										
										// *** .2 *** LinearLayout of the TV fields *** //
										final int info_w = Tool.W(0.5f);
										final int info_h = Tool.H(0.05f);
										final LinearLayout ll_info = new LinearLayout(context);
										ll_info.setOrientation(LinearLayout.VERTICAL);
										ll_info.setGravity(Gravity.CENTER_VERTICAL);
										ll_info.setLayoutParams(new LinearLayout.LayoutParams(
												info_w, ViewGroup.LayoutParams.WRAP_CONTENT
												));
										ll_info.setPadding(Tool.W(0.03f), 0, 0, 0);
										ll_info.setClickable(true);
										ll_info.setOnClickListener(ocl);
										ll_info.setId(FragmentPartners.button_station);
										ll_info.setTag(station);
										
												// *** .1 *** //
												final TextView tv_name = new TextView(context);
												tv_name.setPadding(0, 0, 0, 0);
												tv_name.setText(station.name);
												tv_name.setTypeface(Template.font_bold, Typeface.NORMAL);
												tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
												tv_name.setTextColor(Color.BLACK);
												tv_name.setLayoutParams(new LinearLayout.LayoutParams(
														ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
												tv_name.setGravity(Gravity.CENTER_VERTICAL);
												
												
												
												
												// *** .2 *** //
												final TextView tv_address = new TextView(context);
												tv_address.setPadding(0, 0, 0, 0);
												tv_address.setText(station.address);
												tv_address.setTypeface(Template.font_regular, Typeface.NORMAL);
												tv_address.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.023f));
												tv_address.setTextColor(Color.BLACK);
												tv_address.setLayoutParams(new LinearLayout.LayoutParams(
														ViewGroup.LayoutParams.WRAP_CONTENT, info_h));
												tv_address.setGravity(Gravity.CENTER_VERTICAL);
												
												
										ll_info.addView(tv_name);
										ll_info.addView(tv_address);
										// Stars sit under the name and address inside the same
										// clickable block.
										ll_info.addView(createRating(station.rating));
										
								
								
								
										// *** TRIGGER *** //
										LinearLayout ll_trigger = createTrigger(station);		
										
										fields.addView(iv);
										fields.addView(ll_info);
										fields.addView(ll_trigger);
								
								box.addView(fields);
								box.addView(createLine(Tool.W, Tool.H(0.002f), Template.color_white_gray, Gravity.CENTER));
				}
				return box;
		}
		
		
		// *** 3 *** //
		private LinearLayout createTrigger(final ObjStation station){
				// *** *** 6 *** *** LinearLayout trigger *** //
				final LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(0, 0, 0, 0);
				ll.setLayoutParams(new LinearLayout.LayoutParams(
						Tool.W(0.3f), Tool.H(0.05f)
						));
				ll.setGravity(Gravity.CENTER_VERTICAL);
				
						// *** .1 *** //
						final int tr_w = Tool.W(0.1f);
						final int tr_h = Tool.H(0.05f);
						final TextView on = new TextView(context);
						on.setPadding(0, 0, 0, 0);
						on.setText(R.string.on);
						on.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
						on.setTypeface(Template.font_regular, Typeface.BOLD);
						on.setGravity(Gravity.CENTER);
						on.setLayoutParams(new LinearLayout.LayoutParams(tr_w , tr_h));
						on.setTextColor(Template.color_white_gray);
						
						
						// *** .2 *** //
						final TextView off = new TextView(context);
						off.setPadding(0, 0, 0, 0);
						off.setText(R.string.off);
						off.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
						off.setTypeface(Template.font_regular, Typeface.BOLD);
						off.setGravity(Gravity.CENTER);
						off.setLayoutParams(new LinearLayout.LayoutParams(tr_w , tr_h));
						off.setTextColor(Template.color_white_gray);
						
						
						// *** .3 ***
						final ImageView iv_switch = new ImageView(context);
						iv_switch.setPadding(0, 0, 0, 0);
						iv_switch.setLayoutParams(new LinearLayout.LayoutParams(
								Tool.W(0.1f), Tool.H(0.05f)));
						iv_switch.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv_switch.setTag(station);
						// Any non-zero status shows slider1; only status 0 shows slider2.
						if(station.status != 0){
								iv_switch.setImageResource(R.drawable.slider1);
						}else{
								iv_switch.setImageResource(R.drawable.slider2);
						}
						
						// The tap changes neither the image nor station.status; it only sends the
						// request, so the shown state changes only when the row is built again.
						iv_switch.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
										// Six bytes, big-endian: four for the id, one for the
										// type, one for the new status. Id 258, type 2 and status
										// 1 give 00 00 01 02 02 00.
										ByteBuffer bb = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
										bb.putInt(station.id);
										bb.put(station.type);
										
										// Status 1 becomes 0 and 0 becomes 1. Any other status
										// writes nothing, and the last byte keeps the zero a newly
										// allocated ByteBuffer holds.
										if(station.status == 1){
												bb.put((byte)0);
										}else if(station.status == 0){
												bb.put((byte)1);
										}
										// The full six-byte backing array is sent under the
										// update_station_status stage.
										interface_manager.incoming_handler.sendData(bb.array(), false, Stages.update_station_status);
								}
						});
						
				
						
						
				// *** 5 ***
				ll.addView(off);
				ll.addView(iv_switch);
				ll.addView(on);
				return ll;
		}
		
		
		
		// *** 4 ***
		private LinearLayout createRating(byte rating){
				// *** *** 5.3 *** *** rating *** //
				final LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(0, 0, 0, 0);
				ll.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.05f)
						));
				ll.setGravity(Gravity.CENTER_VERTICAL);
				
						// *** .* ***
						final LinearLayout.LayoutParams llp_stars = new LinearLayout.LayoutParams(
								Tool.W(0.035f), Tool.H(0.035f));
						final ImageView iv_star1 = new ImageView(context);
						final ImageView iv_star2 = new ImageView(context);
						final ImageView iv_star3 = new ImageView(context);
						final ImageView iv_star4 = new ImageView(context);
						final ImageView iv_star5 = new ImageView(context);
						
						
						iv_star1.setImageResource(R.drawable.star1);
						iv_star2.setImageResource(R.drawable.star1);
						iv_star3.setImageResource(R.drawable.star1);
						iv_star4.setImageResource(R.drawable.star1);
						iv_star5.setImageResource(R.drawable.star1);
						// No case breaks before case 1. Rating 4 sets stars 4 to 1 and leaves star
						// 5 as star1. A rating of 0, a negative one or one above 5 leaves every
						// star as star1.
						switch (rating) {
								case 5:
										iv_star5.setImageResource(R.drawable.star2);
								case 4:
										iv_star4.setImageResource(R.drawable.star2);
								case 3:
										iv_star3.setImageResource(R.drawable.star2);
								case 2:
										iv_star2.setImageResource(R.drawable.star2);
								case 1:
										iv_star1.setImageResource(R.drawable.star2);
										break;
						}
						
						
						
						
				// *** 4 ***
				ll.addView(iv_star1, llp_stars);
				ll.addView(iv_star2, llp_stars);
				ll.addView(iv_star3, llp_stars);
				ll.addView(iv_star4, llp_stars);
				ll.addView(iv_star5, llp_stars);
				return ll;
		}
		
		
		// *** 5 ***
		private View createLine(int w, int h, final int color, final int gravity){
				// Clamps the height to at least 1, so a height computed as 0 still draws a
				// one-pixel line.
				if(h < 1){h=1;}
				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						w, h);
				llp.gravity = gravity;
				final View line = new View(context);
				line.setBackgroundColor(color);
				line.setLayoutParams(llp);
				return line;
		}
		
		
		// *** 6 ***
		private LinearLayout createAddStation(){
				final int p_v = Tool.H(0.02f);
				final LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(0, p_v, 0, p_v);
				ll.setGravity(Gravity.CENTER);
				ll.setClickable(true);
				ll.setOnClickListener(new View.OnClickListener(){
						public void onClick(final View v){
								// Only the first tap after construction or after enableAddStation
								// sends the request; later taps are ignored.
								if(add_click == false){
										add_click = true;
										// The request body is just the one type byte.
										interface_manager.incoming_handler.sendData(new byte[]{satations_type}, false, Stages.insert_station);
								}
						}
				});
				
						// *** .1 ***
						final LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
								Tool.W(0.13f), Tool.H(0.13f));
						final ImageView iv = new ImageView(context);
						iv.setPadding(0, 0, 0, 0);
						iv.setLayoutParams(llp1);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv.setImageResource(R.drawable.button_plus);
						
						// *** .2 ***
						final Resources res = context.getResources();
						String text = res.getString(R.string.add);
						// The label is the add text plus a space and the type's phrase; type 3
						// gives add, a space, then add_wash. Other types keep the bare add text.
						switch(satations_type){
								case 1:{
										text += " "+res.getString(R.string.add_gas_station);
								}break;
								case 2:{
										text += " "+res.getString(R.string.add_repair);
								}break;		
								case 3:{
										text += " "+res.getString(R.string.add_wash);
								}break;		
								case 4:{
										text += " "+res.getString(R.string.add_tire);
								}break;
						}
						
						// *** .3 ***
						final TextView tv = new TextView(context);
						tv.setPadding(0, 0, 0, 0);
						tv.setText(text);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.032f));
						tv.setTypeface(Template.font_regular, Typeface.NORMAL);
						tv.setGravity(Gravity.CENTER);
						tv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.74f) , Tool.H(0.05f)));
						tv.setTextColor(Template.color_white_gray);
						
				// *** 2 ***
				ll.addView(iv);
				ll.addView(tv);
				ll.addView(createLine(Tool.W, Tool.H(0.002f), Template.color_white_gray, Gravity.CENTER));
				return ll;
		}
		
		
		// *** 7 *** //
		public void enableAddStation(){
				// Clears the tap guard, so the next tap on the add row sends a new insert request.
				add_click = false;
		}
		
}
