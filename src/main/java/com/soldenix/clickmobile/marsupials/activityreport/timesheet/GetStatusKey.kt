/*
 * Finds the key of the time sheet status object with the given name, suspending until the data
 * gateway answers. The object type comes from the Status_SO relation of Timesheet_SO, and a
 * one-item filter list matches on Name. Every failure, whether the gateway reports it or it is
 * thrown while building the query, is logged and resumes with null.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun getStatusKey(name: String): Int? =
    suspendCoroutine { continuation ->
        try {
            val queryObject = QueryObject()
            queryObject.set_ObjectType(
                DataGateway.getInstance().getRelatedObjectName(
                    "Timesheet_SO",
                    "Status_SO"
                )
            )
            val list = ArrayList<String>()
            // single quotes are doubled so the name cannot break out of the SQL literal
            list.add("Name = '" + name.replace("'", "''") + "'")
            queryObject.set_filterList(list)

            DataGateway.getInstance().getBussinessObject(
                queryObject,
                object : ICallback<DAOObject> {
                    override fun onSuccess(result: DAOObject?) {
                        // No matching object also yields null, so callers cannot tell a missing
                        // status from a failed lookup.
                        continuation.resume(result?.key)
                    }

                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog(
                            "TimeSheet", LogManager.LogLevel.error,
                            "Get time sheet status object failed: $error"
                        )

                        continuation.resume(null)
                    }
                }
            )
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(
                "TimeSheet", LogManager.LogLevel.error,
                "isSubmitted: Get time sheet status dao failed"
            )
            // Resuming here instead of rethrowing keeps this function from throwing.
            continuation.resume(null)
        }
    }
