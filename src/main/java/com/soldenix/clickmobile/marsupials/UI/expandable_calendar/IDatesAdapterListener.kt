/*
 * Callback through which a dates adapter reports a chosen day to WeeklyCalendar.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

interface IDatesAdapterListener {
    fun onDaySelected(date: Long)
}
