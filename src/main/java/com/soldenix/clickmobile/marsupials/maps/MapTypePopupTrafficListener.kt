/*
 * Copies the popup's traffic toggle into the map's traffic layer and into the fragment's
 * isShowingTraffic flag.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.widget.CompoundButton

class MapTypePopupTrafficListener(val popup: GoogleMapFragment.MapTypePopup) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The flag is still updated when googleMap is null.
        popup.fragment.googleMap?.isTrafficEnabled = isChecked
        popup.fragment.isShowingTraffic = isChecked
        // Analytics are logged only when traffic is switched on.
        if (popup.fragment.isShowingTraffic) {
            popup.fragment.analytics(operation = GoogleMapFragment.ANALYTICS_OPERATION_SHOW_TRAFFIC)
        }
    }
}
