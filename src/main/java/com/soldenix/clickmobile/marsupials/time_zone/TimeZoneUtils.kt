/*
 * Stateless helpers over java.util.TimeZone: lookups by id or by city fragment, reformatting a
 * time string between zones, and offset arithmetic in hours. findTZ splits a description into
 * fragments through extractCities and returns the first zone byCity matches. The LocalToETZ
 * methods pass the stored engineer zone's description through findTZ, block on
 * EngineerTimeZoneHandler for it, and compare its current offset with the device default, giving
 * zero when nothing matches.
 */
package com.soldenix.clickmobile.marsupials.time_zone

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class TimeZoneUtils {

    companion object {

        private const val UTC_ID = "UTC"

        fun local(): TimeZone = TimeZone.getDefault()

        fun utc(): TimeZone = TimeZone.getTimeZone(UTC_ID)

        /**
         * TimeZone.getTimeZone returns GMT for an unknown id rather than null.
         */
        fun byId(id: String): TimeZone = TimeZone.getTimeZone(id)

        /**
         * Case-sensitive substring match in getAvailableIDs order, returning the first hit. For
         * example, "New_York" matches "America/New_York". An empty cityName matches the first id.
         */
        fun byCity(cityName: String): TimeZone? {

            for (s in TimeZone.getAvailableIDs()) {
                if (s.contains(cityName) || TimeZone.getTimeZone(s).displayName.contains(cityName)) {
                    return byId(s)
                }
            }

            return null
        }

        /**
         * Parses the string as an instant in the source zone, then formats that same instant with
         * the same pattern in the target zone. For example, with "HH:mm", "12:00" from "UTC" to
         * "Asia/Tokyo" gives "21:00". Unparseable input throws ParseException.
         */
        fun timeZoneConversion(time: String, datePattern: String, srcTimeZoneId: String, targetTimeZoneId: String) : String {
            val format = (DateFormat.getDateInstance() as SimpleDateFormat)
            format.applyPattern(datePattern)
            format.timeZone = TimeZone.getTimeZone(srcTimeZoneId)
            val formattedDate = format.parse(time)
            val milis = formattedDate.time
            format.timeZone = TimeZone.getTimeZone(targetTimeZoneId)
            return format.format(milis)
        }

        /**
         * Fragments are tried in order. Returns null when the description has no ")" or when no
         * fragment matches.
         */
        fun findTZ(description: String) : TimeZone? {
            for(s in extractCities(description)){
                val res = byCity(s)
                if(res != null)
                    return res
            }
            return null
        }

        // Takes the comma separated names after the first ")" and turns them into time zone id fragments
        private fun extractCities(description: String) : List<String> {
            val result : MutableList<String> = ArrayList(5)
            // Only the text between the first and second ")" is used. For example, "(UTC-05:00)
            // Eastern Time (US & Canada)" gives parts[1] " Eastern Time (US & Canada", which cuts
            // at "(" and loses "Time" to become "Eastern".
            val parts = description.split(")")
            if(parts.size > 1){
                val cities = parts[1].split(",")
                for(city in cities){
                    var trim = city
                    val separated = trim.split("(")
                    if(separated.size > 1)
                        trim = separated[0]

                    // "Islands" is removed before "Island" so no stray "s" is left.
                    trim = trim.replace("Islands", "")
                        .replace("Island", "")
                        .replace("Time", "")

                    // Inner spaces become underscores to match id forms such as "New_York".
                    result.add(trim.trim().replace(" ","_"))
                }
            }
            return result
        }

        /**
         * toInt truncates toward zero, so both parts keep the sign: 5.5 gives (5, 30) and -3.5
         * gives (-3, -30).
         */
        fun getHoursAndMinutesOffset(srcTimeZone: TimeZone, destTimeZone: TimeZone) : Pair<Int,Int> {
            val srcOffset = getHoursOffset(srcTimeZone, destTimeZone)
            val hoursOffset = srcOffset.toInt()
            val minutesOffset =  (((srcOffset - hoursOffset) * 60)).toInt()
            return Pair(hoursOffset, minutesOffset)
        }

        fun getHoursOffset(srcTimeZone: TimeZone, destTimeZone: TimeZone) : Float {
            // Each zone's offset now, with daylight saving time only where it is in force now.
            val now = System.currentTimeMillis()
            val srcMinutesOffset: Long = TimeUnit.MILLISECONDS.toMinutes(srcTimeZone.getOffset(now).toLong())
            val destMinutesOffset: Long = TimeUnit.MILLISECONDS.toMinutes(destTimeZone.getOffset(now).toLong())
            // Positive when src is ahead of dest. For example, 330 minutes against 0 gives 5.5.
            return (  (srcMinutesOffset / 60f) - (destMinutesOffset / 60f))
        }

        fun getHoursOffsetLocalToETZ() : Float {
            val eTZHandler = EngineerTimeZoneHandler()
            val destTimeZone = findTZ(eTZHandler.getEngineerTimeZone().description)
            if (destTimeZone != null) {
                return getHoursOffset(local(), destTimeZone)
            }
            // A zone that cannot be found also gives 0, the same as two matching zones.
            return 0f
        }

        fun getHoursAndMinutesOffsetLocalToETZ(invert: Boolean = false) : Pair<Int, Int> {
            val eTZHandler = EngineerTimeZoneHandler()
            val destTimeZone = findTZ(eTZHandler.getEngineerTimeZone().description)
            if (destTimeZone != null) {
                // invert swaps which zone is subtracted, which flips the sign of both parts.
                return if(invert)
                    getHoursAndMinutesOffset(destTimeZone, local())
                else
                    getHoursAndMinutesOffset(local(), destTimeZone)
            }
            return Pair(0, 0)
        }
    }

}
