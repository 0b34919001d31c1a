/*
 * Edits one date-time value, held as epoch milliseconds, through two tappable labels that open a
 * date picker and a time picker. createValueView builds both labels and every other method reads
 * them, so it must have run before init, setValue, isEmpty or setEnabled. A tap hides the keyboard
 * and seeds the matching dialog from the stored value or the current time. The dialog callback
 * then rewrites part of the value, refreshes the labels and reports the result to the listener as
 * a formatted string and a timestamp. Each view creates its dialogs once and reuses them.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.soldenix.clickmobile.marsupials.Device.KeyboardControl;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.R;

import java.text.ParseException;
import java.util.Calendar;

public class DateView extends PropertyView<String> implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener
{
    TextView mDateTV;
    TextView mTimeTV;
    /**
     * Zero means no value; setValue clamps negative results to zero, and every check tests for a
     * value above zero.
     */
    long mValue;

    OnDateSetListener mOnDateSetListener;

    public interface OnDateSetListener
    {
        void onDatesSet(DateView view, String daoDate, long timeStampDate);
    }

    public DateView(Context context)
    {
        super(context);
    }

    public DateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each label is shown or hidden from the field properties, and isEmpty ignores the placeholder
     * of a hidden label.
     */
    public void init(FormField field)
    {
        setName(field.getProperties().getText());
        setIcon(field.getProperties().getIcon());
        mDateTV.setVisibility(field.getProperties().isShowDate() ? View.VISIBLE : View.GONE);
        mTimeTV.setVisibility(field.getProperties().isShowTime() ? View.VISIBLE : View.GONE);
    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener)
    {
        mOnDateSetListener = onDateSetListener;
    }

    @Override
    View createValueView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated against the parent to get layout parameters but not attached here; the returned
        // view is added elsewhere.
        final View view = layoutInflater.inflate(R.layout.form_field_date, (ViewGroup) getParent(), false);

        mDateTV = (TextView) view.findViewById(R.id.form_field_date);
        mDateTV.setOnClickListener(this);
        mDateTV.setTextAppearance(R.style.propertyText);

        mTimeTV = (TextView) view.findViewById(R.id.form_field_time);
        mTimeTV.setOnClickListener(this);
        mTimeTV.setTextAppearance(R.style.propertyText);

        return view;
    }

    @Override
    public String getValue()
    {
        try
        {
            // An unset (0) or negative value gives an empty string. A parse failure returns null,
            // so callers must handle null.
            return mValue > 0 ? TimeUtils.convertToDAOObjectDateString(getContext(), mValue) : "";
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setValue(String daoDateString)
    {
        try
        {
            // On ParseException the previous value is kept, yet both labels are still refreshed
            // below.
            mValue = TimeUtils.convertDAOObjectDateString(getContext(), daoDateString);
            if (mValue < 0)
            {
                mValue = 0;
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        updateTimeText();
        updateDateText();
    }

    @Override
    public boolean isEmpty()
    {
        // Empty when no value is set, or when any visible label still shows its placeholder text.
        if (mValue == 0)
        {
            return true;
        }
        if (mDateTV.getVisibility() == VISIBLE && mDateTV.getText().equals(getContext().getString(R.string.set_date)))
        {
            return true;
        }

        if (mTimeTV.getVisibility() == VISIBLE && mTimeTV.getText().equals(getContext().getString(R.string.set_time)))
        {
            return true;
        }

        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mDateTV.setEnabled(enabled);
        mTimeTV.setEnabled(enabled);
        int textColor = getTextColor(getContext(), enabled);
        mDateTV.setTextColor(textColor);
        mTimeTV.setTextColor(textColor);
    }

    @Override
    public void onClick(View v)
    {
        KeyboardControl.hide(DateView.this);
        Calendar calInstance = TimeUtils.getCalendarInstance();
        // Dialogs open on the stored value, or on the current time when none is set.
        if (mValue > 0)
        {
            calInstance.setTimeInMillis(mValue);
        }
        else
        {
            calInstance.setTimeInMillis(TimeUtils.getCurrentTime());
        }
        switch (v.getId())
        {
            case R.id.form_field_date:
            {
                int year = calInstance.get(Calendar.YEAR);
                int month = calInstance.get(Calendar.MONTH);
                int day = calInstance.get(Calendar.DAY_OF_MONTH);

                // Built on first use and kept; later taps only move it to the new date.
                if (mDatePickerDialog == null)
                {
                    mDatePickerDialog = new DatePickerDialog(getContext(), this, year, month, day);
                }
                else
                {
                    mDatePickerDialog.updateDate(year, month, day);
                }
                mDatePickerDialog.show();
                break;
            }
            case R.id.form_field_time:
            {
                // With no value and a visible date label, the time cannot be picked alone: the
                // date picker opens first, and the flag makes onDateSet open the time picker
                // afterwards. With the date label hidden, the time picker opens directly.
                if (mValue <= 0 && mDateTV.getVisibility() == VISIBLE)
                {
                    Toast.makeText(getContext().getApplicationContext(), R.string.set_a_date_first, Toast.LENGTH_SHORT).show();
                    mDateTV.performClick();
                    displayTimePickerAfterDateSet = true;
                    break;
                }

                int hour = calInstance.get(Calendar.HOUR_OF_DAY);
                int minute = calInstance.get(Calendar.MINUTE);
                boolean is24HourView = DateFormat.is24HourFormat(getContext());
                if (mTimePickerDialog == null)
                {
                    mTimePickerDialog = new TimePickerDialog(getContext(), this, hour, minute, is24HourView);
                }
                else
                {
                    mTimePickerDialog.updateTime(hour, minute);
                }
                mTimePickerDialog.show();
                break;
            }
        }
    }


    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        Calendar cal = TimeUtils.getCalendarInstance();
        // Starting from the stored value keeps the existing time of day unless a branch below
        // replaces it.
        cal.setTimeInMillis(mValue);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // Chained path: the time becomes the current time and the time label is then clicked;
        // because the value is now above zero, that click opens the time picker directly, seeded
        // with the current time.
        if (displayTimePickerAfterDateSet)
        {
            displayTimePickerAfterDateSet = false;
            Calendar currentCal = TimeUtils.getCalendarInstance();
            cal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, currentCal.get(Calendar.SECOND));
            mValue = cal.getTimeInMillis();
            mTimeTV.performClick();
        }
        else if (mTimeTV.getText().equals(getContext().getString(R.string.set_time)))
        {
            //there is a date selected, but no time. default time of new selected date = current time
            Calendar currentCal = TimeUtils.getCalendarInstance();
            cal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, currentCal.get(Calendar.SECOND));
            mValue = cal.getTimeInMillis();
        }
        else
        {
            // A date already paired with a time keeps its hour, minute and seconds.
            mValue = cal.getTimeInMillis();
        }

        // The time of day may have been set above, so both labels show the new value.
        updateDateText();
        updateTimeText();
        // In the chained path this reports the date plus the current time, and onTimeSet reports
        // again once a time is confirmed, so the listener can be called twice.
        postChanges();
    }


    /**
     * True from a time tap made without a date until the next onDateSet.
     */
    private boolean displayTimePickerAfterDateSet;

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute)
    {
        Calendar cal = TimeUtils.getCalendarInstance();
        cal.setTimeInMillis(mValue);

        // Only hour and minute change, and seconds and milliseconds carry over, so 10:15:42
        // changed to 14:30 gives 14:30:42.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        mValue = cal.getTimeInMillis();
        // The date part is unchanged, so only the time label is refreshed.
        updateTimeText();
        postChanges();
    }

    private void postChanges()
    {
        if (mOnDateSetListener != null)
        {
            // getValue may return null after a parse failure, and that null is passed on together
            // with the raw timestamp.
            mOnDateSetListener.onDatesSet(this, getValue(), mValue);
        }
    }

    private void updateDateText()
    {
        if (mValue > 0)
        {
            mDateTV.setText(TimeUtils.getLocalDateFormat(getContext()).format(mValue));
        }
        else
        {
            mDateTV.setText(R.string.set_date);
        }

    }

    private void updateTimeText()
    {
        if (mValue > 0)
        {
            mTimeTV.setText(TimeUtils.getLocalTimeFormat(getContext()).format(mValue));
        }
        else
        {
            mTimeTV.setText(R.string.set_time);
        }
    }

    public View getTimeTV()
    {
        return mTimeTV;
    }

    public View getDateTV()
    {
        return mDateTV;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The listener is dropped on detach, so a re-attached view needs setOnDateSetListener
        // again.
        mOnDateSetListener = null;
    }
}
