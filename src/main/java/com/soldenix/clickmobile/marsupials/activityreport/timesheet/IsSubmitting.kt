/*
 * True only when this range's stored progress value is "Submitting"; a missing entry gives false.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

internal fun isSubmitting(from: String, to : String) : Boolean {
    return TimeSheetHandler.getSp().getString(TimeSheetHandler.getProgressKey(from, to), null) == "Submitting"
}
