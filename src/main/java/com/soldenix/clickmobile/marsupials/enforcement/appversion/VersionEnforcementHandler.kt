/*
 * Compares the running build number from DeviceInfo with a recommended and a minimum build number,
 * and logs which enforcement applies: none, suggest or force. The minimum check only runs once an
 * upgrade is known to be available, so falling below the minimum always yields FORCE.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion

import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Security.Authentication

private val TAG = "VersionEnforcementHandler"

class VersionEnforcementHandler(private val recommended: Int, private val minVersion: Int, private val deviceInfo: DeviceInfo = DeviceInfo(), private val auth: Authentication = Authentication.getInstance()) {

    /**
     * Example: with build 10, recommended 12 and minimum 8, an upgrade is available (10 < 12) but
     * not required (10 >= 8), so the result is SUGGEST. A minimum of 11 would give FORCE.
     */
    fun getEnforcementType(): VersionEnforcementType = when {
        upgradeAvailable() -> when {
            mustUpgrade() ->  {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "AppVersion: VersionEnforcementType- force")
                    VersionEnforcementType.FORCE
            }
            else -> {
                LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "AppVersion: VersionEnforcementType- suggest")
                VersionEnforcementType.SUGGEST
            }
        }
        else -> {
            LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "AppVersion: VersionEnforcementType- none")
            VersionEnforcementType.NONE
        }
    }

    private fun getAppVersion(): Int = deviceInfo.getBuildNumber()

    private fun upgradeAvailable(): Boolean {
        val appVersion = getAppVersion()
        // Falling below either threshold counts, so a minimum set above the recommended build
        // still leads to FORCE. With both thresholds at 0, any build of 0 or more gives NONE.
        return appVersion < recommended || appVersion < minVersion
    }

    private fun mustUpgrade() = getAppVersion() < minVersion
}
