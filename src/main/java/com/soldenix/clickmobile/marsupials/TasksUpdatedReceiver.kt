/*
 * Receives a broadcast and wraps its intent as a collection-synced event. It then hands the
 * updated keys and collection name to a TaskAcknowledgment that this receiver keeps for its
 * lifetime.
 */
package com.soldenix.clickmobile.marsupials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Logs.LogManager

/**
 * A class that implements BroadcastReceiver, and responsible for receiving the jobs updates.
 */
class TasksUpdatedReceiver : BroadcastReceiver() {

    /**
     * Created once per receiver instance, so every broadcast this instance receives goes to the
     * same acknowledgment object.
     */
    val taskAcknowledgment = TaskAcknowledgment()

    /**
     * To receive Intent objects, Override the BroadcastReceiver.onReceive method.
     */
    override fun onReceive(context: Context, intent: Intent) {

        LogManager.getLogManager().WriteLog(
            "TasksUpdatedReceiver",
            LogManager.LogLevel.debug,
            "Task collection synced event triggered")

        val event = CollectionSyncedEvent(intent)
        val collectionName: String = event.collectionName
        val updatedKeys = event.updatedKeys

        taskAcknowledgment.onTaskUpdate(updatedKeys, collectionName)
    }

    companion object {
        private const val TAG = "TasksUpdatedReceiver"
    }
}
