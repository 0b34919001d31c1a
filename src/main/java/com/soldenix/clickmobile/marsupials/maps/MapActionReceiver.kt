/*
 * Turns two broadcast actions into map operations on the fragment. Each action builds its event
 * from the intent and uses the event's latLng.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.ShowMapRouteClickEvent
import com.soldenix.clickmobile.marsupials.Events.ShowOnMapClickEvent

class MapActionReceiver(val loaded: MapLoadedCallback) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or any action other than these two, is ignored.
        if (intent != null) {
            when {
                intent.action == "showMapRouteClicked" -> {
                    // The route request passes both the event's position and its object to
                    // processRouteToMarker.
                    ShowMapRouteClickEvent(
                        intent).apply {
                        loaded.readyCallback.runnable.fragment.processRouteToMarker(latLng, `object`)
                    }
                }
                intent.action == "showOnMapClicked" -> {
                    ShowOnMapClickEvent(
                        intent).apply {
                        // Show-on-map uses only the position.
                        loaded.readyCallback.runnable.fragment.centerOnMarker(latLng, true)
                    }
                }
            }
        }
    }
}
