/*
 * Builds list popups on demand and shows them through a fragment. createMark builds a title, a
 * list of rows each with a check box backed by flags in the long data, and OK and cancel buttons;
 * OK passes the edited data to the listener. createChoose builds a title and a list in which
 * lifting a finger on a row passes that row's position to the listener and closes the popup.
 * Either builder stores its panel in linear_layout, and onCreateDialog wraps it in a fresh Dialog,
 * so a builder must run before show. A null or empty list builds nothing.
 */
package su.prineno.app.stations.tool;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Template;

public class ListDialog extends DialogFragment {
	static final String TAG = ListDialog.class.getSimpleName();
	public static final String dialog_tag = "img_dialog";
	static final int BUTTON_SAVE_AVATAR = 11;
	static final int BUTTON_DELETE = 12;
	static final int BUTTON_CLOSE = 13;
	/**
	 * The panel from the most recent create call; onCreateDialog returns null when it is still
	 * null.
	 */
	LinearLayout linear_layout;
	
	final Context context;
	final InterfaceManager fragment_interface;
	/**
	 * Check-box flags for createMark rows. The caller sets it, row taps change it, and OK reports
	 * its value at tap time.
	 */
	long data;
	
	
	// For the system, which recreates a shown fragment after a restart; such a fragment has no
	// list and shows nothing.
	public ListDialog() {
		this(null, null);
	}
	
	public ListDialog(final InterfaceManager fragment_interface, Context context) {
		this.context = context;
		this.fragment_interface = fragment_interface;
	}
	
