/*
 * Delivers local messages. A new message is first stored through the user database on a background
 * thread. Then, on the main thread, it is shown as an in-app banner when the app is in the
 * foreground with a host set, and also as a tray notification, or through a service for timed
 * messages. Restored messages skip storing and the tray and service steps. The database handle is
 * opened lazily for a signed-in user and dropped on a rebuild event.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NotificationDismissedEvent
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.UI.Notifications

@Suppress("unused")
object LocalPush {
    /**
     * A single background thread runs all database work, so saves, removals and restores run in
     * the order they were posted.
     */
    private val handlerThread: HandlerThread = HandlerThread("LocalPush").apply { start() }
    private val workerHandler: Handler = Handler(handlerThread.looper)
    /**
     * Work that touches the in-app host or posts notifications is sent back here.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Cached handle; null until getUserDal runs with a signed-in user, and reset to null by
     * closeDal.
     */
    var dal : DAL? = null

    /**
     * A dismissal removes the stored message of the notification the event names.
     */
    private val notificationDismissReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val notificationDismissedEvent = NotificationDismissedEvent(intent)
            LocalPush.removeMessage(notificationDismissedEvent.id)
        }
    }

    private val dbRebuiltReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Only drops the cached handle; the next getUserDal call opens a new one.
            closeDal()
        }
    }

    /**
     * Runs on first access to the object, so the receivers exist only once something has used
     * LocalPush.
     */
    init {
        Events.getInstance().register(notificationDismissReceiver, "notificationDismissed")
        Events.getInstance().register(dbRebuiltReceiver, "database_rebuilt")
    }

    @Suppress("unused")
    fun finalize() {
        Events.getInstance().unregister(notificationDismissReceiver)
        Events.getInstance().unregister(dbRebuiltReceiver)
    }

    /**
     * With afterRestoreMessage false, the banner and tray steps wait until the save has finished
     * on the worker thread. With true, they run at once, and only the in-app banner can appear.
     */
    fun sendNotification(message: LocalMessage<*>, afterRestoreMessage: Boolean = false) {
        val actionAfterSave = {
            val activeInAppNotificationHost = inAppHost

            if (isAppInForeground && activeInAppNotificationHost != null) {
                val inAppNotification = buildInAppNotification(message)

                inAppNotification.onCreate(message.getActionsPerformer())

                // Reads the property again instead of the captured local, so a host cleared in
                // between gets no banner.
                this.inAppHost?.addNotification(inAppNotification)
            }

            if (!afterRestoreMessage) {
                // Timed messages go to NotificationProgressService with their saved state as the
                // "msg" extra; others are posted under getTrayNotificationId, so a repeated id
                // replaces the earlier tray entry.
                if (message.hasTimeLimitAction()) {
                    val messageService = Intent(ClickMobileApplication.getAppContext(), NotificationProgressService::class.java)
                    messageService.putExtra("msg", message.saveState())
                    // From API 26, a service started while the app may be in the background has to
                    // be started with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ClickMobileApplication.getAppContext().startForegroundService(messageService)
                    } else {
                        ClickMobileApplication.getAppContext().startService(messageService)
                    }
                } else {
                    val notificationBuilder = buildTrayNotification(message)
                    NotificationManagerCompat.from(ClickMobileApplication.getAppContext()).notify(message.getTrayNotificationId(), notificationBuilder.build())
                }
            }
        }

        if (afterRestoreMessage)
            actionAfterSave()
        else
            saveMessage(message, actionAfterSave)
    }

    @get:JvmName("getIsAppInForeground")
    val isAppInForeground: Boolean
        get() = ClickMobileApplication.getStateInstance().isInForeground


    /* in App Notification */
    var inAppHost: InAppNotificationHost? = null

    fun buildInAppNotification(message : LocalMessage<*>): InAppNotification {
        val li = LayoutInflater.from(ClickMobileApplication.getAppContext())
        return message.buildInAppNotification(li)
    }

    /* Notification Tray */
    fun buildTrayNotification(message : LocalMessage<*>): NotificationCompat.Builder {
        // The shared look is applied before the message customises the builder, so
        // buildSystemNotification can override any of these settings.
        val b = Notifications.getBuilder(ClickMobileApplication.getAppContext(), Notifications.Channel.LOCAL).apply {
            setSmallIcon(R.mipmap.notification_icon)
            setLargeIcon(BitmapFactory.decodeResource(ClickMobileApplication.getAppContext().resources, R.mipmap.notification_icon))
            setWhen(System.currentTimeMillis())
            setColor(ClickMobileApplication.getAppContext().getColor(R.color.colorAccent))
            setGroup(getGroupName())
            setAutoCancel(true)
        }

        message.buildSystemNotification(b)

        return b
    }

    internal fun getUserDal(): DAL? {
        if (dal == null) {
            // Without a signed-in user no handle is created, and every database step that follows
            // is skipped.
            if (Authentication.getInstance().hasCurrentUser()) {
                dal = DAL(DAL.DBType.USER)
            }
        }
        return dal
    }

    private fun saveMessage(message: LocalMessage<*>, actionAfterSave: () -> Unit) {

        // TODO currently local notification are saved in DB, use local database or SharedPreferences (lighter)?

        workerHandler.post {
            // When there is no database the save is skipped, but actionAfterSave is still posted,
            // so the message is shown anyway.
            getUserDal()?.addLocalMessage(message.saveState())
            mainHandler.post(actionAfterSave)
        }
    }

    /**
     * Removes the stored message of that tray notification; the others stay.
     */
    fun removeMessage(notificationId: Int) {
        workerHandler.post {
            getUserDal()?.removeLocalMessageByNotificationId(notificationId)
        }
    }

    fun restoreMessages() {
        workerHandler.post {
            // only the most recently saved message is restored
            getUserDal()?.getLocalMessages()?.let {
                if (it.size > 0) {
                    val savedMessage = it.last()
                    // Rebuilding needs the saved class to have a public no-argument constructor;
                    // restoreState then refills the instance.
                    val pushClass = Class.forName(savedMessage.className)
                    val pushInstance: LocalMessage<*> = pushClass.newInstance() as LocalMessage<*>
                    pushInstance.restoreState(savedMessage)
                    // Posted to the main thread because sendNotification touches the in-app host
                    // directly when afterRestoreMessage is true.
                    mainHandler.post {
                        sendNotification(pushInstance, true)
                    }
                }
            }
        }
    }

    fun clearMessages() {
        workerHandler.post {
            deleteAllMessages()
        }
    }

    internal fun deleteAllMessages() {
        // Dismissal events for every stored message are posted before the table is cleared.
        getUserDal()?.getLocalMessages()?.forEach {
            Events.getInstance().post(NotificationDismissedEvent(it.notificationId))
        }
        getUserDal()?.clearLocalMessages()
    }

    private fun getGroupName(): String {
        return ClickMobileApplication.getAppContext().getString(R.string.app_name)
    }

    fun closeDal() {
        // Closing and nulling together force getUserDal to reopen for whichever user is signed in
        // next.
        dal?.close()
        dal = null
    }

}
