/*
 * Posts each received intent as a SettingsChangedTask on the fragment's worker handler. The task
 * gets this receiver so that it can reach the fragment that applies the settings change.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Same pattern as KeyReplacedWorkerReceiver. Broadcasts that arrive while workerHandler is
 * null are lost.
 */
internal class SettingsChangedWorkerReceiver(val fragment: BaseCollectionFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler = fragment.workerHandler
        if (handler != null) {
            handler.post(SettingsChangedTask(this, intent))
        }
    }
}
