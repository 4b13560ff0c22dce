/*
 * setupUI walks a view tree once and attaches a touch listener to every view that is not an
 * EditText, so touching outside a text field calls dismissKeyboard. showKeyboard and
 * dismissKeyboard both go through InputMethodManager. dismissKeyboard uses
 * BaseActivity.getInstance(), so it needs a current activity.
 */
package tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ui.Activities.BaseActivity;

/**
 * KeyboardManager shows and hides the soft keyboard.
 */
public class KeyboardManager {

    /**
     * A touch on any view of root that is not an EditText hides the keyboard.
     */
    public static void setupUI(View view) {
        // Any existing touch listener on a non-EditText view is replaced, and views added after
        // the walk get no listener.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissKeyboard();
                    // Returning false leaves the touch unconsumed, so the view still handles its
                    // own clicks and scrolls.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first because showSoftInput acts on the view that has focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void dismissKeyboard() {
        BaseActivity activity = BaseActivity.getInstance();
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used, which still identifies
        // the window to hide the keyboard from.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
