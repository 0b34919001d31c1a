package com.soldenix.clickmobile.marsupials.analytics

import android.os.Bundle

import org.json.JSONException

/**
 * Interface for all analytics services providers
 */
interface IAnalyticsProvider {
    /**
     * Initiate provider instance by unique key (google tracking key etc.)
     * @param key provider key
     */
    fun init(key: String)

    /**
     * Disable and dispose provider
     */
    fun disable()

    /**
     * Send google analytics or mixpanel analytics
     */
    @Throws(JSONException::class)
    fun send(eventName: String, message: String, parameters: Bundle)

    /**
     * Send Metric analytics
     */

    @Throws(JSONException::class)
    fun send(
        eventName: String, message: String, parameters: Bundle,
        eventProperties: Bundle, superProperties: Bundle, userProperties: Bundle
    )
}
