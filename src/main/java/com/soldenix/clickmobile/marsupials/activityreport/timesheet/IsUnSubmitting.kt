/*
 * True only when this range's stored progress value is "UnSubmitting"; it shares the same key as
 * isSubmitting, so the two can never both be true.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

internal fun isUnSubmitting(from: String, to: String) : Boolean {
    return TimeSheetHandler.getSp().getString(TimeSheetHandler.getProgressKey(from, to), null) == "UnSubmitting"
}
