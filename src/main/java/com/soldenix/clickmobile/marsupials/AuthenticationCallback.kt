/*
 * Finishes sign-in once the user instance has been created. On the main thread it builds an Intent
 * for ClickMobile marked "fromLogin" and destroys the Sync, Cache, DataGateway and
 * BusinessSettings singletons. If the sign-in activity was opened by a sync push addressed to the
 * same user, it copies the push extras onto the intent and sets the "handlePush" action. Both
 * outcomes end at the callback three parents up, always delivered on the main thread.
 */
package com.soldenix.clickmobile.marsupials

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AuthenticationCallback(private val parent: SaveUserCallback) : ICallback<AuthenticationObject> {

    override fun onSuccess(result: AuthenticationObject?) {
        // launch on main thread,
        GlobalScope.launch(Dispatchers.Main) {
            LogManager.getLogManager().WriteLog("SignInActivity", LogManager.LogLevel.debug, "Credentials ok, close login screen.")
            val intent = Intent(parent.parent.parent.activity.applicationContext, ClickMobile::class.java)
            intent.putExtra("fromLogin", true)

            // reset CacheHandlers
            Sync.destroy()
            Cache.destroy()
            DataGateway.destroy()
            BusinessSettings.destroy()

            // check if intent was set as FCM (Firebase Cloud Messaging) action
            if (FcmMessagingService.isSyncNotificationIntent(parent.parent.parent.activity.intent)) {
                // A malformed push only prints a stack trace, so sign-in still completes, just
                // without push data.
                try {
                    val data = FcmMessagingService.SyncNotificationData(parent.parent.parent.activity.intent)
                    // The match ignores case, so a push for "ALICE" is kept for user "alice"; a
                    // push for any other user is dropped.
                    if (data.user.toString().equals(parent.parent.userName, ignoreCase = true)) {
                        data.addExtras(intent)
                        intent.setAction("handlePush")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            LogManager.getLogManager().WriteLog("Extensions", LogManager.LogLevel.info, parent.parent.userName)

            // done async, launch on main
            GlobalScope.launch {
                GlobalScope.launch(Dispatchers.Main) {
                    parent.parent.parent.callback.onSuccess(result)
                }
            }
        }
    }

    /**
     * Failure is logged and passed on to the sign-in callback on the main thread.
     */
    override fun onError(error: Exception) {
        // Logged on the calling thread, before the switch to Main.
        LogManager.getLogManager().WriteLog("Extensions", LogManager.LogLevel.error, "create user instance error: $error")
        GlobalScope.launch(Dispatchers.Main) {
            parent.parent.parent.callback.onError(error)
        }
    }
}
