/*
 * Base for a local push message that can be shown both as an in-app banner and as a tray
 * notification, and that can be stored and rebuilt. Subclasses fill the JSON state in onSaveState;
 * saveState adds the creation time, and restoreState puts it back before onRestoreState runs.
 * liveTimeInSeconds therefore counts from the first creation, not from the restore.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.Context
import android.view.LayoutInflater

import androidx.core.app.NotificationCompat

import com.soldenix.clickmobile.marsupials.ClickMobileApplication

import java.util.concurrent.TimeUnit

abstract class LocalMessage<P : LocalPushPerformer> {
    companion object {
        private const val TAG = "LocalMessage"
        private const val SAVED_STATE_CREATED_AT = "LocalMessage_created_at"
    }

    /**
     * Set when the object is built, and overwritten by restoreState, so a restored message keeps
     * its original age.
     */
    private var createdAt: Long = System.currentTimeMillis()

    abstract fun buildInAppNotification(layoutInflater: LayoutInflater): InAppNotification

    abstract fun buildSystemNotification(notificationBuilder: NotificationCompat.Builder)

    abstract fun getActionsPerformer() : P

    abstract fun getTrayNotificationId(): Int

    abstract fun onSaveState(): LocalMessageState

    abstract fun onRestoreState(data: LocalMessageState)

    abstract fun hasTimeLimitAction() : Boolean

    abstract val timeLimitAction : LocalPushAction?

    fun saveState(): LocalMessageState {
        return onSaveState().apply {
            data.put(SAVED_STATE_CREATED_AT, createdAt)
        }
    }

    fun restoreState(data: LocalMessageState) {
        // getLong throws JSONException when the key is absent, so the state passed in must come
        // from saveState.
        createdAt = data.data.getLong(SAVED_STATE_CREATED_AT)
        onRestoreState(data)
    }

    fun liveTimeInSeconds() : Long {
        // The conversion truncates, so an age of 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - createdAt)
    }

    fun getContext(): Context = ClickMobileApplication.getAppContext()

    fun getString(resId: Int) = getContext().getString(resId)
}
