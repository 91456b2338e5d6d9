/*
 * Shows a message popup with up to two buttons: a rounded white panel holding centered text above
 * a horizontal button row. The constructor builds the panel and its own Dialog once, and
 * onCreateDialog hands that same Dialog to the fragment machinery. Callers set the text and
 * listeners, or call showWarning, and then show. Lifting a finger on a button runs its listener
 * and then dismisses. onDismiss then empties the button row, clears the text and drops both
 * listeners, so each showing must be set up again.
 */
package su.prineno.app.stations.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import su.prineno.app.stations.R;
import su.prineno.app.stations.Template;

public class InfoDialog extends DialogFragment {
	static final String TAG = InfoDialog.class.getSimpleName();
	public static final String dialog_tag = "info_dialog";
	static final int BUTTON_SAVE_AVATAR = 11;
	static final int BUTTON_DELETE = 12;
	static final int BUTTON_CLOSE = 13;
	
	/**
	 * These are set by the setters and reset to null by both remove and onDismiss, so they only
	 * live for one showing.
	 */
	CancelClickListener cancel_listener;
	OkClickListener ok_listener;
	
	
	/**
	 * These are built once by the two-argument constructor and are null in the no-argument one, so
	 * the setters and show methods need an instance made the first way.
	 */
	final TextView text;
	final TextView ok;
	final TextView cancel;
	final LinearLayout button_ll;
	final LinearLayout main_ll;
	final FragmentManager fragment_manager;
	/**
	 * gravity is never assigned in this class, so the constructor copies its default 0 into the
	 * window; setOptions writes the window attributes directly and leaves these fields unchanged.
	 */
	int x,y,gravity;
	/**
	 * onCreateDialog returns this instance instead of creating a new Dialog, so every showing
	 * reuses the window set up in the constructor.
	 */
	public Dialog dialog;
	
	
	
	// For the system, which recreates a shown fragment after a restart; such a fragment has no
	// dialog and shows nothing.
	public InfoDialog() {
		text = ok = cancel = null;
		button_ll = main_ll = null;
		fragment_manager = null;
	}
	
