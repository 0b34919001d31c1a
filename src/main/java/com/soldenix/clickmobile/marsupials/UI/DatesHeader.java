/*
 * Shows one selected day between previous and next arrows, and tapping the day opens a date
 * picker. The today and tomorrow labels are computed once in init, so they refer to the day the
 * view was created. Optional minimum and maximum dates, with -1 meaning none, hide an arrow at its
 * limit and bound the picker. Changes from the picker or the arrows are reported to the listener
 * as year, zero-based Calendar month and day of month; setDate itself reports nothing.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DatesHeader extends FrameLayout implements View.OnClickListener
{

    private TextView mDateTV;
    /**
     * Epoch milliseconds; stays 0 until setDate is called.
     */
    long mDate;
    long mMinDate = -1;
    long mMaxDate = -1;
    private SimpleDateFormat headerFormatter;
    private String headerToday;
    private String headerTomorrow;
    private String todayFormattedDate;
    private String tomorrowFormattedDate;
    /**
     * Set as a side effect of getHeaderText, so it tracks the last setDate.
     */
    private boolean isToday;

    View mNextDay;
    View mPreviousDay;

    public void setDate(long date)
    {
        mDate = date;
        mDateTV.setText(getHeaderText());
        updatePrevAndNextButtons();
    }

    public void setMinDate(long date)
    {
        mMinDate = date;
        updatePrevAndNextButtons();
    }

    public void setMaxDate(long date)
    {
        mMaxDate = date;
        updatePrevAndNextButtons();
    }

    public DatesHeader(Context context)
    {
        super(context);
        init();
    }

    public DatesHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DatesHeader(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The cast requires TimeUtils to return a SimpleDateFormat; the pattern gains a leading
        // full weekday name, so a local pattern P becomes "EEEE, P".
        headerFormatter = (SimpleDateFormat) TimeUtils.getLocalDateFormat(getContext());
        headerFormatter.applyPattern("EEEE, " + headerFormatter.toPattern());
        Calendar calendar = TimeUtils.getCalendarInstance();
        todayFormattedDate = TimeUtils.getLocalDateFormat(getContext()).format(calendar.getTimeInMillis());
        headerToday = getContext().getString(R.string.today) + ", " + todayFormattedDate;

        // Tomorrow is taken as exactly 24 hours after the creation time.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
        tomorrowFormattedDate = TimeUtils.getLocalDateFormat(getContext()).format(calendar.getTimeInMillis());
        headerTomorrow = getContext().getString(R.string.tomorrow) + ", " + tomorrowFormattedDate;

        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dates_header, this, false);
        mPreviousDay = relativeLayout.findViewById(R.id.previousDay);
        mPreviousDay.setOnClickListener(this);
        mDateTV = (TextView) relativeLayout.findViewById(R.id.date);
        mDateTV.setOnClickListener(this);
        mNextDay = relativeLayout.findViewById(R.id.nextDay);
        mNextDay.setOnClickListener(this);
        // Both arrows start hidden until setDate or a bound update runs updatePrevAndNextButtons.
        setButtonEnabled(mPreviousDay, false);
        setButtonEnabled(mNextDay, false);

        addView(relativeLayout);
    }

    private void setButtonEnabled(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        // INVISIBLE rather than GONE keeps the arrow's space, so the date label does not shift.
        view.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    private String getHeaderText()
    {
        String selectedDayDate = TimeUtils.getLocalDateFormat(getContext()).format(mDate);
        // Days are matched by their formatted text, against labels fixed at init.
        if (todayFormattedDate.equals(selectedDayDate))
        {
            isToday = true;
            return headerToday;
        }
        else if (tomorrowFormattedDate.equals(selectedDayDate))
        {
            isToday = false;
            return headerTomorrow;
        }
        else
        {
            isToday = false;
            return headerFormatter.format(mDate);
        }
    }

    DateHeaderListener mDateHeaderListener;

    public void setDateHeaderListener(DateHeaderListener dateHeaderListener)
    {
        mDateHeaderListener = dateHeaderListener;
    }

    public interface DateHeaderListener
    {
        void onDatePicked(int year, int month, int day);
    }

    private void updatePrevAndNextButtons()
    {
        // Day counts are whole local calendar days from the epoch in the default time zone.
        long dateDays = toLocalDays(mDate);
        // An arrow shows when its bound is absent or at least one whole day away; for example,
        // selected day 19001 and minimum day 19000 differ by 1, so previous shows, while equal
        // days differ by 0 and hide it.
        setButtonEnabled(mPreviousDay, !hasMinDate() || (hasMinDate() && (dateDays - toLocalDays(mMinDate) > 0)));
        setButtonEnabled(mNextDay, !hasMaxDate() || (hasMaxDate() && (toLocalDays(mMaxDate) - dateDays > 0)));
    }

    private static long toLocalDays(long millis)
    {
        // The zone offset at that instant is added before truncating to days, so with a +2 h
        // offset, 23:00 UTC counts as the next local day.
        return TimeUnit.MILLISECONDS.toDays(millis + TimeZone.getDefault().getOffset(millis));
    }

    private boolean hasMinDate()
    {
        return mMinDate != -1;
    }

    private boolean hasMaxDate()
    {
        return mMaxDate != -1;
    }

    DatePickerDialog datePickerDialog;

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.date:
            {
                Calendar current = Calendar.getInstance();
                current.setTimeInMillis(mDate);

                // Any open dialog is dismissed and a new one is built on each tap, so it starts on
                // the current mDate and bounds.
                if (datePickerDialog != null)
                {
                    datePickerDialog.dismiss();
                    datePickerDialog = null;
                }
                datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        postDateChanged(year, month, dayOfMonth);
                        // Calendar.set changes only year, month and day, so the new mDate keeps
                        // the current clock time; the listener is told before setDate runs.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        setDate(calendar.getTimeInMillis());
                    }
                }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                if (hasMinDate())
                {
                    // The picker refuses days outside the configured bounds.
                    datePickerDialog.getDatePicker().setMinDate(mMinDate);
                }
                if (hasMaxDate())
                {
                    datePickerDialog.getDatePicker().setMaxDate(mMaxDate);
                }
                datePickerDialog.show();
                break;
            }
            case R.id.nextDay:
                addDay(1);
                break;
            case R.id.previousDay:
                addDay(-1);
                break;
        }
    }

    private void postDateChanged(int year, int month, int day)
    {
        if (mDateHeaderListener != null)
        {
            mDateHeaderListener.onDatePicked(year, month, day);
        }
    }

    private void addDay(int numOfDays)
    {
        // Moves in fixed 24-hour steps, and the long literals keep the product in long range, so
        // -1 gives mDate minus 86,400,000. The listener is then told the day of the new mDate.
        setDate(mDate + numOfDays * 24L * 60L * 60L * 1000L);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(mDate);
        postDateChanged(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public boolean isToday()
    {
        return isToday;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The listener is dropped on detach and must be set again if the view is re-attached.
        mDateHeaderListener = null;
    }
}
