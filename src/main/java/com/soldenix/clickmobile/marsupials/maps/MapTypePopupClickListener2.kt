package com.soldenix.clickmobile.marsupials.maps

import android.view.View

class MapTypePopupClickListener2(val popup: GoogleMapFragment.MapTypePopup) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Selects option 3 even though this is listener 2; the numbering of the classes and of the
        // options does not match.
        popup.setSelected(3)
        popup.fragment.analytics(operation = "Change style")
    }
}
