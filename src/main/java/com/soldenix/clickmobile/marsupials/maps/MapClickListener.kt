/*
 * A tap on the map changes the map state and logs a "press" analytics event. Taps while in
 * mFullScreen do nothing here.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class MapClickListener(val loaded: MapLoadedCallback) : GoogleMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng?) {
        if (!loaded.readyCallback.runnable.fragment.mFullScreen) {
            loaded.readyCallback.runnable.fragment.changeMapState(true)
            loaded.readyCallback.runnable.fragment.analyticsMapStateChanged("press")
        }
    }
}
