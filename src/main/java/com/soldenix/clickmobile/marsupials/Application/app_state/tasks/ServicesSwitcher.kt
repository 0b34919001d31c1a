/*
 * Starts or stops periodic sync and location tracking as the app changes foreground state, driven
 * by the runInBg flag of the synchronization settings. Both paths act only when a user is signed
 * in, and both fetch the settings through a callback, so every decision is made inside onSuccess
 * or onError. Backgrounding stops the services when runInBg is off or the settings can't be read.
 * Foregrounding restarts them only when runInBg is off, which is the case in which they were
 * stopped.
 */
package com.soldenix.clickmobile.marsupials.Application.app_state.tasks

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.SynchronizationSettings

private const val TAG = "ServicesSwitcher"

class ServicesSwitcher : IAppLifecycleTask {
    override fun onForeground() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                "application returned from background, check if we need to start services")

        // With no signed-in user, nothing is fetched and no service is started.
        if (Authentication.getInstance().hasCurrentUser()) {
            BusinessSettings.getInstance().getSynchronizationSettings(object : ICallback<SynchronizationSettings> {
                override fun onSuccess(result: SynchronizationSettings) {
                    val runInBg = result.runInBg
                    // Login is read again inside the callback, so services start only if a user is
                    // still signed in when the settings arrive.
                    val isLoggedIn = Authentication.getInstance().hasCurrentUser()

                    // With runInBg on, onBackground left the services running, so there is nothing
                    // to restart.
                    if (!runInBg && isLoggedIn) {
                        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                                "application returned from background, check if we need to start services")
                        ClickMobileApplication.startPeriodicSync()
                        val dInfo = DeviceInfo()
                        // Periodic sync starts whenever this branch runs, but location tracking
                        // also needs location access.
                        if (dInfo.hasLocationAccess()) {
                            ClickMobileApplication.startLocationTracking()
                        }
                    }
                }

                // A failure here only logs, so the services stay in whatever state backgrounding
                // left them.
                override fun onError(error: Exception) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error,
                            "getSynchronizationSettings failed: ${error.message}")
                }
            })
        }
    }

    override fun onBackground() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                "application moved to background, check run in the background configuration")


        if (Authentication.getInstance().hasCurrentUser()) {
            BusinessSettings.getInstance().getSynchronizationSettings(object : ICallback<SynchronizationSettings> {
                override fun onSuccess(result: SynchronizationSettings) {
                    val runInBg = result.runInBg
                    if (runInBg) {
                        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                                "run in the background is on")
                    } else {
                        LogManager.getLogManager().WriteLog(TAG, LogLevel.info,
                                "run in the background is off, stop services")
                        // Location tracking is stopped before periodic sync, and the error path
                        // below uses the same order.
                        ClickMobileApplication.stopLocationTracking()
                        ClickMobileApplication.stopPeriodicSync()
                    }

                }

                // If the settings can't be read, services are stopped as if runInBg were off.
                override fun onError(error: Exception) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error,
                            "getSynchronizationSettings failed:, stop services, error: ${error.message}")
                    ClickMobileApplication.stopLocationTracking()
                    ClickMobileApplication.stopPeriodicSync()
                }
            })
        }
    }
}
