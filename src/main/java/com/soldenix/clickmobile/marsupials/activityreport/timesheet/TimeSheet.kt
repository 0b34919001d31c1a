/*
 * Reads and writes timesheet business objects. It resolves a timesheet's status reference to a
 * status name through the data gateway and decides from that name whether the sheet counts as
 * submitted. It also converts the Activities property between a JSON array of key objects and a
 * list of integer keys. getStatusName turns the gateway's callback lookup into a suspending call,
 * and isSubmitted builds on it. setActivities writes the same layout that getActivitiesKeys reads
 * back.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class TimeSheet {
    companion object {

        const val TAG = "TimeSheet"

        const val STATUS = "Status_SO"
        const val START_TIME = "StartTime_SO"
        const val FINISH_TIME = "FinishTime_SO"
        const val ACTIVITIES = "Activities_SO"
        const val MANAGER_COMMENT = "ManagerComment_SO"
        const val ENGINEER_COMMENT = "EngineerComment_SO"

        const val TIMESHEET = "Timesheet_SO"

        const val STATUS_APPROVED = "Approved"
        const val STATUS_OPEN = "Open"
        const val STATUS_SUBMITTED = "Submitted"
        const val STATUS_REJECTED = "Rejected"

        suspend fun getStatusName(timeSheet: DAOObject?): String? {
            if (timeSheet == null) {
                return null
            }

            // Each failure path resumes with null: a gateway error or an exception thrown while
            // building the query. So callers get a null name instead of an exception.
            val statusDao: DAOObject? = suspendCoroutine { continuation ->
                try {
                    val qo = QueryObject()
                    // The queried type is the object type the gateway relates to the STATUS
                    // property of the timesheet's collection.
                    qo.set_ObjectType(
                        DataGateway.getInstance().getRelatedObjectName(
                            timeSheet.GetCollectionName(),
                            STATUS
                        )
                    )
                    // A missing status value becomes key -1. A non-Int value makes the cast throw,
                    // and the catch below turns that into null.
                    qo.set_ObjectKey(timeSheet.GetPropertyValue(STATUS) as Int? ?: -1)
                    DataGateway.getInstance().getBussinessObject(qo, object : ICallback<DAOObject> {
                        override fun onSuccess(result: DAOObject?) {
                            continuation.resume(result)
                        }

                        override fun onError(e: Exception?) {
                            LogManager.getLogManager()
                                .WriteLog(
                                    TAG,
                                    LogManager.LogLevel.error,
                                    "Get time sheet status object failed: $e")
                            continuation.resume(null)
                        }
                    })
                } catch (e: Exception) {
                    LogManager.getLogManager()
                        .WriteLog(
                            TAG,
                            LogManager.LogLevel.error,
                            "isSubmitted: Get time sheet status dao failed")
                    continuation.resume(null)
                }
            }

            return statusDao?.getName()
        }

        // Blocks the calling thread until the status lookup completes
        suspend fun isSubmitted(timeSheet: DAOObject?) = runBlocking {
            // Only "Submitted" and "Approved" give true. "Open", "Rejected", any other name or a
            // null name give false.
            getStatusName(timeSheet)?.let {
                it == STATUS_SUBMITTED || it == STATUS_APPROVED
            } ?: false
        }

        fun getActivities(daoObject: DAOObject) = daoObject.GetPropertyValue(ACTIVITIES) as JSONArray?

        fun getActivitiesKeys(daoObject: DAOObject): List<Int> {
            val keys: MutableList<Int> = ArrayList()
            val data = getActivities(daoObject)
            // A missing Activities property gives length 0, so the result is an empty list.
            val length = data?.length() ?: 0
            for (index in 0 until length) {
                // org.json's getInt throws if an entry has no numeric "Key", so every entry must
                // carry one.
                data?.getJSONObject(index)?.getInt("Key")?.let {
                    keys.add(it)
                }
            }
            return keys
        }

        /**
         * Replaces the whole Activities property and does nothing for a null timesheet. For
         * example, activities with keys 5 and 9 are stored as [{"Key":5},{"Key":9}], which
         * getActivitiesKeys reads back as [5, 9].
         */
        fun setActivities(timeSheetDao: DAOObject?, activities: DAOArray) {
            timeSheetDao?.apply {
                val newActivities = JSONArray()
                activities.forEach { activityDao ->
                    newActivities.put(JSONObject().apply {
                        put("Key", activityDao.key)
                    })
                }
                SetPropertyValue(ACTIVITIES, newActivities)
            }
        }


    }
}
