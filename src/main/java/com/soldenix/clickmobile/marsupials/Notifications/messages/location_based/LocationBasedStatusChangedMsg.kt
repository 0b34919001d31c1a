/*
 * Builds, shows and saves a local notification that proposes changing an object's status after a
 * fence activity: entering, travelling to or leaving. It appears either as a system tray
 * notification or as an in-app notification with a countdown button. The nested Builder gathers
 * its data asynchronously: it resolves the target status for the main object and for each related
 * object through buildActionInfo, optionally fetches a task status color, and only then calls
 * initWith on a new message. Either initWith or onRestoreState must run before either build
 * method, because together with bindActions they fill the lateinit fields and the bundle of the
 * change-status action. DisplayInfo, ActionInfo, ObjectInfo and RelatedActiom are small
 * JSON-serializable records that onSaveState writes and onRestoreState reads back.
 */
package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.app.NotificationCompat
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.DefaultInAppNotification
import com.soldenix.clickmobile.marsupials.Notifications.InAppNotification
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessage
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.Notifications.messages.CancelAction
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.LocationBasedStatusChangeSettings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButton
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButtonListener
import com.soldenix.clickmobile.marsupials.addAction
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import org.json.JSONArray
import org.json.JSONObject

class LocationBasedStatusChangedMsg : LocalMessage<LocationBasedStatusChangedPerformer>() {
    /**
     * These are the defaults for a freshly built message, and onRestoreState replaces both with
     * the saved values. The cancel action and the first change-status action are created with the
     * tray id held at construction time.
     */
    private var messageId = 1
    private var notificationTrayId = 1001
    /**
     * Starts as a placeholder with a 60-second limit that initWith replaces. Its extras bundle
     * carries the main action, the related actions and the display string written by bindActions.
     */
    internal var changeStatusAction = ChangeStatusAction(Bundle(), notificationTrayId, 60)
        set(changeStatusAction) {
            field = changeStatusAction
        }
    internal var cancelAction = CancelAction(notificationTrayId)
        set(cancelAction) {
            field = cancelAction
        }
    /**
     * Created once in init and handed to every button and action, so tray and in-app actions both
     * go through this same performer.
     */
    private val performer: LocationBasedStatusChangedPerformer

    /**
     * Only initWith or onRestoreState sets these. Reading any of them earlier throws
     * UninitializedPropertyAccessException, and so does reading the title, description or button
     * text built from them.
     */
    private lateinit var displayInfo: DisplayInfo
    private lateinit var mainActionInfo: ActionInfo
    private lateinit var relatedActions: Array<RelatedActiom>
    /**
     * Background color for the in-app positive button. When it is null the default colors stay,
     * and the color is left out of the saved state.
     */
    private var statusColor: Int? = null

    private val titleString: String
        get() {
            // The fence activity's string resource is used as a format and filled with the
            // object's display string, so the resource is expected to hold one placeholder.
            val fenceActivityStringRes = getString(displayInfo.fenceActivity.stringId)
            return String.format(fenceActivityStringRes, displayInfo.objectDisplayString)
        }

    private val relatedActionsDescription: String
        get() {
            // Builds one formatted line per related action and puts a newline only before the
            // second and later lines. For example, two actions give "A\nB", and no actions give an
            // empty string.
            val relatedActionsDescription = StringBuilder()


            for (action in relatedActions) {
                val fenceActivityStringRes = getString(action.displayInfo.fenceActivity.stringId)
                val actionText = String.format(fenceActivityStringRes, action.displayInfo.objectDisplayString)
                if (relatedActionsDescription.length > 0) {
                    relatedActionsDescription.append("\n")
                }
                relatedActionsDescription.append(actionText)
            }


            return relatedActionsDescription.toString()
        }

