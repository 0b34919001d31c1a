package com.soldenix.clickmobile.marsupials.Device

import android.content.Context

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Date and time helpers: the current time (which the server can shift for debugging), conversions
 * between epoch milliseconds and DAO object date strings (pattern DateFormat_SO), day, week and
 * month bounds in the device's time zone, and duration texts.
 */
object TimeUtils {

    private const val UTC_ID = "UTC"

    /**
     * Offset of the debug clock from the device clock; null while no current time for debug is set.
     */
    private var currentTimeForDebugOffset: Long? = null

    /**
     * The current time in epoch milliseconds, moved by the current time for debug when one is set.
     */
    @JvmStatic
    fun getCurrentTime(): Long {
        // An offset rather than a fixed time, so the debug clock keeps running.
        return System.currentTimeMillis() + (currentTimeForDebugOffset ?: 0L)
    }

    val currentTime: Long
        @JvmName("currentTime") get() = getCurrentTime()

    /**
     * The device's current time, read on a UTC calendar; not moved by the current time for debug.
     */
    @JvmStatic
    fun getCurrentTimeInUtc(): Long {
        // A Calendar's epoch milliseconds do not depend on its zone, so this is the device clock.
        return Calendar.getInstance(TimeZone.getTimeZone(UTC_ID)).timeInMillis
    }

    /**
     * The clock runs on from the given time.
     */
    @JvmStatic
    fun setCurrentTimeForDebug(time: Long) {
        // E.g. set to 10:00 while the device says 09:00: the offset is +1 h, and an hour later
        // getCurrentTime gives 11:00.
        currentTimeForDebugOffset = time - System.currentTimeMillis()
    }

    @JvmStatic
    fun clearCurrentTimeForDebug() {
        currentTimeForDebugOffset = null
    }

    @JvmStatic
    fun hasCurrentTimeForDebug(): Boolean {
        return currentTimeForDebugOffset != null
    }

    /**
     * Parses the time the server sends as current time for debug (pattern DateFormat_CurrentTimeForDebug).
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun convertCurrentTimeForDebugToLong(time: String): Long {
        // A new format per call, as SimpleDateFormat is not safe to share between threads.
        val format = SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_CurrentTimeForDebug))
        return format.parse(time)!!.time
    }

    /**
     * A calendar in the device's time zone, set to the current time.
     */
    @JvmStatic
    fun getCalendarInstance(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getCurrentTime()
        return calendar
    }

    private fun getDAOObjectDateFormat(context: Context?, isUtc: Boolean): SimpleDateFormat {
        // The pattern replaces the locale's date pattern. Without isUtc, the device's zone
        // applies.
        val format = SimpleDateFormat.getDateInstance() as SimpleDateFormat
        format.applyPattern((context ?: ClickMobileApplication.getAppContext()).getString(R.string.DateFormat_SO))
        if (isUtc)
            format.timeZone = TimeZone.getTimeZone(UTC_ID)
        return format
    }

