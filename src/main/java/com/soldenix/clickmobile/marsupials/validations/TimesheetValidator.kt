/*
 * Adds timesheet checks on top of ObjectValidator's rules and returns them as a list of error
 * strings. It first loads the activity report settings by turning the settings callback into a
 * suspend call. It then runs a time-spent limit check and an overlap check. Time spent adds up
 * each activity's duration as hours plus minutes divided by 60, over either all activities or only
 * those whose type belongs to a named settings group. Activities come from extras.children when
 * that is set, otherwise from a query by the timesheet's activity keys, and these gateway lookups
 * block the thread with runBlocking until their callbacks fire.
 */
package com.soldenix.clickmobile.marsupials.validations

import android.text.TextUtils
import android.util.SparseArray
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import com.soldenix.clickmobile.marsupials.Settings.Group
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheet
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

class TimesheetValidator(
    collectionName: String, initCallback: ICallback<ObjectValidator>?,
    extras: ValidatorsFactory.ValidatorExtras?
) : ObjectValidator(collectionName, initCallback, extras) {

    /**
     * An empty list means the timesheet passed. Time-spent errors come before overlap errors. If
     * the settings cannot be loaded, the only result is the "Settings not found" error and neither
     * check runs.
     */
    override suspend fun additionalValidations(daoObject: DAOObject): List<String> {
        var errors = ArrayList<String>()
        LogManager.getLogManager()
            .WriteLog(
                TAG, LogManager.LogLevel.info,
                "Timesheet validations started"
            )

        var settings : ActivityReportSettings?;
        try {
            // The callback resumes the coroutine. An error reported as null is replaced with
            // Exception("Unknown"), so the catch below always receives a non-null exception.
            settings = suspendCoroutine { cont ->
                BusinessSettings.getInstance().getActivityReportSettings(object:ICallback<ActivityReportSettings> {
                    override fun onSuccess(result: ActivityReportSettings) {
                        cont.resume(result)
                    }

                    override fun onError(error: Exception?) {
                        cont.resumeWithException(error ?: Exception("Unknown"))
                    }
                })
            }
        } catch (e: Exception) {
            LogManager.getLogManager()
                .WriteLog(
                    "ActivitiesValidator",
                    LogManager.LogLevel.error,
                    "Get activity report settings failed: $e"
                )
            // Failure is turned into null so the check below reports it, instead of the exception
            // leaving this method.
            settings = null;
        }

        if(settings == null){
            errors.add("Settings not found")
            return errors

        }

        errors.addAll(validateTimeSpent(settings, daoObject))
        errors.addAll(validateOverlaps(settings, daoObject))

        return errors

    }

    /**
     * Runs only when preventOverlap is true, and that value must be non-null because of the !!
     * below. Any non-empty collision result adds exactly one localized error, however many
     * collisions were found.
     */
    @Throws(Exception::class)
    private fun validateOverlaps(settings: ActivityReportSettings, timeSheet: DAOObject): List<String>{

        var errors = ArrayList<String>();
        if (settings.preventOverlap!!) {
            LogManager.getLogManager()
                .WriteLog(
                    TAG,
                    LogManager.LogLevel.info,
                    "overlap validation started"
                )
            val keys = TimeSheet.getActivitiesKeys(timeSheet)
            // The gateway works out the collisions from the timesheet's activity keys. Only the
            // size of the result is used here, plus its text in the log.
            val collisions: SparseArray<ArrayList<Int>> = DataGateway.getInstance().findActivitiesCollisions(keys)

            if (collisions.size() > 0) {
                LogManager.getLogManager()
                    .WriteLog(
                        TAG,
                        LogManager.LogLevel.info,
                        "overlap validation: collisions found: $collisions"
                    )
                errors.add(ClickMobileApplication.getAppContext().getString(R.string.activity_report_validation_overlap_err))
            }
        }
        return errors
    }

    /**
     * Skips the check when validation is off or when either the limit or the group is missing.
     * Example: a limit of 8 with activities of 3h30 and 5h00 gives 3.5 + 5.0 = 8.5, which is over
     * 8, so one formatted error is added. A total of exactly 8 passes, because the comparison is
     * strict.
     */
    private fun validateTimeSpent(settings: ActivityReportSettings, timeSheet: DAOObject): List<String>{

        val errors: MutableList<String> = java.util.ArrayList()
        if (!settings.validateTimeSpent() || settings.timeSpentMax() == null || settings.timeSpentGroup() == null) {
            return errors
        }
        LogManager.getLogManager()
            .WriteLog(
                TAG,
                LogManager.LogLevel.info,
                "time spent validation started, group: " + settings.timeSpentGroup()
                        + ", time limit: " + settings.timeSpentMax()
            )
        val timeLimit = settings.timeSpentMax()!!
        val group = settings.timeSpentGroup()!!
        var duration = 0f
        // The group name "Total" is matched exactly and case-sensitively, and it means every
        // activity is counted.
        duration = if (group == "Total") {
            durationOfAllActivities(timeSheet)
        } else {
            val timeSheetPageset = settings.activityGroups
            val groups = timeSheetPageset?.activityGroupsArray
            // If several groups share a title, the first one wins. An unknown title gives a
            // duration of 0, so the limit can never be exceeded in that case.
            val group1: Group? = groups?.firstOrNull { x -> x.title == group }
            if (group1 != null) {
                durationOfGroup(group1, timeSheet)
            } else 0f
        }

        if (duration > timeLimit) {
            LogManager.getLogManager()
                .WriteLog(
                    TAG,
                    LogManager.LogLevel.info,
                    "time spent validation: activities exceed the report limit time, duration: $duration"
                )
            val err = ClickMobileApplication.getAppContext()
                .getString(R.string.activity_report_time_spent_err)
            // The resource string is filled with the group name first and the limit second.
            errors.add(java.lang.String.format(err, group, timeLimit))
        }
        return errors
    }

    /**
     * Each duration pair is read as (hours, minutes). For example, (2, 45) adds 2.75. A null
     * activity list gives 0.
     */
    private fun durationOfAllActivities(timeSheet: DAOObject): Float {
        var duration = 0f
        val activities = getActivitiesForValidation(timeSheet, null)
        if (activities == null)
            return duration
        else {
            for (activity in activities) {
                val reportActivity = ReportActivity(activity)
                val d = reportActivity.getDuration()
                duration += d.first + d.second / 60f
            }
        }
        return duration
    }

    /**
     * Works in two phases. First it turns the group's type_so names into type keys by querying the
     * related type object by Name and fetching only Key. Then it adds up the durations of
     * activities whose Type_SO is one of those keys.
     */
    private fun durationOfGroup(group: Group?, timeSheet: DAOObject): Float {
        var duration = 0f
        var activityTypesKeys: MutableList<Int>? = null
        if (group?.propertie?.type_so != null) {
            val types = group.propertie?.type_so
            // Each name is wrapped in single quotes for the IN clause. For example, names A and B
            // become 'A','B'.
            val typesInQuery = types?.map { x -> "'$x'" }

            val query = QueryObject()
            val propList: HashMap<String, QueryObject.PropertyType> =
                HashMap<String, QueryObject.PropertyType>()
            propList["Key"] = QueryObject.PropertyType.Key
            query.set_properties(propList)
            query.set_ObjectType(
                DataGateway.getInstance()
                    .getRelatedObjectName("Activity_SO", "Type_SO")
            )
            val queryFilter = java.util.ArrayList<String>()
            queryFilter.add("Name IN (" + TextUtils.join(",", typesInQuery) + ")")
            query.set_filterList(queryFilter)
            // This blocks the current thread until the gateway answers. onError rethrows, and
            // nothing in this class catches that exception, so it reaches the caller of
            // additionalValidations.
            val activityTypes : DAOArray? = runBlocking {
                suspendCoroutine { cont ->
                    DataGateway.getInstance().getBussinessObjectList(query, object : ICallback<DAOArray> {
                        override fun onSuccess(result: DAOArray?) {
                            cont.resume(result)
                        }

                        override fun onError(error: Exception?) {
                            LogManager.getLogManager()
                                .WriteLog(
                                    TAG,
                                    LogManager.LogLevel.error,
                                    "validateTimeSpent: get activity type by group name "
                                            + group.title + " failed: " + error
                                )
                            cont.resumeWithException(error ?: Exception())
                        }
                    })
                }
            }

            if (activityTypes != null) {
                // The keys of the returned type objects become the allowed activity types.
                activityTypesKeys = activityTypes.map{it.getKey()}?.toMutableList()
            }
        }

        // With no resolved type keys, the result is 0 and no activities are loaded.
        if (activityTypesKeys == null || activityTypesKeys.isEmpty()) {
            return duration
        }

        val activities = getActivitiesForValidation(timeSheet, activityTypesKeys)
        if (activities == null)
            return duration
        else {
            for (activity in activities) {
                // The type is filtered again here because activities taken from extras.children
                // are not filtered by type. An activity with a missing or non-Int type is not
                // counted.
                val activityType = activity.GetPropertyValue("Type_SO") as Int?
                if (activityTypesKeys.contains(activityType)) {
                    val reportActivity = ReportActivity(activity)
                    val d = reportActivity.getDuration()
                    duration += d.first + d.second / 60f
                }
            }
        }

        return duration
    }

    /**
     * extras.children takes priority and is returned unfiltered. Otherwise Activity_SO rows are
     * queried by the timesheet's activity keys, with an optional type filter. The result is null
     * when the timesheet has no activity keys.
     */
    private fun getActivitiesForValidation(timeSheet: DAOObject, activityTypeKeys: List<Int>?): DAOArray? {
        var activities: DAOArray? = null;
        if (this.extras?.children != null) { // get the activities from the extras
            activities = this.extras?.children
        } else {
            val activityKeys = TimeSheet.getActivitiesKeys(timeSheet)?.takeIf { it.isNotEmpty() } ?: return activities
            val query = QueryObject()
            query.set_ObjectType("Activity_SO")
            val queryFilter = java.util.ArrayList<String>()
            val keysInQuery = activityKeys.map{ it.toString()}
            // The keys are numeric and unquoted. For example, keys 5 and 9 give "Key IN (5,9)".
            queryFilter.add("Key IN (" + TextUtils.join(",", keysInQuery) + ")")
            if (activityTypeKeys != null && activityTypeKeys.isNotEmpty()) {
                val typeKeysInQuery = activityTypeKeys.map{ it.toString()}
                // This second filter entry carries its own leading " AND", so it is written as a
                // continuation of the key filter.
                queryFilter.add(" AND Type_SO IN (" + TextUtils.join(",", typeKeysInQuery) + ")")
            }

            query.set_filterList(queryFilter)

            activities= runBlocking {
                suspendCoroutine { cont ->
                    DataGateway.getInstance().getBussinessObjectList(query, object : ICallback<DAOArray> {
                        override fun onSuccess(result: DAOArray?) {
                            cont.resume(result)
                        }

                        override fun onError(error: java.lang.Exception?) {
                            LogManager.getLogManager()
                                .WriteLog(
                                    TAG,
                                    LogManager.LogLevel.error,
                                    "validateTimeSpent: get activitiesFromExtra failed: $error"
                                )
                            // A null error is replaced with a plain Exception, so the blocking
                            // call always throws something on failure.
                            cont.resumeWithException(error ?: java.lang.Exception())
                        }
                    })
                }
            }
        }

        return activities;
    }

    companion object {
        /**
         * This tag marks the log entries written by this validator.
         */
        const val TAG = "TimesheetValidator"
    }
}
