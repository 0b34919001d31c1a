/*
 * Signals a logout through an intent that holds only the action name; there is no payload, so
 * fromIntent reads nothing.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class UserLoggedOutEvent: IEvent{
    override fun getAction()="userLoggedOut"
    override fun toIntent(): Intent {
        val out  = Intent()
        out.action =action
       return out
    }

    override fun fromIntent(intent: Intent?) {
        return
    }
}
