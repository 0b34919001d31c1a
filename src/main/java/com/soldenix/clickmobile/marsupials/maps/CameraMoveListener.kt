/*
 * Reacts only to camera moves the user starts with a gesture, and ignores moves made by the API or
 * by the app.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.google.android.gms.maps.GoogleMap

class CameraMoveListener(private val loaded: MapLoadedCallback) : GoogleMap.OnCameraMoveStartedListener {
    override fun onCameraMoveStarted(reason: Int) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            // When GPS is in the disabled state, a pan by the user marks the current-location
            // button selected and shows it. The selected check stops this from running again on
            // later gestures.
            if (loaded.readyCallback.runnable.fragment.isGpsDisabledState()
                    && !loaded.readyCallback.runnable.fragment.currentLocationBtn.isSelected) {
                loaded.readyCallback.runnable.fragment.currentLocationBtn.isSelected = true
                loaded.readyCallback.runnable.fragment.showButton(loaded.readyCallback.runnable.fragment.currentLocationBtn)
            }
        }
    }
}
