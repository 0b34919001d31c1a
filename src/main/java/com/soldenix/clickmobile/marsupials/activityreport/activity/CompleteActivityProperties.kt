/*
 * Fills in StartTime_SO, FinishTime_SO and Type_SO on an activity DAO when any of them is null. It
 * reads the same object from the data gateway by collection name and key, then copies only the
 * missing properties into the given DAO in place. suspendCoroutine turns the gateway's callback
 * into a suspend call, so the coroutine waits for onSuccess or onError. If nothing is missing, no
 * query is made and it returns true. A failed query or a null result returns false.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import android.text.TextUtils
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Complete the property gaps of the activity object (StartTime_SO, FinishTime_SO, Type_SO) by getting it from the
 * db and filling the ones that exist, the missing ones will remain null.
 * Returns true if nothing was missing or the object was filled, false if getting it from the db failed.
 */
internal suspend fun completeProperties(activityDao: DAOObject): Boolean {
    LogManager.getLogManager().WriteLog(
        TAG,
        LogManager.LogLevel.info,
        "Activity properties completion: started"
    )
    // The capacity of 3 matches the three candidate properties. The list decides which properties
    // fill copies and also feeds the debug log.
    val propertiesToComplete = ArrayList<String>(3)
    if (activityDao.GetPropertyValue<Any>("StartTime_SO") == null) {
        propertiesToComplete.add("StartTime_SO")
    }
    if (activityDao.GetPropertyValue<Any>("FinishTime_SO") == null) {
        propertiesToComplete.add("FinishTime_SO")
    }
    if (activityDao.GetPropertyValue<Any>("Type_SO") == null) {
        propertiesToComplete.add("Type_SO")
    }
    // If only Type_SO is null, the list is ["Type_SO"] and the query goes ahead. If all three are
    // set, it returns true without touching the db.
    if (propertiesToComplete.isEmpty()) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "Activity properties completion: No missing properties"
        )
        return true
    }

    LogManager.getLogManager().WriteLog(
        TAG,
        LogManager.LogLevel.info,
        "Activity properties completion: Missing properties: " + TextUtils.join(
            ", ",
            propertiesToComplete
        )
    )

    // Get the object from the db
    val objFromDb: DAOObject? = try {
        // The coroutine stays suspended until one of the callback methods resumes the
        // continuation. Each path resumes exactly once, because a second resume would throw
        // IllegalStateException.
        suspendCoroutine { continuation ->
            val queryObject = QueryObject().apply {
                set_ObjectType(activityDao.GetCollectionName())
                set_ObjectKey(activityDao.key)
            }
            DataGateway.getInstance().getBussinessObject(
                queryObject,
                object : ICallback<DAOObject?> {
                    override fun onSuccess(result: DAOObject?) {
                        if (result == null) {
                            LogManager.getLogManager().WriteLog(
                                TAG,
                                LogManager.LogLevel.warning,
                                "Activity properties completion: result from db null"
                            )
                            // A missing object is resumed as a normal null value, not as an error,
                            // and it becomes a false return below.
                            continuation.resume(result)
                        } else {
                            continuation.resume(result)
                        }
                    }

                    override fun onError(exception: Exception?) {
                        // The fallback gives resumeWithException a non-null Throwable.
                        // suspendCoroutine rethrows it, and the catch below turns it into null.
                        continuation.resumeWithException(exception ?: Exception("Unknown"))
                    }
                }
            )

        }

    } catch (e: Exception) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.error,
            "Activity properties completion: Get activity from db for properties completion failed: $e"
        )
        null
    }
    // False covers both a gateway error and a not-found result. In either case the DAO is left
    // unchanged.
    if (objFromDb == null) {
        return false
    }
    // Fill the missing properties to the object
    activityDao.fill(objFromDb, propertiesToComplete)
    // For clarity print what we succeed to fill
    LogManager.getLogManager().WriteLog(
        TAG,
        LogManager.LogLevel.debug,
        "Activity properties completion: filled with properties -> ${propertiesToComplete.map {
            "prop: $it, value: ${activityDao.GetPropertyValue<Any>(it)}"
        }.toTypedArray().contentToString()}"
    )
    // True here only means the db read returned an object. Nothing checks that the copied values
    // are non-null.
    return true
}
