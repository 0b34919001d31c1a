/*
 * Moves the tasks of a collection from one configured status to another whenever that collection
 * reports updates, and remembers objects whose move was rejected. onTaskUpdate runs a chain on a
 * GlobalScope coroutine: acknowledgment settings, then module settings for the status property,
 * then status-flow settings, which canChangeFromTo turns into fromKey and toKey and checks as an
 * allowed transition. getRelevantObjects then loads the objects whose status equals fromKey.
 * changeObjectsAndSave passes each one through changeStatus, and the objects that passed
 * validation are saved in one DataGateway call. statusProperty, fromKey, toKey and
 * failedToChangeList are instance state shared by this chain and by the sync-failure receiver, so
 * the receiver matches against whatever the latest run resolved.
 */
package com.soldenix.clickmobile.marsupials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.SyncToServerFailed
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings
import com.soldenix.clickmobile.marsupials.Settings.TaskAcknowledgmentSettings
import com.soldenix.clickmobile.marsupials.Settings.TimeReportSettings
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory
import java.util.Collections
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Receives task-update notifications as a TasksUpdatesListener; creating an instance also
 * registers its sync-failure receiver, so each instance records rejections from construction on.
 */
class TaskAcknowledgment : TasksUpdatesListener {


    /**
     * Name of the status property taken from the collection's module settings in onTaskUpdate; it
     * stays null until a run gets that far, and while it is null or empty the receiver ignores
     * every rejected object.
     */
    var statusProperty : String? = null
    /**
     * fromKey and toKey are resolved by canChangeFromTo. Zero means "not resolved". Both are
     * instance state shared by the query, changeStatus and the receiver; each run resolves them
     * anew from its own settings.
     */
    var fromKey : Int = 0
    var toKey : Int = 0
    /**
     * Keys rejected by the server or by validation. It only grows, so any key in it is skipped by
     * every later changeObjectsAndSave. Validations on several coroutines add to it at once.
     */
    var failedToChangeList: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())

    /**
     * Marks objects the server rejected after a move: an object in the failed-sync event whose
     * status property holds toKey is added to failedToChangeList, so later runs skip it instead of
     * moving it again. Objects with any other status value are ignored.
     */
    var mSynccollectionFailedReciever: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val eventData = SyncToServerFailed()
            eventData.fromIntent(intent)
            val daoArray = eventData.daoObjects
            for (daoObject in daoArray) {
                if (statusProperty != null && statusProperty != "") {
                    val retVal = daoObject.GetPropertyValue<Int>(statusProperty)
                    // Matching on toKey limits this to objects in the target status; toKey is
                    // whatever the latest canChangeFromTo set, or 0 if none has run.
                    if (retVal != null && retVal == toKey) {
                        failedToChangeList.add(daoObject.key)
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "got reject from the server for " + daoObject.key)
                        Analytics.send("Acknowledgment status Changed - blocked", "", Bundle.EMPTY)
                    }

                }
            }
        }
    }

    init {
        // Registering at construction means rejections are recorded between update runs as well as
        // during them.
        Events.getInstance().register(mSynccollectionFailedReciever, "syncToServerFailed")
    }

    override fun onTaskUpdate(keys: HashSet<Int>, collection: String) {
        val authentication = Authentication.getInstance()
        // Without a signed-in user nothing is read or changed; the check happens before the
        // coroutine starts, so no settings are requested.
        if(!authentication.hasCurrentUser()){
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onTaskUpdate called: don't have current user")
            return
        }

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onTaskUpdate called: keys: $keys, collection: $collection")

        // All later steps run in sequence on this coroutine; each suspendCoroutine block turns one
        // callback-based lookup into a value, and an error from any of them is logged and becomes
        // null, which ends the run at the following check.
        GlobalScope.launch {
            //get acknowledgment settings
            val taskAcknowledgmentSettings = try {
                suspendCoroutine<TaskAcknowledgmentSettings?> { cont ->
                    BusinessSettings.getInstance().getTaskAcknowledgmentSettings(object : ICallback<TaskAcknowledgmentSettings> {
                        override fun onError(error: Exception) {
                            cont.resumeWithException(error)
                        }

                        override fun onSuccess(result: TaskAcknowledgmentSettings?) {
                            if (result != null) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get task acknowledgment settings succeeded")
                                cont.resume(result)
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get task acknowledgment settings failed: $e")
                null
            }

            //if no settings or not active
            if(taskAcknowledgmentSettings == null || !taskAcknowledgmentSettings.isActive){
                // Both cases end the run before module or flow settings are fetched.
                if(taskAcknowledgmentSettings == null){
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "no settings")
                }
                else{
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "settings: no active")
                }
                return@launch
            }
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get task acknowledgment settings active")

            //get Settings Module settings --> to know the status property
            val moduleSettings = try {
                suspendCoroutine<Settings?> { cont ->
                    BusinessSettings.getInstance().getModuleSettings(collection, object : ICallback<SettingsGroup> {
                        override fun onError(error: Exception) {
                            cont.resumeWithException(error)
                        }

                        override fun onSuccess(result: SettingsGroup?) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get module settings succeeded")
                            // The group is searched by the collection name, so a group without an
                            // entry of that name yields null and ends the run.
                            cont.resume(result?.getSettingsByName(collection))
                        }
                    })
                }
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get module settings failed: $e")
                null
            }

            //if no module settings
            if(moduleSettings == null){
                return@launch
            }
            // Stored before the transition check, so the receiver can read the status of rejected
            // objects even if this run stops later.
            statusProperty = moduleSettings.propertyStatusProperty

            //get status flow settings --> to know which status transitions are supported
            val statusFlowSettings = try {
                suspendCoroutine<StatusTransitionSettings?> { cont ->
                    BusinessSettings.getInstance().getStatusTransitionSettings(collection, object : ICallback<StatusTransitionSettings> {
                        override fun onError(error: Exception) {
                            cont.resumeWithException(error)
                        }

                        override fun onSuccess(result: StatusTransitionSettings) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get status flow settings succeeded")
                            cont.resume(result)
                        }
                    })
                }
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get status flow settings failed: $e")
                null
            }
            //if no settings
            if(statusFlowSettings == null){
                return@launch
            }

            //check if can change
            val canChange = canChangeFromTo(taskAcknowledgmentSettings,statusFlowSettings)
            if(!canChange){
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "can't change the status because it's not confirm the status transition flow")
                Analytics.send("Acknowledgment status Changed - blocked", "", Bundle.EMPTY)
                return@launch
            }

            //get relevant(from status) to change to the new status
            val relevantObjects = try {
                suspendCoroutine<DAOArray?> { cont ->
                    getRelevantObjects(collection,moduleSettings.propertyStatusProperty, object : ICallback<DAOArray> {
                        override fun onError(error: Exception) {
                            cont.resumeWithException(error)
                        }

                        override fun onSuccess(result: DAOArray?) {
                            if(result != null && result.size == 0){
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "no relevant tasks in the db")
                            }
                            else{
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "get ${result?.size} tasks from db succeeded")
                            }
                            if (result != null) {
                                cont.resume(result)
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "can't get the relevant tasks from db")
                null
            }

            //if no relevant objects
            if(relevantObjects == null || !(relevantObjects.size > 0)){
                return@launch
            }



            //change all the to the new status that match the from status
            try {
                // The callback fires once, after every object has either finished changeStatus or
                // been skipped; its result holds only the objects that passed validation.
                changeObjectsAndSave(relevantObjects,moduleSettings.propertyStatusProperty,taskAcknowledgmentSettings.toStatus, object : ICallback<DAOArray> {
                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "change objects before save failed: $error")
                    }

                    override fun onSuccess(result: DAOArray?) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "change objects before save succeeded")
                        //save to db
                        if(result != null && (result.size > 0)){
                            DataGateway.getInstance().updateBussinessObjects(result,true,object : ICallback<DAOObject>{
                                override fun onSuccess(result: DAOObject) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "the status changed successfully for " + result.key)
                                    Analytics.send("Acknowledgment Status Changed", "", Bundle.EMPTY)
                                }

                                override fun onError(error: Exception?) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "the status changed failed, save to db error: " + error)
                                    Analytics.send("Acknowledgment status Changed - blocked", "", Bundle.EMPTY)
                                }
                            })
                        }
                        else{
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "change objects before save result empty")
                        }
                    }

                })
            } catch (e: Exception) {
                // Only exceptions thrown while starting the changes land here; failures inside
                // changeStatus arrive through onError instead.
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "change objects before save failed: $e")
            }
        }
    }

    /**
     * Builds a query over the collection with one filter of the form property == fromKey, for
     * example "S == 2" when the status property is S and fromKey is 2, and passes a non-null
     * result list to the callback. It reads fromKey when called, so canChangeFromTo must have
     * resolved it first.
     */
    fun getRelevantObjects(collection: String,statusProperty : String, icallback: ICallback<DAOArray>){
        //query
        val query = QueryObject()
        query.set_ObjectType(collection)
        val filterList = ArrayList<String>()
        val queryStatement = statusProperty + " == $fromKey"
        filterList.add(queryStatement)
        query.set_filterList(filterList)

        //get objects by status
        DataGateway.getInstance().getBussinessObjectList(query, object : ICallback<DAOArray>{
            override fun onError(error: Exception?) {

            }

            override fun onSuccess(result: DAOArray?) {
                if(result != null){
                    icallback.onSuccess(result)
                }
            }
        })
    }

    /**
     * Finds the keys of the configured from and to statuses by exact, case-sensitive name match
     * against each entry's source status, then asks the flow whether toKey is among the statuses
     * allowed from fromKey. Example: entries named A with key 2 and B with key 3, with fromStatus
     * A and toStatus B, give fromKey 2 and toKey 3. If allowedStatus(2, false) returns [3, 4] the
     * answer is true; if it returns [4] it is false.
     */
    fun canChangeFromTo(taskAcknowledgmentSettings: TaskAcknowledgmentSettings, flowTransitionSettings: StatusTransitionSettings) : Boolean{
        // Reset first so keys from an earlier run can't survive when this run's settings lack a
        // matching entry.
        fromKey = 0
        toKey = 0
        for (settingsObject in flowTransitionSettings.statusSettingsList){
            // An entry that matches fromStatus is never checked against toStatus, so when both
            // names are equal toKey stays 0 and the result is false; if several entries share a
            // name, the last one with a key wins.
            if (settingsObject.sourceStatusName.equals(taskAcknowledgmentSettings.fromStatus,false)){
                if(settingsObject.sourceStatusKey != null){
                    fromKey = settingsObject.sourceStatusKey!!
                }
            }
            else if (settingsObject.sourceStatusName.equals(taskAcknowledgmentSettings.toStatus,false)){
                if(settingsObject.sourceStatusKey != null){
                    toKey = settingsObject.sourceStatusKey!!
                }
            }
        }

        // A zero on either side means a status name had no keyed entry, and then no transition is
        // allowed.
        if(fromKey != 0 && toKey != 0){
            val toKeys = flowTransitionSettings.allowedStatus(fromKey, false)
            if(toKeys != null){
                for (toKeyCheck in toKeys){
                    if(toKeyCheck == toKey){
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Passed to onError when an object fails validation, so the caller counts it as done without
     * adding it to the result.
     */
    inner class FormMandatoryException: Exception()

    /**
     * Starts changeStatus for every object not already in failedToChangeList and reports once when
     * all have finished. counter starts at the array size and drops by one per object, whether it
     * was changed, failed or was skipped; the callback fires when counter reaches 0. Example: with
     * three objects, one already rejected, counter goes from 3 to 2 at once for the skipped one,
     * then to 1 and 0 as the other two complete, and only then is changeSuccessful delivered.
     */
    fun changeObjectsAndSave(daoArray : DAOArray,statusProperty : String, toStatus : String,callback: ICallback<DAOArray>){
        val changeSuccessful = DAOArray()
        var counter = daoArray.size
        /**
         * Single lock for counter and changeSuccessful, which completion callbacks update from the
         * coroutines that changeStatus launches.
         */
        val syncObj = object {}
        for (dao in daoArray){
            if(!failedToChangeList.contains(dao.key)){
                changeStatus(dao,statusProperty,toStatus, object : ICallback<DAOObject> {
                    override fun onSuccess(esul: DAOObject?) {
                        // changeSuccessful is appended while other callbacks may still be running,
                        // so under the same lock as the counter.
                        synchronized(syncObj) {
                            changeSuccessful.add(esul)
                        }
                        handleCounter()
                    }

                    override fun onError(e: Exception?) {
                        LogManager.getLogManager().WriteLog(TAG,LogManager.LogLevel.error,"Change status failed: $e")
                        handleCounter()
                    }

                    fun handleCounter(){
                        //is it the last iteration?
                        synchronized(syncObj) {
                            counter--
                            if (counter == 0) {
                                callback.onSuccess(changeSuccessful)
                            }
                        }
                    }
                })
            }
            else{
                LogManager.getLogManager().WriteLog(TAG,LogManager.LogLevel.info,"can't change the status because it's already rejected from the server")
                //skipped objects count as done too
                synchronized(syncObj) {
                    counter--
                    if (counter == 0) {
                        callback.onSuccess(changeSuccessful)
                    }
                }
                continue
            }
        }
    }

    /**
     * Writes toKey into the status property first, so the validator sees the object as it would be
     * after the change, then validates and updates time properties on a new coroutine. On success
     * the callback gets the same mutated object. On failed validation or an exception it gets
     * onError, and the in-memory object keeps toKey either way.
     */
    fun changeStatus(daoObject: DAOObject,statusProperty : String, toStatus : String,callback: ICallback<DAOObject>){
        //change the status
        daoObject.SetPropertyValue(statusProperty,toKey)
        //run validation
        GlobalScope.launch {
            try {
                // The validator is chosen by the object's own collection name.
                val validatorFactory = ValidatorsFactory.getValidator(daoObject.GetCollectionName())
                val validationResult = validatorFactory.validate(daoObject)
                if (validationResult.isValid) {
                    //update fields which need to be auto calculated.
                    val durationInSeconds = daoObject.GetPropertyValue<Int>("Duration") ?: 0
                    var timeReportSettings: TimeReportSettings? = null
                    BusinessSettings.getInstance().getTimeReportSettings(object : ICallback<TimeReportSettings> {
                        override fun onSuccess(settings: TimeReportSettings) {
                            timeReportSettings = settings
                        }

                        override fun onError(error: Exception?) {
                            timeReportSettings = null
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get time report settings failed: $error")
                        }
                    }, false)
                    // The settings are looked up on this coroutine's thread, so the callback has
                    // run by this point; without settings the time properties are left unchanged.
                    timeReportSettings?.calcTimeProperties(toStatus, durationInSeconds.toLong()) { propertyName, propertyValue ->
                        daoObject.SetPropertyValue(propertyName, propertyValue)
                    }
                    // Success is reported only after the time properties are set, so the object
                    // handed back is ready to save.
                    callback.onSuccess(daoObject)
                }
                else{
                    // Recorded before onError fires, so the key is already excluded if another run
                    // starts while this one is still finishing.
                    failedToChangeList.add(daoObject.key)
                    callback.onError(FormMandatoryException())
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "can't change the status because the form not valid, misconfiguration for " + daoObject.key)
                    Analytics.send("Acknowledgment status Changed - blocked", "", Bundle.EMPTY)

                }
            } catch (e: Exception) {
                // Any exception from lookup, validation or time calculation goes to onError, so
                // the counter in changeObjectsAndSave still drops for this object.
                callback.onError(e)
            }
        }

    }
    companion object {
        private const val TAG = "TaskAcknowledgment"
    }
}
