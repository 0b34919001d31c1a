/*
 * Callback that receives each location fix, or the error from getting one.
 */
package com.soldenix.clickmobile.marsupials.location

interface ILocationChangeListener {
    fun onLocationChange(location: LocationUnit)
    fun onGetLocationError(exception: Exception)
}
