/*
 * Decides whether a task's status change should open an automatic activity, and creates it if so.
 * run() first gets the activity report settings, then reads the status property name from the
 * module settings. It queries the status objects for the old and new keys, finds their names and
 * looks for a configured flow between those names. A flow with a type leads ActivityHandler to
 * create the activity, after optionally closing the running one. A missing piece at any step ends
 * the run early.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.BuildConfig
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.InSetFilter
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Both statuses are keys. They are matched against the Key property of the queried status objects.
 */
internal class StatusChangedActivity(
    internal val task: DAOObject,
    private val taskOriginStatus: Int,
    private val taskNewStatus: Int
) {

    suspend fun run() {
        // The handler loads its settings when first used: the first status change waits for them.
        val activityReportSettings = ActivityHandler.getActivityReportSettings() ?: suspendCoroutine<ActivityReportSettings?> { continuation ->
            BusinessSettings.getInstance().getActivityReportSettings(object : ICallback<ActivityReportSettings> {
                // An error and a null result both become null, which is then treated as missing
                // settings.
                override fun onSuccess(result: ActivityReportSettings?) = continuation.resume(result)
                override fun onError(error: Exception?) = continuation.resume(null)
            })
        }
        if (activityReportSettings == null) {
            LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: activity flow settings empty")
            return
        }
        // All three empty checks write the same message, so the log does not show which level was
        // missing.
        val activityFlowsWrapper = activityReportSettings.activityFlows
        if (activityFlowsWrapper == null) {
            LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: activity flow settings empty")
            return
        }
        val activityFlows = activityFlowsWrapper.activityFlowsArray
        if (activityFlows == null || activityFlows.isEmpty()) {
            LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: activity flow settings empty")
            return
        }
        LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: start the flow process, getting module settings fpr status property name and mobile key property for creation")
        // The callback receives this object as well as the continuation. A null property name
        // makes run() return at once, without logging here.
        val property = suspendCoroutine<String?> { continuation ->
            BusinessSettings.getInstance().getModuleSettings(
                task.GetCollectionName(),
                StatusPropertyCallback(continuation, this)
            )
        } ?: return
        val queryObject = QueryObject().apply {
            // The status objects are read from the collection that the task's collection relates
            // to through the status property.
            set_ObjectType(DataGateway.getInstance().getRelatedObjectName(task.GetCollectionName(), property))
            // Both keys go into one set, so an unchanged status becomes a single key.
            val filterList = arrayListOf<Any>(InSetFilter("Key", hashSetOf(taskOriginStatus, taskNewStatus)).toSql())
            set_filterList(filterList)
            // Only Key and Name are fetched, which is all the matching below needs.
            val properties = hashMapOf<String, QueryObject.PropertyType>()
            properties["Key"] = QueryObject.PropertyType.Key
            properties["Name"] = QueryObject.PropertyType.String
            set_properties(properties)
        }
        // The result is a pair of status objects, and either side may be null.
        val callbackResult = suspendCoroutine { continuation ->
            DataGateway.getInstance().getBussinessObjectList(
                queryObject,
                StatusNamesCallback(continuation)
            )
        }
        // The two statuses come back in any order; the one matching the origin status is the "from" side.
        val from: DAOObject?
        val to: DAOObject?
        if (callbackResult.first != null && taskOriginStatus == callbackResult.first?.key) {
            // For example, with origin 3 and new status 5, if the key-5 object comes first, the
            // else-if branch makes the second one the from side.
            from = callbackResult.first
            to = callbackResult.second
        } else if (callbackResult.second != null && taskOriginStatus == callbackResult.second?.key) {
            from = callbackResult.second
            to = callbackResult.first
        } else {
            // Neither object carries the origin key, so no flow lookup happens.
            from = null
            to = null
        }
        var fromName: String? = null
        if (from != null) {
            fromName = from.name
        }
        var toName: String? = null
        if (to != null) {
            toName = to.name
        }
        // A missing name on either side ends the run without a log line.
        if (fromName != null && toName != null) {
            // The first flow whose from and to names both match is used, and any later duplicates
            // are ignored.
            val flowObject = activityReportSettings.activityFlows?.activityFlowsArray?.firstOrNull { it.activityFrom == fromName && it.activityTo == toName }
            if (flowObject != null) {
                if (flowObject.activityType != null) {
                    LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: flow found for: from = $fromName, to = $toName")
                    LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: get form settings for mobile property name")
                    // Without a mobile key property in the form settings, no activity is created
                    // and nothing is logged.
                    // The running activity is closed first (on this thread, not the database's whose
                    // save callback would wait for itself), so that the new one stays running.
                    if (BuildConfig.AUTO_ACTIVITY_REPORT_CLOSE_RUNNING_ACTIVITY_ENABLED) ActivityHandler.closeCurrentActivity()
                    ActivityHandler.getActivityFormSettings()?.mobileKeyProperty?.let {
                        // The task, the form's mobile key property name and the flow's activity
                        // type describe the new activity.
                        ActivityHandler.createAutomaticActivity(task, it, flowObject.activityType!!)
                    }
                } else {
                    LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: flow found for: from = $fromName, to = $toName, but the type is null")
                }
            } else {
                LogManager.getLogManager().WriteLog("ActivityHandler", LogManager.LogLevel.info, "createActivityByStatusChanged: flow not configured for: from = $fromName, to = $toName")
            }
        }
    }
}
