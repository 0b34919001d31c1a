/*
 * Completes the suspended save started by ObjectSaver once the gateway answers, and writes the
 * outcome to the ActivityHandler log. Both paths resume with Unit, so the waiting coroutine cannot
 * tell success from failure.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class SaveObjectCallback(private val continuation: Continuation<Unit>): ICallback<DAOObject> {

    override fun onSuccess(result: DAOObject) {
        LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createAutomaticActivity: save object succeeded")
        // A second resume would throw, so the gateway must answer each save exactly once.
        continuation.resume(Unit)
    }

    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.error, "createAutomaticActivity: save object failed: $error")
        // Failure is only logged.
        continuation.resume(Unit)
    }
}
