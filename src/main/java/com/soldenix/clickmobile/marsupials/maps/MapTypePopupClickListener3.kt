package com.soldenix.clickmobile.marsupials.maps

import android.view.View

class MapTypePopupClickListener3(val popup: GoogleMapFragment.MapTypePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Selects option 2 even though this is listener 3.
        popup.setSelected(2)
        popup.fragment.analytics(operation = "Change style")
    }
}
