package com.soldenix.clickmobile.marsupials.Settings

import android.content.Context
import com.soldenix.clickmobile.marsupials.ClickMobileApplication

object AppSettings {
    /**
     * Read fresh on each access, so a change in the settings screen applies at once.
     */
    val distanceUnit: DistanceUnit
        get() {
            val appCtx = ClickMobileApplication.getAppContext()
            val sp = appCtx.getSharedPreferences("SettingsFragment", Context.MODE_PRIVATE)
            val key = sp.getString("distance_unit", null)
            return if (key != null) {
                // A stored index that isn't a number or is out of range, such as "5", falls back
                // to the locale default.
                try {
                    DistanceUnit.values()[key.toInt()]
                } catch (e: Exception) {
                    DistanceUnit.byLocale()
                }
            } else DistanceUnit.byLocale()
        }

    /**
     * In metres: a user this close to a task is already there, so no route is drawn to it.
     */
    const val closestLocationRadius: Int = 100
}
