/*
 * Builds a SQL condition that matches rows whose start property, shifted by the local-to-ETZ hour
 * offset, falls on the same calendar day as the given date.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

import com.soldenix.clickmobile.marsupials.time_zone.TimeZoneUtils

data class StartAtFilter(val startPropName: String, val date: String) : DataFilter() {

    override fun toSql(): String {
        val toLocalTimeZone = "'" + TimeZoneUtils.getHoursOffsetLocalToETZ() + " hours'"
        return "datetime('" + date + "','start of day')" +
                "  = datetime(" + startPropName + ", " + toLocalTimeZone + ", 'start of day')"
    }
}
