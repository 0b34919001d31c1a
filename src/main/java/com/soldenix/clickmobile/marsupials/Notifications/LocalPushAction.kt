package com.soldenix.clickmobile.marsupials.Notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Represent an action which the user can apply to a local push notification which can alter it or can popup dialog etc.
 *
 * @param name the common name here is the may be more then 1 action for notification but we need to know what action was called now.
 * @param extraData any extra data which assosiated to this action.
 * @param timeLimitSeconds the local notification will remove after specific timer[0 means no timer it will wait until user close it manually]
 * @param autoCancel specify if we should remove the notification or not when it finish to process some action.
 */
open class LocalPushAction(val name: Int,
                      val extraData: Bundle,
                      val notificationId : Int = -1,
                      var timeLimitSeconds: Long = TIME_NO_LIMIT,
                      var autoCancel : Boolean = true,
                      val stillFoundInAppAfterTimeLimit : Boolean = false) {

    /**
     * Sent with the intent and restored from it; the service sets it to false when the time limit
     * runs out, so receivers can tell a timeout from a user tap.
     */
    var isUserConfirmed : Boolean = true

    fun <T> toIntent(ctx : Context, cls : Class<T>) : Intent {

        val intent = Intent(ctx, cls)

        // The intent action is the string resource named by name, so actions with different names
        // produce intents that do not match each other.
        intent.action = ctx.getString(name)
        intent.putExtra(KEY_NAME, name)
        intent.putExtra(KEY_EXTRA, extraData)
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId)
        intent.putExtra(KEY_AUTO_CANCEL, autoCancel)
        intent.putExtra(KEY_TIME_LIMIT, timeLimitSeconds)
        intent.putExtra(KEY_USER_CONFIRMED, isUserConfirmed)

        return intent
    }

    companion object {

        const val TIME_NO_LIMIT : Long = 0L

        private const val KEY_NAME = "lp_name"
        private const val KEY_EXTRA = "lp_extra"
        /**
         * This key must stay identical to the one read in fromIntent, or the notification id falls
         * back to -1.
         */
        private const val KEY_NOTIFICATION_ID = "lp_not_id\\\\\\';.<:<:"
        private const val KEY_AUTO_CANCEL = "lp_ac"
        private const val KEY_TIME_LIMIT = "time_limit"
        private const val KEY_USER_CONFIRMED = "usr_confirmed"

        private const val USER_CONFIRMED_DEFAULT = true

        /**
         * Every default here matches a constructor default, so an intent missing an extra rebuilds
         * the same action that default arguments would give.
         */
        fun fromIntent(intent: Intent) : LocalPushAction {

            val name = intent.getIntExtra(KEY_NAME, 0)
            val extra = intent.getBundleExtra(KEY_EXTRA) ?: Bundle()
            val nid = intent.getIntExtra(KEY_NOTIFICATION_ID, -1)
            val ac = intent.getBooleanExtra(KEY_AUTO_CANCEL, true)
            // A missing time limit reads as TIME_NO_LIMIT.
            val tl = intent.getLongExtra(KEY_TIME_LIMIT, 0L)

            val action =  LocalPushAction(name, extra, nid, tl, ac)
            action.isUserConfirmed = intent.getBooleanExtra(KEY_USER_CONFIRMED, USER_CONFIRMED_DEFAULT)
            return action
        }
    }

}
