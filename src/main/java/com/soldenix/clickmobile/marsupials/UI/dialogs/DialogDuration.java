/*
 * Lets the user pick a duration with three number pickers and reports it in seconds: days run from
 * 0 to 365, hours from 0 to 23 and minutes from 0 to 59. The constructor inflates the layout, sets
 * the ranges, then fills the pickers from a seconds value through setValue. getValue rebuilds the
 * seconds from the pickers, and Apply hands both forms to the listener.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.soldenix.clickmobile.marsupials.R;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Picks an amount of time between 0 and 365 days, given in days, hours (0 to 23) and minutes (0 to 59).
 */

public class DialogDuration extends AlertDialog implements DialogInterface.OnClickListener {

    DialogDurationListener mDialogDurationListener;
    NumberPicker mDaysPicker;
    NumberPicker mHoursPicker;
    NumberPicker mMinutesPicker;


    /**
     * Constructor
     *
     * @param context       The context
     * @param dialogTitle   The title to display
     * @param startValue    The start value of the dialog in seconds
     * @param listener      The dialog positive button listener
     */
    public DialogDuration(Context context, String dialogTitle, long startValue, DialogDurationListener listener) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_duration, null);

        mDaysPicker = view.findViewById(R.id.dialog_duration_days);
        mHoursPicker = view.findViewById(R.id.dialog_duration_hours);
        mMinutesPicker = view.findViewById(R.id.dialog_duration_minutes);

        mDaysPicker.setMaxValue(365);
        mDaysPicker.setMinValue(0);

        mHoursPicker.setMaxValue(23);
        mHoursPicker.setMinValue(0);

        mMinutesPicker.setMaxValue(59);
        mMinutesPicker.setMinValue(0);

        setTitle(dialogTitle);
        setView(view);
        setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
        setButton(Dialog.BUTTON_POSITIVE, getContext().getString(R.string.apply), this);

        // setValue writes into the pickers, so it runs only after they have been looked up and
        // given their ranges.
        setValue(startValue);
        mDialogDurationListener = listener;
    }

    /**
     * Generates the days, hours and minutes from the supplied seconds.
     *
     * @param value The value in seconds
     */
    public void setValue(long value) {
        // Splits the seconds from the largest unit down, subtracting what each unit took. For
        // 93784 seconds this gives 1 day (86400 seconds) and 2 hours from the remaining 7384. It
        // then gives 3 minutes from the remaining 184, and the last 4 seconds are dropped.
        int days = (int) SECONDS.toDays(value);
        value -= DAYS.toSeconds(days);
        int hours = (int) SECONDS.toHours(value);
        value -= HOURS.toSeconds(hours);
        int minutes = (int) SECONDS.toMinutes(value);

        mDaysPicker.setValue(days);
        mHoursPicker.setValue(hours);
        mMinutesPicker.setValue(minutes);
    }

    public int getValue() {
        // Converts each picker back to seconds and adds them up. A value set through setValue
        // therefore comes back without its leftover seconds: 93784 returns as 93780.
        return (int) (DAYS.toSeconds(mDaysPicker.getValue()) +
                HOURS.toSeconds(mHoursPicker.getValue()) +
                MINUTES.toSeconds(mMinutesPicker.getValue()));
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Only Apply reports a value. Cancel has no case, so it just closes the dialog.
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                if (mDialogDurationListener != null)
                    mDialogDurationListener.onDurationSet(getValue(), mDaysPicker.getValue(), mHoursPicker.getValue(), mMinutesPicker.getValue());
        }
    }

    public interface DialogDurationListener {

        /**
         * Receives the total in seconds together with the three picker values it was built from.
         */
        void onDurationSet(int seconds, int days, int hours, int minutes);
    }
}
