/*
 * Wraps a Dialog, built up front around a given RelativeLayout, in a DialogFragment that is shown
 * through the interface manager's fragment manager under one fixed tag. The constructor sets up a
 * centred window with no title, the full-screen flag, a transparent background and the keyboard
 * hidden. setOptions can then reposition it, and onCreateDialog hands the prepared dialog to the
 * fragment.
 */
package su.prineno.app.stations.tool;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import su.prineno.app.stations.InterfaceManager;

public class CustomDialogFragment extends DialogFragment {

    static final String TAG = CustomDialogFragment.class.getSimpleName();

    /**
     * Every instance is shown under this same tag.
     */
    public static final String dialog_tag = "custom_dialog";

    final InterfaceManager interface_manager;
    final RelativeLayout relative_layout;

    int gravity;
    int x;
    int y;

    public Dialog dialog;

    // For the system, which recreates a shown fragment after a restart; such a fragment has no
    // dialog and shows nothing.
    public CustomDialogFragment() {
        interface_manager = null;
        relative_layout = null;
    }

    public CustomDialogFragment(final InterfaceManager interface_manager,
                                final RelativeLayout relative_layout) {

        super();
        this.interface_manager = interface_manager;
        this.relative_layout = relative_layout;

        gravity = Gravity.CENTER;
        x = 0;
        y = 0;

        dialog = new Dialog(interface_manager.activity_main);
        dialog.setCancelable(true);

        // requestFeature has to come before setContentView, which is why the content is set last;
        // a window rejects feature requests once content has been added.
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.setBackgroundDrawable(new ColorDrawable(0));

        // x and y are offsets from the position gravity picks, so 0, 0 with CENTER leaves the
        // dialog centred.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = gravity;
        wlp.x = x;
        wlp.y = y;

        dialog.setContentView(relative_layout);

    }

    /**
     * Needs the two-argument constructor; a fragment made by the empty one has no interface
     * manager.
     */
    public void show() {
        super.show(interface_manager.fragment_manager, dialog_tag);
    }

    public void setOptions(int gravity, int x, int y) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = gravity;
        wlp.x = x;
        wlp.y = y;
    }

    /**
     * The dialog made by super is discarded in favour of the prepared one. Without a prepared
     * dialog, setShowsDialog(false) stops the fragment from treating itself as a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (dialog == null) setShowsDialog(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog_inteface) {
        super.onDismiss(dialog_inteface);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
