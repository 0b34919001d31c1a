/*
 * Turns the callback-based business-object update into a suspend function: the caller suspends
 * until the gateway calls back, the outcome is logged under the ActivityHandler tag, and the
 * caller then resumes with Unit whether the save worked or failed.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun saveCurrentActivity(currentActivity: DAOObject) = suspendCoroutine<Unit> { cont ->
    DataGateway.getInstance().updateBussinessObject(currentActivity, object : ICallback<DAOObject> {
        override fun onSuccess(result: DAOObject?) {
            LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "closeCurrentActivity: save ${currentActivity.key} succeeded")
            cont.resume(Unit)
        }

        // The error is only logged and never rethrown, so callers can't detect a failed save.
        override fun onError(error: Exception?) {
            LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.error, "closeCurrentActivity: save ${currentActivity.key} failed")
            cont.resume(Unit)
        }
    })
}
