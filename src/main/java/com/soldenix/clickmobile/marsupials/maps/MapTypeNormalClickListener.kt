/*
 * One of three listeners that differ only in the GoogleMap type constant they pass. The popup's
 * fragment reference records the change after the selection is made.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.view.View
import com.google.android.gms.maps.GoogleMap

class MapTypeNormalClickListener(private val popup: GoogleMapFragment.MapTypePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Selects the normal map type in the popup, then records a "Change style" analytics event.
        popup.setSelected(GoogleMap.MAP_TYPE_NORMAL)
        popup.fragment.analytics(operation = GoogleMapFragment.ANALYTICS_OPERATION_CHANGE_MAP_TYPE)
    }
}
