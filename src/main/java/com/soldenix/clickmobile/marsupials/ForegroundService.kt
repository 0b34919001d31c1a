/*
 * Promotes a started service to the foreground by asking the subclass for a notification through
 * buildNotification, passing it a builder already bound to the foreground-services channel. The
 * service then stops itself at once if no user is signed in.
 */
package com.soldenix.clickmobile.marsupials

import android.app.Notification
import android.app.Service
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.UI.Notifications

abstract class ForegroundService : Service() {

    companion object {
        const val IS_STARTED_AS_FOREGROUND = "isForeground"
        private const val TAG = "ForegroundService"
    }

    /**
     * Holds the last notification built in onStartCommand, replaced on every start command.
     */
    private var notification: Notification? = null

    override fun onCreate() {
        super.onCreate()
    }

    abstract fun buildNotification(builder: NotificationCompat.Builder) : Notification

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Create foreground notification")
        val builtNotification = buildNotification(getNotificationBuilder())
        notification = builtNotification
        // The id 1000 is fixed, so every subclass uses the same notification id. startForeground
        // runs before the user check, so the service is already in the foreground when stopSelf is
        // called.
        startForeground(1000, builtNotification)

        if (!Authentication.getInstance().hasCurrentUser()) {
            LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "no user, invoke stopSelf")
            stopSelf()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    fun getNotificationBuilder() : NotificationCompat.Builder {
        return Notifications.Companion.getBuilder(applicationContext, Notifications.Channel.FOREGROUND_SERVICES)
    }
}
