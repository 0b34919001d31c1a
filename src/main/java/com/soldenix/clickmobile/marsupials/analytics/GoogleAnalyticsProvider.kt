package com.soldenix.clickmobile.marsupials.analytics

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

/**
 * This class is responsible for sending analytics events to google analytics server.
 */
class GoogleAnalyticsProvider: IAnalyticsProvider {
    /**
     * Stays null when init fails or after disable, and send then does nothing.
     */
    private var tracker: Tracker? = null

    /**
     * Initialize tracker
     * @param key: provider key
     */
    override fun init(key: String) {
        try {
            // A failure here is logged rather than thrown, so addProvider still lists this
            // provider, which then sends nothing.
            tracker = GoogleAnalytics.getInstance(ClickMobileApplication.getAppContext()).newTracker(key)
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                    "create tracker failed, error: ${e.message}")
        }
    }

    /**
     * Disable / dispose provider
     */
    override fun disable() {
        // Dropping the tracker turns every later send into a no-op; init must be called again to
        // resume.
        this.tracker = null
    }

    /**
     * Send event.
     * @param eventName event name
     * @param message: message
     * @param parameters: parameters as bundle
     */
    override fun send(eventName: String, message: String, parameters: Bundle) {
        // Only the event name and tenant are sent; message and parameters are not used. The label
        // is null when no user is signed in.
        this.tracker?.apply {
            this.send(
                HitBuilders.EventBuilder()
                        .setLabel(Authentication.getInstance()?.currentUser?.tenantName)
                        .setAction(eventName)
                        .setCategory(CATEGORY)
                        .build()
            )
        }
    }

    /**
     * The metric overload is accepted but sends nothing from this provider.
     */
    override fun send(
        eventName: String,
        message: String,
        parameters: Bundle,
        eventProperties: Bundle,
        superProperties: Bundle,
        userProperties: Bundle
    ) {
        // nothing to do for now
    }

    companion object {
        const val TAG = "GoogleAnalyticsProvider"
        const val CATEGORY = "Mobile Native"
        const val NAME: String = "GA"
    }
}
