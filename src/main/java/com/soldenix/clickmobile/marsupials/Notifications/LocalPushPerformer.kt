/*
 * Receives broadcasts that carry a LocalPushAction, rebuilds the action from the intent and hands
 * it to the subclass hook, then, for auto-cancelling actions, clears every trace of the
 * notification. onReceive stores the broadcast context before calling performAction. When
 * performAction is called directly, without a broadcast, ctx falls back to the application
 * context.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NotificationDismissedEvent

abstract class LocalPushPerformer : BroadcastReceiver() {

    private var receivedCtx : Context? = null
    /**
     * The application context is read when first needed, not when the receiver is built: a host
     * may build manifest receivers before the application is created.
     */
    protected var ctx : Context
        get() = receivedCtx ?: ClickMobileApplication.getAppContext()
        set(value) { receivedCtx = value }

    override fun onReceive(ctx: Context, intent: Intent?) {
        this.ctx = ctx
        intent?.apply {
            performAction(LocalPushAction.fromIntent(this))
        }
    }

    fun performAction(action : LocalPushAction) {
        // The subclass hook runs before any cleanup, so it still sees the message and its
        // notification in place. Cleanup follows only when autoCancel is true, and it uses
        // notificationId as given: an action built with the default of -1 cancels id -1.
        onActionReceived(action)
        if (action.autoCancel) {
            NotificationManagerCompat.from(ctx).cancel(action.notificationId)
            LocalPush.inAppHost?.removeCurrent()
            LocalPush.removeMessage(action.notificationId)
            Events.getInstance().post(NotificationDismissedEvent(action.notificationId))
        }
    }

    abstract fun onActionReceived(action: LocalPushAction)

}
