/*
 * Adapts the platform CalendarView to IDatePicker. Selecting a date calls setDate, and the view
 * itself is the one added to the layout.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CalendarView

class MonthlyCalendar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CalendarView(ctx, attrs, defStyleAttr), IDatePicker {
    override fun setSelectedDate(date: Long) {
        setDate(date)
    }

    override fun getView(): View {
        return this
    }
}
