package com.soldenix.clickmobile.marsupials.Device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent

/**
 * Posts a NetworkChangedEvent on each connectivity broadcast and stores the state as the last
 * network online state, reading the current state fresh instead of trusting the intent's contents.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val event = NetworkChangedEvent()
        event.isOnline = DeviceInfo().isOnline
        // Stored before posting, so listeners that read the last state see the new one.
        ClickMobileApplication.setLastNetworkOnlineState(event.isOnline)

        Events.getInstance().post(event)
    }
}
