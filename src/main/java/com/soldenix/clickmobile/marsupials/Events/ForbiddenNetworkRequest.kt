/*
 * Signals a forbidden network request with no data: the intent holds only the action, and reading
 * one changes nothing.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class ForbiddenNetworkRequest : IEvent {
    override fun toIntent(): Intent {
        return Intent(action)
    }

    override fun fromIntent(intent: Intent?) {
    }

    override fun getAction() = "ForbiddenNetworkRequest"
}
