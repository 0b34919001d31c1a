package com.soldenix.clickmobile.marsupials.validations

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.rules.ActivityRules
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheet
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

/**
 * Validations for 'Activity' collection
 */
class ActivitiesValidator(collectionName: String,
                               initCallback: ICallback<ObjectValidator>?,
                               extras: ValidatorsFactory.ValidatorExtras?)
    : ObjectValidator(collectionName,initCallback,extras) {

    companion object {
        const val TAG = "ActivitiesValidator"
    }

    /**
     * Validations for 'Activity' Object
     *
     * @param daoObject for validations
     * @return List of String, if empty validations passed, else the error messages of validations failed
     */
    override suspend fun additionalValidations(daoObject: DAOObject): List<String> =  runBlocking {

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validations started")

        val errorsList = ArrayList<String>()

        // Properties are completed before any check reads start or end times, so the checks below
        // see the completed values.
        ActivityHandler.completeProperties(daoObject)

        // Start/Finish date validations (start < end)
        if (!hasValidStartDate(daoObject)) {
            // Start Date is mandatory
            errorsList.add(ClickMobileApplication.getAppContext().getString(R.string.activity_report_start_or_finish_missing))
        } else {
            // Start Date is OK, check that if activity is not auto, EndTime is valid
            val activity = ReportActivity(daoObject)
            // Automatic activities may be still running, so only manual ones need a finish date.
            if (activity.isManual() && !hasValidFinishDate(daoObject)) {
                // Finish Date is mandatory for manual activities
                errorsList.add(ClickMobileApplication.getAppContext().getString(R.string.activity_report_start_or_finish_missing))
            }
        }

        // In order for this validation to work,
        // Start/Finish must be convertable (both both exists and parsed well)
        val activity = ReportActivity(daoObject)
        val start = activity.getStartTime()
        val finish = activity.getEndTime()
        // The order check runs even when the mandatory-date check above has already added an
        // error. Both messages can then appear for the same activity.
        if (start != null && finish!=null) {
            val startDate = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), start)
            val finishDate = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), finish)

            // Equal start and finish pass; only a start strictly later than the finish is an
            // error.
            if (startDate > finishDate) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: dates validations failed, start date is greater than end date")
                errorsList.add(ClickMobileApplication.getAppContext().getString(R.string.activity_validation_err_start_greater_end))
            } else {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: dates validations passed")
            }
        }

        // Allow Create in Submitted time frame settings
        val activityReportSettings = try {
            // Turns the callback API into a suspend call. An error with no exception is resumed as
            // a generic exception, so the catch below handles both failure paths alike.
            suspendCoroutine<ActivityReportSettings?> { continuation ->
                BusinessSettings.getInstance().getActivityReportSettings(object : ICallback<ActivityReportSettings> {
                    override fun onSuccess(result: ActivityReportSettings) {
                        continuation.resume(result)
                    }

                    override fun onError(error: Exception?) {
                        continuation.resumeWithException(error ?: Exception("Unknown") )
                    }
                })
            }
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get activity report settings failed: $e")
            null
        }

        // When the settings cannot be loaded, a fixed, non-localized message is added, and the
        // submitted-time-frame check is not run at all.
        if (activityReportSettings == null) {
            errorsList.add("Settings not found")
        } else {

            val isAutomaticMode = ReportActivity(daoObject).isAutomatic()
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validations came from ${if(isAutomaticMode) "automatic" else "manual"} process")

            if (isAutomaticMode) {

                // This activity was created using Automatic mode

                if (!activityReportSettings.canCreateActivityInSubmittedTimeFrame_auto()) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation (manual): allow create in submitted time frame: Checking if the activity dates in submitted time frame")
                    handleSubmittedTimeFrameAndSplit(daoObject, activityReportSettings, errorsList)
                } else {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation (auto): allow create in submitted time frame: User allowed")
                }


            } else {
                // This activity was created using Manual mode
                if (!activityReportSettings.canCreateActivityInSubmittedTimeFrame_manual()) {
                    handleSubmittedTimeFrameAndSplit(daoObject, activityReportSettings, errorsList)

                } else {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation (manual): allow create in submitted time frame: User allowed")
                }



            }




        }

        // An empty list means every validation passed.
        return@runBlocking errorsList
    }

    /**
     * Handle 'Do not allow create in submitted time sheets' (support split at midnight as well)
     * For the current activity is validated and also if split at midnight is enabled,
     * all the split activities are validated as well(one by one till the first apply (submitted)).
     * @param daoObject currently business activity business object
     * @param settings settings of 'Allow create in submitted time sheets'
     * @param errorsList will carry the error to display
     */
    private fun handleSubmittedTimeFrameAndSplit(daoObject: DAOObject, settings: ActivityReportSettings, errorsList: ArrayList<String>){
        runBlocking {
            // Adds one error, worded for create or update depending on the extras. A missing
            // extras object counts as an update.
            val doWhenInSubmittedTimeFrame = {
                // In case of update, the timesheet is locked therefore 'update' error is shown
                if (extras?.isNewObject == true) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: allow create in submitted time frame: failed, there is submitted time sheet")
                    errorsList.add(ClickMobileApplication.getAppContext().getString(R.string.create_activity_error_timesheet_submitted))
                } else {

                    // Do not allow update in submitted time sheets
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: allow update in submitted time frame: failed, there is submitted time sheet")
                    errorsList.add(ClickMobileApplication.getAppContext().getString(R.string.update_activity_error_timesheet_submitted))
                }
            }

            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: allow create in submitted time frame: Checking if the activity dates in submitted time frame")

            // current activity validation
            val zoneConversion = EngineerTimeZoneConversion()
            // Stops at the first match: when the activity as stored already falls in a submitted
            // time sheet, the split check is skipped and only one error is added.
            val mainActivityStatus = isActivityInSubmittedTimeFrame(zoneConversion, daoObject)
            if (mainActivityStatus) {
                doWhenInSubmittedTimeFrame()
                return@runBlocking
            }

            if (settings.splitActivityOnMidnight != true) {
                return@runBlocking
            }

            // split activities validation (if split at midnight is enabled for this org)
            val duplicateForValidation = daoObject.duplicate()
            var isSplittedValidationSuccess = false
            // Splitting works on a duplicate, so the object being validated stays unchanged. The
            // callback only flags that the split ran; the duplicate itself may be changed by the
            // split and is checked again below.
            val activities = ActivityRules().splitActivitiesAtMidnight(duplicateForValidation) {
                isSplittedValidationSuccess = true
            }
            if (isSplittedValidationSuccess) {
                // The duplicate is checked again only when the split reported success, so a failed
                // split falls through to the loop over whatever list it returned.
                val isMainActivityInSubmittedTimeFrame = isActivityInSubmittedTimeFrame(zoneConversion, duplicateForValidation)

                if (isMainActivityInSubmittedTimeFrame) {
                    doWhenInSubmittedTimeFrame()
                    return@runBlocking
                }
            }

            var isAtLeastOneInSubmittedTimeFrame = false
            // An empty list from the split adds no error. The loop breaks at the first part found
            // in a submitted time sheet, so each call adds at most one error.
            for (i in 0 until activities.size) {
                val isSplittedActivityInSubmittedTimeFrame = isActivityInSubmittedTimeFrame(zoneConversion, activities[i])
                if (isSplittedActivityInSubmittedTimeFrame) {
                    isAtLeastOneInSubmittedTimeFrame = true
                    break
                }
            }
            if (isAtLeastOneInSubmittedTimeFrame) {
                doWhenInSubmittedTimeFrame()
                return@runBlocking
            }

            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Activity validation: allow create in submitted time frame: passed (there is no submitted time sheet)")
        }

    }

    /**
     * Check if a given activity is in submitted time frame
     * @param zoneConversion convert activity dates timezone
     * @param activity
     * @return true, activity is in submitted time frame, else false
     */
    private suspend fun isActivityInSubmittedTimeFrame(zoneConversion: EngineerTimeZoneConversion, activity: DAOObject): Boolean {
        // The date conversion below changes property values, so it runs on a duplicate. That way
        // the stored dates of the activity stay as they are.
        val duplicateActivity = activity.duplicate() // no affect on original object
        val scheme = duplicateActivity.GetDAOScheme()
        val keys = scheme?.GetSchemaMap()?.keys
        if (keys != null) {
            for (key in keys) {
                val type = duplicateActivity.GetDAOScheme().GetPropertyType(key)
                if (type == "Date") {
                    // this field is a date -> need to convert to engineer timezone
                    val dateValue = duplicateActivity.GetPropertyValue(key) as String?
                    if (dateValue != null && dateValue.isNotEmpty()) {
                        duplicateActivity.SetPropertyValue(key, zoneConversion.toEngineerTimeZone(dateValue))
                    }
                }
            }
        }

        // The time sheet is looked up from the dates after conversion to the engineer time zone. A
        // date near midnight can therefore match a different day's sheet than its stored value.
        val timeSheet = TimeSheetHandler.getTimeSheet(duplicateActivity)
        return TimeSheet.isSubmitted(timeSheet)

    }

    /**
     * Check if activity has 'StartDate' property and if it has a value
     *
     * @param daoObject for validations
     * @return true, if activity has 'StartDate' property and a value, else false
     */
    private fun hasValidStartDate(daoObject: DAOObject): Boolean {
        return try {
            val activity = ReportActivity(daoObject)
            val startDateVal = activity.getStartTime()
            // A converted value of zero or less counts as missing. An unparsable value that throws
            // also counts as missing, because the exception is caught.
            null != startDateVal && TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), startDateVal) > 0

        } catch (ignore: Exception) {
            false
        }

    }

    /**
     * Check if activity has 'EndDate' property and if it has a value
     *
     * @param daoObject for validations
     * @return true, if activity has 'EndDate' property and a value, else false
     */
    private fun hasValidFinishDate(daoObject: DAOObject): Boolean {
        return try {
            val activity = ReportActivity(daoObject)
            val finishDate = activity.getEndTime()
            // Same rule as for the start date: null, a result of zero or less, or an exception all
            // mean no valid finish date.
            null != finishDate && TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), finishDate) > 0

        } catch (ignore: Exception) {
            false
        }

    }


}
