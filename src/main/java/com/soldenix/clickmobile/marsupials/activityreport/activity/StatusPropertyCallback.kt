/*
 * Resolves which property holds an object's status. From the delivered settings group, it looks up
 * the entry named after the collection of the StatusChangedActivity's task, then resumes the
 * waiting continuation with that entry's status property name. A null settings group, a missing
 * entry or an error all resume with null and never an exception.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class StatusPropertyCallback(
    private val continuation: Continuation<String?>,
    private val createActivityByStatusChangedTask: StatusChangedActivity
) : ICallback<SettingsGroup?> {
    override fun onSuccess(settingsGroup: SettingsGroup?) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "createActivityByStatusChanged: get module settings to know what the status property is succeeded"
        )
        // The null-safe chain means that no settings group, or no entry under the collection name,
        // gives a null status and so a null property.
        val status =
            settingsGroup?.getSettingsByName(createActivityByStatusChangedTask.task.GetCollectionName())
        val property: String? = status?.propertyStatusProperty
        continuation.resume(property)
    }

    override fun onError(exception: Exception) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.error,
            "createActivityByStatusChanged: get module settings to know what the status property is failed: $exception"
        )
        // A failure resumes with null, the same result as a missing setting, so the caller cannot
        // tell the two cases apart.
        continuation.resume(null)
    }
}
