package com.soldenix.clickmobile.marsupials.DAO.rules

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity

private const val TAG = "ActivityRules"
/**
 * Rules for "Activity_SO" objects: the default rules, plus splitting an activity at midnight.
 */
class ActivityRules : DefaultRules() {

    /**
     * Cuts an activity that runs past midnight: the activity keeps its first day and ends at the end
     * of that day, and each following day becomes a new activity cloned from it. onSplit is called
     * only when the activity was cut; the new activities are returned (empty when nothing was cut).
     */
    fun splitActivitiesAtMidnight(activity: DAOObject, onSplit: () -> Unit): List<DAOObject> {
        val parts = ArrayList<DAOObject>()
        val ctx = ClickMobileApplication.getAppContext()
        val reportActivity = ReportActivity(activity)
        val start = TimeUtils.convertDAOObjectDateString(ctx, reportActivity.getStartTime())
        val end = TimeUtils.convertDAOObjectDateString(ctx, reportActivity.getEndTime())
        // Missing times (-1) or an end within the start's day cut nothing. E.g. 22:00 day 1 to
        // 02:00 day 3: the original becomes 22:00–23:59:59.999 day 1, with parts
        // 00:00–23:59:59.999 day 2 and 00:00–02:00 day 3.
        if (start <= 0 || end <= 0 || end <= TimeUtils.getEndOfDay(start)) {
            return parts
        }
        // Without activity form settings, nothing is cut.
        val mobileKeyProperty = ActivityHandler.getActivityFormSettings()?.mobileKeyProperty ?: return parts
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "split activity ${activity.getKey()} at midnight")

        // Each day starts 1 ms after the previous day's end. The last part ends at the activity's
        // end.
        var dayStart = TimeUtils.getEndOfDay(start) + 1
        while (dayStart < end) {
            val part = activity.clone(mobileKeyProperty)
            setTimes(ReportActivity(part), dayStart, minOf(TimeUtils.getEndOfDay(dayStart), end))
            parts.add(part)
            dayStart = TimeUtils.getEndOfDay(dayStart) + 1
        }
        // The original is shortened only after the parts are made.
        setTimes(reportActivity, start, TimeUtils.getEndOfDay(start))
        onSplit()
        return parts
    }

    private fun setTimes(activity: ReportActivity, start: Long, end: Long) {
        val startTime = TimeUtils.convertToDAOObjectDateString(start)
        val endTime = TimeUtils.convertToDAOObjectDateString(end)
        // Automatic activities keep automatic and manual times equal, as ReportActivity does.
        if (activity.isAutomatic()) {
            activity.setAutoStart(startTime)
            activity.setAutoEnd(endTime)
        } else {
            activity.setManualStart(startTime)
            activity.setManualEnd(endTime)
        }
    }
}