    /**
     * Gets the positive button string.
     */
    private val postiveButtonString: String
        get() {
            // The action's name resource, R.string.change_to_s set by ChangeStatusAction, serves
            // as a format that is filled with the main action's target status name.
            val changeToStatusStringFormat = getString(changeStatusAction.name)
            return String.format(changeToStatusStringFormat, mainActionInfo.targetStatusName)
        }

    init {
        this.performer = LocationBasedStatusChangedPerformer()
    }

    /**
     * Must run before the message is shown. It replaces changeStatusAction with one built for the
     * current tray id and the given limit. Then bindActions copies the action data into that
     * action's bundle, so the getters of ChangeStatusAction can read it back from the action
     * alone.
     */
    fun initWith(displayInfo: DisplayInfo,
                 mainAction: ActionInfo,
                 timeSecondsLimit: Long,
                 relatedActions: Array<RelatedActiom>,
                 statusColor: Int? = null) {
        this.displayInfo = displayInfo
        this.mainActionInfo = mainAction
        this.relatedActions = relatedActions
        this.statusColor = statusColor
        this.changeStatusAction = ChangeStatusAction(Bundle(),
                this.notificationTrayId,
                timeSecondsLimit)
        changeStatusAction.timeLimitSeconds = timeSecondsLimit
        changeStatusAction.setDisplayString(displayInfo.objectDisplayString)
        bindActions()
    }

    /**
     * Binds actions into the change status action.
     */
    private fun bindActions() {
        // Shared by initWith and onRestoreState. It rewrites all three extras on each call, so the
        // action's bundle matches the current fields after either path.
        changeStatusAction.addMainAction(mainActionInfo)
        changeStatusAction.addRelatedActions(relatedActions)
        changeStatusAction.setDisplayString(displayInfo.objectDisplayString)
    }

    override fun getActionsPerformer(): LocationBasedStatusChangedPerformer {
        return performer
    }

    override fun getTrayNotificationId(): Int {
        return notificationTrayId
    }

    /**
     * The change-status action is the one tied to the time limit, and hasTimeLimitAction always
     * reports true to match.
     */
    override val timeLimitAction: LocalPushAction?
        get() = changeStatusAction

    override fun hasTimeLimitAction(): Boolean {
        return true
    }

    /**
     * Captures everything needed to rebuild the message: the ids, the class name, and as JSON the
     * display info, main action, time limit and related actions. The status color is added only
     * when it is set.
     */
    override fun onSaveState(): LocalMessageState {
        val id = messageId
        val notificationId = notificationTrayId
        val messageClassName = this.javaClass.name
        val data = JSONObject()
        data.put(JSON_KEY_DISPLAY, displayInfo.toJson())
        data.put(JSON_KEY_MAIN_ACTION, mainActionInfo.toJson())
        data.put(JSON_KEY_TIME_LIMIT, changeStatusAction.timeLimitSeconds)
        val relatedActions = JSONArray()
        for (action in this.relatedActions) {
            relatedActions.put(action.toJson())
        }
        data.put(JSON_KEY_RELATED_ACTIONS, relatedActions)
        if (this.statusColor != null) {
            data.put(JSON_KEY_STATUS_COLOR, this.statusColor!!)
        }

        return LocalMessageState(id, notificationId, messageClassName, data)
    }

    /**
     * Reads back what onSaveState wrote and expects those keys. A missing time limit becomes 0
     * through optLong, and a missing status color leaves the current value. The existing
     * changeStatusAction instance is kept, so only its time limit and its extras are updated here.
     */
    override fun onRestoreState(state: LocalMessageState) {
        messageId = state.id
        notificationTrayId = state.notificationId
        changeStatusAction.timeLimitSeconds = state.data.optLong(JSON_KEY_TIME_LIMIT)
        val jsonDisplay = state.data.optJSONObject(JSON_KEY_DISPLAY)
        displayInfo = DisplayInfo.fromJson(jsonDisplay)

        val jsonMainAction = state.data.optJSONObject(JSON_KEY_MAIN_ACTION)
        mainActionInfo = ActionInfo.fromJson(jsonMainAction)

        val relatedActions = state.data.optJSONArray(JSON_KEY_RELATED_ACTIONS)
        // Rebuilds the array in the saved order, one RelatedActiom for each JSON element.
        this.relatedActions = Array(relatedActions.length(), { relatedActions.optJSONObject(it).let { RelatedActiom.fromJson(it) } })

        if (state.data.has(JSON_KEY_STATUS_COLOR)) {
            this.statusColor = state.data.getInt(JSON_KEY_STATUS_COLOR)
        }

        // Runs last so that the action's bundle is written from the fields restored above.
        bindActions()
    }

