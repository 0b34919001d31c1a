/*
 * Turns the callback-based network submit or unsubmit of a timesheet into one suspend call that
 * returns a success flag with the error, if any. Before the request it reports the entry with a
 * first argument of true. When the callback fires, sendResult reports it again with false and the
 * derived error message. On success sendResult also changes the timesheet status, and only then is
 * the coroutine resumed. The network layer must invoke exactly one callback method exactly once,
 * since a second resume of the continuation throws.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import android.content.SharedPreferences

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.activityreport.submit.SubmitFailed
import com.soldenix.clickmobile.marsupials.activityreport.submit.UnSubmitFailed

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the callback fires, then yields Pair(true, null) on success or Pair(false, error)
 * on failure; the error is never thrown to the caller.
 */
internal suspend fun TimeSheetHandler.submitOrUnSubmit(submit: Boolean, timeSheetDao: DAOObject, timeFrameActivities: DAOArray): Pair<Boolean, Exception?> {
    // Read once before suspending so the start report and the finish report use the same
    // preferences.
    val sp: SharedPreferences = getSp()

    return suspendCoroutine { continuation ->
        val callback = object: ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject) {
                // sendResult runs before resume, so the status change and the report are done by
                // the time the caller continues.
                sendResult(null)
                continuation.resume(Pair(true, null))
            }

            override fun onError(error: Exception) {
                sendResult(error)
                continuation.resume(Pair(false, error))
            }

            // Updates the status on success and records the finished (un)submit entry with its error message
            private fun sendResult(exception: Exception?) {
                // Success gives a null message; a failure uses the exception's own msg for either
                // failure type regardless of the submit flag, and any other exception gets the
                // default localized string.
                val errorMsg: String? = when (exception) {
                    null -> {
                        changeTimeSheetStatus(if (submit) "Submitted" else "Open", timeSheetDao)
                        null
                    }
                    is SubmitFailed -> exception.msg
                    is UnSubmitFailed -> exception.msg
                    else -> ClickMobileApplication.getAppContext().getString(R.string.default_error_msg)
                }

                if (submit) {
                    // A missing start or finish value is reported as "UNKNOWN" rather than failing
                    // the report.
                    reportSubmittingProgress(false, timeSheetDao.GetPropertyValue("StartTime_SO") as String? ?: "UNKNOWN",
                            timeSheetDao.GetPropertyValue("FinishTime_SO") as String? ?: "UNKNOWN", errorMsg, sp)
                } else {
                    reportUnSubmittingEntry(false, timeSheetDao.GetPropertyValue("StartTime_SO") as String? ?: "UNKNOWN",
                            timeSheetDao.GetPropertyValue("FinishTime_SO") as String? ?: "UNKNOWN", errorMsg, sp)
                }
            }
        }

        if (submit) {
            // The true flag with a null error marks the entry as begun, before the request is
            // sent.
            reportSubmittingProgress(true, timeSheetDao.GetPropertyValue("StartTime_SO") as String? ?: "UNKNOWN",
                    timeSheetDao.GetPropertyValue("FinishTime_SO") as String? ?: "UNKNOWN", null, sp)

            network.submitTimeSheet(timeSheetDao, timeFrameActivities, callback)
        } else {
            reportUnSubmittingEntry(true, timeSheetDao.GetPropertyValue("StartTime_SO") as String? ?: "UNKNOWN",
                    timeSheetDao.GetPropertyValue("FinishTime_SO") as String? ?: "UNKNOWN", null, sp)

            network.unSubmitTimeSheet(timeSheetDao, callback)
        }
    }
}
