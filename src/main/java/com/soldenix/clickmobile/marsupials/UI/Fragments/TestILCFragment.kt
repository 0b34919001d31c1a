/*
 * Runs a manual, on-screen check of indirect-collection sync (ILC) and shows a running log in a
 * TextView. Tapping start loads ILC settings. Then, on a background coroutine, each indirect
 * collection is processed in turn: its indirect keys are gathered from the local DAL, its used
 * properties are fetched, and three steps run in order (delete stale rows, incremental fetch since
 * the last update, fetch missing keys). One StringBuilder per run collects log lines from the
 * coroutine and from async callbacks, and updateTextView copies it to the screen on Main. Deletes,
 * saves and the incremental step are not awaited, so their log lines can appear after later step
 * headings.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.SettingsILC
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TestILCFragment : Fragment() {

    companion object {
        /**
         * Used only as the tag for the LogManager entry written when loading settings fails.
         */
        private const val TAG = "TestActivity-Test ILC"
    }

    /**
     * Local database access, used for key lookups and for reading and writing the per-collection
     * ILC timestamp.
     */
    val dal = DAL()
    /**
     * Used only by getMissing and getIncrementalServer to query the server.
     */
    val network = Network()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Listeners are wired inside apply so that findViewById resolves against the newly
        // inflated view, which is then returned.
        return inflater.inflate(R.layout.test_ilc_fragment, container, false).apply {
            val results = findViewById<TextView>(R.id.ilcResults)
            // Each tap starts an independent run with its own log builder, and earlier runs keep
            // going.
            findViewById<View>(R.id.start).setOnClickListener {

                val logs = StringBuilder().apply { appendln("Start...\nGet settings") }

                results.text = logs.toString()

                // Each call launches a Main coroutine that shows whatever logs holds when it runs,
                // so several quick calls may show the same snapshot; the returned Job is ignored
                // by every caller.
                val updateTextView : () -> Job = {
                    GlobalScope.launch(Dispatchers.Main) {
                        results.text = logs.toString()
                    }
                }

                // All sync work happens only after settings arrive; on failure nothing beyond
                // logging runs.
                BusinessSettings.getInstance().getILCSettings(object : ICallback<SettingsILC> {
                    override fun onSuccess(result: SettingsILC) {

                        logs.appendln("Get settings succeeded:\n\n")
                        updateTextView()

                        // Runs on the default dispatcher, so the blocking DAL calls and suspend
                        // calls stay off the main thread; GlobalScope means the work is not
                        // cancelled when the fragment goes away.
                        GlobalScope.launch {
                            // Each entry pairs a collection name with the property names that
                            // reference it; collections are processed one after another.
                            for ((indirectCollectionName, indirectMap) in result.getIndirectMap()) {

                                logs.appendln("************************************")

                                // Step 0: Indirect keys
                                logs.appendln("Indirect object: ${indirectCollectionName}")
                                updateTextView()

                                // A set merges keys referenced by several properties: if one
                                // property yields 3 and 5 and another yields 5 and 7, the set is
                                // {3, 5, 7}.
                                val indirectKeys = HashSet<Int>()
                                for (indirectPropertyName in indirectMap) {
                                    logs.appendln("** $indirectPropertyName")
                                    updateTextView()

                                    indirectKeys.addAll(dal.getAllIndirectKeys(indirectPropertyName))
                                }

                                logs.appendln("keys: $indirectKeys")
                                updateTextView()

                                // Get used properties
                                val usedProperties: List<String> = suspendCoroutine { continuation ->
                                    BusinessSettings.getInstance().getUsedProperties(
                                        indirectCollectionName,
                                        object : ICallback<List<String>>{
                                            override fun onSuccess(result: List<String>) {
                                                // The loop stays suspended until getUsedProperties
                                                // answers; an error is rethrown here and nothing
                                                // catches it, so it ends the coroutine and skips all
                                                // remaining collections.
                                                continuation.resume(result)
                                            }
                                            override fun onError(error: Exception) {
                                                continuation.resumeWithException(error)
                                            }
                                        }
                                    )
                                }

                                // Step 1: Delete
                                logs.appendln("Step 1: Delete")
                                updateTextView()

                                // The local keys returned here are compared with indirectKeys to
                                // find rows no longer referenced.
                                val existKeys = dal.getExistKeys(indirectCollectionName, indirectKeys.toList(), true)

                                val deleteList = ArrayList<Int>()
                                // Example: with indirectKeys {3, 5, 7} and existKeys [3, 9], the
                                // delete list becomes [9].
                                for (existKey in existKeys) {
                                    if (!indirectKeys.contains(existKey)) {
                                        deleteList.add(existKey)
                                    }
                                }

                                if (deleteList.isNotEmpty()) {
                                    logs.appendln("Need to delete: $deleteList")
                                    updateTextView()

                                    // Each delete is fired without waiting, so Step 2 starts while
                                    // deletes may still be pending.
                                    for (key in deleteList) {
                                        DataGateway.getInstance().deleteObject(
                                            indirectCollectionName,
                                            key,
                                            object : ICallback<Int> {
                                                override fun onSuccess(result: Int?) {
                                                    logs.appendln("Delete $key succeeded")
                                                    updateTextView()
                                                }

                                                override fun onError(error: Exception) {
                                                    logs.appendln("Delete $key failed: $error")
                                                    updateTextView()
                                                }
                                            })
                                    }
                                } else {
                                    logs.appendln("Nothing to delete")
                                    updateTextView()
                                }

                                // Step 2: Incremental
                                logs.appendln("Step 2: Incremental")
                                updateTextView()

                                // This repeats the Step 1 query, and because the deletes are not
                                // awaited, it runs without waiting for them to finish.
                                val incrementalList = dal.getExistKeys(indirectCollectionName, indirectKeys.toList(), true)

                                if(incrementalList.isNotEmpty()) {
                                    // The rest of the incremental step runs inside this callback,
                                    // so the loop moves on to Step 3 without waiting for it.
                                    dal.getObjectILCLastUpdatedTime(indirectCollectionName, object : ICallback<String?>{
                                        override fun onSuccess(result: String?) {

                                            logs.appendln("Last update: $result")
                                            updateTextView()

                                            // Use runBlocking to hold thread until query result returned from backend
                                            runBlocking {
                                                // runBlocking holds the callback's thread until the
                                                // server replies. With no stored timestamp, the date
                                                // string for time 0 is used, so the query starts
                                                // from the epoch. A server error thrown here is not
                                                // caught.
                                                val lastUpdated = result ?: TimeUtils.convertToDAOObjectDateString(0)

                                                // Query from the server
                                                val incrementalKeysServerQuery =
                                                    getIncrementalServer(
                                                        indirectCollectionName,
                                                        incrementalList,
                                                        usedProperties,
                                                        lastUpdated)

                                                // Objects returned to save to db
                                                val returnedKeys = ArrayList<Int>()
                                                // The returned keys are collected only for the log
                                                // line.
                                                for (obj in incrementalKeysServerQuery) {
                                                    returnedKeys.add(obj.key)
                                                }

                                                logs.appendln("Objects returned: $returnedKeys")
                                                updateTextView()

                                                // There are returned objects to save to device
                                                if (incrementalKeysServerQuery.isNotEmpty()) {

                                                    // Update property indirect flag
                                                    for (obj in incrementalKeysServerQuery) {
                                                        // The indirect flag is set on every returned object
                                                        // before saving, so the saved records carry it.
                                                        obj.isIndirect = true
                                                    }

                                                    // Save query results in db
                                                    saveToLocal(incrementalKeysServerQuery, logs, updateTextView)

                                                    // Update collection ilc last update time
                                                    val date = TimeUtils.convertToDAOObjectDateString(System.currentTimeMillis())
                                                    // The timestamp moves only when the server returned
                                                    // objects. It is taken right after saveToLocal
                                                    // returns, and saveToLocal does not wait for its
                                                    // save callbacks.
                                                    dal.setObjectILCLastUpdatedTime(indirectCollectionName, date, object : ICallback<Any>{

                                                        override fun onSuccess(result: Any?) {
                                                            logs.appendln("Update $indirectCollectionName ilc last update to $date succeeded")
                                                            updateTextView()
                                                        }

                                                        override fun onError(error: Exception) {
                                                            logs.appendln("Update $indirectCollectionName ilc last update to $date failed: $error")
                                                            updateTextView()
                                                        }
                                                    })

                                                }
                                            }
                                        }

                                        override fun onError(error: Exception) {
                                            logs.appendln("Last update err: $error")
                                            updateTextView()
                                        }
                                    })
                                } else {
                                    logs.appendln("Nothing for Incremental sync")
                                    updateTextView()
                                }

                                // Step 3: Missing
                                logs.appendln("Step 3: Missing")

                                updateTextView()
                                // The missing keys are looked up from indirectKeys against the
                                // local DB; this runs while the incremental callback above may
                                // still be working.
                                val missingList = dal.getMissingKeysFromDB(indirectCollectionName, indirectKeys.toList())
                                if (missingList.size > 0) {

                                    logs.appendln("$indirectCollectionName Missing Keys: $missingList")

                                    logs.appendln("Get missing objects from server")

                                    updateTextView()

                                    // Unlike a failure while loading used properties, a failure
                                    // here is logged and the loop continues with the next
                                    // collection.
                                    try {

                                        // Query from the server
                                        val missingKeysServerQuery = getMissing(indirectCollectionName, missingList, usedProperties)

                                        // Objects returned
                                        val returnedKeys = ArrayList<Int>()
                                        for (obj in missingKeysServerQuery) {
                                            returnedKeys.add(obj.key)
                                        }

                                        logs.appendln("Objects returned: $returnedKeys")

                                        logs.appendln("Save missing to db")
                                        updateTextView()

                                        for (obj in missingKeysServerQuery) {
                                            // The missing objects are flagged as indirect in the
                                            // same way as the incremental results, before saving.
                                            obj.isIndirect = true
                                        }

                                        // Save query results in db
                                        saveToLocal(missingKeysServerQuery, logs, updateTextView)

                                    } catch (e: Exception) {
                                        logs.appendln("Failed: $e")
                                        updateTextView()
                                    }

                                } else {
                                    logs.appendln("No missing objects to get from server")
                                    updateTextView()
                                }
                                // End of Missing step
                            }
                        }
                    }

                    // This writes the TextView directly instead of through updateTextView, and
                    // also records the failure through LogManager at error level.
                    override fun onError(error: Exception) {
                        logs.appendln("Get settings failed: $error")
                        results.text = logs.toString()
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get ILC Settings failed: $error")
                    }
                })
            }
        }
    }

    /**
     * Hands the array to DataGateway and returns at once; success and failure are reported only
     * through the log. A null result logs the key as "null".
     */
    private fun saveToLocal(objects: DAOArray, logs: StringBuilder, updateTextView: () -> Job) {
        DataGateway.getInstance().updateBussinessObjects(objects, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) {
                logs.appendln("Save ${result?.key} succeeded")
                updateTextView()
            }

            override fun onError(error: Exception) {
                logs.appendln("Save failed: $error")
                updateTextView()
            }
        })
    }

    /**
     * Wraps the callback-based key query as a suspend call: it returns the DAOArray or throws the
     * reported error at the call site. suspendCoroutine throws IllegalStateException if the
     * callback resumes the continuation a second time.
     */
    private suspend fun getMissing(collection: String, keys: List<Int>, usedProperties: List<String>) = suspendCoroutine<DAOArray> { continuation ->
        network.GetObjectsByKeys(collection, keys, usedProperties,
            object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error)
                }
            })
    }

    /**
     * Same wrapping as getMissing, but uses the GetObjectsByKeys overload that takes lastUpdate as
     * an extra argument; it is called from inside runBlocking, so the calling thread waits on it.
     */
    private suspend fun getIncrementalServer(collection: String, keys: List<Int>, usedProperties: List<String>, lastUpdate: String) = suspendCoroutine<DAOArray> { continuation ->
        network.GetObjectsByKeys(collection, keys, usedProperties, lastUpdate,
            object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    continuation.resume(result)
                }

                override fun onError(error: Exception) {
                    continuation.resumeWithException(error)
                }
            })
    }
}
