/*
 * Turns the gateway's callback interface into a coroutine result. Each callback path logs at info,
 * warning or error level, then resumes the waiting continuation once with either the found object
 * or null.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Internal log tag that InitSettingsCallback also writes under.
 */
internal const val TAG = "ActivityHandler"

/**
 * GetTypeKey callback
 *
 * @property continuation Continuation<DAOObject?>
 */
class GetTypeKeyCallback(private val continuation: Continuation<DAOObject?>) :
    ICallback<DAOObject> {

    override fun onSuccess(result: DAOObject?) {
        // if all was fine
        if (result != null) {
            LogManager.getLogManager()
                .WriteLog(
                    TAG,
                    LogManager.LogLevel.info,
                    "getTypeKey succeeded"
                )
            continuation.resume(result)
        } else {
            LogManager.getLogManager()
                .WriteLog(
                    TAG,
                    LogManager.LogLevel.warning,
                    "getTypeKey query succeeded by the returned object is null"
                )
            // A null result resumes with null, the same value the error path gives, so callers
            // cannot tell the two cases apart.
            continuation.resume(null)
        }
    }

    override fun onError(error: Exception) {
        LogManager.getLogManager()
            .WriteLog(
                TAG,
                LogManager.LogLevel.error,
                "getTypeKey failed: $error"
            )
        // The error is not rethrown into the coroutine, so the caller gets null instead of an
        // exception.
        continuation.resume(null)
    }
}
