/*
 * Adapts a gateway callback that delivers a DAO array into a resume of a coroutine waiting for two
 * status objects. The pair is filled in index order, element 0 first and element 1 second. A null
 * array, an array of any other size, or an error all resume with (null, null) rather than an
 * exception. The waiting code therefore never fails from here, but it must check both values for
 * null.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class StatusNamesCallback(private val continuation: Continuation<Pair<DAOObject?, DAOObject?>>) :
    ICallback<DAOArray?> {
    override fun onSuccess(data: DAOArray?) {
        // An exact size of 2 is required. An array of 1 or 3 entries gives (null, null) even
        // though some entries exist.
        if (data == null || data.size != 2) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogManager.LogLevel.info,
                "createActivityByStatusChanged: get statuses object to know there names failed, the dao array size is: ${data?.size}, the expected is 2"
            )
            continuation.resume(Pair<DAOObject?, DAOObject?>(null, null))
        } else {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogManager.LogLevel.info,
                "createActivityByStatusChanged: get statuses object to know there names succeeded"
            )
            continuation.resume(Pair(data.get(0), data.get(1)))
        }
    }

    override fun onError(exception: Exception) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.error,
            "createActivityByStatusChanged: get statuses object to know there names failed: $exception"
        )
        // The error is logged and resumed as a normal value, not through resumeWithException, so
        // the caller sees only the null pair.
        continuation.resume(Pair<DAOObject?, DAOObject?>(null, null))
    }
}
