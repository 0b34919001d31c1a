/*
 * Once the map object is ready, the rest of the setup waits for a loaded callback that fires after
 * the map has finished rendering.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

class MapReadyCallback(val runnable: MapAsyncRunnable) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        map.setOnMapLoadedCallback(MapLoadedCallback(this, map))
    }
}
