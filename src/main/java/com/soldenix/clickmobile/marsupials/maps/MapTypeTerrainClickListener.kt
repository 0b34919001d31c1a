/*
 * Marks the terrain map type as selected in the popup, then reports the same map type change
 * operation through the popup's fragment.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.view.View
import com.google.android.gms.maps.GoogleMap

class MapTypeTerrainClickListener(val popup: GoogleMapFragment.MapTypePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        popup.setSelected(GoogleMap.MAP_TYPE_TERRAIN)
        popup.fragment.analytics(operation = GoogleMapFragment.ANALYTICS_OPERATION_CHANGE_MAP_TYPE)
    }
}
