/*
 * Opens a time picker that starts at the hour and minute of TimeUtils' calendar and uses the
 * 24-hour or 12-hour style that the device setting gives. The dialog reports the picked time back
 * to this fragment.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.soldenix.clickmobile.marsupials.Device.TimeUtils;

import java.util.Calendar;

/**
 * Time picker dialog opened from the GO view screen; it starts at the current time.
 */
public class DateControlFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = TimeUtils.getCalendarInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The fragment itself is passed as the listener, so a confirmed pick arrives in onTimeSet.
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }
}
