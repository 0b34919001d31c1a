/*
 * Records the start or end of un-submitting a timesheet range. Each call logs the step, posts a
 * TimeSheetUnSubmissionProgress event carrying from and error, and either sets or clears the
 * progress entry for the range.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import android.content.SharedPreferences

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetUnSubmissionProgress
import com.soldenix.clickmobile.marsupials.Logs.LogManager

internal fun reportUnSubmittingEntry(
    inProgress: Boolean,
    from: String,
    to: String,
    error: String?,
    sp: SharedPreferences
) {
    if (inProgress) {
        LogManager.getLogManager().WriteLog(
            "TimeSheetHandler",
            LogManager.LogLevel.info,
            "un submitting started time sheet, from: $from, to: $to"
        )
        // The event carries only from, not to, so listeners see the start date and not the full
        // range.
        Events.getInstance().post(
            TimeSheetUnSubmissionProgress(
                true,
                false,
                from,
                error
            )
        )

        // isUnSubmitting sees this only when sp is the same preferences that
        // TimeSheetHandler.getSp returns; apply() updates memory at once and writes to disk later.
        sp.edit().putString(TimeSheetHandler.getProgressKey(from, to), "UnSubmitting").apply()
    } else {
        LogManager.getLogManager().WriteLog(
            "TimeSheetHandler",
            LogManager.LogLevel.info,
            "un submitting finished time sheet, from: $from, to: $to"
        )
        Events.getInstance().post(
            TimeSheetUnSubmissionProgress(
                false,
                true,
                from,
                error
            )
        )

        // Removing the key, rather than storing another value, makes both isSubmitting and
        // isUnSubmitting false for the range.
        sp.edit().remove(TimeSheetHandler.getProgressKey(from, to)).apply()
    }
}
