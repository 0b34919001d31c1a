/*
 * Keeps timesheet records for the signed-in user: it loads timesheets and activities through
 * DataGateway for a date filter, builds new timesheet objects, validates activities and sets
 * status keys. DataGateway's callback calls are turned into suspend results with suspendCoroutine,
 * and most public methods wrap them in runBlocking so callers get a plain return value. A per-user
 * SharedPreferences file holds pending flags for submit and unsubmit, keyed by a prefix plus the
 * date range. The handle* methods set and clear those flags, and isSubmitting/isUnSubmitting read
 * them back.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import android.content.Context
import android.content.SharedPreferences
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.DateRangeFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DayFilter
import com.soldenix.clickmobile.marsupials.DataGateway.StartAtFilter
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import com.soldenix.clickmobile.marsupials.validations.ValidationResult
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.getStatusKey as queryStatusKey
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.submitOrUnSubmit as submitOrUnSubmitTimeSheet

object TimeSheetHandler {

    private val TAG = "TimeSheetHandler"
    /**
     * Names the key property passed to DAOObject.create when a new timesheet is built in
     * createBaseTimeSheetDao.
     */
    private val mobileKeyProperty: String by lazy { "Mobile_Key_SO" }

    /**
     * These prefixes keep submit and unsubmit flags apart when both are stored for the same date
     * range.
     */
    private const val DATA_SUBMITTING: String = "Submitting"
    private const val DATA_UN_SUBMITTING: String = "UnSubmitting"

    // A fresh Network each time: it reads the server of the user signed in now, which a kept one would not.
    internal val network: Network get() = NetworkInitializer()


    /**
     * Looks up the timesheet that covers the activity's start date; that date is both the start
     * and the end of the range filter.
     */
    suspend fun getTimeSheet(activityDao: DAOObject): DAOObject? {
        val activityStartTime = ActivityHandler.getActivityStartDate(activityDao)
        val timeFilter: DataFilter = DateRangeFilter("StartTime_SO", "FinishTime_SO", activityStartTime, activityStartTime)
        return getTimeSheet(timeFilter)
    }

    /**
     * Sends one Timesheet_SO query with the filter's SQL and suspends until the gateway calls
     * back. A null error from the gateway becomes a plain Exception, so the caller always gets an
     * exception to catch. An exception thrown while the query is being set up resumes the
     * coroutine the same way.
     */
    suspend fun getTimeSheet(timeFilter: DataFilter): DAOObject? =
            suspendCoroutine { continuation ->
                val filters = ArrayList<Any?>()
                filters.add(timeFilter.toSql())
                val qo: QueryObject = QueryObject()
                try {
                    qo.set_ObjectType("Timesheet_SO")
                    qo.set_filterList(filters)
                    DataGateway.getInstance().getBussinessObject(qo, object : ICallback<DAOObject?> {
                        override fun onSuccess(result: DAOObject?) {
                            continuation.resume(result)
                        }

                        override fun onError(error: Exception?) {
                            continuation.resumeWithException(error ?: Exception())
                        }
                    })
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }

    /**
     * Returns null instead of throwing when the lookup fails, after logging the message;
     * changeTimeSheetStatus relies on that null to leave the status unchanged.
     */
    suspend fun getStatusKey(statusKeyName: String): Int? {
        return runBlocking<Int?> {
            try {
                queryStatusKey(statusKeyName)
            } catch (e: Throwable) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Failed getting status key, error: ${e.message}")
                null
            }
        }
    }

    /**
     * Each user gets a separate preferences file, named TAG plus the user name, so one user's
     * pending flags never appear for another.
     */
    internal fun getSp(userName: String = Authentication.getInstance().currentUserName): SharedPreferences {
        return runBlocking {
            val context = ClickMobileApplication.getAppContext()
            context.getSharedPreferences(TAG + userName, Context.MODE_PRIVATE)
        }
    }

    /**
     * While isPending is true the flag is stored; when it is false the key is removed, so
     * isSubmitting falls back to false. Any error text is only logged and does not change the
     * flag.
     */
    internal fun handleSubmittingEntry(ssp: SharedPreferences = getSp(), fromDate: String, toDate: String, isPending: Boolean, error: String?) {
        runBlocking {
            val key = DATA_SUBMITTING + getProgressKey(fromDate, toDate)
            if (isPending) {
                ssp.edit().putBoolean(key, true).apply()
            } else {
                ssp.edit().remove(key).apply()
            }
            error?.let { LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, it) }
        }
    }

    /**
     * Mirrors handleSubmittingEntry, using the unsubmit prefix.
     */
    internal fun handleUnSubmittingEntry(sp: SharedPreferences = getSp(), fromDate: String, toDate: String, isPending: Boolean, error: String?) {
        runBlocking {
            val key = DATA_UN_SUBMITTING + getProgressKey(fromDate, toDate)
            if (isPending) {
                sp.edit().putBoolean(key, true).apply()
            } else {
                sp.edit().remove(key).apply()
            }
            error?.let { LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, it) }
        }
    }

    /**
     * Removes every submit and unsubmit flag stored for that user, whatever the date range.
     */
    fun clearAllEntries(userName: String) {
        getSp(userName).edit().clear().apply()
    }

    /**
     * Gives false when no flag was ever stored for this range.
     */
    fun isSubmitting(fromDate: String, toDate: String): Boolean {
        return runBlocking {  getSp().getBoolean(DATA_SUBMITTING + getProgressKey(fromDate, toDate), false) }
    }

    fun isUnSubmitting(fromDate: String, toDate: String): Boolean {
        return runBlocking {  getSp().getBoolean(DATA_UN_SUBMITTING + getProgressKey(fromDate, toDate), false) }
    }

    /**
     * The key is the two dates joined with no separator, so the exact same strings must be passed
     * when setting and when reading a flag.
     */
    internal fun getProgressKey(fromDate: String, toDate: String): String {
        return fromDate + toDate
    }

    // Returns the start of the given day and one second before the next day starts.
    private fun computeDailyDates(date: String): Pair<String, String> {
        // Dates are parsed and formatted with the app's DateFormat_SO pattern, so the strings that
        // come back match the stored StartTime_SO and FinishTime_SO format; text that does not
        // match throws ParseException.
        val timeFormat: SimpleDateFormat = SimpleDateFormat.getInstance() as SimpleDateFormat
        timeFormat.applyPattern(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO))

        val dateDate = timeFormat.parse(date)
        val dateStart = dateDate.time

        val dateEndCal = Calendar.getInstance()
        dateEndCal.timeInMillis = dateStart
        // One day is added and then one second taken away, so a start of 00:00:00 gives an end of
        // 23:59:59 on the same day.
        dateEndCal.add(Calendar.DATE, 1)
        dateEndCal.add(Calendar.SECOND, -1)
        val dateEnd = dateEndCal.timeInMillis
        return Pair(timeFormat.format(dateStart), timeFormat.format(dateEnd))
    }

    /**
     * Returns false at the first activity that fails validation and skips the rest. An empty or
     * null activity list counts as valid.
     */
    fun isAllActivitiesValid(timeFilter: DataFilter): Boolean {
        val timesheet = getActivitiesInTimeFrame(timeFilter)
        val validate = ActivityHandler.getActivityValidator()
        var invalidRes: ValidationResult? = null
        timesheet?.let { daos ->
            daos.forEach {activity ->
                val res = runBlocking { validateActivity(activity, validate, invalidRes) }
                if (!res.isValid) {
                    invalidRes = res
                    return false
                }
            }
        }
        return true
    }

    /**
     * Blocks the calling thread until the gateway answers; a failure is logged and then thrown to
     * the caller.
     */
    fun getActivitiesInTimeFrame(timeFilter: DataFilter): DAOArray? {
        val qo = QueryObject()
        qo.set_ObjectType("Activity_SO")
        val filters = ArrayList<Any?>()
        filters.add(timeFilter.toSql())
        qo.set_filterList(filters)

        return runBlocking {
            suspendCoroutine<DAOArray?> {
            continuation -> DataGateway.getInstance().getBussinessObjectList(qo, object : ICallback<DAOArray?> {
            override fun onSuccess(result: DAOArray?) {
                continuation.resume(result)
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog("TimesheetValidator", LogManager.LogLevel.error,
                        "perform: : get activities by time frame failed: $error")
                continuation.resumeWithException(error ?: Exception())
            }
        })}
        }
    }

    /**
     * Blocks the calling thread until the query returns.
     */
    fun getRunningActivities(timeFilter: DataFilter?): DAOArray? {
        return runBlocking { queryRunningActivities(timeFilter) }
    }

    fun createBaseTimeSheetDao(timeFilter: DataFilter, activities: DAOArray?): DAOObject {
        // Day and start-at filters become a full day range, a date range is used as given, and any
        // other filter gives empty start and finish strings.
        val (timeFrameStart, timeFrameEnd) =
                when (timeFilter) {
                    is DayFilter -> computeDailyDates(timeFilter.date)
                    is StartAtFilter -> computeDailyDates(timeFilter.date)
                    is DateRangeFilter -> Pair(timeFilter.fromDate, timeFilter.toDate)
                    else -> Pair("", "")
                }

        val createdTimesheet = DAOObject.create("Timesheet_SO", mobileKeyProperty)
        createdTimesheet.SetPropertyValue("StartTime_SO", timeFrameStart)
        createdTimesheet.SetPropertyValue("FinishTime_SO", timeFrameEnd)
        // When activities is null the new timesheet gets no activity list.
        activities?.let { TimeSheet.setActivities(createdTimesheet, activities)}
        return createdTimesheet
    }

    /**
     * The activities are attached to the timesheet before the submit or unsubmit request is sent,
     * so the request carries the current list.
     */
    fun submitOrUnSubmit(submit: Boolean, timeSheetDao: DAOObject, timeFrameActivities: DAOArray) {
        runBlocking {
            TimeSheet.setActivities(timeSheetDao, timeFrameActivities)
            submitOrUnSubmitTimeSheet(submit, timeSheetDao, timeFrameActivities)
        }
    }

    /**
     * Returns whatever SetPropertyValue returns, or null when no key exists for the status name,
     * in which case Status_SO is left as it was.
     */
    internal fun changeTimeSheetStatus(status: String, timeSheetDao: DAOObject): Boolean? {
        return runBlocking {
            val statusKey = getStatusKey(status)
            statusKey?.let {
                timeSheetDao.SetPropertyValue("Status_SO", it)
            }

        }

    }

    /**
     * Answers through the callback rather than a return value; a failed lookup is passed straight
     * to callback.onError.
     */
    fun isTimesheetSubmitted(activityDao: DAOObject, callback: ICallback<Boolean>) {
        getTimeSheet(ActivityHandler.getActivityStartDate(activityDao), object : ICallback<DAOObject?> {
            override fun onSuccess(result: DAOObject?) {
                // A timesheet found for the activity's start date counts when its status is
                // Submitted or Approved.
                TimeSheetSubmittedCallback(callback).onSuccess(result)
            }

            override fun onError(error: Exception?) {
                callback.onError(error)
            }
        })
    }

    /**
     * Runs the query on a GlobalScope coroutine, so the callback is called on a background thread
     * and not on the caller's thread. Any exception from the query goes to onError.
     */
    fun getTimeSheet(startDate: String, callback: ICallback<DAOObject?>) {
        GlobalScope.launch {
            try {
                callback.onSuccess(getTimeSheet(DateRangeFilter("StartTime_SO", "FinishTime_SO", startDate, startDate)))
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }
}
