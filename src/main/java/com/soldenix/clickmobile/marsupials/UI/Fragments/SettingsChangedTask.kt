/*
 * Wraps a received intent so it can be posted as a Runnable. When run, it builds a
 * SettingsChangedEvent from that intent and passes it to the receiver's fragment.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent

/**
 * Runs on the workerHandler's looper, not in onReceive. onSettingsChanged is therefore called on
 * that thread.
 */
internal class SettingsChangedTask(private val receiver: SettingsChangedWorkerReceiver, private val intent: Intent) :
    Runnable {
    override fun run() {
        val event = SettingsChangedEvent(intent)
        receiver.fragment.onSettingsChanged(event)
    }
}
