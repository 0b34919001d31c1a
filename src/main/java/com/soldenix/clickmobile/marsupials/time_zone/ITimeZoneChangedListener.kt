/*
 * Callback contract that receives a java.util.TimeZone.
 */
package com.soldenix.clickmobile.marsupials.time_zone

import java.util.TimeZone

interface ITimeZoneChangedListener {
    fun onTimeZoneChanged(timeZone: TimeZone)
}
