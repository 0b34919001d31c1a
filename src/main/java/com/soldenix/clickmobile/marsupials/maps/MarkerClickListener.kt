package com.soldenix.clickmobile.marsupials.maps

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerClickListener(val loaded: MapLoadedCallback) : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker?): Boolean {
        // Only markers with a positive z-index go to the cluster manager; the click is always consumed
        if (marker?.zIndex!! > 0) {
            loaded.readyCallback.runnable.fragment.mClusterManager?.onMarkerClick(marker)
        }
        return true
    }
}
