package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R

import java.text.DateFormat
import java.text.SimpleDateFormat

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the gateway answers. It returns the activity list, or throws the gateway error (a
 * plain Exception when that error is null).
 */
internal suspend fun queryRunningActivities(timeFilter: DataFilter?): DAOArray? =
    suspendCoroutine { continuation ->
        val format: SimpleDateFormat = DateFormat.getInstance() as SimpleDateFormat
        format.applyPattern(
            ClickMobileApplication.getAppContext().getString(
                R.string.DateFormat_SO
            )
        )
        val queryObject = QueryObject()
        queryObject.set_ObjectType("Activity_SO")
        val list = ArrayList<String>()
        // A given filter is joined to the fixed conditions with AND. Without one, only the fixed
        // conditions apply. Running means started automatically and not finished: no finish time
        // (NULL, or the empty text a synced object brings), in parentheses so that the OR stays
        // inside the time frame.
        timeFilter?.let {
            list.add(it.toSql())
            list.add(" AND ")
        }

        list.add(" ( FinishTime_SO <= '" + format.format(0L) + "' OR FinishTime_SO IS NULL ) ")
        list.add(" AND AutoStartTime_SO > '" + format.format(0L) + "'")

        queryObject.set_filterList(list)

        DataGateway.getInstance().getBussinessObjectList(
            queryObject,
            object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray?) {
                    continuation.resume(result)
                }

                // The failure is logged before resuming, so it stays recorded even if the caller
                // swallows the exception.
                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(
                        "TimeSheetHandler", LogManager.LogLevel.error,
                        "hasRunningActivity: get activities query failed: $error"
                    )
                    continuation.resumeWithException(error ?: Exception())
                }

            })
    }
