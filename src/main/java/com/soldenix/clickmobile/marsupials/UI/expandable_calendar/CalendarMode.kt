/*
 * Names the two display modes of the expandable calendar, weekly and monthly.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

enum class CalendarMode {
    WEEKLY,
    MONTHLY
}
