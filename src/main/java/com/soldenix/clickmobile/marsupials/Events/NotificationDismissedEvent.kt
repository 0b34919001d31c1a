/*
 * Carries the id of a dismissed notification as one int extra.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class NotificationDismissedEvent(
        var id: Int = 0
) : IEvent {

    companion object{
        const val ID = "id"
    }
    /**
     * Starts from id 0 and then copies the id from the intent, which stays 0 when the extra is
     * absent.
     */
    constructor (intent: Intent): this(){
        fromIntent(intent)
    }

    override fun toIntent(): Intent {
        val intent = Intent(action).apply {
            putExtra(ID, id)
        }

        return intent
    }

    override fun fromIntent(intent: Intent?) {
        id = intent?.getIntExtra(ID, 0) ?: 0
    }

    override fun getAction() = "notificationDismissed"
}
