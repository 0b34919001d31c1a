/*
 * Turns the settings-form callback into a resumed coroutine, which gets the form's mobile key
 * property or null.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class MobileKeyCallback(private val continuation: Continuation<String?>) : ICallback<SettingsForm> {
    override fun onError(exception: Exception?) {
        // An error resumes with null instead of an exception, so the waiting code sees the same
        // result as for a missing property.
        continuation.resume(null)
    }

    override fun onSuccess(result: SettingsForm?) {
        continuation.resume(result?.mobileKeyProperty)
    }
}
