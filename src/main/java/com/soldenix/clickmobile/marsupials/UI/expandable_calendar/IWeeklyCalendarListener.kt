/*
 * Lets WeeklyCalendar pass a chosen day's timestamp up to ExpandableCalendarView.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

interface IWeeklyCalendarListener {
    fun onWeeklyCalendarDaySelected(date: Long)
}
