/*
 * Prunes local objects of a collection that the server no longer lists. When the response carries
 * a full key list and the collection is not treated as a dictionary, it asks the DAL for objects
 * matching IndirectObjectFilter(false) whose Key is outside that list. Those keys are then deleted
 * with a second DAL call, and a CollectionSyncedEvent carrying an empty set and the deleted keys
 * is posted on the main thread. Every stage reports failure only by logging; nothing is rethrown
 * to the caller.
 */
package com.soldenix.clickmobile.marsupials.DataGateway.data_sync_responders

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.IndirectObjectFilter
import com.soldenix.clickmobile.marsupials.DataGateway.InSetFilter
import com.soldenix.clickmobile.marsupials.DataGateway.NotInSetFilter
import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject

import java.util.HashSet

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val TAG = "RemoveUnNecessaryObjects"
/**
 * Response field holding the server's keys for the collection; without it onDataReceived does
 * nothing.
 */
private const val LIST_OFF_ALL_OBJECT_KEYS = "ListOfAllObjectKeys"
/**
 * Optional response flag; when it is true, or is inferred true because it is missing, pruning is
 * skipped.
 */
private const val IS_DICTIONARY = "IsDictionary"

class RemoveUnNecessaryObjects : IDataSyncResponder {

    override fun onDataReceived(collection: String, serverResponse: JSONObject, dal: DAL) {
        // Responses without the key list are left alone, so they never trigger deletion.
        if (serverResponse.has(LIST_OFF_ALL_OBJECT_KEYS)) {
            try {
                val allObjectsKeysJson = serverResponse.getJSONArray(LIST_OFF_ALL_OBJECT_KEYS)
                val isDictionary: Boolean
                if (serverResponse.has(IS_DICTIONARY)) {
                    isDictionary = serverResponse.getBoolean(IS_DICTIONARY)
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info,  "$collection: isDictionary = $isDictionary")
                } else {
                    // Without the flag, an empty key list is taken as a dictionary so nothing is
                    // deleted; e.g. [] gives true and [5, 9] gives false.
                    isDictionary = (allObjectsKeysJson.length() == 0)
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: isDictionary attr not found, the assumption is that collection is bv, isAllObjectsKeys empty = $isDictionary")
                }

                if (!isDictionary) { // delete local objects whose keys the server did not list
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: allObjectsKeysJson length = ${allObjectsKeysJson.length()}")

                    val queryObj = QueryObject()
                    queryObj.set_ObjectType(collection)

                    val filterList = ArrayList<Any>(1)
                    // The NOT IN fragment below is added with a leading " AND " so it follows this
                    // fragment as a conjunction.
                    filterList.add(IndirectObjectFilter(false).toSql())

                    // Skipped only when the server sends IsDictionary false with an empty key
                    // list; then only the indirect filter applies and every matching object is
                    // selected for deletion.
                    if (allObjectsKeysJson.length() > 0) {
                        val notInSetFilter = NotInSetFilter("Key", allObjectsKeysJson).toSql()
                        filterList.add(" AND $notInSetFilter")
                    }

                    queryObj.set_filterList(filterList)

                    // Only the Key column is requested, since the result is used just to collect
                    // keys.
                    val properties = HashMap<String, QueryObject.PropertyType>(1)
                    properties.put("Key", QueryObject.PropertyType.Key)
                    queryObj.set_properties(properties)

                    dal.GetBussinessObjects(queryObj, object : ICallback<DAOArray> {
                        override fun onSuccess(getObjectsResult: DAOArray?) {
                            // A null or empty result means nothing to remove, so no delete runs
                            // and no event is posted.
                            if (getObjectsResult != null && getObjectsResult.size != 0) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: get objects result that not exist in ListOfAllObjectKeys size is ${getObjectsResult.size}")
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info,"$collection: execute delete query to delete ${getObjectsResult.size} objects")

                                // Keys go into a set, so duplicates collapse and the expected
                                // delete count is the number of distinct keys; e.g. keys 4, 7, 7
                                // give a set of size 2.
                                val set = HashSet<Int>(getObjectsResult.size)
                                // Failures while building or issuing the delete are caught and
                                // logged here instead of reaching the outer handler.
                                try {
                                    for (obj in getObjectsResult) {
                                        set.add(obj.key)
                                    }

                                    val deleteQueryObj = QueryObject()
                                    deleteQueryObj.set_ObjectType(collection)
                                    // Deletes by the exact keys read back rather than by rerunning
                                    // the NOT IN query.
                                    val innerSetFilter = InSetFilter("Key", set).toSql()
                                    val filterListDelete = ArrayList<Any>(1)
                                    filterListDelete.add(innerSetFilter)
                                    deleteQueryObj.set_filterList(filterListDelete)

                                    dal.deleteBusinessObjects(deleteQueryObj, object : ICallback<Int> {
                                        override fun onSuccess(deletedAmount: Int?) {
                                            // A count that differs from the set size, including
                                            // null, is logged as a warning but still treated as
                                            // success, and the event is still posted.
                                            if(deletedAmount == set.size) {
                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: delete objects that not in ListOfAllObjectKeys succeeded")
                                            } else {
                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "$collection: delete objects that not in ListOfAllObjectKeys succeeded but the deleted amount not as expected(${set.size}, actual($deletedAmount)")
                                            }

                                            // Post CollectionSyncedEvent with the deleted keys on the main thread
                                            GlobalScope.launch(Dispatchers.Main) {
                                                // The event carries the whole key set, even when
                                                // fewer rows were reported deleted.
                                                Events.getInstance().post(
                                                    CollectionSyncedEvent(collection, HashSet<Int>(0), set)
                                                )
                                            }
                                        }

                                        // A failed delete posts no event.
                                        override fun onError(error: Exception) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$collection: delete  objects that not in ListOfAllObjectKeys failed: $error")
                                        }
                                    })

                                } catch (e: Exception) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$collection: delete  objects that not in ListOfAllObjectKeys failed: $e")
                                }
                            } else {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: get objects result that not exist in ListOfAllObjectKeys empty")
                            }
                        }

                        // A failed lookup ends the chain; no delete is attempted.
                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$collection: get objects that not exist in ListOfAllObjectKeys failed: $error")
                        }
                    })
                } else {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collection: ignored")
                }
            } catch (e: Exception) {
                // Catches a key list that is not a JSON array or a flag that is not a boolean,
                // since getJSONArray and getBoolean throw JSONException in those cases.
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "$collection: get ListOfAllObjectKeys from serverResponse failed: $e")
            }
        }
    }
}
