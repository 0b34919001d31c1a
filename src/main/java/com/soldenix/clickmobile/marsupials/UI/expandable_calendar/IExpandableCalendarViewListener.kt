/*
 * Receives the selected timestamp from ExpandableCalendarView, whichever picker mode is active.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

interface IExpandableCalendarViewListener {
    fun onDateSelected(date: Long)
}