	/**
	 * Leaves linear_layout untouched when the list is null or empty. A later showing then displays
	 * whatever an earlier call built, or nothing.
	 */
	public void createMark(String title, String[] list, long data, final onOkClickListener ocl) {
		if(list != null && list.length != 0) {
			this.data = data;
					
			// height is the row height used for the list, title and buttons. The list is capped at
			// Tool.H minus four rows. For example, with height 80 and Tool.H 1000, the cap is 680:
			// ten items give 800, which is cut to 680, while five items give 400 and fall back to
			// WRAP_CONTENT.
			final int height = Tool.H(0.08F);
			final int max_height = Tool.H - height*4;
			int list_height = list.length * height;
			if(list_height > max_height) list_height = max_height;
			else list_height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			
			final LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linear_layout = new LinearLayout(context);
			linear_layout.setLayoutParams(ll_lp);
			linear_layout.setOrientation(LinearLayout.VERTICAL);
			linear_layout.setGravity(Gravity.CENTER_VERTICAL);
			linear_layout.setPadding(0, 0, 0, 0);
			Template.setBackgroundDrawable(linear_layout, Template.customShape(Tool.W(0.03F), Color.WHITE));
			
			
			//--List--
			final ListView lv = new ListView(context);
			final LinearLayout.LayoutParams lv_lp = new LinearLayout.LayoutParams(Tool.W(0.8F), list_height);
			lv_lp.gravity = Gravity.CENTER;
			lv.setLayoutParams(lv_lp);
			lv.setAdapter(createArrayAdapter(list));
			
			
			// Replaces the list's scrollbar thumb by reaching private View fields through
			// reflection. Any failure, including a missing field or a null scroll cache, is caught
			// and printed, and the list keeps the default thumb.
			try{
	            final Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
	            mScrollCacheField.setAccessible(true);
	            final Object mScrollCache = mScrollCacheField.get(lv);
	            final Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
	            scrollBarField.setAccessible(true);
	            final Object scrollBar = scrollBarField.get(mScrollCache);
	            final Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
	            method.setAccessible(true);
	            method.invoke(scrollBar, Template.scroll(Tool.W(0.008F), 0));
	        }catch(Exception e) {
	        	e.printStackTrace();
	        }

			
			//--Buttons--
			final LinearLayout.LayoutParams llp_buttons = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
			// The button row is a fixed row height and aligned right inside the vertical panel.
			final LinearLayout ll_buttos = new LinearLayout(context);
			llp_buttons.gravity = Gravity.RIGHT;
			ll_buttos.setOrientation(LinearLayout.HORIZONTAL);
			ll_buttos.setLayoutParams(llp_buttons);
			ll_buttos.setGravity(Gravity.CENTER);
			
			
			final LinearLayout.LayoutParams llp_tv_OK = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
			final TextView tv_ok = new TextView(context);
			tv_ok.setLayoutParams(llp_tv_OK);
			tv_ok.setPadding(Tool.W(0.05F), 0, Tool.W(0.05F), 0);
			tv_ok.setText("Ok");
			tv_ok.setTextColor(Color.BLACK);
			tv_ok.setGravity(Gravity.CENTER);
			tv_ok.setBackgroundColor(0);
			tv_ok.setTypeface(Template.font_regular, Typeface.BOLD);
			tv_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035F));
			tv_ok.setClickable(true);
			final ListDialog dialog = this;
			// ACTION_DOWN turns the text orange as press feedback. ACTION_UP restores black,
			// reports data, and dismisses. Returning false leaves the event to the view's normal
			// handling.
			tv_ok.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							tv_ok.setTextColor(Template.color_orange);
			            break;
						case MotionEvent.ACTION_UP:
							tv_ok.setTextColor(Color.BLACK);
							// Reads the field at tap time, so toggles made on rows since
							// createMark are included.
							if(ocl != null) ocl.click(ListDialog.this.data);
							dialog.dismiss();
							break;
			        }
					return false;
				}
			});
			
			final LinearLayout.LayoutParams llp_tv_cancel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
			final TextView tv_cancel = new TextView(context);
			tv_cancel.setLayoutParams(llp_tv_cancel);
			tv_cancel.setPadding(Tool.W(0.05F), 0, Tool.W(0.05F), 0);
			tv_cancel.setText("Отмена");
			tv_cancel.setTextColor(Color.BLACK);
			tv_cancel.setGravity(Gravity.CENTER);
			tv_cancel.setBackgroundColor(0);
			tv_cancel.setTypeface(Template.font_regular, Typeface.BOLD);
			tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.035F));
			tv_cancel.setClickable(true);
			// Cancel only dismisses and calls no listener. Row toggles stay in the data field
			// until the next createMark overwrites it.
			tv_cancel.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    switch (event.getAction()) {
				    	case MotionEvent.ACTION_DOWN:
				    		tv_cancel.setTextColor(Template.color_orange);
				    	break;
						case MotionEvent.ACTION_UP:
							tv_cancel.setTextColor(Color.BLACK);
			            	dialog.dismiss();
			            break;
				        }
				    
				    
				        return false;
					}
				});
			ll_buttos.addView(tv_ok);
			ll_buttos.addView(tv_cancel);
			
			//--Title--
			final TextView tv_title = new TextView(context);
			tv_title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			tv_title.setPadding(Tool.W(0.02F), 0, Tool.W(0.02F), 0);
			tv_title.setText(title);
			tv_title.setTextColor(Color.BLACK);
			tv_title.setGravity(Gravity.CENTER);
			tv_title.setBackgroundColor(0);
			tv_title.setTypeface(Template.font_bold, Typeface.BOLD);
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.05F));
			
			// Children stack top to bottom in this order: title, list, buttons.
			linear_layout.addView(tv_title);
			linear_layout.addView(lv);
			linear_layout.addView(ll_buttos);
		}
	}
	
	/**
	 * There is no button row here, so only two row heights are reserved. With height 80 and Tool.H
	 * 1000, the cap is 840, and a list of eleven items (880) is cut to 840. The listener receives
	 * the chosen position rather than flags.
	 */
	public void createChoose(String title, String[] list, final onOkClickListener ocl) {
		if(list != null && list.length != 0) {
			
			final LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linear_layout = new LinearLayout(context);
			linear_layout.setLayoutParams(ll_lp);
			linear_layout.setOrientation(LinearLayout.VERTICAL);
			linear_layout.setGravity(Gravity.CENTER_VERTICAL);
			linear_layout.setPadding(0, 0, 0, 0);
			Template.setBackgroundDrawable(linear_layout, Template.customShape(Tool.W(0.03F), Color.WHITE));
			
			
			
			final int height = Tool.H(0.08F);
			final int max_height = Tool.H - height*2;
			int list_height = list.length * height;
			if(list_height > max_height) list_height = max_height;
			else list_height = ViewGroup.LayoutParams.WRAP_CONTENT;
			//--List--
			final ListView lv = new ListView(context);
			final LinearLayout.LayoutParams lv_lp = new LinearLayout.LayoutParams(Tool.W(0.8F), list_height);
			lv_lp.gravity = Gravity.CENTER;
			lv.setLayoutParams(lv_lp);
			lv.setAdapter(createArrayAdapterChoose(list, ocl));
			
			
			// Same scrollbar replacement as in createMark, but a failure here is dropped silently.
			try{
	            Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
	            mScrollCacheField.setAccessible(true);
	            Object mScrollCache = mScrollCacheField.get(lv);
	            Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
	            scrollBarField.setAccessible(true);
	            Object scrollBar = scrollBarField.get(mScrollCache);
	            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
	            method.setAccessible(true);
	            method.invoke(scrollBar, Template.scroll(Tool.W(0.008F), 0));
	        }catch(Exception e) {}

			
			//--Title--
			final TextView tv_title = new TextView(context);
			tv_title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tool.H(0.08F)));
			tv_title.setPadding(Tool.W(0.02F), 0, Tool.W(0.02F), 0);
			tv_title.setText(title);
			tv_title.setTextColor(Color.BLACK);
			tv_title.setGravity(Gravity.CENTER);
			tv_title.setBackgroundColor(0);
			tv_title.setTypeface(Template.font_bold, Typeface.BOLD);
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.05F));
			
			linear_layout.addView(tv_title);
			linear_layout.addView(lv);
		}
	}
	
	/**
	 * getView ignores convertView and builds a new row on every call. The row's id is set to its
	 * position so the click handler can recover it from v.getId().
	 */
	private ArrayAdapter<String> createArrayAdapter(final String[] list) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 0, list) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            final AbsListView.LayoutParams llp_row = new AbsListView.LayoutParams(Tool.W(0.8F), Tool.H(0.08F));
	            final LinearLayout ll = new LinearLayout(context);
	            ll.setPadding(Tool.W(0.05F), 0, Tool.W(0.05F), 0);
	            ll.setOrientation(LinearLayout.HORIZONTAL);
	            ll.setLayoutParams(llp_row);
	            ll.setGravity(Gravity.RIGHT);
	            ll.setId(position);
	            
	            
	            final LinearLayout.LayoutParams llp_iv_check_box = new LinearLayout.LayoutParams(Tool.W(0.06F), Tool.H(0.06F));
	            final ImageView iv_check_box = new ImageView(context);
	            llp_iv_check_box.gravity = Gravity.CENTER;
	            iv_check_box.setPadding(Tool.W(0.010F), Tool.H(0.010F), Tool.W(0.010F), Tool.H(0.010F));
	            iv_check_box.setLayoutParams(llp_iv_check_box);
	            iv_check_box.setScaleType(ScaleType.FIT_CENTER);
	            Template.setBackgroundDrawable(iv_check_box, Template.customShapeStroke(Tool.W(0.010F), Tool.W(0.005F), Color.WHITE, Template.color_dark_gray));
	            
	            // The initial check state comes from data for this position. The tag mirrors that
	            // state so the click handler can toggle without reading data back. Because rows
	            // are rebuilt when scrolled back into view, data is the only lasting record.
	            if(Tool.getBoolean(data, position)) {
	            	iv_check_box.setTag(true);
	            	iv_check_box.setImageResource(R.drawable.button1);
	            }
	            else {
	            	iv_check_box.setTag(false);
	            }
	            
	            
	            final LinearLayout.LayoutParams llp_tv_row = new LinearLayout.LayoutParams(Tool.W(0.64F), Tool.H(0.08F));
	            llp_tv_row.gravity = Gravity.LEFT;
	            final TextView tv = new TextView(context);
	            tv.setLayoutParams(llp_tv_row);
	            tv.setPadding(0, 0, 0, 0);
	            tv.setText(list[position]);
	            tv.setTextColor(Color.BLACK);
	            tv.setGravity(Gravity.CENTER_VERTICAL);
	            tv.setBackgroundColor(Color.TRANSPARENT);
	            tv.setTypeface(Template.font_regular, Typeface.BOLD);
	            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03F));
	            
	           
	            
	            
	            // getChildAt(1) is the check box, because tv is added first and iv_check_box
	            // second below. A tap flips the tag, the image and the matching flag in data.
	            // setImageResource(0) clears the mark. The position is narrowed to byte, and
	            // values 0 to 127 pass unchanged.
	            ll.setOnClickListener(new OnClickListener(){
	                @Override
	                public void onClick(View v) {
		                final ImageView iv = (ImageView) ll.getChildAt(1);
	                	final boolean check = (Boolean) iv.getTag();
	                	if(check) {
	                		iv_check_box.setTag(false);
	                		iv.setImageResource(0);
	                		data = Tool.setBoolean(data, (byte) v.getId(), false);
	                	}
	                	else {
	                		iv_check_box.setTag(true);
	                		iv.setImageResource(R.drawable.button1);
	                		data = Tool.setBoolean(data, (byte) v.getId(), true);
	                	}
	                	
	                }
	            });
	            
	            ll.addView(tv);
	            ll.addView(iv_check_box);
	            

	            return ll;
	        }
	    };
	    return adapter;
	}
	
	private ArrayAdapter<String> createArrayAdapterChoose(final String[] list, final onOkClickListener ocl) {
		final ListDialog dialog = this;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 0, list) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // Each row is sized to its content width, unlike the fixed-width rows in
	            // createMark.
	            final AbsListView.LayoutParams llp_row = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.08F));
	            final LinearLayout ll = new LinearLayout(context);
	            ll.setPadding(Tool.W(0.05F), 0, Tool.W(0.05F), 0);
	            ll.setOrientation(LinearLayout.HORIZONTAL);
	            ll.setLayoutParams(llp_row);
	            ll.setGravity(Gravity.RIGHT);
	            ll.setId(position);
	            ll.setClickable(true);
	            
	            final LinearLayout.LayoutParams llp_tv_row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.08F));
	            llp_tv_row.gravity = Gravity.LEFT;
	            final TextView tv = new TextView(context);
	            tv.setLayoutParams(llp_tv_row);
	            tv.setPadding(0, 0, 0, 0);
	            tv.setText(list[position]);
	            tv.setTextColor(Color.BLACK);
	            tv.setGravity(Gravity.CENTER_VERTICAL);
	            tv.setBackgroundColor(Color.TRANSPARENT);
	            tv.setTypeface(Template.font_regular, Typeface.BOLD);
	            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03F));
	            
	            // ACTION_DOWN colors the row text orange. ACTION_UP restores black, reports the
	            // position and dismisses. ACTION_CANCEL, for example when the list takes over the
	            // gesture to scroll, only restores black, so no choice is reported.
	            ll.setOnTouchListener(new OnTouchListener() {	
	        		public boolean onTouch(View v, MotionEvent event) {
	        			switch (event.getAction()) {
	            		    case MotionEvent.ACTION_DOWN:
	            		    	tv.setTextColor(Template.color_orange);
	            		        break;
	            		    case MotionEvent.ACTION_UP:
	            		    	tv.setTextColor(Color.BLACK);
	            		    	// v.getId() is the position set on the row above; it widens from
	            		    	// int to the listener's long.
	            		    	if(ocl != null) ocl.click(v.getId());
	            		    	dialog.dismiss();
	            		        break;
	            		    case MotionEvent.ACTION_CANCEL:
	            		    	tv.setTextColor(Color.BLACK);
	            		        break;
	            		}
	        			
	        			
	        			return false;
	        		}
	            });
	            
	            
	            ll.addView(tv);

	            return ll;
	        }
	    };
	    return adapter;
	}

	
	
	/**
	 * Maps a touch action to a label and returns the empty string for any value not listed. The
	 * whole int is compared with no masking, so only exact constant values match.
	 */
	public static String actionToString(int action) {
        String dump = "";
        switch (action) {
           case MotionEvent.ACTION_DOWN: dump = "Down ПЕРВОЕ КАСАНИЕ ";
           break;
           case MotionEvent.ACTION_UP: dump = "Up ПОСЛЕДНЕЕ КАСАНИЕ ЗСКОЧИЛОСЬ";
           break;
           case MotionEvent.ACTION_CANCEL: dump = "Cancel ОТМЕНА";
           break;         
           case MotionEvent.ACTION_OUTSIDE: dump = "Outside ";
           break;
           case MotionEvent.ACTION_POINTER_DOWN: dump = "Pointer Down ПОСЛЕДУЮЩЕЕ КАСАНИЕ";
           break;
           case MotionEvent.ACTION_POINTER_UP: dump = "Pointer Up НЕ ПОСЛЕДНЕЕ КАСАНИЕ ЗАКОНЧИЛОСЬ";
           break;  
           case MotionEvent.ACTION_MOVE: dump = "Move ПЕРЕМЕЩЕНИЕ";
           break;
        }
        return dump;
	 }
	
	

	
    /**
     * A view can have only one parent, and setContentView below would fail if the panel were still
     * inside an earlier dialog's content frame. That is why it is detached from any old parent
     * first. A new Dialog is built on every call, unlike InfoDialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if(linear_layout != null) {
    		final ViewGroup vg = (ViewGroup)linear_layout.getParent();
    		if(vg != null) vg.removeAllViews();
    	} else {
    		// Nothing was built, as in a fragment the system recreated: it shows nothing.
    		setShowsDialog(false);
    		return null;
    	}
    	
       // The superclass result is discarded; only its side effects are kept.
       super.onCreateDialog(savedInstanceState);
       final Dialog dialog = new Dialog(getActivity());
       
       
       // A no-title window is requested through both the Dialog and its Window, and both requests
       // come before setContentView as Android requires.
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
       dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
       dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

       dialog.setContentView(linear_layout);
       // Transparent, so only the rounded white panel is visible.
       dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
       return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    
    
    /**
     * createMark passes the flag set, and createChoose passes the chosen row position.
     */
    interface onOkClickListener {
    	public void click(final long data);
    }

}
