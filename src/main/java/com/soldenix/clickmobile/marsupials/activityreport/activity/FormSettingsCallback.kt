/*
 * Turns the callback-based form settings request into a suspend result. Success resumes the
 * waiting coroutine with the settings, and an error resumes it with null after logging.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FormSettingsCallback(private val continuation: Continuation<SettingsForm?>): ICallback<SettingsForm> {

    /**
     * A continuation resumes only once, so each instance can serve only one request.
     */
    override fun onSuccess(result: SettingsForm) {
        LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "get activity form settings succeeded")
        continuation.resume(result)
    }

    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.error, "get activity form settings failed: $error")
        continuation.resume(null)
    }
}
