/*
 * Wraps a platform CalendarView, inflated from a layout, as a toolbar extension that collapses to
 * zero height and expands to the fixed calendar height. User picks and assignments to date both
 * update the view and call the listener's onDateSet, and user picks also send an analytics event.
 * The animation hooks only pass events on to the listener, and detaching removes the view's
 * date-change listener.
 */
package com.soldenix.clickmobile.marsupials.UI.toolbar_extensions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CalendarView

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.analytics.Analytics

import java.util.Calendar

class ToolBarMonthlyCalendarExtension : ToolBarExtension {
    private val calendarView : CalendarView
    private val fixedHeight : Int
    private val listener : ToolBarCalendarExtensionListener?
    var date : Long
        get() = calendarView.date
        set(value) {
            calendarView.date = value
            listener?.onDateSet(value)
        }
    val isToday : Boolean
        get() = TimeUtils.isToday(calendarView.date)

    constructor(ctx: Context, listener : ToolBarCalendarExtensionListener?) : super() {
        // With a null root the inflater drops the layout_ attributes of the layout's top view.
        calendarView = LayoutInflater.from(ctx).inflate(R.layout.toolbar_calendar_extension, null) as CalendarView
        fixedHeight = ctx.resources.getDimension(R.dimen.toolbar_calendar_expanded_height).toInt()
        this.listener = listener

        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val cal = Calendar.getInstance()
            // Only year, month and day are replaced, so the millis keep the current time of day
            // from getInstance; month is zero-based, as CalendarView reports it.
            cal.set(year, month, dayOfMonth)
            val time = cal.timeInMillis
            // The picked time is written back to the view before notifying, so date returns the
            // picked day inside onDateSet.
            calendarView.date = time
            listener?.onDateSet(time)
            Analytics.send("Change Display Date", "", Bundle())
        }
    }

    fun setMinMax(min : Long, max : Long) {
        // Both bounds are epoch milliseconds, like date.
        calendarView.minDate = min
        calendarView.maxDate = max
    }

    override fun getExpandableFixedHeight(): Int {
        return fixedHeight
    }

    override fun getExpandableView(): View {
        return calendarView
    }

    override fun getMinimumHeight(): Int {
        // A zero minimum hides the view fully when collapsed, unlike the weekly strip kept by the
        // expandable variant.
        return 0
    }

    override fun onAttached() {
        super.onAttached()
    }

    override fun onDetached() {
        super.onDetached()
        // After detaching, picks in the view no longer reach onDateSet or analytics.
        calendarView.setOnDateChangeListener(null)
    }

    override fun startAsCollapsed(): Boolean {
        return true
    }

    override fun onCollapseAnimationStart() {
        super.onCollapseAnimationStart()
        listener?.onCollapseAnimationStart()
    }

    override fun onCollapseAnimationEnd() {
        super.onCollapseAnimationEnd()
        listener?.onCollapseAnimationEnd()
    }

    override fun onExpandAnimationEnd() {
        super.onExpandAnimationEnd()
        listener?.onExpandAnimationEnd()
    }

    override fun onExpandAnimationStart() {
        super.onExpandAnimationStart()
        listener?.onExpandAnimationStart()
    }
}
