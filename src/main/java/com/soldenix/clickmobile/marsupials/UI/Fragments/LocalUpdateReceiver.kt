/*
 * Posts fragment.onLocalUpdate with a LocalUpdateEvent built from the intent onto the fragment's
 * workerHandler; if workerHandler is null, the broadcast is ignored.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.LocalUpdateEvent

class LocalUpdateReceiver (private val fragment:BaseCollectionFragment): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler = fragment.workerHandler
        handler?.post { fragment.onLocalUpdate(LocalUpdateEvent(intent)) }
    }

}
