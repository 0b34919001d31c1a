/*
 * Converts the GPS mode and same-site radius strings into numeric settings.
 */
package com.soldenix.clickmobile.marsupials.Settings

import java.util.concurrent.TimeUnit

const val GPS_MODE_OFF = 0
const val GPS_MODE_SIMPLE = 1
const val GPS_MODE_OPTIMIZED = 2

class GPSSettings(gpsMode: String, sameSiteRadius: String) {

    /**
     * Only exact matches count, so any other string, such as "gps simple", means off.
     */
    val mode: Int = when (gpsMode) {
        "GPS Simple" -> GPS_MODE_SIMPLE
        "GPS Optimized" -> GPS_MODE_OPTIMIZED
        else -> GPS_MODE_OFF

    }

    /**
     * A radius that is not a whole number, such as "50.5", becomes 0.
     */
    val minDistance: Int = sameSiteRadius.toIntOrNull() ?: 0

    val interval: Long
        get() = TimeUnit.MINUTES.toMillis(3)

    fun isGPSOn(): Boolean = mode != GPS_MODE_OFF
}
