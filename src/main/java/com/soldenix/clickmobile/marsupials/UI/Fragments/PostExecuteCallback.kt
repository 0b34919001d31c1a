/*
 * Sends the task-status color settings result to the async task's post step, so the post step runs
 * whether loading succeeds or fails.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus

class PostExecuteCallback internal constructor(private val async: SingleCollectionFragment.GetModuleSettingsAsync) : ICallback<SettingsTaskStatus> {
    override fun onSuccess(result: SettingsTaskStatus) {
        async.post(result)
    }

    override fun onError(error: Exception?) {
        LogManager.getLogManager().WriteLog(async.fragment.TAG, LogManager.LogLevel.error,
                "getTaskStatusColorSettings error: " + error?.message)
        // After logging, a new default SettingsTaskStatus is posted; a null error makes the logged
        // message end in "null".
        async.post(SettingsTaskStatus())
    }

}
