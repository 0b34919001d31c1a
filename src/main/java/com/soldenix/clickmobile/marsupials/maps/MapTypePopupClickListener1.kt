package com.soldenix.clickmobile.marsupials.maps

import android.view.View

class MapTypePopupClickListener1(private val popup: GoogleMapFragment.MapTypePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Selects map-type option 1 in the popup, then records a "Change style" analytics event.
        popup.setSelected(1)
        popup.fragment.analytics(operation = "Change style")
    }
}
