package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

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
import com.soldenix.clickmobile.marsupials.Notifications.messages.CancelAction
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButton
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButtonListener
import com.soldenix.clickmobile.marsupials.addAction
import org.json.JSONObject

/**
 * A local message that has only 2 actions, cancel or go to form
 *
 *
 */
class FillFormMsg : LocalMessage<FillFormMsgPerformer>() {
    /**
     * Fixed tray id, so a new FillFormMsg replaces the tray notification shown by an earlier one.
     */
    private var notificationTrayId = 1002

    private val performer = FillFormMsgPerformer()

    /**
     * Built at construction with the tray id; extra data for the form action is filled later by
     * init or onRestoreState.
     */
    internal val cancelAction = CancelAction(notificationTrayId)
    internal val goToFormAction = GoToFormAction(notificationTrayId)

    /**
     * Fills goToFormAction's extra bundle, which is later sent whole in the launch intent. It
     * should run before any notification is built, because the title reads objectDisplayString.
     */
    fun init(objectDisplayString: String, collection: String, key: Long, statusKey: Long, statusProperty: String) {
        this.goToFormAction.objectDisplayString = objectDisplayString
        this.goToFormAction.collection = collection
        this.goToFormAction.key = key
        this.goToFormAction.setStatusInfo(statusKey, statusProperty)
    }

    /**
     * Build the system tray notification for this local message
     *
     * @param builder the [NotificationCompat.Builder] to fill with information
     */
    override fun buildSystemNotification(builder: NotificationCompat.Builder) {
        builder.setContentTitle(titleString)
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                ClickMobileApplication.getAppContext().resources,
                R.mipmap.notification_icon
            )
        )
        builder.addAction(cancelAction, performer)
        // Uses the overload with an explicit label string, unlike the cancel action.
        builder.addAction(getString(R.string.go_to_form), goToFormAction, performer)
    }

    /**
     * Recomputed on each read, so it reflects the latest objectDisplayString; before init it
     * formats with an empty string.
     */
    private val titleString: String
        get() {
            return String.format(
                getString(R.string.fill_form_message_title),
                goToFormAction.objectDisplayString
            )
        }

    /**
     * Build the in-app notification, in case of an in app message being sent
     *
     * @param inflater the inflater, used in case a custom [InAppNotification] is needed
     */
    override fun buildInAppNotification(inflater: LayoutInflater): InAppNotification =
        DefaultInAppNotification(titleString, "").apply {
            setIcon(R.drawable.ic_fill_form_msg)
            // No live time or time limit is passed, so this button gets only the click and timer
            // callbacks, with no configured countdown.
            setPositiveButton(getString(R.string.go_to_form), listener = object : ProgressButtonListener {
                override fun onClick(progressButton: ProgressButton?) {
                    this@apply.performer?.performAction(goToFormAction)
                }

                // Same action as a click, so a finished timer opens the form.
                override fun onTimerFinished(progressButton: ProgressButton?) {
                    this@apply.performer?.performAction(goToFormAction)
                }
            })
            setNeutralButton(R.string.cancel, View.OnClickListener {
                this@apply.performer?.performAction(cancelAction)
            })
        }

    /**
     * Get the events performer, in this case [FillFormMsgPerformer]
     */
    override fun getActionsPerformer() = performer

    /**
     * Get the notification's tray id
     */
    override fun getTrayNotificationId() = notificationTrayId

    /**
     * Save state method for the message
     * @return A [LocalMessageState] to store
     */
    override fun onSaveState(): LocalMessageState {
        // Type code 2 identifies this message kind in the stored state. The JSON keys match the
        // GoToFormAction bundle keys.
        return LocalMessageState(
            2,
            notificationTrayId,
            this::class.java.name,
            JSONObject().apply {
                put("ods", goToFormAction.objectDisplayString)
                put("c", goToFormAction.collection)
                put("k", goToFormAction.key)
                // statusInfo yields (null, null) unless both parts are set, so "sk" and "spn" may
                // be stored as nulls.
                goToFormAction.statusInfo.run {
                    put("sk", first)
                    put("spn", second)
                }
            }

        )
    }

    /**
     * Restore state method for the local message
     * @param state the [LocalMessageState] retrieved from the database
     */
    override fun onRestoreState(state: LocalMessageState) {
        // optString and optLong give "" and 0 for missing keys, the same defaults the getters use.
        this.goToFormAction.objectDisplayString = state.data.optString("ods")
        this.goToFormAction.collection = state.data.optString("c")
        this.goToFormAction.key = state.data.optLong("k")
        // The status to preset comes back only when both parts were stored.
        if (state.data.has("sk") && state.data.has("spn")) {
            this.goToFormAction.setStatusInfo(state.data.getLong("sk"), state.data.getString("spn"))
        }
    }

    /**
     * Return the action that proceeds on TimeOut and LiveTimeInSeconds is not a value <= 0
     *
     * @return null, because there is only key-based flow, not a time-based mechanism
     */
    override val timeLimitAction: LocalPushAction?
        get() = null

    /**
     * Return whether the current message has a time limit action
     *
     * @return whether the current message has a time limit action
     */
    override fun hasTimeLimitAction() = false

    /**
     * Open form action
     *
     */
    class GoToFormAction(
        notificationTrayId: Int,
        extraData: Bundle = Bundle()
    ) : LocalPushAction(R.string.go_to_form, extraData, notificationTrayId) {
        /**
         * Keys shared by the action bundle and the saved JSON state.
         */
        companion object {
            const val KEY_OBJECT_DISPLAY_STRING = "ods"
            const val KEY_COLLECTION = "c"
            const val KEY_KEY = "k"
            const val KEY_STATUS_KEY = "sk"
            const val KEY_STATUS_PROP = "spn"
        }

        /**
         * Reads "" when unset, never null.
         */
        var objectDisplayString: String
            get() = extraData.getString(KEY_OBJECT_DISPLAY_STRING, "")
            set(value) { extraData.putString(KEY_OBJECT_DISPLAY_STRING, value) }

        var collection: String
            get() = extraData.getString(KEY_COLLECTION, "")
            set(value) { extraData.putString(KEY_COLLECTION, value) }

        var key: Long
            get() = extraData.getLong(KEY_KEY, 0)
            set(value) { extraData.putLong(KEY_KEY, value) }

        fun setStatusInfo(key: Long, propertyName: String) {
            extraData.putLong(KEY_STATUS_KEY, key)
            extraData.putSerializable(KEY_STATUS_PROP, propertyName)
        }

        /**
         * Both parts or neither. -1 and "" mean unset, so a real status key of -1 or an empty
         * property name also reads as (null, null). Example: key 5 with name "" gives (null,
         * null).
         */
        val statusInfo: Pair<Long?, String?>
            get() {
                val statusKey = extraData.getLong(KEY_STATUS_KEY, -1)
                val statusPropName = extraData.getString(KEY_STATUS_PROP, "")

                return if (statusKey != -1L && statusPropName != "")
                    Pair(statusKey, statusPropName)
                else
                    Pair(null, null)
            }
    }
}