    /**
     * Parses a DAO object date string (device time zone, or UTC when isUtc) to epoch milliseconds.
     * A null or empty string gives -1; a string that does not match the pattern throws.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ParseException::class)
    fun convertDAOObjectDateString(context: Context?, dateString: String?, isUtc: Boolean = false): Long {
        if (dateString.isNullOrEmpty())
            // -1 marks a missing date, which callers check with <= 0.
            return -1
        return getDAOObjectDateFormat(context, isUtc).parse(dateString)!!.time
    }

    /**
     * As convertDAOObjectDateString, for expressions: a null string gives null.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun convertDAOObjectDateStringExpressions(context: Context?, dateString: String?, isUtc: Boolean): Long? {
        if (dateString == null)
            return null
        return convertDAOObjectDateString(context, dateString, isUtc)
    }

    /**
     * Formats epoch milliseconds as a DAO object date string (device time zone, or UTC when isUtc).
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ParseException::class)
    fun convertToDAOObjectDateString(context: Context?, time: Long, isUtc: Boolean = false): String {
        return getDAOObjectDateFormat(context, isUtc).format(time)
    }

    @JvmStatic
    fun convertToDAOObjectDateString(time: Long): String {
        return convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), time)
    }

    @JvmStatic
    fun getLocalDateFormat(context: Context): DateFormat {
        return android.text.format.DateFormat.getDateFormat(context)
    }

    @JvmStatic
    fun getLocalMediumDateFormat(context: Context?): DateFormat? {
        return context?.let { android.text.format.DateFormat.getMediumDateFormat(it) }
    }

    @JvmStatic
    fun getLocalTimeFormat(context: Context): DateFormat {
        return android.text.format.DateFormat.getTimeFormat(context)
    }

    @JvmStatic
    fun getStartOfDay(time: Long): Long {
        // Used only for the device's zone. The current time is replaced by `time`.
        val calendar = getCalendarInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun getEndOfDay(time: Long): Long {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = getStartOfDay(time)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        // The start of the next day minus 1 ms, e.g. 23:59:59.999. Adding a calendar day keeps 23
        // and 25 hour days right.
        return calendar.timeInMillis - 1
    }

    @JvmStatic
    fun getStartOfWeek(time: Long): Long {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = getStartOfDay(time)
        // Moves back to the locale's first day of the same week.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun getEndOfWeek(time: Long): Long {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = getStartOfWeek(time)
        calendar.add(Calendar.WEEK_OF_YEAR, 1)
        return calendar.timeInMillis - 1
    }

    @JvmStatic
    fun getStartOfMonth(time: Long): Long {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = getStartOfDay(time)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun getEndOfMonth(time: Long): Long {
        val calendar = getCalendarInstance()
        calendar.timeInMillis = getStartOfMonth(time)
        calendar.add(Calendar.MONTH, 1)
        return calendar.timeInMillis - 1
    }

    @JvmStatic
    fun isToday(time: Long): Boolean {
        return getStartOfDay(time) == getStartOfDay(getCurrentTime())
    }

    /**
     * Number of calendar days between the two times, whichever comes first (never negative).
     */
    @JvmStatic
    fun getDaysDiff(time1: Long, time2: Long): Long {
        val diff = Math.abs(getStartOfDay(time1) - getStartOfDay(time2))
        // rounded, so a day that is 23 or 25 hours long around a DST change still counts as one
        return Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))
    }

    /**
     * Days from the first day of its week to the day that is dayOffset days from today.
     */
    @JvmStatic
    fun computeFirstDayOfWeekDiff(dayOffset: Int): Int {
        val calendar = getCalendarInstance()
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset)
        // +7 keeps the result non-negative. E.g. first day Monday (2) and a Sunday (1): (1 - 2 +
        // 7) % 7 = 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) - calendar.firstDayOfWeek + 7) % 7
    }

    /**
     * Days from the day that is dayOffset days from today to the last day of its week.
     */
    @JvmStatic
    fun computeLastDayOfWeekDiff(dayOffset: Int): Int {
        // E.g. on the first day of the week, 6 days remain to its last day.
        return 6 - computeFirstDayOfWeekDiff(dayOffset)
    }

    /**
     * Whole hours and the minutes left over; leftover seconds are dropped.
     */
    @JvmStatic
    fun secondsToHoursMinutes(seconds: Long): Pair<Long, Long> {
        val hours = TimeUnit.SECONDS.toHours(seconds)
        // E.g. 5430 seconds gives 1 hour and 30 minutes, and the 30 seconds are dropped.
        val minutes = TimeUnit.SECONDS.toMinutes(seconds - TimeUnit.HOURS.toSeconds(hours))
        return Pair(hours, minutes)
    }

    /**
     * Hours and minutes as text, e.g. "1:30"; no time at all is the empty text (the activity
     * report's totals then show no filtered total, or its zero-hours text).
     */
    @JvmStatic
    fun toHoursAndMinutesString(hours: Long, minutes: Long): String {
        return if (hours == 0L && minutes == 0L) "" else String.format("%d:%02d", hours, minutes)
    }

    @JvmStatic
    fun secondsToHoursMinutesString(seconds: Long): String {
        val hoursMinutes = secondsToHoursMinutes(seconds)
        return toHoursAndMinutesString(hoursMinutes.first, hoursMinutes.second)
    }

    /**
     * Seconds as hours and minutes text, e.g. 5400 gives "1:30" and 0 gives "0:00".
     */
    @JvmStatic
    fun toHoursFormat(seconds: Long): String {
        val hoursMinutes = secondsToHoursMinutes(seconds)
        return String.format("%d:%02d", hoursMinutes.first, hoursMinutes.second)
    }

    /**
     * A duration in seconds as text, with the whole days first when there are any, e.g. 93784
     * gives "1d 2:03".
     */
    @JvmStatic
    fun toDurationFormat(seconds: Long): String {
        val days = TimeUnit.SECONDS.toDays(seconds)
        val hoursMinutes = toHoursFormat(seconds - TimeUnit.DAYS.toSeconds(days))
        return if (days > 0) "${days}d $hoursMinutes" else hoursMinutes
    }

    @JvmStatic
    fun toDurationFormat(seconds: Int): String {
        return toDurationFormat(seconds.toLong())
    }
}
