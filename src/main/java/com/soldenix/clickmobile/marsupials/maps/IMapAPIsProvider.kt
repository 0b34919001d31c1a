/*
 * Declares the operations a map implementation exposes: readiness and route queries, zoom and
 * center reads, marker replacement, addition and removal, and camera, dialog and full-screen
 * control.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.location.LocationUnit

interface IMapAPIsProvider {
    fun isReady(): Boolean

    fun isRouteActive(): Boolean

    fun isRouteActiveOnSameTask(daoObject: DAOObject): Boolean

    /**
     * Null means no zoom is known; SetLocationRunnable falls back to 18 in that case.
     */
    fun getCurrentZoom(): Float?

    fun getCenteredLocation(): LocationUnit?

    fun showRoute()

    fun setMarkers(markers: List<MapMarker>)

    fun addMarkers(markers: List<MapMarker>)

    fun clearMarkers()

    fun removeMarker(marker: MapMarker)

    fun closeAllDialogs()

    fun setFullScreen(fullScreen: Boolean)

    fun center(location: LocationUnit, zoom: Float, animate: Boolean)

    fun setCurrentLocation(currentLocation: LocationUnit)
}
