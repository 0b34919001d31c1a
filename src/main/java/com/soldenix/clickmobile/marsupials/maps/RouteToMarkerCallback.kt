/*
 * Handles the outcome of enabling location for a route to one target. It reads the last known
 * location and skips routing when the user is already near the target. Otherwise it asks
 * Directions for a route whose callback draws it and frames the user and the target. Every exit
 * path calls onRouteLoadingFinish, and mRouteSelected changes only when a request is sent.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.location.Location
import android.widget.Toast
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.AppSettings
import com.soldenix.clickmobile.marsupials.direction.Directions
import com.soldenix.clickmobile.marsupials.direction.Route
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.location.Locations
import com.google.android.gms.maps.model.LatLng

/**
 * Routes from the user's last known location to one point and records daoObject as the selected
 * route; a user already within AppSettings.closestLocationRadius of the point gets a message instead.
 */
class RouteToMarkerCallback(private val fragment: GoogleMapFragment, private val loc: LatLng,
                            private val daoObject: DAOObject?) : ICallback<Boolean> {

    /**
     * The boolean result is not read; this path starts once location activation reports success.
     */
    override fun onSuccess(result: Boolean?) {
        val lastLocation = Locations.api.lastLocation
        if (lastLocation != null) {
            val getRouteCallback = object : ICallback<Route> {
                override fun onSuccess(result: Route) {

                    fragment.onRouteLoadingFinish()
                    // No overview points means no usable route, so the button is deselected and a
                    // no-results toast replaces the drawing.
                    if (result.overviewUnits.isEmpty()) {
                        LogManager.getLogManager().WriteLog(fragment.TAG, LogManager.LogLevel.info,
                                "empty route received")
                        if (fragment.routesBtn != null) {
                            fragment.routesBtn!!.isSelected = false
                        }
                        Toast.makeText(fragment.context, R.string.map_no_route_results_msg,
                                Toast.LENGTH_LONG).show()
                    } else {
                        LogManager.getLogManager().WriteLog(fragment.TAG, LogManager.LogLevel.info,
                                "route received")
                        if (fragment.routesBtn != null) {
                            fragment.routesBtn!!.isSelected = true
                        }
                        fragment.drawRoute(result)
                        // The camera fits the user's position and the single target, loc.
                        val centerMarkers = ArrayList<LatLng>()
                        centerMarkers.add(loc)
                        fragment.centerOnMultipleMarkers(LatLng(lastLocation.latitude, lastLocation.longitude),
                                centerMarkers)

                    }
                }

                // A failed lookup clears loading and shows the same message as an empty route.
                override fun onError(error: Exception?) {
                    fragment.onRouteLoadingFinish()
                    Toast.makeText(fragment.activity, fragment.getString(R.string.map_no_route_results_msg),
                            Toast.LENGTH_LONG).show()
                    LogManager.getLogManager().WriteLog(fragment.TAG, LogManager.LogLevel.error,
                            "get route failed: " + error?.message)
                }
            }

            val distance = FloatArray(1)
            // distanceBetween writes the distance in meters into distance[0]; the array is its
            // output parameter.
            Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, loc.latitude, loc.longitude, distance)
            // For example, with a radius of 50 and the user 30 meters away, 30 <= 50, so a toast
            // is shown and no route is requested.
            if (distance[0] <= AppSettings.closestLocationRadius.toFloat()) {
                fragment.onRouteLoadingFinish()
                Toast.makeText(fragment.activity, R.string.quick_action_already_located_msg, Toast.LENGTH_LONG).show()
                return
            }

            // LocationUnit(loc) converts the LatLng target, and the request's result arrives in
            // getRouteCallback.
            Directions.api.getRoute(lastLocation, LocationUnit(loc), getRouteCallback)

            // Set as soon as the request is sent, before its result, so it stays set even if the
            // lookup later fails or comes back empty.
            fragment.mRouteSelected = daoObject

        } else {
            // Without a last known location nothing can be routed, so the user is told and loading
            // is cleared.
            Toast.makeText(fragment.activity, fragment.getString(R.string.last_known_location_not_available),
                    Toast.LENGTH_LONG).show()
            LogManager.getLogManager().WriteLog(fragment.TAG, LogManager.LogLevel.error, "user location unknown")
            fragment.onRouteLoadingFinish()
        }
    }

    override fun onError(error: Exception?) {
        // Location activation failed; mRouteSelected is left unchanged and only loading is
        // cleared.
        fragment.onRouteLoadingFinish()
        LogManager.getLogManager().WriteLog(fragment.TAG, LogManager.LogLevel.error,
                "activate location provider failed: " + error?.message)
    }
}
