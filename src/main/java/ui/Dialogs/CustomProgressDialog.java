/*
 * Keeps at most one progress dialog in its field. Showing returns early while one is visible, and
 * dismissing closes it and clears the field.
 */
package ui.Dialogs;

import android.app.Dialog;

import com.brinovik.brinovik.R;

/**
 * Blocking spinner (layout dialog_progress) shown while a request runs; at most one at a time.
 */
public class CustomProgressDialog {

    private static CustomProgressDialog instance;
    private Dialog dialog;

    public static CustomProgressDialog getInstance() {
        if (instance == null) {
            instance = new CustomProgressDialog();
        }
        return instance;
    }

    public void showInfiniteProgressDialog() {
        // A dialog that exists but is no longer showing is replaced by a new one.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = CustomDialog.createDialog(R.layout.dialog_progress);
        // Not cancelable, so only dismissInfiniteProgressDialog closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissInfiniteProgressDialog() {
        // With no dialog held, this does nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
