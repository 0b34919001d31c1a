/*
 * Stores the received activity report settings in ActivityHandler's shared aSettings field. On
 * failure it only logs the message at debug level, which leaves the field unchanged.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings

class InitSettingsCallback : ICallback<ActivityReportSettings> {
    override fun onSuccess(result: ActivityReportSettings) {
        ActivityHandler.aSettings = result
    }

    override fun onError(e: Exception?) {
        LogManager.getLogManager()
            .WriteLog(
                TAG,
                LogManager.LogLevel.debug,
                e?.message
            )
    }
}
