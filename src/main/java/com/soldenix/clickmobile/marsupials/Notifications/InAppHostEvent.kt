/*
 * Wraps an InAppHostOperation in an event that converts to and from an Intent. The operation's
 * ordinal is stored under KEY_OPERATION.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.IEvent

class InAppHostEvent : IEvent {
    companion object {
        const val KEY_OPERATION = "operation"
    }

    lateinit var operation: InAppHostOperation

    constructor() {
        operation = InAppHostOperation.NONE
    }

    constructor(operation: InAppHostOperation) {
        this.operation = operation
    }

    constructor(intent: Intent) {
        fromIntent(intent)
    }

    override fun getAction() = "inAppHostEvent"

    override fun toIntent(): Intent {
        val intent = Intent(action)
        intent.putExtra(KEY_OPERATION, operation.ordinal)
        return intent
    }

    override fun fromIntent(intent: Intent) {
        val operationI = intent.getIntExtra(KEY_OPERATION, InAppHostOperation.NONE.ordinal)
        // A missing extra gives NONE's ordinal and so NONE. Reordering the enum changes what
        // stored ordinals mean.
        operation = InAppHostOperation.values()[operationI]
    }
}
