/*
 * Reads a DAO's stored copy by collection name and key through the data gateway, waits for the
 * callback through suspendCoroutine, and copies only the listed properties into the DAO in place.
 * Unlike the Boolean overload of the same name, it does not check which properties are null, and
 * it reports no result. A gateway error or a null result leaves the DAO untouched and shows up
 * only in the log. A caller that needs to know whether the fill happened must inspect the DAO.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Get the object from the db and fill the given properties of the dao from it.
 * If getting the object fails the dao stays as it is.
 */
internal suspend fun completeProperties(
    dao: DAOObject,
    propertiesToComplete: List<String>
) {
    LogManager.getLogManager().WriteLog(
        TAG,
        LogManager.LogLevel.info,
        "completeProperties: get object from db"
    )
    // Gateway errors come out of suspendCoroutine as thrown exceptions. They are mapped to null
    // here, so this function never throws them.
    val objFromDb: DAOObject? = try {
        suspendCoroutine { continuation ->
            val queryObject = QueryObject().apply {
                set_ObjectType(dao.GetCollectionName())
                set_ObjectKey(dao.key)
            }
            DataGateway.getInstance().getBussinessObject(
                queryObject,
                object : ICallback<DAOObject?> {
                    override fun onSuccess(result: DAOObject?) {
                        if (result == null) {
                            LogManager.getLogManager().WriteLog(
                                TAG,
                                LogManager.LogLevel.warning,
                                "completeProperties: result from db null"
                            )
                            continuation.resume(result)
                        } else {
                            continuation.resume(result)
                        }
                    }

                    override fun onError(exception: Exception?) {
                        // A null exception is replaced with a generic one, because
                        // resumeWithException needs a non-null Throwable.
                        continuation.resumeWithException(exception ?: Exception("Unknown"))
                    }
                }
            )

        }

    } catch (e: Exception) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.error,
            "completeProperties: Get object from db for properties completion failed: $e"
        )
        null
    }
    // let runs only when an object came back, so fill is never called with a null source.
    objFromDb?.let {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "completeProperties: fill the object with the missing properties"
        )
        dao.fill(it, propertiesToComplete)
        // Logs the whole DAO through its string form so the values after the fill can be checked.
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "completeProperties: after fill: $dao"
        )
    }
}