	public InfoDialog(Activity activity, FragmentManager fm) {
		
		this.fragment_manager = fm;
		
		//-----Create components-----
		main_ll = new LinearLayout(activity);
		main_ll.setOrientation(LinearLayout.VERTICAL);
		Template.setBackgroundDrawable(main_ll, Template.customShape(Tool.W(0.03F), Color.WHITE));
		
		
		final int pw = Tool.W(0.02F);
		final int ph = Tool.H(0.03F);
		text = new TextView(activity);
		text.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7F), ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setPadding(pw, ph, pw, ph);
		text.setTextColor(Template.color_dark_gray);
		text.setGravity(Gravity.CENTER);
		text.setBackgroundColor(0);
		text.setTypeface(Template.font_regular, Typeface.NORMAL);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03F));
		
		
		
		
		
		
		
		final LinearLayout.LayoutParams button_llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button_llp.gravity = Gravity.CENTER;
		button_ll = new LinearLayout(activity);
		button_ll.setOrientation(LinearLayout.HORIZONTAL);
		button_ll.setLayoutParams(button_llp);
		
		
		
		ok = new TextView(activity);
		ok.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.35F), ViewGroup.LayoutParams.WRAP_CONTENT));
		ok.setPadding(0, ph, 0, ph);
		ok.setText(R.string.ok);
		ok.setTextColor(Template.color_orange);
		ok.setGravity(Gravity.CENTER);
		ok.setTypeface(Template.font_regular, Typeface.BOLD);
		ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03F));
		ok.setClickable(true);
		// Captured because inside the anonymous listeners below, this refers to the listener and
		// not the fragment.
		final InfoDialog dialog = this;
		// Only ACTION_UP is handled, so the action fires when the finger lifts. The listener runs
		// before dismiss, while ok_listener is still set; dismiss leads to onDismiss, which nulls
		// it. Returning false leaves the event unconsumed.
		ok.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
		            	if(ok_listener != null) ok_listener.click();
		            	dialog.dismiss();
		            break;
		        }
				return false;
			}
		});
		cancel = new TextView(activity);
		cancel.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.35F), ViewGroup.LayoutParams.WRAP_CONTENT));
		cancel.setPadding(0, ph, 0, ph);
		cancel.setText(R.string.cancel);
		cancel.setTextColor(Template.color_orange);
		cancel.setTypeface(Template.font_regular, Typeface.BOLD);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03F));
		cancel.setGravity(Gravity.CENTER);
		cancel.setClickable(true);
		// Same pattern as OK: on finger-up the cancel listener runs first, then the dialog is
		// dismissed and reset.
		cancel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			    switch (event.getAction()) {
		            case MotionEvent.ACTION_UP:
		            	if(cancel_listener != null) cancel_listener.click();
		            	dialog.dismiss();
		            break;
		        }
		        return false;
			}
		});

		
		main_ll.addView(text);
		main_ll.addView(button_ll);
		
		
		
		//-----Create Dialog-----
		x = 0;
		y = 0;
		
		this.dialog = new Dialog(activity);
		
		this.dialog.setCancelable(true);
		
		final Window window = this.dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Must come before setContentView below; Android rejects feature requests once content has
		// been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A transparent window background lets only the rounded shape drawn on main_ll show.
		window.setBackgroundDrawable(new ColorDrawable(0));
		
		// The attributes object is changed in place; setOptions relies on the same approach.
		final WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = gravity;
		wlp.x = x;
		wlp.y = y;

		this.dialog.setContentView(main_ll);
	}
	
	/**
	 * A null listener is ignored. Call this at most once per showing, and not together with
	 * showWarning: each call adds ok to the row again, and addView throws IllegalStateException
	 * for a view that already has a parent. Calling order decides button order.
	 */
	public void setOkListener(final OkClickListener listener) {
		if(listener != null) {
			ok_listener = listener;
			button_ll.addView(ok);
			button_ll.setEnabled(true);
			button_ll.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same rules as setOkListener. If it is called after setOkListener, cancel sits to the right
	 * of OK.
	 */
	public void setCancelListener(final CancelClickListener listener) {
		if(listener != null) {
			cancel_listener = listener;
			button_ll.addView(cancel);
			button_ll.setEnabled(true);
			button_ll.setVisibility(View.VISIBLE);
		}
	}

	
	public void setText(final String str) {
		text.setText(str);
	}
	
	/**
	 * Changes the live window attributes of the shared dialog, so it takes effect for the next
	 * showing.
	 */
	public void setOptions(int gravity, int x, int y) {
		final Window window = dialog.getWindow();
		final WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = gravity;
		wlp.x = x;
		wlp.y = y;
	}
	
	/**
	 * Adds the OK button without setting a listener. ok_listener is null after any dismissal, so
	 * tapping OK then only closes the popup.
	 */
	public void showWarning(final String warning_text) {
		text.setText(warning_text);
		button_ll.addView(ok);
		button_ll.setEnabled(true);
		button_ll.setVisibility(View.VISIBLE);
		show(fragment_manager, dialog_tag);
	}
	
	/**
	 * Uses the FragmentManager passed to the constructor, under the fixed dialog_tag.
	 */
	public void show() {
		show(fragment_manager, dialog_tag);
	}
	
	
    /**
     * The superclass result is discarded. For a fragment recreated by the system, dialog is null,
     * and turning off showsDialog keeps the fragment from expecting a window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) setShowsDialog(false);
        return dialog;
    }
    
    /**
     * Performs the same reset as onDismiss without closing anything, so a caller can reconfigure
     * before calling the setters again.
     */
    public void remove() {
    	button_ll.setEnabled(false);
    	button_ll.setVisibility(View.INVISIBLE);
    	button_ll.removeAllViews();
    	text.setText("");
    	ok_listener = null;
    	cancel_listener = null;
    }
    
    /**
     * Runs after every close, including back-press cancels allowed by setCancelable(true).
     * Emptying the row here is what lets the next setOkListener or setCancelListener add their
     * buttons without an exception.
     */
    @Override
    public void onDismiss(DialogInterface dialog_inteface) {
        super.onDismiss(dialog_inteface);
    	button_ll.setEnabled(false);
    	button_ll.setVisibility(View.INVISIBLE);
    	button_ll.removeAllViews();
        text.setText("");
        ok_listener = null;
        cancel_listener = null;
    }

    /**
     * A back press or outside touch only reaches this super call; cancel_listener is not run on
     * that path.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    	
    }
    
    

    
    public interface CancelClickListener {
        void click();
    }
    
    public interface OkClickListener {
        void click();
    }
	
	

}
