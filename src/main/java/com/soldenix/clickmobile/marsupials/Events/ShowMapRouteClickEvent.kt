/*
 * Carries a map position and an optional DAOObject through an Intent. The coordinates go as double
 * extras and the object as a parcelable extra; fromIntent restores all three, and latLng builds a
 * fresh LatLng from the current coordinates on each read.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.google.android.gms.maps.model.LatLng

class ShowMapRouteClickEvent : IEvent {
    companion object {
        private const val LATITUDE = "latitude"
        private const val LONGITUDE = "longitude"
        private const val DAOOBJECT = "daoobject"
    }

    var latitude = 0.0
    var longitude = 0.0
    var daoObject : DAOObject? = null

    constructor(latitude: Double, longitude: Double, daoObject: DAOObject) {
        this.latitude = latitude
        this.longitude = longitude
        this.daoObject = daoObject
    }

    /**
     * A null intent leaves the coordinates at 0.0 and the object null.
     */
    constructor(intent: Intent?) {
        fromIntent(intent)
    }


    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    val `object`: DAOObject?
        get() = daoObject

    override fun toIntent(): Intent {
        val intent = Intent(action).apply {

            putExtra(LATITUDE, latitude)
            putExtra(LONGITUDE, longitude)
            putExtra(DAOOBJECT, daoObject)
        }

        return intent
    }

    /**
     * Missing extras read as 0.0 and null, while a null intent leaves every field as it was.
     */
    override fun fromIntent(intent: Intent?) {
        if (intent != null) {
            latitude = intent.getDoubleExtra(LATITUDE, 0.0)
            longitude = intent.getDoubleExtra(LONGITUDE, 0.0)
            daoObject = intent.getParcelableExtra(DAOOBJECT)
        }
    }

    override fun getAction() = "showMapRouteClicked"
}
