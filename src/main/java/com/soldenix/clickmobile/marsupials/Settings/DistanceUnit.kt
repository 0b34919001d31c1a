/*
 * Lists the distance units, with names from string resources, a formatting method and a default
 * chosen by locale.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import java.util.Locale

enum class DistanceUnit(stringResId: Int) {
    KM(R.string.km),
    MI(R.string.mi);

    /**
     * The name is resolved when the enum is first used, so the application context must be
     * available by then.
     */
    val localizedName: String = ClickMobileApplication.getAppContext().getString(stringResId)

    fun format(value: Double): String {
        // The value gets one decimal place in the default locale, so 12.345 formats as "12.3"
        // followed by the name.
        return String.format("%.1f $localizedName", value)
    }

    companion object {
        private const val LIBERIA = "lr"
        private const val MYANMAR = "mm"
        fun byLocale(): DistanceUnit {
            val userLocaleCountry = Locale.getDefault().country.lowercase()
            val uSLocaleCountry = Locale.US.country.lowercase()
            // The US, Liberia and Myanmar country codes give miles; any other country gives
            // kilometres.
            return if (userLocaleCountry == uSLocaleCountry
                    || userLocaleCountry == LIBERIA
                    || userLocaleCountry == MYANMAR) {
                MI
            } else {
                KM
            }
        }
    }
}
