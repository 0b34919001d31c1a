/*
 * Handles the actions chosen on a fill-form message. A cancel only writes a debug log. Go-to-form
 * sends an analytics event, then starts the ClickMobile activity in a new task, with the action's
 * extra bundle and notification id as intent extras. The companion's extractAction reads those
 * same two extras back from an intent to rebuild a GoToFormAction.
 */
package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

import android.content.Intent
import android.os.Bundle
import com.soldenix.clickmobile.marsupials.ClickMobile
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushPerformer
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.analytics.Analytics

/**
 * Actions performer for [FillFormMsg] message
 *
 *
 */
class FillFormMsgPerformer : LocalPushPerformer() {

    /**
     * Action callback that is notified when a [LocalPushAction] is received
     *
     * @param action A [LocalPushAction] that is invoked
     */
    override fun onActionReceived(action: LocalPushAction) {

        // Dispatch is by the action's string resource id, and any other id falls through with no
        // effect.
        when (action.name) {
            R.string.cancel -> {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "User cancel fill form message")
            }
            R.string.go_to_form -> {
                Analytics.send(ANALYTICS_OPEN_FORM, "", Bundle.EMPTY)
                with(ctx) {
                    Intent(this, ClickMobile::class.java).apply {
                        // Android requires this flag when starting an activity from a context that
                        // is not an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        // The whole bundle is passed along, so the rebuilt action sees the same
                        // display string, collection, key and status info.
                        putExtra(KEY_GO_TO_FORM_ACTION_INFO, action.extraData)
                        putExtra(KEY_NOTIFICATION_ID, action.notificationId)
                    }.also {
                        startActivity(it)
                    }
                }
            }
        }
    }

    companion object {
        const val KEY_GO_TO_FORM_ACTION_INFO = "go_to_form_info"
        const val KEY_NOTIFICATION_ID = "notification_id"

        private const val ANALYTICS_OPEN_FORM = "Change status notification - Open task"
        const val TAG = "FillFormMsgPerformer"

        fun extractAction(intent: Intent): FillFormMsg.GoToFormAction? {
            // Both extras must be present, otherwise the intent did not come from this performer
            // and null is returned.
            return if (intent.hasExtra(KEY_GO_TO_FORM_ACTION_INFO) && intent.hasExtra(KEY_NOTIFICATION_ID)) {
                val notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0)
                // A missing or non-bundle value under the key also gives null rather than an
                // action.
                val actionExtraData = intent.getBundleExtra(KEY_GO_TO_FORM_ACTION_INFO) ?: return null
                FillFormMsg.GoToFormAction(notificationId, actionExtraData)
            } else null
        }
    }
}
