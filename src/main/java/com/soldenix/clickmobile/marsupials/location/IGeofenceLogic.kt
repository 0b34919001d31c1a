/*
 * Contract for installing a set of geofences and for removing them all.
 */
package com.soldenix.clickmobile.marsupials.location

interface IGeofenceLogic {
    fun setGeofences(geofenceObjects: List<GeofenceObject>, radiusInMeters: Int)
    fun clearGeofences()
}
