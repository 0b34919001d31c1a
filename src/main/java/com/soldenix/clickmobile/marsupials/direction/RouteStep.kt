/*
 * One route step; getCenterUnit returns the middle unit, index 2 of 5, or null when empty.
 */
package com.soldenix.clickmobile.marsupials.direction

import com.soldenix.clickmobile.marsupials.location.LocationUnit

data class RouteStep(val duration: Long, val distance: Long, val units: List<LocationUnit>)
{
    fun getCenterUnit(): LocationUnit?
    {
        return if (units.isEmpty()) null else units[units.size / 2]
    }
}
