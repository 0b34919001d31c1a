/*
 * Relays each non-null dismissal broadcast as a NotificationDismissedEvent built from the intent,
 * so listeners on the event bus learn of it. A null intent posts nothing.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NotificationDismissedEvent

class NotificationDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.apply {
            Events.getInstance().post(NotificationDismissedEvent(this))
        }
    }

}
