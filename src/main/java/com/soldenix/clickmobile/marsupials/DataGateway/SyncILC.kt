/*
 * Brings locally stored objects that other objects reference through ILC indirect properties into
 * line with the server, in three modes: full, per collection and per object. Each mode reads the
 * ILC settings first, then asks the DAL which keys the indirect properties reference. It then runs
 * some of three steps: delete clears the indirect flag on unreferenced local objects, incremental
 * refetches changed objects since a stored timestamp, and missing fetches referenced keys absent
 * locally. Fetched objects are marked indirect, saved through the DAL and announced with a
 * CollectionSyncedEvent on the main thread. Callback APIs are bridged into coroutines with
 * suspendCoroutine, some nested in runBlocking.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

import android.text.TextUtils
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.SettingsILC
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no sync state between runs apart from the Network instance, so each entry point can be
 * called on its own.
 */
internal class SyncILC {
    companion object {
        private const val TAG = "Sync-ILC"
        /**
         * The prefixes tag every log line with the entry point that produced it; delete always
         * logs with the full prefix because only onPerformSync calls it.
         */
        private const val LOGS_SYNC_TYPE_FULL_PREFIX = "full ILC sync"
        private const val LOGS_SYNC_TYPE_PARTIAL_PREFIX = "partial ILC sync"
        private const val LOGS_SYNC_TYPE_OBJECT_PREFIX = "object ILC sync"
    }

    /**
     * Shared by getMissing and getIncrementalServer for every server request this instance makes.
     */
    val network = Network()

