/*
 * Moves broadcast handling off onReceive by posting an ObjectKeyReplacedTask with the intent to
 * the fragment's worker handler. workerHandler is read once into a local before the null check.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Defers handling to the fragment's worker handler. While workerHandler is null, the broadcast is
 * dropped and nothing is queued.
 */
internal class KeyReplacedWorkerReceiver(val fragment: BaseCollectionFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler = fragment.workerHandler
        if (handler != null) {
            handler.post(ObjectKeyReplacedTask(fragment, intent))
        }
    }
}
