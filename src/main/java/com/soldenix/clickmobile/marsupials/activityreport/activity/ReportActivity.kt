package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Custom ClickMobile activity object benefits
 *
 * @param daoObject activity DAO object
 */
class ReportActivity(
    daoObject: DAOObject,
    type: String?,
    startTime: Date?
) {
    val activityDao = daoObject
    var type = type
        set(value) {
            field = value
        }
    val start = startTime
    private val ctx = ClickMobileApplication.getAppContext()

    constructor(daoObject: DAOObject) : this(daoObject, null, null)

    companion object {
        const val OBJECT_NAME = "Activity_SO"
        const val ACTIVITY_TYPE_OBJECT_NAME = "ActivityType_SO"
        const val PROPERTY_START_TIME = "StartTime_SO"
        const val PROPERTY_END_TIME = "FinishTime_SO"
        const val PROPERTY_AUTO_START_TIME = "AutoStartTime_SO"
        const val PROPERTY_AUTO_END_TIME = "AutoFinishTime_SO"
        const val PROPERTY_ENGINEER = "Engineer_SO"
        const val PROPERTY_REPORTING_ENGINEER = "ReportingEngineer_SO"
        const val PROPERTY_ACTIVITY_TYPE = "Type_SO"
    }

    /**
     * Activity duration as hours and minutes, or zeros when start or end time is missing
     */
    fun getDuration(): Pair<Long, Long> {
        // Both times go through the start/end selection rules below; a value of zero or less means
        // missing or unparseable.
        val startMillis = TimeUtils.convertDAOObjectDateString(ctx, getStartTime())
        val endMillis = TimeUtils.convertDAOObjectDateString(ctx, getEndTime())
        return if (startMillis > 0 && endMillis > 0) {
            // Example: start at 09:00 and end at 10:30 gives 5400 seconds, returned as the pair
            // (1, 30).
            val hoursMinutes =
                TimeUtils.secondsToHoursMinutes(TimeUnit.MILLISECONDS.toSeconds(endMillis - startMillis))
            Pair(hoursMinutes.first, hoursMinutes.second)
        } else {
            Pair(0L, 0L)
        }
    }

    /**
     * Check if activity was edited manually
     *
     */
    fun isManual(): Boolean {
        // Manual means some manual time exists and neither automatic time is set; any automatic
        // value makes the activity automatic.
        val isNotAutomatic = !isAutomatic()
        return isManualTimeFilled() && isNotAutomatic
    }

    /**
     * Check if manual time was set
     */
    private fun isManualTimeFilled(): Boolean {
        // Either time alone is enough for the activity to count as having manual time.
        val manualStartTime = TimeUtils.convertDAOObjectDateString(ctx, this.getManualStart())
        val manualEndTime = TimeUtils.convertDAOObjectDateString(ctx, this.getManualEnd())
        return (manualStartTime > 0 || manualEndTime > 0)
    }

    /**
     * Check is activity is automatic
     */
    fun isAutomatic() = isAutomaticTimeFilled()

    /**
     * Check if automatic time was set
     */
    private fun isAutomaticTimeFilled(): Boolean {
        val autoStartTime = TimeUtils.convertDAOObjectDateString(ctx, getAutoStart())
        val autoEndTime = TimeUtils.convertDAOObjectDateString(ctx, getAutoEnd())
        return (autoStartTime > 0 || autoEndTime > 0)
    }

    /**
     * Check if activity is automatic and has manual fields values different from automatic fields values
     */
    fun isAutomaticEditedManually() =
        isAutomatic() && isManualTimeFilled() &&
                (getManualStart() != getAutoStart() || getManualEnd() != getAutoEnd())

    /**
     * Return the correct start time, in activity scenario
     */
    fun getStartTime(): String? {
        // When automatic times exist, the manual start is returned too, since setAutoStart always
        // copies its value into the manual start.
        return if (isManual())
                getManualStart()
            else
                if(isAutomaticTimeFilled())
                    getManualStart()
                else getAutoStart()

    }

    /**
     * Return the correct end time, in activity scenario
     */
    fun getEndTime(): String? {
        // Unlike getStartTime, the manual end is used for automatic activities only when manual
        // and automatic values differ; otherwise the automatic end is returned.
        return if (isManual())
            getManualEnd()
        else
            if(isAutomaticEditedManually())
                getManualEnd()
            else getAutoEnd()
    }

    /**
     * Close an activity, setting the end time
     * Manual end time, or Auto End time, depending on the activity
     */
    fun closeActivity() {
        // The current time is formatted with the app's DAO date pattern, so the stored end time
        // can be parsed by the same TimeUtils conversion.
        val sdf: SimpleDateFormat = SimpleDateFormat.getInstance() as SimpleDateFormat
        sdf.applyPattern(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO))

        val end = TimeUtils.getCurrentTime()
        val endTime = sdf.format(end)

        // For automatic activities setAutoEnd writes both the automatic and the manual end.
        if (isAutomatic())
            setAutoEnd(endTime)
        else
            setManualEnd(endTime)
    }

    /**
     * Get the property's time value, or null when it isn't a valid time
     */
    private fun getTimeValue(property: String): String? {
        // A value that does not convert to a positive time is treated as absent, so callers only
        // ever see null or a usable time.
        val time = activityDao.GetPropertyValue(property) as String?
        time?.let { temp ->
            return if (TimeUtils.convertDAOObjectDateString(ctx, temp) > 0)
                temp
            else null
        }
        return null
    }

    /**
     * Getting the value of manual start time from the activity object, in daoObject time format
     *
     * @return String
     */
    fun getManualStart() = getTimeValue(PROPERTY_START_TIME)

    /**
     * Getting the value of manual end time from the activity object, in daoObject time format
     *
     * @return String
     */
    fun getManualEnd() = getTimeValue(PROPERTY_END_TIME)

    /**
     * Getting the value of automatic start time from the activity object, in daoObject format
     * @return String
     */
    fun getAutoStart() = getTimeValue(PROPERTY_AUTO_START_TIME)

    /**
     * Getting the value of automatic end time from the activity object, in daoObject format
     * @return String
     */
    fun getAutoEnd() = getTimeValue(PROPERTY_AUTO_END_TIME)

    /**
     * Setting the value to manual start from the activity object, in daoObject time format
     *
     */
    fun setManualStart(date: String) {
        activityDao.SetPropertyValue(PROPERTY_START_TIME, date)
    }

    /**
     * Setting the value to manual end from the activity object, in daoObject format
     *
     */
    fun setManualEnd(date: String) {
        this.activityDao.SetPropertyValue(PROPERTY_END_TIME, date)
    }

    /**
     * Setting the value to automatic start from the activity object, in daoObject format
     *
     */
    fun setAutoStart(date: String) {
        activityDao.SetPropertyValue(PROPERTY_AUTO_START_TIME, date)
        // Keeps the manual start equal to the automatic start; getStartTime relies on this for
        // automatic activities.
        setManualStart(date) // In activities manual set equals to auto set
    }

    /**
     * Setting the value to automatic end from the activity object, in daoObject format
     *
     */
    fun setAutoEnd(date: String) {
        activityDao.SetPropertyValue(PROPERTY_AUTO_END_TIME, date)
        setManualEnd(date) // In activities manual set equals to auto set
    }

    /**
     * Setting value to activity type (id)
     */
    fun setType(activityTypeId: Int) {
        // Stores the type as an Int id; getTypeId casts it back to Int?.
        activityDao.SetPropertyValue(PROPERTY_ACTIVITY_TYPE, activityTypeId)
    }

    /**
     * Getting activity type (id)
     */
    fun getTypeId() = activityDao.GetPropertyValue(PROPERTY_ACTIVITY_TYPE) as Int?
}