    override fun buildSystemNotification(builder: NotificationCompat.Builder) {
        // Fills the tray notification with a title from the fence activity, text naming the target
        // status and a large icon from app resources. It then adds the cancel action and the
        // change-status action, both handled by the shared performer.
        builder.setContentTitle(titleString)
        val fenceActivityStringRes = getString(R.string.fence_the_status_will_change_to_)
        val formattedText = String.format(fenceActivityStringRes, mainActionInfo.targetStatusName)
        builder.setContentText(formattedText)
        val context: Context = ClickMobileApplication.getAppContext()
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.notification_icon))

        builder.run {
            addAction(cancelAction, performer)
            addAction(postiveButtonString,
                    changeStatusAction,
                    performer)
        }

        // An analytics event is sent on every build, with no extra parameters.
        Analytics.send(ANALYTICS_LOCAL_PUSH, "", Bundle.EMPTY)
    }

    override fun buildInAppNotification(inflater: LayoutInflater): InAppNotification {
        // The in-app variant uses the title plus one line per related action as its body, with a
        // neutral cancel button and a positive countdown button.
        val titleString = titleString

        val relatedActionsDescription = relatedActionsDescription

        val notification = DefaultInAppNotification(titleString, relatedActionsDescription)

        Analytics.send(ANALYTICS_IN_APP, "", Bundle.EMPTY)

        notification.setIcon(R.drawable.ic_location_based_status_change)


        // Both buttons go through the notification's performer, and nothing happens when that
        // performer is null.
        notification.setNeutralButton(cancelAction.name, View.OnClickListener {
            notification.performer?.performAction(cancelAction)
        })
        // The countdown runs from liveTimeInSeconds() up to the action's time limit. A tap
        // performs the action unchanged. If the timer ends first, isUserConfirmed is set to false
        // before the action is performed, so the action carries that no tap confirmed it.
        notification.setPositiveButton(postiveButtonString,
                liveTimeInSeconds(),
                changeStatusAction.timeLimitSeconds,
                object : ProgressButtonListener {
                    override fun onClick(progressButton: ProgressButton?) {
                        notification.performer?.performAction(changeStatusAction)
                    }

                    override fun onTimerFinished(progressButton: ProgressButton?) {
                        changeStatusAction.isUserConfirmed = false
                        notification.performer?.performAction(changeStatusAction)
                    }
                })

        // A background override is applied only when a status color is known.
        if (statusColor != null) {
            notification.setPositiveButtonColors(bgColor = statusColor!!)
        }

        return notification
    }

    /**
     * A LocalPushAction whose extras bundle holds the main action and related actions as JSON
     * strings and the display string as plain text, each under a short key. The getters parse on
     * every access and return null when nothing was stored, except displayString, which falls back
     * to an empty string.
     */
    class ChangeStatusAction(data: Bundle,
                             notificationId: Int,
                             timeSecondsLimit: Long) : LocalPushAction(R.string.change_to_s, data, notificationId, timeSecondsLimit) {
        companion object {
            /**
             * These keys belong to the action's bundle and are separate from the outer companion's
             * JSON keys, even where the text is the same.
             */
            private val KEY_MAIN_ACTION = "ma"
            private val KEY_RELATED_ACTIONS = "ra"
            private val KEY_DISPLAY_STRING = "dp"
        }

        fun addMainAction(mainAction: ActionInfo) {
            // The action is stored as serialized JSON text, so a later call overwrites the earlier
            // main action.
            this.extraData.putString(KEY_MAIN_ACTION, mainAction.toJson().toString())
        }

        val mainAction: ActionInfo? get() {
            // Parses a new ActionInfo on each read and returns null until addMainAction has run.
            val jsonString = this.extraData.getString(KEY_MAIN_ACTION)
            if (jsonString != null) {
                val json = JSONObject(jsonString)
                return ActionInfo.fromJson(json)
            }
            return null
        }

        fun addRelatedActions(relatedActions: Array<RelatedActiom>) {
            // The actions are written in array order as one JSON array string. An empty array is
            // stored too, so the getter then returns an empty array and not null.
            val actionsArray = JSONArray()
            for (action in relatedActions) {
                actionsArray.put(action.toJson())
            }
            this.extraData.putString(KEY_RELATED_ACTIONS, actionsArray.toString())
        }

        val relatedActions: Array<RelatedActiom>? get() {
            val jsonString = this.extraData.getString(KEY_RELATED_ACTIONS)
            if (jsonString != null) {
                val actionsArray = JSONArray(jsonString)
                // One RelatedActiom is rebuilt for each element, in the stored order.
                return Array(actionsArray.length(),{actionsArray.optJSONObject(it).let{RelatedActiom.fromJson(it)}})
            }
            return null
        }

        fun setDisplayString(displayProperty: String) {
            this.extraData.putString(KEY_DISPLAY_STRING, displayProperty)
        }

        val displayString: String get() {
            return this.extraData.getString(KEY_DISPLAY_STRING, "")
        }

    }


    /**
     * The analytics event names are sent by the two build methods. The JSON keys name the fields
     * of the saved state, so renaming one means states saved earlier no longer supply that field.
     */
    companion object {
        private val ANALYTICS_LOCAL_PUSH = "Change status notification - Local Push"
        private val ANALYTICS_IN_APP = "Change status notification - In-App"

        private val JSON_KEY_DISPLAY = "d"
        private val JSON_KEY_MAIN_ACTION = "ma"
        private val JSON_KEY_TIME_LIMIT = "tl"
        private val JSON_KEY_RELATED_ACTIONS = "ra"
        private val JSON_KEY_STATUS_COLOR = "sc"
    }

    /**
     * Holds the pieces collected by the asynchronous calls in with(). When the message is finally
     * created its fields are read with !!, so all of them must be set by then.
     */
    class Builder{
        var displayInfo: DisplayInfo? = null
        var mainAction: ActionInfo? = null
        var relatedActions: Array<RelatedActiom>? = null
        var timeSecondsLimit: Long? = null

        companion object {

        /**
         * Log tag for every error written by with() and buildActionInfo.
         */
        const val TAG = "LocationBasedStatus.Builder"
        /**
         * Build a message that includes a main action and related actions.
         * @param relatedActions objects related to the main object, each paired with its own fence activity.
         */
         fun with(daoObject: DAOObject, fenceActivity: FenceActivity, callback: ICallback<LocationBasedStatusChangedMsg>, vararg relatedActions: Pair<DAOObject, FenceActivity>) {
            // Chains the asynchronous steps in order: the location settings give the time limit
            // and display property, then the main action is resolved, then each related object,
            // and finally an optional status color before callback.onSuccess receives the message.
            // A failure in the settings or the main action goes to callback.onError, including
            // StatusAlreadySetException. Failures of related objects are only logged, and those
            // objects are left out.
            val builder = Builder()


            BusinessSettings.getInstance()
                    .getLocationBasedStatusChangeSettings(object : ICallback<LocationBasedStatusChangeSettings> {
                        override fun onSuccess(locationBasedStatusChangeSettings: LocationBasedStatusChangeSettings) {
                            builder.timeSecondsLimit = locationBasedStatusChangeSettings.timeBeforeChange.toLong()


                            // The display string is the object's value of the configured display
                            // property. A null value becomes an empty string, and a non-String
                            // value fails the cast.
                            builder.displayInfo = DisplayInfo(fenceActivity, daoObject.GetPropertyValue(locationBasedStatusChangeSettings.displayProperty) as String? ?: "")

                            buildActionInfo(daoObject, fenceActivity, locationBasedStatusChangeSettings, object : ICallback<ActionInfo> {
                                override fun onSuccess(mainAction: ActionInfo) {
                                    builder.mainAction = mainAction

                                    // Counts the related-action callbacks still outstanding. Each
                                    // callback, on success or error, decrements the count and
                                    // passes the new value in, and the call that sees zero
                                    // finishes the build. For example, with two related objects of
                                    // which one fails, the calls see 1 and then 0, and the message
                                    // carries one related action.
                                    var callbacksCounter = relatedActions.size
                                    val relatedActionsInfoArray = ArrayList<RelatedActiom>(callbacksCounter)

                                    val doAfterCreatingRelatedActions = { i: Int, action: ActionInfo?, display: DisplayInfo? ->

                                        if (action != null && display != null) {
                                            relatedActionsInfoArray.add(RelatedActiom(action, display))
                                        }

                                        if (i == 0) {
                                            builder.relatedActions = relatedActionsInfoArray.toTypedArray()
                                            // Creates the message from the gathered parts and the
                                            // given color, then hands it to the caller. Each
                                            // branch below calls this exactly once.
                                            val post = { statusColor: Int? ->

                                                val msg = LocationBasedStatusChangedMsg()
                                                msg.initWith(builder.displayInfo!!,
                                                        builder.mainAction!!,
                                                        builder.timeSecondsLimit!!,
                                                        builder.relatedActions!!,
                                                        statusColor = statusColor)

                                                callback.onSuccess(msg)
                                            }

                                            // Only objects of the Task collection get a color,
                                            // taken from the task status color settings for the
                                            // main target status. A null result or an error still
                                            // posts the message, without a color.
                                            if (daoObject.GetCollectionName() == "Task") {
                                                BusinessSettings
                                                        .getInstance()
                                                        .getTaskStatusColorSettings(object : ICallback<SettingsTaskStatus> {
                                                            override fun onSuccess(result: SettingsTaskStatus?) {
                                                                if (result != null) {
                                                                    post(result.getColor(mainAction.targetStatusName))
                                                                } else {
                                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get task status color failed: result is null")
                                                                    post(null)
                                                                }
                                                            }

                                                            override fun onError(error: Exception) {
                                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get task status color failed: $error")
                                                                post(null)
                                                            }
                                                        })
                                            }else{
                                                post(null)
                                            }

                                        }
                                    }

                                    // With no related objects no callback will arrive, so the
                                    // finishing step is called directly with a count of zero.
                                    if (callbacksCounter == 0) {
                                        doAfterCreatingRelatedActions(callbacksCounter, null, null)
                                    } else {
                                        for (relatedActionInfo in relatedActions) {
                                            // Each related object's target status is resolved with
                                            // the same settings as the main one, and its display
                                            // string is built the same way.
                                            buildActionInfo(relatedActionInfo.first, relatedActionInfo.second, locationBasedStatusChangeSettings, object : ICallback<ActionInfo> {
                                                override fun onSuccess(result: ActionInfo) {
                                                    callbacksCounter--
                                                    doAfterCreatingRelatedActions(callbacksCounter, result, DisplayInfo(relatedActionInfo.second,
                                                            relatedActionInfo.first.GetPropertyValue(locationBasedStatusChangeSettings.displayProperty) as String? ?: ""))
                                                }

                                                override fun onError(error: Exception) {
                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Create related action info failed: $error")
                                                    callbacksCounter--
                                                    doAfterCreatingRelatedActions(callbacksCounter, null, null)
                                                }
                                            })
                                        }
                                    }
                                }

                                override fun onError(error: Exception) {
                                    callback.onError(error)
                                }
                            })
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getLocationBasedStatusChangeSettings failed: $error")
                            callback.onError(error)
                        }
                    })
        }

        /**
         * Resolves the status the object should move to for the given fence activity. It needs the
         * module settings for the object's collection to have a status transition property, and
         * otherwise reports a plain Exception. It then looks up the status object by name and
         * returns its key as the target id. If the object's status property already holds that
         * key, it reports StatusAlreadySetException.
         */
        internal fun buildActionInfo(daoObject: DAOObject, fenceActivity: FenceActivity,
                                      result: LocationBasedStatusChangeSettings, callback: ICallback<ActionInfo>) {

            val moduleName = daoObject.GetCollectionName()


            BusinessSettings.getInstance()
                    .getModuleSettings(moduleName, object : ICallback<SettingsGroup?> {


                        override fun onSuccess(settingsGroup: SettingsGroup?) {
                            val moduleSettings = settingsGroup?.getSettingsByName(moduleName)


                            if (moduleSettings != null && moduleSettings.hasStatusTransitionProperty()) {

                                val objectInfo = ObjectInfo(
                                        moduleName,
                                        daoObject.key.toLong(),
                                        moduleSettings.getPropertyStatusProperty())


                                // Finds the object type referenced by the status property, and the
                                // status record below is queried from that type.
                                val statusObjName = DataGateway.getInstance().getRelatedObjectName(
                                        daoObject.GetCollectionName(), objectInfo.statusProperty)

                                // For example, ENTER picks the settings' onSiteStatus name, and
                                // the query below then looks for a status whose Name equals that
                                // text.
                                val targetStatusName = when (fenceActivity) {
                                    FenceActivity.ENTER -> result.onSiteStatus
                                    FenceActivity.ON_THE_WAY -> result.travelStatus
                                    FenceActivity.EXIT -> result.completedStatus
                                }


                                val statusQ = QueryObject()
                                statusQ.set_ObjectType(statusObjName)
                                statusQ.set_filterList(ArrayList(listOf("Name = '$targetStatusName'")))


                                DataGateway.getInstance().getBussinessObject(statusQ,
                                        object : ICallback<DAOObject> {
                                            override fun onSuccess(result: DAOObject?) {

                                                if (result != null) {

                                                    val statusId = result.key

                                                    // The current status is read as Int, and -1 is
                                                    // compared when it is null. For example, a current
                                                    // value of 5 and a status key of 5 give
                                                    // StatusAlreadySetException.
                                                    if (statusId == daoObject.GetPropertyValue(moduleSettings.getPropertyStatusProperty()) as Int? ?: -1) {
                                                        callback.onError(StatusAlreadySetException())
                                                    } else {
                                                        callback.onSuccess(ActionInfo(statusId.toLong(), targetStatusName, objectInfo))
                                                    }

                                                } else {
                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get status object failed")
                                                    callback.onError(Exception())
                                                }
                                            }

                                            override fun onError(error: Exception) {
                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get status object failed")
                                                callback.onError(error)
                                            }
                                        })
                            } else {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get module settings to know what is the status property failed: settings is null")
                                callback.onError(Exception())
                            }
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get module settings to know what is the status property failed: $error")
                            callback.onError(error)
                        }
                    })

        }
    }

    }

    /**
     * Each constant's string resource is a format that is filled with the object's display string
     * in titles and descriptions. DisplayInfo saves constants by ordinal, so reordering or
     * inserting constants changes how stored states are read.
     */
    enum class FenceActivity(val stringId: Int) {
        ENTER(R.string.fence_enter_title),
        ON_THE_WAY(R.string.fence_travel_title),
        EXIT(R.string.fence_exit_title)
    }

    /**
     * Pairs the fence activity with the text that identifies the object in notifications.
     */
    data class DisplayInfo(val fenceActivity: FenceActivity, val objectDisplayString: String) {

        companion object {
            private const val JSON_KEY_FENCE_ACTIVITY = "fa"
            private const val JSON_KEY_OBJECT_DISPLAY_STRING = "ods"

            /**
             * Throws if a key is missing, and indexing values() throws when the saved ordinal is
             * out of range.
             */
            fun fromJson(json: JSONObject): DisplayInfo {
                return DisplayInfo(
                        FenceActivity.values()[json.getInt(JSON_KEY_FENCE_ACTIVITY)],
                        json.getString(JSON_KEY_OBJECT_DISPLAY_STRING))
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(JSON_KEY_FENCE_ACTIVITY, fenceActivity.ordinal)
                put(JSON_KEY_OBJECT_DISPLAY_STRING, objectDisplayString)
            }
        }

    }

    /**
     * Holds the target status id and name for one object, together with that object's identity.
     * Its keys reuse the text of DisplayInfo's keys, which works because each class writes its own
     * JSON object.
     */
    data class ActionInfo(val targetStatusId: Long,val targetStatusName:String, val objectInfo: ObjectInfo) {

        companion object {
            private const val JSON_KEY_STATUS_ID = "fa"
            private const val JSON_KEY_STATUS_NAME = "ods"
            private const val JSON_KEY_OBJ_INFO = "oi"

            fun fromJson(json: JSONObject): ActionInfo {
                return ActionInfo(
                        json.getLong(JSON_KEY_STATUS_ID),
                        json.getString(JSON_KEY_STATUS_NAME),
                        ObjectInfo.fromJson(json.optJSONObject(JSON_KEY_OBJ_INFO))
                )
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(JSON_KEY_STATUS_ID, targetStatusId)
                put(JSON_KEY_STATUS_NAME, targetStatusName)
                put(JSON_KEY_OBJ_INFO, objectInfo.toJson())
            }
        }
    }

    /**
     * Identifies the object whose status changes: its collection name, its numeric key and the
     * name of its status property.
     */
    data class ObjectInfo(val collection: String, val id: Long,
                          val statusProperty: String) {

        companion object {
            private const val JSON_KEY_OBJ_COLLECTION = "c"
            private const val JSON_KEY_OBJ_ID = "id"
            private const val JSON_KEY_OBJ_STATUS_PROP = "sp"

            // --------------------------------------
            // serialization
            // --------------------------------------

            fun fromJson(json: JSONObject) = ObjectInfo(
                    json.getString(JSON_KEY_OBJ_COLLECTION),
                    json.getLong(JSON_KEY_OBJ_ID),
                    json.getString(JSON_KEY_OBJ_STATUS_PROP))

        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(JSON_KEY_OBJ_COLLECTION, collection)
                put(JSON_KEY_OBJ_ID, id)
                put(JSON_KEY_OBJ_STATUS_PROP, statusProperty)
            }
        }
    }

    /**
     * Pairs a related object's action with its display info, stored as nested JSON objects under
     * "action" and "display".
     */
    data class RelatedActiom(val actionInfo: ActionInfo, val displayInfo: DisplayInfo) {

        companion object {
            private const val JSON_ACTION = "action"
            private const val JSON_DISPLAY = "display"

            /**
             * Both nested objects must be present, because each inner fromJson reads required keys
             * from them.
             */
            fun fromJson(json: JSONObject): RelatedActiom {
                return RelatedActiom(
                        ActionInfo.fromJson(json.optJSONObject(JSON_ACTION)),
                        DisplayInfo.fromJson(json.optJSONObject(JSON_DISPLAY))
                )
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put(JSON_ACTION, actionInfo.toJson())
                put(JSON_DISPLAY, displayInfo.toJson())
            }
        }
    }
}