    /**
     * Turns the callback API into a suspend call: onError is rethrown to the caller, and the
     * coroutine stays suspended until one of the two callbacks runs.
     */
    private suspend fun getUsedProperties(collection: String): List<String> {
        return suspendCoroutine<List<String>> { continuation ->
            BusinessSettings.getInstance().getUsedProperties(collection, object : ICallback<List<String>> {
                override fun onSuccess(result: List<String>) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error)
                }
            })
        }
    }

    /**
     * Errors raised here propagate into the try blocks of the two async entry points, where they
     * are logged.
     */
    private suspend fun getILCSettings(): SettingsILC {
        return suspendCoroutine<SettingsILC> { continuation ->
            BusinessSettings.getInstance().getILCSettings(object : ICallback<SettingsILC> {
                override fun onSuccess(result: SettingsILC) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error)
                }
            })
        }
    }


    /**
     * Runs on GlobalScope and returns its Deferred; every Exception in the body is caught and
     * logged, so awaiting it yields Unit rather than throwing from that block.
     */
    fun onPerformSync(dal: DAL): Deferred<Unit> = GlobalScope.async {
        //Snapshot all behaviour settings and keep them with no regards to "on the fly" changes:
        try {
            val settings = getILCSettings()
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, Get ILC Settings succeeded, settings: $settings")
            // Sums the counts returned by incremental and missing across all collections, for the
            // count metric below.
            var totalItemsSynced = 0
            val metricTimer = Metrics.getInstance().start("ILC", "ILC Full Sync Duration")
            // Each entry maps a referenced collection to the indirect properties that point into
            // it.
            settings.getIndirectMap().forEach {
                val collection = it.key
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, referenced collection: $collection")
                val indirectProperties = it.value

                // A set merges keys found by several properties, e.g. one property referencing
                // {3,5} and another {5,9} gives {3,5,9}.
                val totalRefKeys: HashSet<Int> = hashSetOf()
                indirectProperties.forEach {
                    totalRefKeys.addAll(dal.getAllIndirectKeys(it))
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, indirect property: $it")
                }
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, all requested keys: ${TextUtils.join(",", totalRefKeys)}")
                // Order matters: delete first clears the indirect flag on local objects outside
                // this set, incremental then refreshes the ones present, and missing finally
                // fetches the referenced keys the database lacks.
                delete(dal, collection, totalRefKeys)
                totalItemsSynced += incremental(dal, collection, totalRefKeys, LOGS_SYNC_TYPE_FULL_PREFIX)
                totalItemsSynced += missing(dal, collection, totalRefKeys, LOGS_SYNC_TYPE_FULL_PREFIX)
            }
            Metrics.getInstance().stop(metricTimer)
            // The count metric is started and stopped at once only to record totalItemsSynced as
            // its value; its duration carries no meaning.
            val countMetricTimer = Metrics.getInstance().start("ILC", "ILC Full Sync Count")
            Metrics.getInstance().stop(countMetricTimer, totalItemsSynced.toLong())
        } catch (exception: Exception) {
            // Any Exception from the loop also lands here, although the message names only the
            // settings call.
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$LOGS_SYNC_TYPE_FULL_PREFIX, Get ILC Settings failed: $exception")
        }
    }


    /**
     * Unlike the full sync it runs no delete step and ignores the counts returned by incremental
     * and missing.
     */
    fun onPerformCollectionsSync(dal: DAL, collections: List<String>): Deferred<Unit> = GlobalScope.async {
        //Snapshot all behaviour settings and keep them with no regards to "on the fly" changes:
        try {
            val settings = getILCSettings()
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_PARTIAL_PREFIX, Get ILC Settings succeeded, settings: $settings")
            collections.forEach { collection ->
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_PARTIAL_PREFIX, collection: $collection")

                // An empty set is passed, so getExistKeys receives an empty list instead of the
                // null that delete passes; which keys that selects is decided by the DAL.
                incremental(dal, collection, hashSetOf(), LOGS_SYNC_TYPE_PARTIAL_PREFIX)
                // A null map for this collection skips the missing step for it.
                settings.getIndirectMap(collection)?.forEach {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_PARTIAL_PREFIX, indirect property: $it")
                    val totalRefKeys: HashSet<Int> = hashSetOf()
                    totalRefKeys.addAll(dal.getAllIndirectKeys(it))
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_PARTIAL_PREFIX, requested keys (by indirect property only) for missing operation: ${TextUtils.join(",", totalRefKeys)}")
                    // Missing keys are checked and fetched in the property's parentCollection, not
                    // in the collection being synced.
                    missing(dal, it.parentCollection, totalRefKeys, LOGS_SYNC_TYPE_PARTIAL_PREFIX)
                }
            }
        } catch (exception: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$LOGS_SYNC_TYPE_PARTIAL_PREFIX, Get ILC Settings failed: $exception")
        }
    }


    /**
     * Returns at once and reports nothing to the caller; the settings arrive through a callback
     * and the work continues in a coroutine launched from it.
     */
    fun onPerformObjectSync(dal: DAL, collection: String, key: Int) {
        BusinessSettings.getInstance().getILCSettings(object : ICallback<SettingsILC> {
            override fun onSuccess(settings: SettingsILC) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_OBJECT_PREFIX, Get ILC Settings succeeded, settings: $settings")
                // A coroutine is launched because missing is a suspend function and this callback
                // is not.
                GlobalScope.launch {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_OBJECT_PREFIX, collection: $collection, key: $key")
                    settings.getIndirectMap(collection)?.forEach {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_OBJECT_PREFIX, indirect property: $it")
                        val totalRefKeys: HashSet<Int> = hashSetOf()
                        // Passing key limits the referenced keys to those found through the given
                        // object.
                        totalRefKeys.addAll(dal.getAllIndirectKeys(it, key))
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_OBJECT_PREFIX, requested keys (by indirect property and object key) for missing operation: ${TextUtils.join(",", totalRefKeys)}")
                        missing(dal, it.parentCollection, totalRefKeys, LOGS_SYNC_TYPE_OBJECT_PREFIX)
                    }
                }
            }

            override fun onError(exception: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$LOGS_SYNC_TYPE_OBJECT_PREFIX, Get ILC Settings failed: $exception")
            }
        })
    }

    /**
     * Does not remove rows: it sets the indirect flag to false on local objects whose keys are not
     * referenced. E.g. local keys {1,3,7} and references {3,5,9} give deletedKeys [1,7] and the
     * filter "Key IN (1,7)".
     */
    private fun delete(dal: DAL, collection: String, allRefKeys: HashSet<Int>) {
        val collectionKeys = dal.getExistKeys(collection, null, true)
        val deletedKeys = arrayListOf<Int>()
        collectionKeys.forEach {
            if (!allRefKeys.contains(it)) {
                deletedKeys.add(it)
            }
        }
        // The empty case skips the query, so no filter with an empty IN list is ever built.
        if (deletedKeys.isNotEmpty()) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, $collection: delete items that are ouf of LC amd unreferenced: ${TextUtils.join(",", deletedKeys)}")
            val queryObject = QueryObject()
            queryObject.set_ObjectType(collection)
            val filters = arrayListOf<String>()
            filters.add("Key IN (${TextUtils.join(",", deletedKeys)})")
            queryObject.set_filterList(filters)
            // The outcome is only logged; nothing here waits for the callback.
            dal.updateIsIndirect(
                    queryObject,
                    false,
                    object : ICallback<Boolean> {
                        override fun onSuccess(result: Boolean?) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, $collection: change CM_isIndirect property for items that are ouf of LC amd unreferenced succeeded")
                        }

                        override fun onError(exception: java.lang.Exception?) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$LOGS_SYNC_TYPE_FULL_PREFIX, $collection: change CM_isIndirect property for items that are ouf of LC amd unreferenced failed: $exception")
                        }
                    })
        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$LOGS_SYNC_TYPE_FULL_PREFIX, no items to $collection: delete that are ouf of LC amd unreferenced")
        }
    }

    /**
     * Returns the number of keys saved, taken from affectedRows, which the callback sets; it is
     * nonzero only if that callback has run by the time this method returns.
     */
    private fun incremental(dal: DAL, collection: String, allRefKeys: HashSet<Int>, logPrefix: String): Int {
        var affectedRows = 0
        val collectionKeys = dal.getExistKeys(collection, allRefKeys.toList(), true)
        if (collectionKeys.isNotEmpty()) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: incremental sync for items that are defined as ILC objects: ${TextUtils.join(",", collectionKeys)}")
            dal.getObjectILCLastUpdatedTime(collection, object : ICallback<String?> {
                // runBlocking lets the suspend network and save calls run inside this plain
                // callback, and it blocks the thread that delivers the callback until they finish.
                override fun onSuccess(lastUpdateRaw: String?) = runBlocking {
                    var lastUpdate = lastUpdateRaw
                    // With no stored time, the time derived from 0 is used, so the first run
                    // requests every matching object changed since then.
                    if (null == lastUpdate) {
                        lastUpdate = TimeUtils.convertToDAOObjectDateString(0)
                    }
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: get last update for incremental sync succeeded: $lastUpdate")
                    try {
                        // The new timestamp is taken before the request, so objects changed while
                        // it is in flight fall after it and are fetched again next run.
                        val newLastUpdate = TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), TimeUtils.getCurrentTimeInUtc(), true)
                        // The non-null assertion holds because a null value was replaced above.
                        val objectsFromServer = getIncrementalServer(collection, collectionKeys, lastUpdate!!)
                        if (objectsFromServer.isEmpty()) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: no objects returned from network as part of an incremental sync")
                        } else {
                            val keysToLog: ArrayList<Int> = ArrayList<Int>(objectsFromServer.size)
                            objectsFromServer.forEach {
                                // Objects are flagged indirect before saving so they are stored as
                                // ILC objects.
                                it.setIndirect(true)
                                keysToLog.add(it.key)
                            }
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: save locally objects that returned from server: ${TextUtils.join(",", keysToLog)}")
                            affectedRows = saveToLocal(collection, objectsFromServer, dal, logPrefix)
                            // The stored time advances only after a non-empty response has been
                            // saved; an empty response or a network failure leaves it unchanged.
                            dal.setObjectILCLastUpdatedTime(collection, newLastUpdate, object : ICallback<Any?> {
                                override fun onSuccess(o: Any?) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: set last update for incremental sync succeeded: $newLastUpdate")
                                }

                                override fun onError(e: Exception?) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$logPrefix, $collection: set last update for incremental sync failed: $e")
                                }
                            })
                        }
                    } catch (e: Exception) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$logPrefix, $collection: get objects from network as part of an incremental sync failed: $e")
                    }
                }

                override fun onError(e: Exception?) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$logPrefix, $collection: get last update for incremental sync failed: $e")
                }
            })
        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: no items that are defined as ILC objects for incremental sync")
        }
        return affectedRows
    }

    /**
     * Asks the DAL which of the referenced keys are absent locally and fetches only those; a
     * network failure is logged and yields 0, while an exception from the DAL query propagates to
     * the caller.
     */
    private suspend fun missing(dal: DAL, collection: String, allRefKeys: HashSet<Int>, logPrefix: String): Int {
        var affectedRows = 0
        val missingKeys = dal.getMissingKeysFromDB(collection, allRefKeys.toList())
        if (missingKeys.size > 0) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: missing objects identified: ${TextUtils.join(",", missingKeys)}")
            try {
                val objectsFromServer = getMissing(collection, missingKeys)
                val keysToLog: ArrayList<Int> = ArrayList(objectsFromServer.size)
                objectsFromServer.forEach {
                    it.setIndirect(true)
                    keysToLog.add(it.key)
                }
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: save locally objects that returned from server: ${TextUtils.join(",", keysToLog)}")
                affectedRows = saveToLocal(collection, objectsFromServer, dal, logPrefix)
            } catch (exception: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$logPrefix, $collection: get missing objects from network failed: $exception")
            }
        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: no missing objects")
        }
        return affectedRows
    }

    /**
     * Fetching is limited to the collection's used properties, which runBlocking obtains
     * synchronously; an error there escapes this method like a network error does.
     */
    private suspend fun getMissing(collection: String, missingKeys: List<Int>): DAOArray {
        return suspendCoroutine<DAOArray> { continuation ->
            network.GetObjectsByKeys(collection, missingKeys, runBlocking { getUsedProperties(collection) }, object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error);
                }
            })
        }
    }

    /**
     * Same request as getMissing plus lastUpdate, so the server returns only objects changed after
     * that time.
     */
    private suspend fun getIncrementalServer(collection: String, existingKeys: List<Int>, lastUpdate: String): DAOArray {
        return suspendCoroutine<DAOArray> { continuation ->
            network.GetObjectsByKeys(collection, existingKeys, runBlocking { getUsedProperties(collection) }, lastUpdate, object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error)
                }
            })
        }
    }

    /**
     * Suspends until the DAL has answered once per object, then posts the sync event and returns
     * how many distinct keys were saved.
     */
    private suspend fun saveToLocal(collection: String, objectsFromServer: DAOArray, dal: DAL, logPrefix: String): Int {
        // The early return is required: with zero objects the counter would start at 0, no
        // callback would ever count it down to zero, and the coroutine would never resume.
        if (objectsFromServer.isEmpty()) {
            return 0;
        } else {
            val updatedKeys: HashSet<Int> = HashSet<Int>(objectsFromServer.size)
            suspendCoroutine<Unit> { continuation ->
                val counterLock = Object()
                // Counts down once per callback, success or failure; e.g. 3 objects with one
                // failed save go 3, 2, 1, 0 and the method returns 2.
                var counter = objectsFromServer.size
                val handleCounter = {
                    synchronized(counterLock) {
                        counter--;
                        if (counter == 0) {
                            continuation.resume(Unit);
                        }
                    }
                }

                dal.UpdateBussinessObjects(
                        objectsFromServer,
                        false,
                        false,
                        false,
                        object : ICallback<DAOObject?> {
                            override fun onSuccess(esul: DAOObject?) {
                                // A null result still counts down but adds no key.
                                esul?.let {
                                    updatedKeys.add(it.key)
                                }
                                handleCounter();
                            }

                            override fun onError(e: Exception?) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$logPrefix, $collection: save object locally failed: $e")
                                handleCounter();
                            }
                        })
            }
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$logPrefix, $collection: successfully saved objects: ${TextUtils.join(",", updatedKeys)}")
            // This path always reports an empty deleted set, since only updates happen here.
            postSyncILCFinished(collection, updatedKeys, hashSetOf())
            return updatedKeys.size
        }
    }

    /**
     * Dispatchers.Main delivers the event to subscribers on the main thread; the launch is not
     * awaited.
     */
    private fun postSyncILCFinished(collection: String, updatedKeys: HashSet<Int>, deletedKeys: HashSet<Int>) {
        GlobalScope.launch(Dispatchers.Main) {
            Events.getInstance().post(CollectionSyncedEvent(collection, updatedKeys, deletedKeys))
        }
    }
}
