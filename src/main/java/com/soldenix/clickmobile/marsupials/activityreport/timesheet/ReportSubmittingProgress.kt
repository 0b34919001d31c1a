/*
 * Marks the start or end of submitting the time sheet for the period from to to. Each call logs
 * the step and posts a TimeSheetSubmissionProgress event. It then records or clears a "Submitting"
 * entry in the given preferences under the key that getProgressKey builds from the same from and
 * to.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import android.content.SharedPreferences

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmissionProgress
import com.soldenix.clickmobile.marsupials.Logs.LogManager

internal fun reportSubmittingProgress(
    inProgress: Boolean,
    from: String,
    to: String,
    error: String?,
    sp: SharedPreferences,
) {
    if (inProgress) {
        LogManager.getLogManager().WriteLog(
            "TimeSheetHandler", LogManager.LogLevel.info,
            "submitting started for time sheet, from: $from, to: $to"
        )
        Events.getInstance().post(TimeSheetSubmissionProgress(true, false, from, error))
        // apply() writes to disk in the background, but later reads through the same
        // SharedPreferences already see the value.
        sp.edit().putString(TimeSheetHandler.getProgressKey(from, to), "Submitting").apply()
    } else {
        LogManager.getLogManager().WriteLog(
            "TimeSheetHandler", LogManager.LogLevel.info,
            "submitting finished for time sheet, from: $from, to: $to"
        )

        Events.getInstance().post(TimeSheetSubmissionProgress(false, true, from, error))
        // The same from and to as the start call are needed, or the "Submitting" entry is never
        // removed.
        sp.edit().remove(TimeSheetHandler.getProgressKey(from, to)).apply()
    }
}
