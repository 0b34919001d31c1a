/*
 * Common contract that lets ExpandableCalendarView swap its monthly and weekly pickers.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

import android.view.View

interface IDatePicker
{
    fun setSelectedDate(date: Long)
    fun getView () : View
}
