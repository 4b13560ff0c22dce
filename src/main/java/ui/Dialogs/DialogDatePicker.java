/*
 * Builds a new date picker dialog on each call, set to the given date. Cancel only closes it,
 * while Set closes it and reports the picker's current year, month and day. The singleton holds no
 * state.
 */
package ui.Dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.brinovik.brinovik.R;

/**
 * Date picker dialog (layout dialog_date_picker); Set hands the picked date to the listener.
 */
public class DialogDatePicker {

    private static DialogDatePicker instance;

    public static DialogDatePicker getInstance() {
        if (instance == null) {
            instance = new DialogDatePicker();
        }
        return instance;
    }

    /**
     * Opens on the given date (month 0-based) and calls listener.onDateSet(picker, year, month, day) on Set.
     */
    public void showDialog(int day, int month, int year, String title, final DatePickerDialog.OnDateSetListener listener) {
        final Dialog dialog = CustomDialog.createDialog(R.layout.dialog_date_picker);
        ((TextView) dialog.findViewById(R.id.TextView_datepicker_title)).setText(title);
        final DatePicker picker = (DatePicker) dialog.findViewById(R.id.DatePickerDialog_DatePicker);
        // updateDate takes year, month and day, the reverse of this method's parameter order. The
        // month stays 0-based, so 0 is January.
        picker.updateDate(year, month, day);

        dialog.findViewById(R.id.DatePickerDialog_Button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.DatePickerDialog_Button_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits a value still being typed in the spinners
                picker.clearFocus();
                // The date is read after dismissing; the picker still holds its values, so the
                // listener gets the date that was set.
                dialog.dismiss();
                // listener must not be null. It is called on every Set, with a 0-based month as
                // DatePickerDialog uses.
                listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });

        dialog.show();
    }
}
