/*
 * Hosts one date picker at a time, either a monthly CalendarView or a weekly scrolling strip,
 * centered vertically in this layout. setMode throws away the current child, builds the new picker
 * from the stored min/max limits and gives it the remembered selected date. setMinMax stores the
 * limits and then rebuilds through setMode. Each picker reports a chosen date through one of the
 * two callbacks; the callback stores it in selectedDate and passes it to the registered
 * IExpandableCalendarViewListener. No picker is shown until setMode or setMinMax has been called.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.CalendarView
import android.widget.LinearLayout
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import java.util.Calendar

class ExpandableCalendarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes : Int =0) : LinearLayout(ctx, attrs, defStyleAttr, defStyleRes), CalendarView.OnDateChangeListener, IWeeklyCalendarListener {
    /**
     * The picker added as the only child. It is null until setMode runs, so before then the date
     * setter only stores the value.
     */
    private var currentPicker: IDatePicker? = null
    /**
     * Cleared on detach, so selections made after that reach no listener.
     */
    private var listener: IExpandableCalendarViewListener? = null

    /**
     * Limits in milliseconds. DATE_LIMIT_NOT_SET means no limit is passed to the created picker.
     */
    private var _minDate: Long = DATE_LIMIT_NOT_SET
    private var _maxDate: Long = DATE_LIMIT_NOT_SET
    private var _mode = CalendarMode.WEEKLY

    /**
     * Kept across mode switches, because setMode hands it to every newly built picker.
     */
    private var selectedDate: Long = TimeUtils.currentTime


    init {
        doDefaults()
    }

    private fun doDefaults() {
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listener = null
    }

    fun setListener(listener: IExpandableCalendarViewListener) {
        this.listener = listener
    }

    fun setMode(mode: CalendarMode) {
        _mode = mode
        // Each call discards the old picker completely, so limits and mode only change through a
        // rebuild here.
        removeAllViews()

        val picker: IDatePicker = when (mode) {
            CalendarMode.MONTHLY -> createMonthlyCalendar()
            CalendarMode.WEEKLY -> createWeeklyCalendar()
        }
        currentPicker = picker
        addView(picker.getView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Applied after addView, so the new picker opens on the same date the previous one showed.
        currentPicker?.setSelectedDate(selectedDate)
    }

    fun setMinMax(min: Long = DATE_LIMIT_NOT_SET, max: Long = DATE_LIMIT_NOT_SET) {
        _minDate = min
        _maxDate = max
        // A rebuild is needed because the limits are only read when a picker is created.
        setMode(_mode)
    }

    private fun createMonthlyCalendar(): IDatePicker {
        val calendar = MonthlyCalendar(context)
        if(_minDate != DATE_LIMIT_NOT_SET)
            calendar.minDate = _minDate
        if(_maxDate != DATE_LIMIT_NOT_SET)
            calendar.maxDate = _maxDate
        calendar.setOnDateChangeListener(this)
        return calendar
    }

    private fun createWeeklyCalendar(): IDatePicker {
        val calendar = WeeklyCalendar(context)

        // WeeklyCalendar takes its limits as day counts rather than timestamps, so each limit that
        // is set becomes a day difference from the current time.
        val minDays = if (_minDate == DATE_LIMIT_NOT_SET) null else TimeUtils.getDaysDiff(_minDate, TimeUtils.currentTime).toInt()
        val maxDays = if (_maxDate == DATE_LIMIT_NOT_SET) null else TimeUtils.getDaysDiff(_maxDate, TimeUtils.currentTime).toInt()

        // Any unset side falls back to setDaysLimit's default of 100 days.
        if (minDays != null && maxDays != null){
            calendar.setDaysLimit(minDays, maxDays)
        }else if (minDays != null){
            calendar.setDaysLimit(daysHistoryCount = minDays)
        }else if (maxDays != null){
            calendar.setDaysLimit(daysHorizonCount = maxDays)
        }else{
            calendar.setDaysLimit()
        }

        calendar.setListener(this)
        return calendar
    }

    override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        // month is zero-based, as CalendarView reports it. The time-of-day fields keep the current
        // time from getInstance, so picking 5 March at 14:30 yields 5 March 14:30 local time, not
        // midnight.
        c.set(year, month, dayOfMonth)
        selectedDate = c.timeInMillis
        listener?.onDateSelected(c.timeInMillis)
    }

    override fun onWeeklyCalendarDaySelected(date: Long) {
        selectedDate = date
        listener?.onDateSelected(date)
    }

    /**
     * Setting the date also moves the visible picker. Before setMode it is only stored.
     */
    var date: Long
        get() = selectedDate
        set(date) {
            selectedDate = date
            currentPicker?.setSelectedDate(date)
        }

    companion object {
        private const val DATE_LIMIT_NOT_SET = -1L
    }
}
