package com.soldenix.clickmobile.marsupials.DataGateway

import com.soldenix.clickmobile.marsupials.time_zone.TimeZoneUtils

data class DayFilter(
    val startPropName: String,
    val endPropName: String,
    val date: String
) : DataFilter() {
    override fun toSql(): String {
        //Calculate offset from device local time zone to ETZ in order to get the dates according to ETZ.
        val offset = "'" + TimeZoneUtils.getHoursOffsetLocalToETZ() + " hours'"
        // Matches when the given day lies within the record's start-to-end span, inclusive, after
        // both ends are shifted to ETZ days.
        return "datetime('${date.replace("'", "''")}','start of day') BETWEEN datetime($startPropName, $offset, 'start of day') AND datetime($endPropName, $offset , 'start of day') "
    }
}
