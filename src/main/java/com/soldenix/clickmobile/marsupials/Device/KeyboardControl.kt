package com.soldenix.clickmobile.marsupials.Device

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.soldenix.clickmobile.marsupials.ClickMobileApplication

/**
 * Controls the soft keyboard.
 */
object KeyboardControl {

    /**
     * Hides the soft keyboard from the window the view is attached to.
     */
    @JvmStatic
    fun hide(view: View?) {
        val inputMethodManager = ClickMobileApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The app context is used, so no activity is needed. The view only gives the window token.
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
