/*
 * Turns geofence events into local-push status messages. The intent carries the event plus a JSON
 * extra describing the fences. Each triggering fence is matched to its description, its current
 * task is loaded, and a message is built and sent. IntentService runs each intent on its worker
 * thread, one at a time, so the blocking task loads in getTask hold only that thread.
 */
package com.soldenix.clickmobile.marsupials.location

import android.app.IntentService
import android.content.Intent
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush
import com.soldenix.clickmobile.marsupials.Notifications.messages.location_based.LocationBasedStatusChangedMsg
import com.soldenix.clickmobile.marsupials.Notifications.messages.location_based.LocationBasedStatusChangedMsg.FenceActivity
import com.soldenix.clickmobile.marsupials.QueryObject
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONArray
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

/**
 * Receives the geofence transitions registered by GoogleGeofenceImplementer and offers the matching
 * status change as a local push: entering a fence is ENTER for its task, leaving it is EXIT for its
 * task plus ON_THE_WAY for the next task.
 */
class GeofenceTransitionsIntentService : IntentService("GeofenceTransitionsIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        // Returns when the intent is null or fromIntent gives null.
        val geofencingEvent = intent?.let { GeofencingEvent.fromIntent(it) } ?: return
        // An event with an error is logged with its readable text, and nothing is sent.
        if (geofencingEvent.hasError()) {
            LogManager.getLogManager().WriteLog(GeoFencingController.TAG, LogManager.LogLevel.error,
                "Geofence event error: " + GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode))
            return
        }
        // A missing extra is read as an empty array, so no fence matches and nothing is sent.
        val fences = JSONArray(intent.getStringExtra(GoogleGeofenceImplementer.EXTRA_DATA_GEOFENCE_OBJECTS) ?: "[]")
        val geofenceObjects = (0 until fences.length()).map { GeofenceObjectSmall.fromJson(fences.getJSONObject(it)) }
        val transition = geofencingEvent.geofenceTransition
        geofencingEvent.triggeringGeofences?.forEach { fence ->
            val geofenceObject = geofenceObjects.firstOrNull { it.geofenceId.toString() == fence.requestId } ?: return@forEach
            val dao = getTask(geofenceObject.currentDaoKey) ?: return@forEach
            // Any other transition type, such as dwell, sends nothing.
            when (transition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> sendMessage(dao, FenceActivity.ENTER)
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    // A next key of 0 means there is no next task. A next task that fails to load
                    // also falls back to a plain EXIT.
                    val nextDao = if (geofenceObject.nextDaoKey != 0L) getTask(geofenceObject.nextDaoKey) else null
                    if (nextDao != null) sendMessage(dao, FenceActivity.EXIT, Pair(nextDao, FenceActivity.ON_THE_WAY))
                    else sendMessage(dao, FenceActivity.EXIT)
                }
            }
        }
    }

    /**
     * The builder reports through the callback. A message it cannot build is only logged, at info
     * level.
     */
    private fun sendMessage(dao: DAOObject, fenceActivity: FenceActivity, vararg relatedActions: Pair<DAOObject, FenceActivity>) {
        LocationBasedStatusChangedMsg.Builder.with(dao, fenceActivity, object : ICallback<LocationBasedStatusChangedMsg> {
            override fun onSuccess(result: LocationBasedStatusChangedMsg) {
                LocalPush.sendNotification(result)
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(GeoFencingController.TAG, LogManager.LogLevel.info,
                    "Geofence $fenceActivity message not sent: $error")
            }
        }, *relatedActions)
    }

    // Geofences are built from the "Task" collection only (see GeoFencingController.refreshGeofences).
    private fun getTask(key: Long): DAOObject? = runBlocking {
        // suspendCoroutine turns the callback into a return value, and runBlocking holds the
        // worker thread until either callback resumes. An error resumes with null, so the caller
        // skips that fence.
        suspendCoroutine<DAOObject?> { continuation ->
            val queryObject = QueryObject()
            queryObject.set_ObjectType("Task")
            queryObject.set_ObjectKey(key.toInt())
            DataGateway.getInstance().getBussinessObject(queryObject, object : ICallback<DAOObject?> {
                override fun onSuccess(result: DAOObject?) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(GeoFencingController.TAG, LogManager.LogLevel.error, "Get task $key failed: $error")
                    continuation.resume(null)
                }
            })
        }
    }
}
