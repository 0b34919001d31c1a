/*
 * Carries a latitude and longitude through an Intent as two double extras, built either from
 * explicit coordinates or from a received intent; latLng wraps the current pair in a new LatLng
 * each time it is read.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

import com.google.android.gms.maps.model.LatLng

class ShowOnMapClickEvent : IEvent {
    companion object {
        private const val KEY_LAT ="latitude"
        private const val KEY_LONG = "longitude"
    }

    var latitude = 0.0
    var longitude = 0.0

    constructor(latitude: Double, longitude: Double){
        this.latitude = latitude
        this.longitude = longitude
    }

    constructor (intent:Intent?){
        this.fromIntent(intent)
    }


    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    override fun toIntent(): Intent {
        val intent = Intent(action).apply {
            putExtra(KEY_LAT, latitude)
            putExtra(KEY_LONG, longitude)
        }

        return intent
    }

    /**
     * Called from the constructor with a null intent, both values stay at 0.0; missing extras also
     * read as 0.0.
     */
    override fun fromIntent(intent: Intent?) {
        if (intent != null) {
            latitude = intent.getDoubleExtra(KEY_LAT, 0.0)
            longitude = intent.getDoubleExtra(KEY_LONG, 0.0)
        }
    }

    override fun getAction() = "showOnMapClicked"}
