/*
 * Provider that asks Network for app version JSON, reads "MUST" as the minimum build and "SHOULD"
 * as the recommended build, and hands the listener a handler built from them. Network errors are
 * logged and passed to listener.onError unchanged. Fields that are missing or malformed never
 * surface as errors; they fall back to 0.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion.impl

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.enforcement.appversion.IVersionEnforcementProvider
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementHandler

import org.json.JSONObject

private val TAG = "ServerProvider"

private const val MUST = "MUST"
private const val RECOMMENDED = "SHOULD"
private const val DEF_MUST = 0
private const val DEF_RECOMMENDED = 0

class ServerProvider : IVersionEnforcementProvider {

    override fun getHandler(listener: ICallback<VersionEnforcementHandler>) {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "get handler executed")
        Network().getAppVersionInfo(object : ICallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                val must = getMust(result)
                val recommended = getRecommended(result)

                LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "AppVersion: minVersion- $must, recommendedBuild- $recommended")
                // The recommended build comes first here, matching the handler's constructor
                // order.
                listener.onSuccess(VersionEnforcementHandler(recommended, must))
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Get app version info failed: $error")
                listener.onError(error)
            }

        })
    }

    /**
     * The value is read as a string and then parsed, so both "42" and 42 give 42. A value that is
     * missing or not a whole number, such as "4.2", gives 0, and then no upgrade is suggested.
     */
    private fun getRecommended(jsonObject: JSONObject) =
            try {
                if (jsonObject.has(RECOMMENDED)) {
                    jsonObject.getString(RECOMMENDED).toInt()
                } else {
                    DEF_RECOMMENDED
                }
            } catch (e: Exception) {
                DEF_RECOMMENDED
            }

    /**
     * Same rules as for the recommended build: a value that is missing or cannot be parsed gives
     * 0, so an upgrade is never forced.
     */
    private fun getMust(jsonObject: JSONObject) =
            try {
                if (jsonObject.has(MUST)) {
                    jsonObject.getString(MUST).toInt()
                } else {
                    DEF_MUST
                }
            } catch (e: Exception) {
                DEF_MUST
            }
}
