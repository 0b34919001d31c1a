/*
 * Route segment totals and steps; the marker index is half the step count cached at construction,
 * e.g. 5 steps give 2.
 */
package com.soldenix.clickmobile.marsupials.direction

data class RouteSegment(var distanceMeters: Int, var durationSeconds: Long, var steps: List<RouteStep>)
{
    var stepsListSize: Int

    init {
        stepsListSize = steps.size
    }

    fun getStepForRoutDataMarker(): Int
    {
        return stepsListSize / 2
    }
}
