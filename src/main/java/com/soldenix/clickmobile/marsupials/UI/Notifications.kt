/*
 * Registers the app's four notification channels and hands out NotificationCompat builders bound
 * to them. The channels are created in the companion's init, the first time the companion is used.
 * That step reads ClickMobileApplication's app context, so the context must be available by then.
 * Every builder also gets the sound that NotificationSoundManager currently has selected.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Notifications.NotificationSoundManager

class Notifications {
    /**
     * getBuilder maps each value to one of the channel ids below.
     */
    enum class Channel {
        FOREGROUND_SERVICES, SYNC, JOBS, LOCAL
    }

    companion object {

        /**
         * createChannel passes the id as the name too, so these strings are also what users see in
         * the system settings.
         */
        private const val CHANNEL_FOREGROUND_SERVICES = "Foreground"
        private const val CHANNEL_SYNC = "Sync"
        private const val CHANNEL_JOBS = "Jobs"

        const val FOREGROUND_ID_LOCATION = 1000
        private const val CHANNEL_LOCAL_PUSH = "local"

        init {
            // Channels exist only from Android O; on earlier versions NotificationCompat ignores
            // the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(CHANNEL_FOREGROUND_SERVICES, NotificationManager.IMPORTANCE_MIN)
                createChannel(CHANNEL_SYNC, NotificationManager.IMPORTANCE_HIGH)
                createChannel(CHANNEL_JOBS, NotificationManager.IMPORTANCE_HIGH)
                createChannel(CHANNEL_LOCAL_PUSH, NotificationManager.IMPORTANCE_DEFAULT)
            }
        }

        fun getBuilder(ctx: Context, channel: Channel): NotificationCompat.Builder {
            val builder = when(channel) {
                Channel.SYNC -> NotificationCompat.Builder(ctx, CHANNEL_SYNC)
                Channel.JOBS -> NotificationCompat.Builder(ctx, CHANNEL_JOBS)
                Channel.LOCAL -> NotificationCompat.Builder(ctx, CHANNEL_LOCAL_PUSH)
                else -> NotificationCompat.Builder(ctx, CHANNEL_FOREGROUND_SERVICES)
            }

            // The sound is read fresh for each builder; from Android O the channel's own sound
            // settings take precedence over this one.
            builder.setSound(NotificationSoundManager().getSelectedSoundUri())
            return builder
        }

        fun createChannel(id: String, importance: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a duplicate; the system
                // keeps the channel's existing importance.
                val channel = NotificationChannel(id, id,
                        importance)
                (ClickMobileApplication.getAppContext().getSystemService(
                        Context.NOTIFICATION_SERVICE) as NotificationManager).
                        createNotificationChannel(channel)
            }
        }
    }
}
