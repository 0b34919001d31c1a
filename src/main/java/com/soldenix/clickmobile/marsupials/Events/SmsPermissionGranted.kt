/*
 * Signals that SMS permission was granted; the intent holds only the action and carries no data.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class SmsPermissionGranted : IEvent {
    override fun toIntent(): Intent {
        return Intent(action)
    }

    override fun getAction() = "smsPermissionGranted"

    override fun fromIntent(intent: Intent?) {
    }
}
