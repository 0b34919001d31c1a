/*
 * Keeps activity-report settings in a singleton, loaded when the object is first used and reloaded
 * on every "settings_changed" event; until the first load succeeds, aSettings is null and
 * settings-driven steps are skipped or use defaults. The settings drive property derivation from
 * source objects and align an activity's report start date to a weekly or monthly period.
 * createAutomaticActivity builds an Activity_SO object, then derives, runs rules, validates and
 * saves it, in that order. Most public methods wrap package-level suspend functions in
 * runBlocking, so they block the calling thread.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.BuildConfig
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.rules.IObjectRules
import com.soldenix.clickmobile.marsupials.DAO.rules.ObjectRulesFactory
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import com.soldenix.clickmobile.marsupials.Settings.DerivationsItem
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheet
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator

import java.util.Calendar
import java.util.Date
import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.soldenix.clickmobile.marsupials.activityreport.activity.closeCurrentActivity as closeCurrentActivityAction
import com.soldenix.clickmobile.marsupials.activityreport.activity.completeProperties as completePropertiesAction
import com.soldenix.clickmobile.marsupials.activityreport.activity.getActivityFormSettings as getActivityFormSettingsAction
import com.soldenix.clickmobile.marsupials.activityreport.activity.getActivityValidator as getActivityValidatorAction
import com.soldenix.clickmobile.marsupials.activityreport.activity.getTypeKey as getTypeKeyAction

object ActivityHandler {
    private const val TAG = "ActivityHandler"
    /**
     * Written only by the onSuccess callback of initSettings; a failed load leaves the previous
     * value in place.
     */
    var aSettings:ActivityReportSettings?=null

    private fun initSettings()
    {
        BusinessSettings.getInstance().getActivityReportSettings(object : ICallback<ActivityReportSettings> {
            override fun onSuccess(result: ActivityReportSettings?) {
                aSettings = result
            }

            override fun onError(error: Exception?) {
            }
        })
    }
    fun handleUserLogin():Boolean
    {
        return false
    }
    fun handleUserLoggedOut(){
    }

    /**
     * Derivations are looked up by the source object's collection name; with no settings or no
     * matching list, the activity is left unchanged.
     */
    fun derivation(source: DAOObject, activity: DAOObject) {
        aSettings?.derivations?.byCollection(source.GetCollectionName())?.let {
            derivation(source, activity, it)
        }
    }

    fun derivation(source: DAOObject, activity: DAOObject, derivationsItems: List<DerivationsItem>) {
        // Each item copies the source's from-property into the activity's to-property; if two
        // items share a to-property, the later item wins.
        derivationsItems.forEach { activity.SetPropertyValue(it.getToProperty(), source.GetPropertyValue<Any>(it.getFromProperty())) }
    }

    /**
     * False when no timesheet is found; true only when that timesheet is submitted and also lists
     * this activity's key.
     */
    suspend fun isActivityInSubmittedTimeSheet(activityDao: DAOObject): Boolean {
        val timeSheet = TimeSheetHandler.getTimeSheet(activityDao)?: return false
        return TimeSheet.isSubmitted(timeSheet) && isActivityAttached(activityDao, timeSheet)
    }
    fun isActivityInSubmittedTimeSheet(activityDao: DAOObject, callback: ICallback<Boolean>) {
        // Returns at once; the callback is handed to isActivityInSubmittedTimeSheetAndReport on a
        // GlobalScope coroutine.
        GlobalScope.launch {
            isActivityInSubmittedTimeSheetAndReport(activityDao, callback)
        }
    }
    fun isActivityAttached(activity:DAOObject, timeSheet:DAOObject):Boolean
    {
        // A timesheet with no activity key list counts as not attached.
        val timeSheetKeys = TimeSheet.getActivitiesKeys(timeSheet)?: return false

        return timeSheetKeys.contains(activity.getKey())
    }


    /**
     * Converts the activity start time to epoch millis, moves it to the period start (weekly or
     * monthly), sets hours, minutes and seconds to zero and formats it with the DateFormat_SO
     * string resource.
     */
    fun getActivityStartDate(activityDao: DAOObject?): String {
        val startTime: String? = activityDao?.let { ReportActivity(it).getStartTime() }
        var dateFromTimeSheet = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), startTime)
        // The converted value must be a numeric string of milliseconds, or toLong throws.
        val sheetDate = Date(dateFromTimeSheet.toLong())

        val serverCal = TimeUtils.getCalendarInstance()
        serverCal.time = sheetDate

        val calendarAutoStart = TimeUtils.getCalendarInstance()
        // without a weekly or monthly period the activity's own date is used
        var calReport = serverCal

        // Period 1 is weekly and 2 is monthly; missing settings give 0, which keeps the activity's
        // own day.
        val type = aSettings?.getPeriod() ?: 0
        if (type == 1) {
            calendarAutoStart[Calendar.YEAR] = serverCal[Calendar.YEAR]
            calendarAutoStart[Calendar.MONTH] = serverCal[Calendar.MONTH]
            calendarAutoStart[Calendar.WEEK_OF_MONTH] = serverCal[Calendar.WEEK_OF_MONTH]
            // Keeps the year, month and week of month and swaps in the configured weekday, e.g. an
            // activity on a Thursday with "Monday" set gives the Monday of that week row; the
            // setting must be one of the seven English names in weeklyDaysMap or the !! throws.
            calendarAutoStart[Calendar.DAY_OF_WEEK] = weeklyDaysMap[aSettings?.timesheetWeeklyDay!!]!!
            calReport = calendarAutoStart
        } else if (type == 2) {
            calendarAutoStart[Calendar.YEAR] = serverCal[Calendar.YEAR]
            calendarAutoStart[Calendar.MONTH] = serverCal[Calendar.MONTH]
            // Only the day of month changes, e.g. a setting of "15" gives the 15th of the
            // activity's month even when the activity falls earlier in the month; a non-numeric
            // value makes toInt throw.
            calendarAutoStart[Calendar.DAY_OF_MONTH] = aSettings?.timesheetMonthlyDay!!.toInt()
            calReport = calendarAutoStart
        }

        calReport[Calendar.HOUR_OF_DAY] = 0
        calReport[Calendar.MINUTE] = 0
        calReport[Calendar.SECOND] = 0

        val sdf = ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO)

        return DateFormat
                .format(sdf, calReport.timeInMillis)
                .toString()
    }

    /**
     * Declared above the init block so it already exists when init calls buildWeeklyDaysMap;
     * moving it below init would leave it null at that call.
     */
    private val weeklyDaysMap = HashMap<String?, Int?>()

    private val settingsChangedReceiver: BroadcastReceiver

    init {
        buildWeeklyDaysMap()
        initSettings()
        // Each broadcast reloads settings through the same asynchronous callback, so readers may
        // briefly see the old values.
        settingsChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                initSettings()
            }
        }
        Events.getInstance().register(settingsChangedReceiver, "settings_changed")
    }

    fun buildWeeklyDaysMap() {
        weeklyDaysMap["Sunday"] = Calendar.SUNDAY
        weeklyDaysMap["Monday"] = Calendar.MONDAY
        weeklyDaysMap["Tuesday"] = Calendar.TUESDAY
        weeklyDaysMap["Wednesday"] = Calendar.WEDNESDAY
        weeklyDaysMap["Thursday"] = Calendar.THURSDAY
        weeklyDaysMap["Friday"] = Calendar.FRIDAY
        weeklyDaysMap["Saturday"] = Calendar.SATURDAY
    }

    /**
     * The default mobilePropertyName is computed on each call by a blocking settings lookup; if it
     * is null, the method only logs an error and returns.
     */
    fun createAutomaticActivity(sourceObject: DAOObject? = null, mobilePropertyName: String? = getActivityFormSettings()?.mobileKeyProperty, type: String?, start: Long = TimeUtils.getCurrentTime()) {
        val logManager = LogManager.getLogManager()
        val logLevelError = LogManager.LogLevel.error
        if (mobilePropertyName == null) {
            logManager.WriteLog(TAG, logLevelError, "cannot create new activity object without mobilePropertyName")
            return
        }
        val logLevel = LogManager.LogLevel.info
        logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: creating new activity object")
        val activity = DAOObject.create("Activity_SO", mobilePropertyName)
        val autoStart = TimeUtils.convertToDAOObjectDateString(start)
        logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: set start time $autoStart")
        val reportActivity = ReportActivity(activity)
        reportActivity.setAutoStart(autoStart)
        if (type != null) {
            // An unknown type name leaves the type unset, and nothing is logged.
            val typeObject = getTypeKey(type)
            val typeKey = typeObject?.key
            if (typeKey != null) {
                logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: set type, name = $type, key = $typeKey")
                reportActivity.setType(typeKey)
            }
        }
        // Derivation needs both a source object and the build flag to be on.
        if (sourceObject != null && BuildConfig.AUTO_ACTIVITY_REPORT_DERIVATION_ENABLED) {
            derivation(sourceObject, activity)
        }
        logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: run rules")
        // Rules run before validation, so the validators see any values the rules set.
        ObjectRulesFactory.get("Activity_SO").run(activity)
        logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: run validations")
        val validationsResult = runBlocking {
            ValidationResult(activity).run()
        }
        // An invalid activity is never saved; its failures are only logged as a warning.
        if (validationsResult.isValid) {
            logManager.WriteLog(TAG, logLevel, "createAutomaticActivity: validations passed, saving the object")
            runBlocking {
                ObjectSaver(activity).save()
            }
        } else {
            logManager.WriteLog(TAG, LogManager.LogLevel.warning, "createAutomaticActivity: validations failed:\n$validationsResult")
        }
    }

    fun getActivityReportSettings(): ActivityReportSettings? {
        return aSettings
    }

    /**
     * The wrappers call the package-level functions through the aliased imports; a call without
     * the alias would resolve to this member and call itself.
     */
    fun completeProperties(activityDao: DAOObject): Boolean {
        return runBlocking {
            completePropertiesAction(activityDao)
        }
    }

    private fun completeProperties(dao: DAOObject, propertiesToComplete: List<String>): Unit? {
        return runBlocking {
            completePropertiesAction(dao, propertiesToComplete)
        }
    }

    fun getActivityValidator(): ObjectValidator {
        return runBlocking {
            getActivityValidatorAction()
        }
    }

    fun getActivityRules(): IObjectRules {
        return ObjectRulesFactory.get("Activity_SO")
    }

    fun getActivityFormSettings(): SettingsForm? {
        return runBlocking {
            getActivityFormSettingsAction()
        }
    }

    private fun getTypeKey(typeName: String): DAOObject? {
        return runBlocking {
            getTypeKeyAction(typeName)
        }
    }


    fun mergeIdles(startDate: Date, endDate: Date) {
    }

    fun closeCurrentActivity() {
        closeCurrentActivityAction()
    }

    fun getCurrentActivity(): Boolean {
        return false
    }

    /**
     * Blocks the caller until StatusChangedActivity.run finishes and returns its result.
     */
    fun createActivityByStatusChanged(task: DAOObject, taskOriginStatus: Int, taskNewStatus: Int): Unit? {
        return runBlocking {
            StatusChangedActivity(task, taskOriginStatus, taskNewStatus).run()
        }
    }
}
