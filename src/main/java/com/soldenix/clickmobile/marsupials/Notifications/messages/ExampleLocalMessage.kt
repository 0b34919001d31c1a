package com.soldenix.clickmobile.marsupials.Notifications.messages

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.app.NotificationCompat
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Notifications.DefaultInAppNotification
import com.soldenix.clickmobile.marsupials.Notifications.InAppNotification
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessage
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButton
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButtonListener
import com.soldenix.clickmobile.marsupials.addAction
import org.json.JSONObject

/**
 * Countdown in seconds for OkAction; it is passed as timeLimitSeconds and shown on the positive
 * in-app button.
 */
internal const val OK_ACTION_TIME = 40L

/**
 * Example usage of the generic API for local messages
 *
 * This example showcases how to setup buttons, the display of a timer on a [ProgressButton] and
 * the corresponding automatic proceeding of the time limit action
 * when the timer runs out
 *
 * Also, an example of saving/restoring state is provided
 */
class ExampleLocalMessage : LocalMessage<ExamplePerformer>() {
    /**
     * Tray id used for every action and the system notification; onRestoreState may overwrite it
     * with the stored id.
     */
    private var notificationId = 10000
    /**
     * Taken once at construction, so the tray actions share this instance, while each
     * getActionsPerformer call builds a new ExamplePerformer.
     */
    private val performer = getActionsPerformer()

    // save/restore example
    private var dataState = JSONObject().apply {
        put("key_name_1", 1)
    }

    /**
     * Actions carry the tray id, so they are rebuilt in onRestoreState once the restored id is
     * known.
     */
    private var cancelAction = CancelAction(notificationId)
    private var okAction = OkAction(notificationId)

    /**
     * Build the system tray notification, using [NotificationCompat.Builder]
     *
     * @param builder the [NotificationCompat.Builder] with a defined channel
     */
    override fun buildSystemNotification(builder: NotificationCompat.Builder) {

        // set values needed
        builder.setContentTitle("This is the example in app notification title")
        // The id is shown in the text, so each restored notification shows which tray slot it
        // occupies.
        builder.setContentText("Notification id: $notificationId")
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                ClickMobileApplication.getAppContext().resources,
                R.mipmap.notification_icon
            )
        )

        // add desired actions
        builder.addAction(cancelAction, performer)
        // Tray buttons appear in the order added: cancel first, then ok.
        builder.addAction(okAction, performer)
    }

    /**
     * Build and return an object of subtype [InAppNotification]
     *
     * Subclasses of [InAppNotification] might have restricted functionality and	require certain
     * arguments upon construction.
     *
     * @param inflater the [LayoutInflater] where a layout can be inflated from
     * @return A subclass of [InAppNotification]
     * @see [InAppNotification],::LocalMessage.getTimeLimitAction
     */
    override fun buildInAppNotification(inflater: LayoutInflater): InAppNotification {
        // optionally return a custom layout in any subclass implementation
        // if one does not wish to use the inflater, then nothing particular needs to be done for it
        val defaultInApp = DefaultInAppNotification(
            "This is the example in app notification title",
            "Message Message Message"
        )

        // positive click callback, with a timer shown on the button
        defaultInApp.setPositiveButton(
            "Positive action",
            liveTimeInSeconds(),
            okAction.timeLimitSeconds,
            object : ProgressButtonListener {
                // A click and the timer running out both lead to okAction, so the timeout behaves
                // like a press.
                override fun onClick(progressButton: ProgressButton?) {
                    // perform default action
                    defaultInApp.performer?.performAction(okAction)
                }

                override fun onTimerFinished(progressButton: ProgressButton?) {
                    // time has run out on the button, perform timeLimitAction
                    defaultInApp.performer?.performAction(okAction)
                }
            })

        // neutral click callback
        defaultInApp.setNeutralButton(cancelAction.name, View.OnClickListener {
            // The label is the string resource id from cancelAction.name, not literal text.
            defaultInApp.performer?.performAction(cancelAction)
        })

        // override icon for the notification
        // here you can also override any other attributes of the InAppNotification
        defaultInApp.setIcon(R.drawable.go_list_location)
        // Returned with only the positive and neutral buttons set; no negative button is
        // configured.
        return defaultInApp
    }

    /**
     * Return the action's performer of the message
     */
    override fun getActionsPerformer() = ExamplePerformer()

    /**
     * Returns the id of the system tray notification
     *
     * This is needed for dismissing the notification and updating the existing one
     *
     * @return The system tray notification id
     */
    override fun getTrayNotificationId() = notificationId

    /**
     * Save state method for the message
     * @return A [LocalMessageState] to store
     */
    override fun onSaveState(): LocalMessageState {
        // The first argument is this message's type code, here 0; FillFormMsg uses 2. The class
        // name is stored so the right subclass can be recreated on restore.
        return LocalMessageState(
            0,
            notificationId,
            this.javaClass.name,
            dataState
        )
    }

    /**
     * Restore state method for the local message
     * @param state the [LocalMessageState] retrieved from the database
     */
    override fun onRestoreState(state: LocalMessageState) {
        // The whole stored JSON replaces the default one holding "key_name_1" = 1.
        dataState = state.data
        notificationId = state.notificationId

        // Recreated because the earlier actions still hold the pre-restore tray id.
        cancelAction = CancelAction(notificationId)
        okAction = OkAction(notificationId)
    }

    /**
     * Return the action that proceeds on TimeOut and LiveTimeInSeconds is not a value <= 0
     *
     * @return a [LocalPushAction] to proceed on TimeOut
     */
    override val timeLimitAction: LocalPushAction?
        get() = okAction

    /**
     * Return whether the current message has a time limit action
     *
     * @return whether the current message has a time limit action
     */
    override fun hasTimeLimitAction() = true

    /**
     * An action that can also proceed on timeout
     */
    class OkAction(
        notificationId: Int = -1
    ) : LocalPushAction(
        R.string.ok,
        Bundle.EMPTY,
        notificationId,
        timeLimitSeconds = OK_ACTION_TIME,
        stillFoundInAppAfterTimeLimit = true
    )
}
