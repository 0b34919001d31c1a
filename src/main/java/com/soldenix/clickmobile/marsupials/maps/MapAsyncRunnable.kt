/*
 * Requests the fragment's map asynchronously, which starts the ready-then-loaded callback chain.
 */
package com.soldenix.clickmobile.marsupials.maps

class MapAsyncRunnable(val fragment: GoogleMapFragment) : Runnable {
    override fun run() {
        fragment.getMapAsync(MapReadyCallback(this))
    }
}
