/*
 * Converts date strings between the device's local time zone and the engineer's time zone using
 * one date pattern. Millisecond and Date inputs are formatted through TimeUtils and then go
 * through the string overload. The engineer zone is looked up once, lazily, on the first
 * conversion and reused afterwards.
 */
package com.soldenix.clickmobile.marsupials.time_zone

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

class EngineerTimeZoneConversion {
    private val datePattern: String
    /**
     * The default handler is kept unless the three-argument constructor supplies one.
     */
    private var engineerTZHandler = EngineerTimeZoneHandler()
    constructor(){
        // Reads the pattern from app resources, so the application context must already be
        // available.
        datePattern = ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO)
    }

    constructor(datePattern: String){
        this.datePattern = datePattern
    }

    constructor(datePattern: String, engineerTZHandler: EngineerTimeZoneHandler){
        this.datePattern = datePattern
        this.engineerTZHandler = engineerTZHandler
    }

    // Falls back to the device's local time zone when the engineer's zone can't be resolved
    private val engineerTZ : TimeZone by lazy {
        // runBlocking blocks the calling thread until the handler returns.
        TimeZoneUtils.findTZ(runBlocking{ engineerTZHandler.get().description })
            ?: TimeZoneUtils.local()
    }

    fun toEngineerTimeZone(timeInMillis: Long) : String {
        return runBlocking {  toEngineerTimeZone(TimeUtils.convertToDAOObjectDateString(timeInMillis)) }
    }

    fun toEngineerTimeZone(date: Date) : String {
        return runBlocking {  toEngineerTimeZone(TimeUtils.convertToDAOObjectDateString(date.time)) }
    }

    fun toEngineerTimeZone(time: String) : String {
        return runBlocking {  TimeZoneUtils.timeZoneConversion(
            time, datePattern, TimeZoneUtils.local().id, engineerTZ.id
        )}
    }


    fun fromEngineerTimeZone(time: String) : String {
        return runBlocking {
            val local = TimeZoneUtils.local()
            // This is the reverse of toEngineerTimeZone: the source is the engineer zone and the
            // target is local.
            TimeZoneUtils.timeZoneConversion(
            time, datePattern, engineerTZ.id, local.id
        )}
    }
}
