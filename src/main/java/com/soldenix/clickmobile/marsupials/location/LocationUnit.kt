/*
 * A single location fix with position, altitude, heading, speed, accuracy and capture time. It can
 * be built from an Android Location, a Maps LatLng or raw values, and it offers distance helpers
 * that give kilometres, or miles when AppSettings.distanceUnit is MI.
 */
package com.soldenix.clickmobile.marsupials.location

import android.location.Location
import com.soldenix.clickmobile.marsupials.Settings.AppSettings
import com.soldenix.clickmobile.marsupials.Settings.DistanceUnit
import com.google.android.gms.maps.model.LatLng
import java.util.Date
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Latitude and longitude accept null, but the init block asserts them with !!, so passing null
 * throws. A null dateTakenLong stamps the fix with the current time.
 */
class LocationUnit(
    latitude: Double? = 0.0,
    longitude: Double? = 0.0,
    altitude: Double = 0.0,
    heading: Float = 0f,
    speed: Float = 0f,
    accuracy: Float = 0f,
    dateTakenLong: Long? = null
) {
    var latitude: Double
    var longitude: Double
    var altitude: Double
    var heading: Float
    var speed: Float
    var accuracy: Float
    var dateTaken: Date

    constructor(location: Location) : this(
        location.latitude,
        location.longitude,
        location.altitude,
        location.bearing,
        location.speed,
        location.accuracy,
        location.time
    )

    /**
     * Only the position comes from the LatLng; the other readings are zero, and the time taken is
     * now.
     */
    constructor(location: LatLng) : this(location.latitude, location.longitude, 0.0, 0f, 0f, 0f)

    init {
        this.latitude = latitude!!
        this.longitude = longitude!!
        this.altitude = altitude
        this.heading = heading
        this.speed = speed
        this.accuracy = accuracy
        this.dateTaken = if (dateTakenLong == null) {
            Date(System.currentTimeMillis())
        } else {
            Date(dateTakenLong)
        }
    }

    override fun toString(): String {
        return "lat = $latitude, lon = $longitude, altitude = $altitude, heading = $heading, speed = $speed, date taken = $dateTaken"
    }

    /**
     * The function calculates the distance between two GPS coordinates using the Haversine formula.
     */
    fun calculateDistance(location: LocationUnit): Double {
        // Uses a mean earth radius of 6371 km, so c in radians times 6371 gives kilometres. Two
        // points one degree of latitude apart on the same meridian give c ≈ 0.017453 and about
        // 111.19 km, or about 69.09 mi under MI.
        val Radius = 6371 // radius of earth in Km
        val latDistance = Math.toRadians(latitude - location.latitude)
        val lonDistance = Math.toRadians(longitude - location.longitude)
        val a = (sin(latDistance / 2) * sin(latDistance / 2)
                + (cos(Math.toRadians(latitude)) * cos(Math.toRadians(location.latitude))
                * sin(lonDistance / 2) * sin(lonDistance / 2)))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        var distance = (Radius * c)

        when (AppSettings.distanceUnit) {
            DistanceUnit.MI -> {
                distance *= 0.62137
            }
            DistanceUnit.KM -> {

            }
        }

        return distance
    }

    fun calculateDistanceInfo(distance: Int): Double {
        // Metres to kilometres with the fraction kept: 1500 gives 1.5 and 999 gives 0.999.
        var distanceInfo = distance / 1000.0

        // Under MI, 1500 m gives 1.5 km, which is multiplied to about 0.932 mi; under KM the value
        // is returned as it is.
        when (AppSettings.distanceUnit) {
            DistanceUnit.MI -> {
                distanceInfo *= 0.62137
            }
            DistanceUnit.KM -> {

            }
        }

        return distanceInfo
    }
}
