/*
 * Finds the running activities through TimeSheetHandler and closes each one through a
 * ReportActivity wrapper. After each close it blocks until saveCurrentActivity finishes for that
 * activity. Activities are handled strictly one at a time, in list order, with each save done
 * before the next close starts.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import kotlinx.coroutines.runBlocking

/**
 * Close the current (running) activities
 */
internal fun closeCurrentActivity() {
    // Get all running activities
    LogManager.getLogManager().WriteLog(
        TAG,
        LogManager.LogLevel.info,
        "closeCurrentActivity: get all running activities"
    )
    val runningMmActivities = TimeSheetHandler.getRunningActivities(null)
    // A null result and an empty list both mean there is nothing to close, so nothing is saved
    // either.
    if (runningMmActivities == null || runningMmActivities.isEmpty()) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "closeCurrentActivity: no running activities"
        )
        return
    }

    // For each running activity close it
    for (mmActivity in runningMmActivities) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "closeCurrentActivity: close activity - $mmActivity"
        )
        val reportActivity = ReportActivity(mmActivity)
        reportActivity.closeActivity()
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "closeCurrentActivity: after close activity - $mmActivity"
        )
        // runBlocking lets this non-suspend function call the suspend save. It holds the current
        // thread until the save completes, and the save starts only after closeActivity has
        // returned.
        runBlocking {
            saveCurrentActivity(mmActivity)
        }
    }
}
