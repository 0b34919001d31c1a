/*
 * Registers geofences with Google Play services' GeofencingClient and removes them again.
 * setGeofences checks for fine location permission, issues a removal of the current fences,
 * converts each GeofenceObject into a circular Geofence of the shared radius, and adds them in one
 * GeofencingRequest. Transitions are delivered through a PendingIntent to
 * GeofenceTransitionsIntentService, whose intent carries a JSON array of reduced fence data.
 * clearGeofences removes fences by that same PendingIntent, so it matches whatever setGeofences
 * registered.
 */
package com.soldenix.clickmobile.marsupials.location

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray

class GoogleGeofenceImplementer : IGeofenceLogic {

    /**
     * Created on first use from the application context, so building this class does not touch
     * Play services.
     */
    private val geofencingClient: GeofencingClient by lazy {
        LocationServices.getGeofencingClient(ClickMobileApplication.getAppContext())
    }

    companion object {
        /**
         * Extra key under which the fence list travels as a JSON array string in the service
         * intent.
         */
        const val EXTRA_DATA_GEOFENCE_OBJECTS = "geofencesObjects"
    }

    /**
     * Builds one Geofence per input, in input order. The transition mask is OR-ed from the flags:
     * isEnter and isDwell give ENTER | DWELL, which is 1 | 4 = 5.
     */
    private fun convertToApiObjects(
        geofenceObjects: List<GeofenceObject>, radiusInMeters: Int
    ): ArrayList<Geofence> {

        val list: ArrayList<Geofence> = ArrayList()

        geofenceObjects.forEach {
            // Starts with no transitions; each flag that is set adds its bit.
            var geofenceTransition: Int = 0
            if (it.isEnter) {
                geofenceTransition = geofenceTransition or Geofence.GEOFENCE_TRANSITION_ENTER
            }
            if (it.isExit) {
                geofenceTransition = geofenceTransition or Geofence.GEOFENCE_TRANSITION_EXIT
            }
            if (it.isDwell) {
                geofenceTransition = geofenceTransition or Geofence.GEOFENCE_TRANSITION_DWELL
            }

            // The request id is the geofenceId as text, and every fence gets the same radius. A
            // dwell needs a loitering delay; with none set, it follows the enter at once.
            list.add(
                Geofence.Builder().setRequestId(it.geofenceId.toString()).setCircularRegion(
                    it.latitude, it.longitude, radiusInMeters.toFloat()
                )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(
                        geofenceTransition
                    ).setLoiteringDelay(0).build()
            )
        }

        return list
    }

    override fun setGeofences(
        geofenceObjects: List<GeofenceObject>,
        radiusInMeters: Int
    ) {
        // Without fine location, only a toast is shown; fences that are already registered stay in
        // place.
        if (ContextCompat.checkSelfPermission(
                ClickMobileApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(ClickMobileApplication.getAppContext(), R.string.geofence_no_permissions, Toast.LENGTH_SHORT)
                .show()
        } else {
            // The removal call is issued even for an empty list, so an empty input only clears the
            // fences.
            clearGeofences()
            if (geofenceObjects.isNotEmpty()) {
                val convertToApiObjects = convertToApiObjects(geofenceObjects, radiusInMeters)
                LogManager.getLogManager().WriteLog(
                    "GeoFencingController",
                    LogManager.LogLevel.debug,
                    "Add " + convertToApiObjects.size + " geo fences"
                )
                // The outcome is only logged; the caller gets no result either way.
                geofencingClient.addGeofences(
                    getGeofencingRequest(convertToApiObjects),
                    getGeofencePendingIntent(geofenceObjects)
                ).addOnSuccessListener {
                    LogManager.getLogManager().WriteLog(
                        "GeoFencingController",
                        LogManager.LogLevel.info,
                        "Fences added successfully"
                    )

                }.addOnFailureListener { e ->
                    LogManager.getLogManager().WriteLog(
                        "GeoFencingController",
                        LogManager.LogLevel.error,
                        "Add geo fences failed: $e"
                    )

                }
            }
        }
    }

    /**
     * Removal by PendingIntent matches the one from setGeofences because PendingIntent matching
     * ignores extras. FLAG_UPDATE_CURRENT also overwrites that intent's extras with an empty JSON
     * array.
     */
    override fun clearGeofences() {
        LogManager.getLogManager().WriteLog(
            "GeoFencingController", LogManager.LogLevel.info,
            "Remove all geo fences"
        )
        geofencingClient.removeGeofences(getGeofencePendingIntent(ArrayList(0)))
    }

    /**
     * Each fence is reduced to five fields through GeofenceObjectSmall.toJson and put in one JSON
     * array on the intent.
     */
    fun getGeofencePendingIntent(geofenceObjects: List<GeofenceObject>): PendingIntent {

        val geofencesList = JSONArray()

        geofenceObjects.forEach {
            geofencesList.put(
                GeofenceObjectSmall(
                    it.currentDaoKey,
                    it.nextDaoKey,
                    it.latitude,
                    it.longitude,
                    it.geofenceId
                ).toJson()
            )
        }

        val intent = Intent(ClickMobileApplication.getAppContext(), GeofenceTransitionsIntentService::class.java)
        intent.putExtra(EXTRA_DATA_GEOFENCE_OBJECTS, geofencesList.toString())

        // A fixed request code of 100 with FLAG_UPDATE_CURRENT means each call returns the same
        // PendingIntent with its extras replaced, not a new one.
        return PendingIntent.getService(
            ClickMobileApplication.getAppContext(),
            100,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun getGeofencingRequest(geofenceList: ArrayList<Geofence>): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // INITIAL_TRIGGER_ENTER makes a fence the device is already inside fire an enter
        // transition right after it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofenceList)
        return builder.build();
    }
}
