/*
 * Provider that builds the handler from integers saved in the default shared preferences under the
 * "minimum" and "latest" keys. The saved latest build is passed as the recommended threshold. It
 * answers the listener synchronously and never calls onError.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion.impl

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.enforcement.appversion.IVersionEnforcementProvider
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementHandler

/**
 * Key names shared with the preference check that decides whether this provider is used at all.
 */
const val KEY_MOCK_MINIMUM = "minimum"
const val KEY_MOCK_LATEST = "latest"

class MockImpl : IVersionEnforcementProvider {

    companion object {
        const val TAG = "MockImpl"
    }

    override fun getHandler(listener: ICallback<VersionEnforcementHandler>) {
        // A key that was never saved reads as 0, so that threshold never triggers for a build
        // number of 0 or more.
        val minVersion = getSp().getInt(KEY_MOCK_MINIMUM, 0)
        val latestBuild = getSp().getInt(KEY_MOCK_LATEST, 0)

        LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "AppVersion: minVersion- $minVersion, latestBuild- $latestBuild")
        listener.onSuccess(VersionEnforcementHandler(latestBuild, minVersion))
    }

    private fun getSp(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())

}
