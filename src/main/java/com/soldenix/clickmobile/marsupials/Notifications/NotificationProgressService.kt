/*
 * Counts down a local message's time limit while its tray notification shows a determinate
 * progress bar. onStartCommand rebuilds the message from its parcelled state and posts its
 * notification, as a foreground notification from Android O on. It then replaces any running timer
 * with a ProgressTimer that advances the bar each second. When the timer ends, the time-limit
 * action is marked as not confirmed by the user and given to the message's performer. A
 * "notificationDismissed" event, registered in onCreate and unregistered in onDestroy, cancels the
 * timer and stops the service.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import java.util.concurrent.TimeUnit

class NotificationProgressService : Service() {

    companion object {
        const val TAG = "NotificationProgress"
        const val EXTRA_MSG = "msg"

    }
    var timer : ProgressTimer? = null

    private lateinit var notificationCancelledReceiver : BroadcastReceiver

    override fun onCreate() {
        super.onCreate()

        notificationCancelledReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                timer?.cancelCounter()
                stopSelf()
            }
        }

        Events.getInstance().register(notificationCancelledReceiver, "notificationDismissed")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancelCounter()
        Events.getInstance().unregister(notificationCancelledReceiver)
    }

    /**
     * With START_REDELIVER_INTENT the last intent is delivered again after the process is killed.
     * The countdown is then rebuilt from the message's live time, so it resumes instead of
     * starting over.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        try {

            val msgState = intent.getParcelableExtra<LocalMessageState>(EXTRA_MSG)
            // The class named in the state needs a public no-argument constructor. Any failure
            // here is caught below, logged, and the service stops.
            val msg = Class.forName(msgState.className).newInstance() as LocalMessage<*>
            msg.restoreState(msgState)

            val builder = LocalPush.buildTrayNotification(msg)
            builder.setOnlyAlertOnce(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForeground(msg.getTrayNotificationId(), builder.build())
            }
            else
            {
                NotificationManagerCompat.from(this).notify(msg.getTrayNotificationId(), builder.build())
            }

            // Cancelling the previous timer first stops a repeated start command from leaving two
            // timers writing to the same notification id.
            timer?.cancelCounter()

            val timeLimitAction = msg.timeLimitAction;

            if(timeLimitAction == null) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "NotificationProgress is triggered but getTimeLimitAction return null");
                this.stopSelf()
            }

            // Example: a 60 s limit on a message alive for 20 s gives start 40, max 60 and end
            // 40000 ms, so the bar opens at 20 of 60.
            val start : Int = (timeLimitAction!!.timeLimitSeconds - msg.liveTimeInSeconds()).toInt()
            val max = timeLimitAction.timeLimitSeconds.toInt()
            val end = TimeUnit.SECONDS.toMillis(timeLimitAction.timeLimitSeconds - msg.liveTimeInSeconds())
            val interval = TimeUnit.SECONDS.toMillis(1)

            builder.setProgress(max, max - start, false)
            NotificationManagerCompat.from(this).notify(msg.getTrayNotificationId(), builder.build())

            timer = ProgressTimer(max, start, builder, msg.getTrayNotificationId(), end, interval) {
                timeLimitAction.isUserConfirmed = false
                msg.getActionsPerformer().performAction(timeLimitAction)
            }
            timer?.start();
        } catch (e: Exception) {

            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error while creating msg instance: ${e.message}")
            this.stopSelf()
        }

        return START_REDELIVER_INTENT
    }


    inner class ProgressTimer(val max: Int,
                              val startValue: Int,
                              val builder: NotificationCompat.Builder,
                              val notificationId: Int,
                              millisInFuture: Long,
                              countDownInterval: Long,
                              val whenFinish: () -> Unit) : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Once cancelCounter has run, update() skips posting, so a cancelled timer does not bring
         * the notification back.
         */
        var isCancelled: Boolean = false

        override fun onFinish() {
            // At the end the bar is set to 0 of max before the finish callback runs.
            builder.setProgress(max, 0, false)
            update()
            whenFinish()

        }

        override fun onTick(millisUntilFinished: Long) {

            // toSeconds truncates: 39500 ms gives 39, so with max 60 the bar shows 21.
            val remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt()
            // The elapsed part of the whole limit, going on from where the bar started up to max.
            builder.setProgress(max, max - remainingSeconds, false)
            update()
        }


        fun cancelCounter() {

            isCancelled = true
            cancel()
        }

        private fun update() {

            if(!isCancelled) {
                NotificationManagerCompat.from(this@NotificationProgressService).notify(notificationId, builder.build())
            }
        }
    }

}
