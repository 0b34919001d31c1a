package com.soldenix.clickmobile.marsupials.activityreport.dialog

/**
 * Period codes are stored as Int constants so they fit in a Bundle, and each value must stay
 * distinct.
 */
private const val DATA_PERIOD_DAILY = 0
private const val DATA_PERIOD_WEEKLY = 1
private const val DATA_PERIOD_MONTHLY = 2

private const val ARG_PERIOD = "period"
private const val ARG_TOTAL_HOURS = "total_hours"
private const val ARG_DATE_STRING = "date_string"
private const val ARG_POSITIVE = "positive"
private const val ARG_NEGATIVE = "negative"
