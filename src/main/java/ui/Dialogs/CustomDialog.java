/*
 * Builds every popup from a layout on the current activity. createDialog makes a dialog without a
 * title bar. The show methods fill dialog_generic with a fixed icon and text, and all pass through
 * one private show. That method picks between the single button and the left and right pair, and
 * wires all three buttons to one listener. Dialogs are not kept, so each call opens a new one on
 * top of any already showing.
 */
package ui.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import background.ApplicationContext;

import com.brinovik.brinovik.R;

import ui.Activities.BaseActivity;

/**
 * Information and error popups (layout dialog_generic): an icon, a title, a text and either one
 * button or a left and a right button.
 */
public class CustomDialog {

    /**
     * Lazy singleton that holds no state; every call builds a fresh dialog.
     */
    private static CustomDialog instance;

    public static CustomDialog getInstance() {
        if (instance == null) {
            instance = new CustomDialog();
        }
        return instance;
    }

    /**
     * The foreground activity, or the main one while none is resumed. Every dialog is built on it.
     */
    public static Activity getActivity() {
        Activity activity = ApplicationContext.getContext().getCurrentActivity();
        // When no activity is current the lookup gives null, and the main activity is used
        // instead.
        return activity != null ? activity : BaseActivity.getInstance();
    }

    /**
     * A dialog without title bar showing the given layout.
     */
    public static Dialog createDialog(int layoutId) {
        // Built on an Activity rather than the application context, since a Dialog needs an
        // activity window to show.
        Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }

    public void showUnexpectedError() {
        // Cancelable, with one OK button and no listener, like the other preset messages here.
        show(R.drawable.dialog_icon_error, "Error", "An unexpected error occurred. Please try again later.", "OK", null, null, null, true);
    }

    public void showSessionExpired() {
        show(R.drawable.dialog_icon_login, "Session Expired", "Your session has expired. Please log in again.", "OK", null, null, null, true);
    }

    public void showNoNetwork() {
        show(R.drawable.dialog_icon_error, "No Connection", "No internet connection is available. Please check your connection and try again.", "OK", null, null, null, true);
    }

    public void showMessage(String title, String text) {
        show(R.drawable.dialog_icon_information, title, text, "OK", null, null, null, true);
    }

    /**
     * With a single button text, only that button shows; otherwise the left and right buttons do.
     * The listener gets BUTTON_NEUTRAL (single), BUTTON_NEGATIVE (left) or BUTTON_POSITIVE (right);
     * every button closes the dialog.
     */
    public void showDialogGeneric(String title, String text, String singleButton, String leftButton, String rightButton, DialogInterface.OnClickListener listener, boolean cancelable) {
        show(R.drawable.dialog_icon_information, title, text, singleButton, leftButton, rightButton, listener, cancelable);
    }

    private void show(int icon, String title, String text, String singleButton, String leftButton, String rightButton, final DialogInterface.OnClickListener listener, boolean cancelable) {
        final Dialog dialog = createDialog(R.layout.dialog_generic);
        // When not cancelable, back presses and outside taps leave it open, so only a button
        // closes it.
        dialog.setCancelable(cancelable);
        ((ImageView) dialog.findViewById(R.id.ImageView_dialog_generic_icon)).setImageResource(icon);
        ((TextView) dialog.findViewById(R.id.TextView_dialog_generic_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.TextView_dialog_generic_text)).setText(text);

        Button single = (Button) dialog.findViewById(R.id.Button_dialog_generic_single);
        Button left = (Button) dialog.findViewById(R.id.Button_dialog_generic_left);
        Button right = (Button) dialog.findViewById(R.id.Button_dialog_generic_right);
        // A non-null single text wins: the left and right texts are then ignored and their row is
        // hidden.
        if (singleButton != null) {
            single.setText(singleButton);
            dialog.findViewById(R.id.Buttons_dialog_generic_left_right).setVisibility(View.GONE);
        } else {
            single.setVisibility(View.GONE);
            left.setText(leftButton);
            right.setText(rightButton);
        }

        // One listener serves all three buttons and tells them apart by view id.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the callback, so a listener that opens another dialog does so
                // after this one is gone.
                dialog.dismiss();
                if (listener != null) {
                    // Any id other than left or right, which means the single button, maps to
                    // BUTTON_NEUTRAL.
                    int which = view.getId() == R.id.Button_dialog_generic_left ? DialogInterface.BUTTON_NEGATIVE
                            : view.getId() == R.id.Button_dialog_generic_right ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL;
                    listener.onClick(dialog, which);
                }
            }
        };
        single.setOnClickListener(onClick);
        left.setOnClickListener(onClick);
        right.setOnClickListener(onClick);

        dialog.show();
    }
}
