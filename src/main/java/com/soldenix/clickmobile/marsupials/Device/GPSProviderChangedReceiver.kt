/*
 * Turns each broadcast it receives into a GPSChangedEvent that carries the current GPS-provider
 * state, and posts it on the shared Events bus.
 */
package com.soldenix.clickmobile.marsupials.Device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.GPSChangedEvent

class GPSProviderChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val event = GPSChangedEvent()
        // The intent is ignored; a new DeviceInfo reads the state from LocationManager at receive
        // time.
        event.isGpsEnabled = DeviceInfo().isGpsEnabled

        Events.getInstance().post(event)
    }
}
