package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Same pattern as BaseCollectionFragmentReceiver4. Broadcasts that arrive while workerHandler is
 * null are lost.
 */
internal class BaseCollectionFragmentReceiver5(val fragment: BaseCollectionFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler = fragment.workerHandler
        if (handler != null) {
            handler.post(BaseCollectionFragmentReceiver5Task(this, intent))
        }
    }
}
