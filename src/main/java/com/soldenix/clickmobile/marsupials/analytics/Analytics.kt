package com.soldenix.clickmobile.marsupials.analytics

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.Logs.LogManager

/**
 *
 * This class responsible for sending analytics events to analytics service.
 */
object Analytics {
    const val TAG = "Analytics"

    /**
     * Providers are kept in the order added; every send call fans out to each one in that order.
     * Duplicates are allowed, so adding the same name twice sends each event twice.
     */
    private val analyticsProviders = ArrayList<IAnalyticsProvider>(0)

    const val PROPERTY_KEY_STRINGS: String = "Strings"
    const val PROPERTY_KEY_BOOLEAN: String = "Boolean"
    const val PROPERTY_KEY_NUMERIC: String = "Numeric"
    const val PROPERTY_KEY_DATE: String = "Date"
    const val PROPERTY_KEY_LISTS: String = "Lists"

    /**
     * Remove all analytics providers
     */
    fun clearProviders() {
        // Each provider is disabled before the list is emptied so its handle is released, not just
        // dropped from the list.
        for (provider in this.analyticsProviders) {
            provider.disable()
        }

        this.analyticsProviders.clear()
    }

    /**
     * Add provider by name and key
     * @param key: provider key
     * @param name: provider name
     */
    fun addProvider(name: String, key: String) {
        // Only "MP" and the Google provider name are recognised; any other name is ignored without
        // error and adds nothing.
        val provider: IAnalyticsProvider? = when (name) {
            "MP" -> {
                MixPanelAnalyticsProvider()
            }
            GoogleAnalyticsProvider.NAME -> {
                GoogleAnalyticsProvider()
            }
            else -> {
                null
            }
        }
        if (provider != null) {
            // init runs before the provider is listed, so it is never reached by send before it
            // has its key.
            provider.init(key)
            this.analyticsProviders.add(provider)
        }
    }

    /**
     * Send analytics event.
     * @param eventName: event name
     * @param message: message
     * @param parameters: parmeters as bundle
     */
    fun send(eventName: String, message: String, parameters: Bundle) {
        // One try wraps the whole fan-out, so an exception from one provider skips the providers
        // after it and the debug log line.
        try {
            for (provider in this.analyticsProviders) {
                provider.send(eventName, message, parameters)
            }

            // for logging
            val bundlePairsStringBuilder: StringBuilder = StringBuilder()
            for (key in parameters.keySet()) {
                // Bundle.get is used to render any value type; a null value prints as "null".
                bundlePairsStringBuilder.append("[key: " + key + ", value: " + parameters.get(key) + "]")
            }

            //extract all key:value pairs into one string for logging
            val text = """
                    "Analytic sent, eventName: $eventName, message: $message, parameters: ${bundlePairsStringBuilder}"
                    """
            LogManager.getLogManager().WriteLog(
                TAG,
                LogManager.LogLevel.debug,
                text
            )

            // The builder is local, so clearing it here has no effect beyond this call.
            bundlePairsStringBuilder.setLength(0) //clear builder
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Send Meteric analytics event.
     */

    fun send(
        eventName: String,
        message: String,
        parameters: Bundle,
        eventProperties: Bundle,
        superProperties: Bundle,
        userProperties: Bundle
    ) {
        // Same fan-out and failure rule as the shorter send; only the parameters bundle is logged,
        // not the three property bundles.
        try {
            // send Analytic event

            for (provider in this.analyticsProviders) {
                provider.send(
                    eventName,
                    message,
                    parameters,
                    eventProperties,
                    superProperties,
                    userProperties
                )
            }

            // extract the event parameters to string
            val bundlePairsStringBuilder: StringBuilder = StringBuilder()
            for (key in parameters.keySet()) {
                bundlePairsStringBuilder.append("[key: " + key + ", value: " + parameters.get(key) + "]")
            }

            //extract all key:value pairs into one string for logging
            val text = """
                    "Analytic sent, eventName: $eventName, message: $message, parameters: $bundlePairsStringBuilder"
                    """


            LogManager.getLogManager().WriteLog(
                TAG,
                LogManager.LogLevel.debug,
                text
            )


            bundlePairsStringBuilder.setLength(0) //clear builder

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
