package com.soldenix.clickmobile.marsupials.DataGateway

import com.soldenix.clickmobile.marsupials.time_zone.TimeZoneUtils

data class DateRangeFilter(
    val startPropName: String,
    val endPropName: String,
    val fromDate: String,
    val toDate: String

) : DataFilter() {
    /**
     * Only the date values are quote-escaped. Property names are inserted as-is, so they must be
     * plain column names.
     */
    override fun toSql(): String {
        //Calculate offset from device local time zone to ETZ in order to get the dates according to ETZ.
        val offset = "'" + TimeZoneUtils.getHoursOffsetLocalToETZ() + " hours'"
        val startDay = " datetime('${fromDate.replace("'", "''")}','start of day') "
        val endDay = " datetime('${toDate.replace("'", "''")}','start of day') "
        val propStart = " datetime($startPropName, $offset, 'start of day') "
        // An object still running (no end yet) ends, so far, where it starts.
        val propEnd = " datetime(ifnull($endPropName, $startPropName), $offset, 'start of day') "
        // The comparison is by whole days, so both bounds are inclusive.
        return "$propStart >= $startDay AND $propEnd <= $endDay"
    }
}
