/*
 * Turns a collection-synced broadcast into a CollectionSyncedEvent and runs
 * fragment.onCollectionSynced on the fragment's workerHandler rather than inside onReceive; if
 * workerHandler is null, the broadcast is dropped.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent

class CollectionSyncedReceiver (private val fragment:BaseCollectionFragment): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler = fragment.workerHandler
        handler?.post { fragment.onCollectionSynced(CollectionSyncedEvent(intent)) }
    }

}
