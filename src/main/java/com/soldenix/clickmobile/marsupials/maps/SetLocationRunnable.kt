package com.soldenix.clickmobile.marsupials.maps

import com.soldenix.clickmobile.marsupials.location.LocationUnit

/**
 * The user's new location: while the current-location button is selected, the map follows the user
 * at the current zoom (18, as centerMyLocation uses, when the map has none yet).
 */
internal class SetLocationRunnable(private val fragment: GoogleMapFragment, private val location: LocationUnit) : Runnable {
    override fun run() {
        if (fragment.currentLocationBtn.isSelected) {
            fragment.center(location, fragment.getCurrentZoom() ?: 18f, true)
        }
    }
}
