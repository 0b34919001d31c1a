/*
 * On any broadcast it receives, this asks the map fragment to refresh what it shows for GPS being
 * disabled. The intent is not read.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GpsChangeReceiver(val fragment: GoogleMapFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        fragment.updateGpsDisabledVisibility()
    }
}
