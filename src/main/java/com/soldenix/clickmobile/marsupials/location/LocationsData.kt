/*
 * Stores location fixes in the user database for the tracking service. When the GPS settings' mode
 * is 2, save first deletes every stored row, so the store keeps only the newest fix; any other
 * mode appends.
 */
package com.soldenix.clickmobile.marsupials.location

import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.GPSSettings

class LocationsData(var gpsSettings: GPSSettings) {

    /**
     * Opened when the object is built and held until close releases it.
     */
    val dal = DAL(DAL.DBType.USER)

    fun save(location: LocationUnit, callback: ICallback<Boolean>) {
        // In mode 2 the stored locations are cleared before the new one is saved
        if (gpsSettings.mode == 2) {
            clear(object : ICallback<Int> {
                override fun onError(error: Exception) {
                    callback.onError(error)
                }

                // Only a successful clear leads to the save, so in mode 2 the caller hears either
                // the clear's error or the save's result.
                override fun onSuccess(result: Int) {
                    dal.saveLocation(location, callback)
                }
            })
        } else {
            dal.saveLocation(location, callback)
        }
    }

    fun clear(callback: ICallback<Int>) {
        dal.deleteLocations(callback)
    }

    fun get(callback: ICallback<List<LocationUnit>>) {
        dal.getLocations(callback)
    }

    fun close() {
        dal.close()
    }
}
