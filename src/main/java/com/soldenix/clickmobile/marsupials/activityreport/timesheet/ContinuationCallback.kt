/*
 * Adapts the callback interface to a coroutine: a success resumes the wrapped continuation with
 * the result, which may be null, and an error resumes it by throwing that exception.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ContinuationCallback(private val continuation: Continuation<DAOObject?>) :
    ICallback<DAOObject> {
    override fun onSuccess(result: DAOObject?) {
        continuation.resume(result)
    }

    override fun onError(error: Exception) {
        continuation.resumeWithException(error)
    }
}
