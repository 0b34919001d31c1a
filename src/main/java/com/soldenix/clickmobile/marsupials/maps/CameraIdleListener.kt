/*
 * When the camera stops moving, this tells the fragment's cluster manager and then refreshes the
 * visibility of the route-info markers and their texts.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.google.android.gms.maps.GoogleMap

class CameraIdleListener(private val loaded: MapLoadedCallback) : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        loaded.readyCallback.runnable.fragment.mClusterManager?.onCameraIdle()
        loaded.readyCallback.runnable.fragment.handleRouteInfoMarkerVisibility()
        // The text visibility is applied to one new list that joins mInfoMarkers with the route
        // texts returned by the call before.
        val routeTexts = loaded.readyCallback.runnable.fragment.handleRouteInfoMarkerTextVisibility()
        loaded.readyCallback.runnable.fragment.handleTextVisibility(
                ArrayList(loaded.readyCallback.runnable.fragment.mInfoMarkers + routeTexts)
        )
    }
}
