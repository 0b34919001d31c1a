/*
 * Keeps device geofences in step with the day's tasks that have coordinates. initialize registers
 * for logout and Task local-DB-update events, then calls refreshGeofences. That method loads
 * settings and queries tasks finishing from one hour ago until the end of that same day. It diffs
 * the result against the previous fetch and, only when something changed, turns the tasks into
 * GeofenceObjects and hands them with the radius to the provider. currentDaos holds the last
 * fetched array between refreshes, and stop empties it and clears the provider's fences.
 */
package com.soldenix.clickmobile.marsupials.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.LocationBasedStatusChangeSettings
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object GeoFencingController {
    /**
     * Property names read both in the query filter and in DAODiffer to decide whether a task's
     * time window changed.
     */
    const val TASK_FINISH_TIME_PROPERTY = "AssignmentFinish"
    const val TASK_START_TIME_PROPERTY = "AssignmentStart"
    /**
     * Fallback coordinate property names, used only for the "Task" collection when module settings
     * give none.
     */
    const val TASK_DEF_LAT = "Latitude"
    const val TASK_DEF_LON = "Longitude"

    /**
     * Filled by getSettings only while null; refreshGeofences reads radiusInMeters from it with a
     * 100 metre fallback, and setRadius overwrites the radius.
     */
    var locationBasedSettings: LocationBasedStatusChangeSettings? = null
    /**
     * Task module settings, fetched only while null; they supply the map coordinate property names
     * and the sort property and direction for the query.
     */
    private var moduleSettings: Settings? = null

    /**
     * Built on first use, so nothing is created until a refresh or stop touches it.
     */
    internal val provider: IGeofenceLogic by lazy { GoogleGeofenceImplementer() }

    const val TAG = "GeoFencingController"

    /**
     * Baseline for the diff in refreshGeofences; while null an empty array is used instead, so
     * every task in the first non-empty result counts as inserted.
     */
    private var currentDaos: DAOArray? = null

    /**
     * Held in fields so unregisterToEvents can pass the same instances back to Events.
     */
    private var mLogoutBroadcastReciever: BroadcastReceiver? = null
    private var mSyncBroadcastReciever: BroadcastReceiver? = null

    /**
     * To add several tasks to geo fence according to time and settings
     * and start listening to changes
     */
    fun initialize() {
        // Receivers are registered first; the refresh then runs in the background, so initialize
        // returns before any fence exists.
        registerToEvents()
        refreshGeofences()
    }

    /**
     * To fetch all task have time and lon lat
     * Replace the old once with new ones
     * */
    fun refreshGeofences() {
        // Runs in GlobalScope on the IO dispatcher, not tied to any lifecycle, so the caller never
        // waits and each call starts its own fetch.
        GlobalScope.launch(Dispatchers.IO) {
            // Settings are requested before the query because getDaoObjects reads moduleSettings
            // for sorting and convertDaoArray reads it for the coordinate property names.
            getSettings()
            val collection = "Task"
            val timeFilter = getTimeFilter()
            val tasksCallback = object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    runBlocking {
                        var isChanged = false
                        // Items match by key; matching items count as unchanged only when start
                        // time, finish time and both coordinates are equal.
                        val diffUtils = DAODiffer(currentDaos ?: DAOArray(), result)
                        val diffResult = DiffUtil.calculateDiff(diffUtils)
                        // Inserts, removals and content changes set isChanged; onMoved does
                        // nothing, so a result that differs only in order leaves the fences
                        // untouched.
                        diffResult.dispatchUpdatesTo(object : ListUpdateCallback {
                            override fun onInserted(position: Int, count: Int) {
                                isChanged = true
                            }

                            override fun onRemoved(position: Int, count: Int) {
                                isChanged = true
                            }

                            override fun onMoved(fromPosition: Int, toPosition: Int) {}
                            override fun onChanged(position: Int, count: Int, payload: Any?) {
                                isChanged = true
                            }
                        })

                        // keep new daos
                        currentDaos = result

                        // if not to notify lists that had changed we can finish
                        if (!isChanged) {
                            // Leaves only the runBlocking block, skipping fence creation and the
                            // log line.
                            return@runBlocking
                        }

                        // create objects to add as geo fences
                        val geoObjects = convertDaoArray(collection, result)

                        // add them
                        val radius = locationBasedSettings?.radiusInMeters ?: 100
                        provider.setGeofences(geoObjects, radius)

                        LogManager.getLogManager().WriteLog(
                            TAG, LogManager.LogLevel.info,
                            "${geoObjects.size} Geo fences created"
                        )
                    }
                }

                // Query errors are dropped here; currentDaos and the existing fences stay as they
                // were.
                override fun onError(error: Exception?) {}
            }
            // The query result arrives in tasksCallback, which runs the diff and fence creation
            // above.
            getDaoObjects(collection, timeFilter, tasksCallback)
        }
    }

    /**
     * Each setting is requested only while its field is null, so after a successful load later
     * calls request nothing; a failure or a null result leaves the field null, and the next call
     * asks again.
     */
    suspend fun getSettings() {
        runBlocking {
            withContext(Dispatchers.IO) {
                if (moduleSettings == null) {
                    BusinessSettings.getInstance().getModuleSettings("Task",
                        object : ICallback<SettingsGroup?> {
                            override fun onSuccess(settings: SettingsGroup?) {
                                // Picks the "Task" entry out of the group; a null group leaves
                                // moduleSettings null.
                                moduleSettings = settings?.getSettingsByName("Task")
                            }

                            override fun onError(error: Exception) {
                                LogManager.getLogManager().WriteLog(
                                    TAG, LogManager.LogLevel.error,
                                    "Get module settings error: $error"
                                )
                            }
                        })
                }

                if (locationBasedSettings == null) {
                    BusinessSettings.getInstance().getLocationBasedStatusChangeSettings(
                        object : ICallback<LocationBasedStatusChangeSettings?> {
                            override fun onSuccess(result: LocationBasedStatusChangeSettings?) {
                                locationBasedSettings = result
                            }
                            override fun onError(error: Exception?) {
                                LogManager.getLogManager().WriteLog(
                                    TAG, LogManager.LogLevel.error,
                                    "Get location based status change settings failed: $error"
                                )
                            }
                        })
                    LogManager.getLogManager().WriteLog(
                        TAG, LogManager.LogLevel.error,
                        ""
                    )
                }
            }
        }
    }

    /**
     *   To refresh the geo fences after a change in DB
     *   (the key is not used)
     * */
    fun removeAndRefresh(daoKey: Long) {
        // daoKey plays no part; the call triggers a full refresh.
        refreshGeofences()
    }

    /**Check if dao has a valid location (no 0)*/
    internal fun hasValidLocation(dao: DAOObject, latProp: String, lonProp: String): Boolean {
        // Coordinates are read as Int and scaled by 1E6 later; a missing value becomes 0, so a
        // task with lat 32085300 and no longitude is invalid.
        val lat = dao.GetPropertyValue(latProp) as Int? ?: 0
        val lon = dao.GetPropertyValue(lonProp) as Int? ?: 0
        return lat != 0 && lon != 0
    }

    /**To create geo fence objects according the the DB result,
     * each linked to the next DAO when that one has a valid location
     * */
    internal suspend fun convertDaoArray(
        collection: String,
        daoArray: DAOArray
    ): List<GeofenceObject> {
        // Returning early also keeps lastIndex below from becoming -1.
        if (daoArray.isEmpty()) {
            LogManager.getLogManager().WriteLog(
                TAG, LogManager.LogLevel.debug,
                "createGeoObjectsFromDb: dao array is empty"
            )
            return arrayListOf()
        }
        // The work runs on the Default dispatcher while the caller's thread waits in runBlocking
        // for the finished list.
        return runBlocking {
            withContext(Dispatchers.Default) {
                val geoObjects = arrayListOf<GeofenceObject>()
                val latProp = getLatProperty(collection)
                val lonProp = getLonProperty(collection)

                // Adds one fence per task with valid coordinates; the next task is linked only
                // when it also has valid coordinates.
                val handleDaoObject = { dao: DAOObject, nextDao: DAOObject?, latProp: String, lonProp: String ->
                    if (hasValidLocation(dao, latProp, lonProp)) {
                        // Converts the stored integer back to degrees, e.g. 32085300 / 1E6 =
                        // 32.0853.
                        val lat = (dao.GetPropertyValue<Any>(latProp)!! as Int) / 1E6
                        val lon = (dao.GetPropertyValue<Any>(lonProp)!! as Int) / 1E6

                        // A next task without valid coordinates leaves the fence with "" as next
                        // collection and 0 as next key.
                        val validNextDao = nextDao?.takeIf { hasValidLocation(it, latProp, lonProp) }

                        // collection, key, next collection, next key, lat, lon, index and flags
                        val geofence = GeofenceObject(
                            dao.GetCollectionName(),
                            dao.getKey().toLong(),
                            validNextDao?.GetCollectionName() ?: "",
                            validNextDao?.getKey()?.toLong() ?: 0L,
                            lat,
                            lon,
                            geoObjects.size,
                            true,
                            true,
                            false
                        )
                        geoObjects.add(geofence)
                    } else {
                        LogManager.getLogManager().WriteLog(
                            TAG, LogManager.LogLevel.error,
                            "createGeoObjectsFromDb failed, location not valid, dao: $dao"
                        )
                    }
                }

                // Fences are built only when both property names are known and the collection's
                // schema has both properties; otherwise the list stays empty.
                if (latProp != null && lonProp != null) {
                    val schema = Cache.getInstance().getScheme(collection)
                    if (schema?.containProperty(latProp) == true && schema.containProperty(
                            lonProp
                        )
                    ) {
                        // Pairs each task with the one after it in query order: for three tasks,
                        // indices 0 and 1 are linked to 1 and 2, and index 2 is handled with a
                        // null next. A single task skips the loop.
                        val lastIndex = daoArray.size - 1
                        for (i in 0 until lastIndex) {
                            handleDaoObject(daoArray[i], daoArray[i + 1], latProp, lonProp)
                        }
                        handleDaoObject(daoArray[lastIndex], null, latProp, lonProp)
                    } else {
                        LogManager.getLogManager().WriteLog(
                            TAG, LogManager.LogLevel.error,
                            "create geofence failed because the location properties not in schema"
                        )
                    }
                } else {
                    LogManager.getLogManager().WriteLog(
                        TAG, LogManager.LogLevel.error,
                        "create geofence failed because we don't know what the location properties"
                    )
                }
                geoObjects
            }
        }
    }

    /**
     * Module map settings take priority; only "Task" has a default, and any other collection gets
     * null.
     */
    internal fun getLatProperty(collection: String): String? {
        return moduleSettings?.getMapSettings()?.latitudeProperty
            ?: if (collection == "Task") TASK_DEF_LAT else null
    }

    internal fun getLonProperty(collection: String): String? {
        return moduleSettings?.getMapSettings()?.longitudeProperty
            ?: if (collection == "Task") TASK_DEF_LON else null
    }

    /**
     * Logout stops all geofencing, and a local DB update to Task triggers a full refresh.
     */
    private fun registerToEvents() {
        mLogoutBroadcastReciever = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                stop()
            }
        }
        Events.getInstance().register(mLogoutBroadcastReciever, "userLoggedOut")

        mSyncBroadcastReciever = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refreshGeofences()
            }
        }
        Events.getInstance().register(mSyncBroadcastReciever, EventsActions.localDbUpdate("Task"))
    }

    /**
     * Emptying currentDaos makes the next refresh treat every task as inserted, so fences are
     * rebuilt even if the tasks did not change.
     */
    fun stop() {
        currentDaos?.clear()
        provider.clearGeofences()
        unregisterToEvents()
    }

    private fun unregisterToEvents() {
        // Only the DB update receiver is passed to unregister here; the logout receiver stays
        // registered.
        Events.getInstance().unregister(mSyncBroadcastReciever)
    }


    /**
     * To minus 60 minutes from current time
     * to get tasks from the past as well
     * */
    private val tasksQueryTimeOffset = TimeUnit.MINUTES.toMillis(60)
    /**
     * Cutoff one hour before now, in milliseconds; at 10:30 the filter starts at 09:30.
     */
    internal fun getTimeFilter() = TimeUtils.getCurrentTime() - tasksQueryTimeOffset


    internal suspend fun getDaoObjects(
        collection: String, fromTime: Long, callback: ICallback<DAOArray>
    ) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val timeString =
                    DateFormat.format("yyyy-MM-ddTHH:mm", fromTime)
                val query = QueryObject()
                query.set_ObjectType(collection)
                val filterObject = arrayListOf<Any>()
                // First condition: the finish time is at or after the cutoff.
                filterObject.add(
                    "$TASK_FINISH_TIME_PROPERTY >= '$timeString' "
                )
                // Second condition compares start-of-day epoch seconds in SQLite, so the finish
                // must also fall on the cutoff's calendar day; at 00:20 the cutoff is 23:20 the
                // previous day, so only tasks finishing between then and that midnight match.
                filterObject.add(
                    "AND cast(strftime('%s',date('${
                        DateFormat.format(
                            "yyyy-MM-dd",
                            fromTime
                        )
                    }','start of day')) AS INT) " +
                            "= cast(strftime('%s', date(AssignmentFinish, 'start of day'))AS INT)"
                )
                query.set_filterList(filterObject)

                // sort tasks
                if(moduleSettings != null){
                    val orderBy = HashMap<String, QueryObject.QueryOrderByType>()
                    val sortAsc =
                        moduleSettings!!.getPropertySortType() == 1
                    val sortProperty: String = moduleSettings!!.getPropertySortProperty()
                    if (sortAsc) {
                        orderBy.put(sortProperty, QueryObject.QueryOrderByType.ASC)
                    } else {
                        orderBy.put(sortProperty, QueryObject.QueryOrderByType.DESC)
                    }
                    query.set_orderBy(orderBy)
                }

                val taskCallback = object : ICallback<DAOArray> {
                    // A null result goes to the caller as onError with a bare Exception, so the
                    // caller never receives null.
                    override fun onSuccess(result: DAOArray?) {
                        if (result != null) {
                            callback.onSuccess(result)
                        } else {
                            callback.onError(Exception())
                            LogManager.getLogManager().WriteLog(
                                TAG,
                                LogManager.LogLevel.error,
                                "Get dao objects failed: result null, query: collection = $collection, timeString = $timeString"
                            )
                        }
                    }

                    override fun onError(error: Exception?) {
                        callback.onError(error ?: Exception())
                        LogManager.getLogManager().WriteLog(
                            TAG,
                            LogManager.LogLevel.error,
                            "Get dao objects failed: $error, query: collection = $collection, timeString = $timeString"
                        )
                    }
                }

                DataGateway.getInstance().getBussinessObjectList(
                    query,
                    taskCallback
                )
            }
        }
    }


    /**in case location based updated in settings
     * refresh the geo fences
     * */
    fun setRadius(radius: Float) {
        // The float is cut to an Int, so 150.7 becomes 150; with no settings loaded the value is
        // not kept. stop empties currentDaos, so the refresh started by initialize rebuilds every
        // fence with the new radius.
        locationBasedSettings?.radiusInMeters = radius.toInt()
        stop()
        initialize()
        LogManager.getLogManager().WriteLog(
            TAG, LogManager.LogLevel.debug,
            "Radius: $radius"
        )
    }


    /**
     * Callback for DiffUtil that compares the previous and the new task arrays for
     * refreshGeofences.
     */
    private class DAODiffer(val old: DAOArray, val new: DAOArray) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is the DAO key alone, so a task that keeps its key but moves or changes
            // time counts as changed, not as removed and inserted.
            return old[oldItemPosition].getKey() == new[newItemPosition].getKey()
        }

        override fun getOldListSize(): Int {
            return old.size
        }

        override fun getNewListSize(): Int {
            return new.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldData = old[oldItemPosition]
            val newData = new[newItemPosition]

            // Times are compared as strings, and two missing values count as equal.
            val timeOverlapped =
                ((oldData.GetPropertyValue(TASK_START_TIME_PROPERTY) as String?) ==
                        (newData.GetPropertyValue(TASK_START_TIME_PROPERTY) as String?)) &&
                        ((oldData.GetPropertyValue(TASK_FINISH_TIME_PROPERTY) as String?) ==
                                (newData.GetPropertyValue(TASK_FINISH_TIME_PROPERTY) as String?))
            if (!timeOverlapped) {
                return false
            }

            // Coordinates are compared as raw Int values under the property names currently
            // configured for each object's collection.
            val locationValid =
                (oldData.GetPropertyValue(getLatProperty(oldData.GetCollectionName())) as Int?) ==
                        (newData.GetPropertyValue(getLatProperty(newData.GetCollectionName())) as Int?)
                        &&
                        (oldData.GetPropertyValue(getLonProperty(oldData.GetCollectionName())) as Int?) ==
                        (newData.GetPropertyValue(getLonProperty(newData.GetCollectionName())) as Int?)

            return locationValid
        }
    }
}
