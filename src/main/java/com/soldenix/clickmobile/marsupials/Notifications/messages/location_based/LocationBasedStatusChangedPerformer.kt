/*
 * Handles the buttons of a location-based status change notification, either applying the status
 * changes or recording a cancellation. On the change button, the notification's extra data is
 * parsed into a main action plus optional related actions. The main object's status is set,
 * validated, given time-report fields and saved through DataGateway, and the related objects are
 * changed one by one only after that succeeds. A validation failure comes back as
 * FormMandatoryException, the one error that makes the code post a follow-up notification asking
 * the user to fill a form. Successful changes and cancellations go to analytics as a "Change
 * Status" event whose method property separates confirmed, automatic and cancelled changes.
 */
package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

import android.os.Bundle
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushPerformer
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.TimeReportSettings
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator
import com.soldenix.clickmobile.marsupials.validations.ValidationResult
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LocationBasedStatusChangedPerformer : LocalPushPerformer()
{
    /**
     * The three method values are the possible values of the Status Change Method property; the
     * Object Type property holds the changed object's collection, or "Task" on cancel.
     */
    companion object {
        private const val TAG = "LocationBasedStatusChangedPerformer"
        private const val ANALYTICS_EVENT_CHANGE_STATUS = "Change Status"
        private const val ANALYTICS_CONFIRMED: String = "Automatic - User confirmed"
        private const val ANALYTICS_AUTOMATIC: String = "Automatic"
        private const val ANALYTICS_CANCELLED: String = "Automatic user cancelled"
        private const val ANALYTICS_PROP_STATUS_CHANGE_METHOD = "Status Change Method"
        private const val ANALYTICS_PROP_OBJECT_TYPE = "Object Type"
    }

    /**
     * Only the change_to_s and cancel actions are handled, and any other action name is ignored.
     * The status change runs on a GlobalScope coroutine, so this method returns before the change
     * is done.
     */
    public override fun onActionReceived(action: LocalPushAction)
    {
        when (action.name)
        {
            R.string.change_to_s ->
            {
                // isUserConfirmed only selects the log line here and the analytics method value on
                // success; the change itself is the same either way.
                if (action.isUserConfirmed)
                {
                    // User press Confirm button
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "User confirm status change")

                }
                else
                {
                    // Status should be changed automatically
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Automatic status change")
                }

                GlobalScope.launch { // launch new coroutine in background and continue
                    // If the extra data yields no mainAction, nothing is changed and nothing is
                    // reported, and the related actions are skipped too.
                    val changeStatusAction: LocationBasedStatusChangedMsg.ChangeStatusAction = LocationBasedStatusChangedMsg.ChangeStatusAction(action.extraData, action.notificationId, action.timeLimitSeconds)
                    if (changeStatusAction.mainAction != null)
                    {
                        val mainAction: LocationBasedStatusChangedMsg.ActionInfo = changeStatusAction.mainAction!!

                        changeStatus(mainAction, object : ICallback<LocationBasedStatusChangedMsg.ActionInfo> {
                            override fun onSuccess(result: LocationBasedStatusChangedMsg.ActionInfo?) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Change status to ${changeStatusAction.mainAction?.targetStatusName} succeeded")
                                if (action.isUserConfirmed)
                                    // result is the same ActionInfo that was passed into
                                    // changeStatus, so its collection is the main object's type.
                                    sendAnalyticsStatusChange(LocationBasedStatusChangedPerformer.ANALYTICS_CONFIRMED, result!!.objectInfo.collection)
                                else
                                    sendAnalyticsStatusChange(LocationBasedStatusChangedPerformer.ANALYTICS_AUTOMATIC, result!!.objectInfo.collection)

                                if (changeStatusAction.relatedActions != null) {
                                    // The loop variable shadows the LocalPushAction parameter, so
                                    // action below means the related action. Each changeStatus
                                    // call sits inside runBlocking, so the next related action
                                    // starts only after the previous call returns. A failed
                                    // related action is logged and does not stop the loop.
                                    for (action in changeStatusAction.relatedActions!!) {
                                        runBlocking {
                                            withContext(Dispatchers.Default) {
                                                changeStatus(action.actionInfo, object : ICallback<LocationBasedStatusChangedMsg.ActionInfo> {
                                                    override fun onSuccess(result: LocationBasedStatusChangedMsg.ActionInfo?) {
                                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Change status to ${action.actionInfo.targetStatusName} succeeded")
                                                    }

                                                    override fun onError(error: Exception?) {
                                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "Change status to  ${action.actionInfo.targetStatusName} failed: $error")
                                                        if (error is FormMandatoryException) {
                                                            // A related failure uses the related action's own
                                                            // display string, while a main failure below uses
                                                            // the message-level displayString.
                                                            showFillFormMsg(action.actionInfo, action.displayInfo.objectDisplayString)
                                                        }
                                                    }
                                                })
                                            }
                                        }
                                    }
                                }
                            }

                            override fun onError(error: Exception?) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Change status to ${changeStatusAction.mainAction?.targetStatusName} failed, error: $error")
                                // Only FormMandatoryException leads to the fill-form notification;
                                // every other failure arrives as a plain Exception and is only
                                // logged. No analytics event is sent for a failed change.
                                if (error is FormMandatoryException && changeStatusAction.mainAction != null)
                                    showFillFormMsg(changeStatusAction.mainAction!!, changeStatusAction.displayString)
                            }
                        })
                    }
                }
            }
            R.string.cancel -> {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "User cancelled automatic status change")
                // A cancel carries no parsed object info, so the object type is fixed to "Task".
                sendAnalyticsStatusChange(ANALYTICS_CANCELLED, "Task")
            }
        }
    }

    /**
     * Signals that the object with its new status failed validation. changeStatus raises it only
     * in that case, so callers can tell it apart from every other failure, which arrives as a bare
     * Exception.
     */
    @Suppress("PrivatePropertyName")
    inner class FormMandatoryException : Exception()

    /**
     * The FillFormMsg carries the object id, collection, target status id and status property, so
     * the form prompt points to the same object and status change. runBlocking holds the calling
     * thread for the one-second delay, then the message is built and sent on the main dispatcher.
     * GlobalScope.launch is not a child of runBlocking, so this method returns without waiting for
     * the notification to be sent.
     */
    private fun showFillFormMsg(changeStatusAction: LocationBasedStatusChangedMsg.ActionInfo, displayString: String) {
        val id: Long = changeStatusAction.objectInfo.id
        val collection: String = changeStatusAction.objectInfo.collection
        val targetStatusId: Long = changeStatusAction.targetStatusId
        val statusProperty: String = changeStatusAction.objectInfo.statusProperty

        runBlocking {
            delay(1000)
            GlobalScope.launch(Dispatchers.Main) {
                val msg = FillFormMsg()
                msg.init(displayString, collection, id, targetStatusId, statusProperty)
                LocalPush.sendNotification(msg)
            }
        }
    }

    /**
     * Loads the object by id and collection, sets its status property to the target status id,
     * validates it, writes time-report fields and saves it. On success callback gets actionInfo,
     * and on failed validation it gets FormMandatoryException. A missing object, a failed lookup,
     * validator or save each produce a new empty Exception, so the original error only reaches the
     * log.
     */
    private suspend fun changeStatus(actionInfo: LocationBasedStatusChangedMsg.ActionInfo, callback: ICallback<LocationBasedStatusChangedMsg.ActionInfo>?)
    {
        runBlocking {
            val query = QueryObject()
            // The query key is an Int, so the Long id is converted with toInt(), which keeps only
            // its low 32 bits.
            query.set_ObjectKey(actionInfo.objectInfo.id.toInt())
            query.set_ObjectType(actionInfo.objectInfo.collection)

            DataGateway.getInstance().getBussinessObject(query, object : ICallback<DAOObject?> {
                override fun onSuccess(daoObject: DAOObject?) {
                    if (daoObject != null) {
                        // The status is set before validation so that the validator checks the
                        // object as it would be after the change. If validation fails, the object
                        // is not saved.
                        daoObject.SetPropertyValue(actionInfo.objectInfo.statusProperty, actionInfo.targetStatusId)
                        // Validation and saving run on a new GlobalScope coroutine that
                        // runBlocking does not wait for, so changeStatus can return before
                        // callback is called.
                        GlobalScope.launch { // launch new coroutine in background and continue
                            // Any exception thrown in this block, for example by getValidator or
                            // validate, is logged and passed to callback as a plain Exception.
                            try {
                                val objectValidator: ObjectValidator = ValidatorsFactory.getValidator(daoObject.GetCollectionName())
                                val validationResult: ValidationResult = objectValidator.validate(daoObject)
                                if (validationResult.isValid) {
                                    // time report fields
                                    var timeReportSettings: TimeReportSettings? = null
                                    BusinessSettings.getInstance().getTimeReportSettings(object : ICallback<TimeReportSettings> {
                                        override fun onSuccess(settings: TimeReportSettings) {
                                            timeReportSettings = settings;
                                        }

                                        override fun onError(error: Exception?) {
                                            timeReportSettings = null
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get time report settings failed: $error")
                                        }
                                    }, false)

                                    // A null Duration counts as 0, and the value is passed on as
                                    // seconds.
                                    val duration : Int = daoObject.GetPropertyValue<Int>("Duration") ?: 0
                                    // The settings were looked up on this coroutine's thread, so
                                    // the callback has run by this line. Without them no time
                                    // fields are written and the status change is saved on its
                                    // own.
                                    timeReportSettings?.calcTimeProperties(status = actionInfo.targetStatusName,
                                                                                    durationSec = duration.toLong())
                                    { name, value ->
                                        daoObject.SetPropertyValue(name, value)
                                    }

                                    DataGateway.getInstance().updateBussinessObject(daoObject, object : ICallback<DAOObject> {
                                        override fun onSuccess(result: DAOObject) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Change status succeeded")
                                            // callback receives the original actionInfo, not the
                                            // saved DAOObject.
                                            callback?.onSuccess(actionInfo)
                                        }

                                        override fun onError(error: Exception?) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Change status failed, update dao object failed: $error")
                                            callback?.onError(Exception())
                                        }
                                    })
                                } else callback?.onError(FormMandatoryException())
                            } catch (e: Exception) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Change status failed, object validator initialization failed: $e")
                                callback?.onError(Exception())
                            }
                        }
                    } else {
                        // A null object from the lookup is reported the same way as a lookup
                        // error.
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Change status failed, dao object not found:")
                        callback?.onError(Exception())
                    }
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Change status failed, dao object not found: $error")
                    callback?.onError(Exception())
                }
            })
        }
    }

    /**
     * The two properties go into a nested bundle under the key "Strings" inside the custom bundle,
     * and the other arguments to Analytics.send are an empty string and empty bundles. For
     * example, a cancel sends method "Automatic user cancelled" with object type "Task".
     */
    private fun sendAnalyticsStatusChange(statusChangeMethod: String, daoObjectType: String) {
        val strings: Bundle = Bundle().also {
            it.putString(ANALYTICS_PROP_OBJECT_TYPE, daoObjectType)
            it.putString(ANALYTICS_PROP_STATUS_CHANGE_METHOD, statusChangeMethod)
        }
        val custom: Bundle = Bundle().also {
            it.putBundle("Strings", strings)
        }
        Analytics.send(ANALYTICS_EVENT_CHANGE_STATUS, "", Bundle(), custom, Bundle(), Bundle())
    }
}
