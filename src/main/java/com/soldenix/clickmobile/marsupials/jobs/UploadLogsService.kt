/*
 * Runs an upload-logs job delivered as an Intent. It rebuilds an UploadLogsJob from the intent,
 * then authenticates, but only when the job's user matches the signed-in user, compared
 * case-insensitively. After that it fetches that user's logs for the job's time range and level
 * and sends them through Network. A successful send moves the job's start time forward and saves
 * the job, while failed authentication parks it as pending. Each step runs inside the previous
 * step's callback, so the order is fixed.
 */
package com.soldenix.clickmobile.marsupials.jobs

import android.app.IntentService
import android.content.Intent

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Logs.CenterLog
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Security.Authentication

import java.util.Date

class UploadLogsService : IntentService(UploadLogsService::class.java.simpleName) {

    companion object {
        const val TAG = "UploadLogsService"
    }


    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // The job starts from its default values and is then filled from the intent by
            // initWith.
            val job = UploadLogsJob()
            job.initWith(intent)
            // A job for a different user is dropped here: nothing is logged and it is not pushed
            // to pending jobs.
            if (Authentication.getInstance().currentUserName.toLowerCase() == job.user.toLowerCase()) {
                Authentication.getInstance().authenticate(false, object : ICallback<Any?> {
                    override fun onSuccess(result: Any?) {
                        // Taken before the query starts; after sending it becomes the job's new
                        // 'from', so the next run starts at this moment rather than when sending
                        // finished.
                        val endLogsTime = System.currentTimeMillis()
                        LogManager.getLogManager().getLogs(job.user, Date(job.from), Date(job.to), job.minLogLevel,
                                object : ICallback<ArrayList<CenterLog>> {
                                    override fun onSuccess(result: ArrayList<CenterLog>) {
                                        // when nothing was found, still send a single log describing the query
                                        if (result.isEmpty()) {
                                            var now: String
                                            try {
                                                // Timestamp for the placeholder log; if the DAO date
                                                // formatting throws, Date.toString supplies a
                                                // fallback so the placeholder is still sent.
                                                now = TimeUtils.convertToDAOObjectDateString(baseContext, System.currentTimeMillis())
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                now = Date(System.currentTimeMillis()).toString()
                                            }
                                            result.add(CenterLog(job.user, LogManager.LogLevel.info, now,
                                                    "Logs count 0, query -> ${job.toString()}", TAG))
                                        }

                                        // The job is saved with the new 'from' right after
                                        // sendLogs is called, so a later run queries from
                                        // endLogsTime onward.
                                        Network().sendLogs(result)
                                        job.from = endLogsTime
                                        job.update()

                                    }

                                    // A failed query only writes an error log; the job is neither
                                    // updated nor pushed to pending, so its 'from' stays
                                    // unchanged.
                                    override fun onError(error: Exception) {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get logs failed, error: ${error.message}, UploadLogsInfo = ${job.toString()}", error.stackTrace)
                                    }
                                })

                    }

                    // Authentication failure defers the job rather than dropping it, and asks the
                    // user to sign in again (the notification cancels the job's alarms first).
                    override fun onError(error: Exception) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "User not logged in, put the job to pending jobs")
                        job.createUnAuthorizedNotification()
                        job.pushToPendingJobs()
                    }

                })

            }
        }
    }
}
