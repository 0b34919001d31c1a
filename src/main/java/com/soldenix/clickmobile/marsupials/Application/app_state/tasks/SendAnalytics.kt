/*
 * Logs each foreground or background transition and sends a matching analytics event, passing an
 * empty string and Bundle.EMPTY as the other arguments.
 */
package com.soldenix.clickmobile.marsupials.Application.app_state.tasks

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.analytics.Analytics

private const val TAG = "SendAnalytics"

class SendAnalytics : IAppLifecycleTask {
    override fun onForeground() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                "send analytics, app state: foreground")
        // The event name is the only thing that tells the two transitions apart; onBackground
        // sends the same call with a different name.
        Analytics.send("Moving To Foreground", "", Bundle.EMPTY)
    }

    override fun onBackground() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                "send analytics, app state: background")
        Analytics.send("Moving To Background", "", Bundle.EMPTY)
    }

}
