/*
 * Converts dp to pixels and back by the current display density, rounding each result to the
 * nearest whole number.
 */
package com.soldenix.clickmobile.marsupials.Device

import com.soldenix.clickmobile.marsupials.ClickMobileApplication

import kotlin.math.roundToInt

/**
 * Converts between dp and pixels with the display density.
 */
object Units {

    private val density: Float
        get() = ClickMobileApplication.getAppContext().resources.displayMetrics.density

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        // At density 2.75, 10 dp gives 27.5, which rounds to 28 px.
        return (dp * density).roundToInt()
    }

    @JvmStatic
    fun pxToDp(px: Int): Int {
        return (px / density).roundToInt()
    }
}
