/*
 * Builds and draws a route from the user's last known location through the fragment's route
 * markers once location activation succeeds. With several markers the route passes through each in
 * order; with one it goes straight to it. Each path ends in the fragment's onRouteLoadingFinish,
 * and a non-empty route selects routesBtn, is drawn, and the camera is fitted around the user and
 * the markers.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.widget.Toast
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.direction.Directions
import com.soldenix.clickmobile.marsupials.direction.Route
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.location.Locations
import com.google.android.gms.maps.model.LatLng

class RouteLocationCallback(private val fragment: GoogleMapFragment) : ICallback<Boolean> {

    /**
     * Runs once the location provider is active; the boolean result is not read.
     */
    override fun onSuccess(result: Boolean?) {
        val lastLocation = Locations.api.lastLocation
        if (lastLocation != null) {
            // The first route marker is the destination when only one marker is set.
            val dest = fragment.mRouteMarkers[0].latLon
            // Captured by the route callback and filled below before getRoute is called, so it
            // already lists every marker when the result arrives.
            val centerMarkers = ArrayList<LatLng>(fragment.mRouteMarkers.size)
            val getRouteCallback = object : ICallback<Route> {
                override fun onSuccess(result: Route) {
                    fragment.onRouteLoadingFinish()
                    // An empty overview means no route was found: the button is deselected and the
                    // user is told, and nothing is drawn.
                    if (result.overviewUnits.isEmpty()) {
                        LogManager.getLogManager().WriteLog(
                                fragment.TAG, LogManager.LogLevel.info, "empty route received")
                        if (fragment.routesBtn != null) {
                            fragment.routesBtn!!.isSelected = false
                        }
                        Toast.makeText(fragment.context, R.string.map_no_route_results_msg, Toast.LENGTH_LONG).show()
                    } else {
                        LogManager.getLogManager().WriteLog(
                                fragment.TAG, LogManager.LogLevel.info, "route received")
                        if (fragment.routesBtn != null) {
                            fragment.routesBtn!!.isSelected = true
                        }
                        fragment.drawRoute(result)
                        // Frames the user's position together with every collected marker.
                        fragment.centerOnMultipleMarkers(
                                LatLng(lastLocation.latitude, lastLocation.longitude), centerMarkers)
                    }
                }

                // A failed lookup shows the same no-results message as an empty route.
                override fun onError(error: Exception?) {
                    Toast.makeText(
                            fragment.activity,
                            fragment.getString(R.string.map_no_route_results_msg),
                            Toast.LENGTH_LONG).show()
                    fragment.onRouteLoadingFinish()
                    LogManager.getLogManager().WriteLog(
                            fragment.TAG, LogManager.LogLevel.error, "get route failed: " + error?.message)
                }
            }

            if (fragment.mRouteMarkers.size > 1) {
                // The route starts at the user's location and passes through every marker in order
                val destinations = arrayOfNulls<LocationUnit>(fragment.mRouteMarkers.size + 1)
                // Index 0 is the user; for example, 3 markers give 4 entries: the user, then
                // markers 0, 1 and 2.
                destinations[0] = lastLocation
                for (i in 0 until fragment.mRouteMarkers.size) {
                    val latLng = fragment.mRouteMarkers[i].latLon
                    destinations[i + 1] = LocationUnit(latLng.latitude, latLng.longitude)
                    centerMarkers.add(latLng)
                }
                Directions.api.getRoute(getRouteCallback, *destinations)
            } else {
                // A plain two-point route from the user to the single marker.
                centerMarkers.add(dest)
                Directions.api.getRoute(
                        lastLocation, LocationUnit(dest.latitude, dest.longitude), getRouteCallback)
            }
        } else {
            Toast.makeText(
                    fragment.activity,
                    fragment.getString(R.string.last_known_location_not_available),
                    Toast.LENGTH_LONG).show()
            fragment.onRouteLoadingFinish()
            LogManager.getLogManager().WriteLog(
                    fragment.TAG, LogManager.LogLevel.error, "user location unknown")
        }
    }

    /**
     * Location activation failed, so no route is requested; only the loading state is cleared.
     */
    override fun onError(error: Exception?) {
        fragment.onRouteLoadingFinish()
        LogManager.getLogManager().WriteLog(
                fragment.TAG, LogManager.LogLevel.error, "activate location provider failed: " + error?.message)
    }
}
