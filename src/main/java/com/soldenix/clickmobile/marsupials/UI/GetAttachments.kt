/*
 * Loads attachment records on a background thread. doInBackground turns the "Key" of each JSON
 * entry into a "Key IN (...)" filter on tableName and asks the module settings to add a sort
 * order. It then queries DataGateway and collects the rows delivered to the callback. Any failure
 * is stored in exception, and onPostExecute, running on the UI thread, reports either onSuccess
 * with the array or onError.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.os.AsyncTask
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import org.json.JSONArray
import java.util.ArrayList
import java.util.Arrays

class GetAttachments (val tableName : String, val jsonArray : JSONArray, val callback : ICallback<DAOArray>)
        : AsyncTask<Void, Void, DAOArray>(){
    /**
     * Set by the catch block or by DataGateway's onError; a non-null value makes onPostExecute
     * call onError instead of onSuccess.
     */
    var exception : Exception? = null

    override fun doInBackground(vararg params: Void?): DAOArray {
        try {
            val queryObject = QueryObject()
            queryObject._ObjectType = tableName

            // getInt throws if an entry has no numeric "Key", which lands in the catch and returns
            // an empty array with exception set.
            val keys = arrayOfNulls<Int>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                keys[i] = (jsonArray.getJSONObject(i)).getInt("Key")
            }

            // No keys, no attachments: an empty IN list would be no SQL.
            if (keys.isEmpty()) return DAOArray()
            // Arrays.toString gives "[3, 7]" for keys 3 and 7, and the substring strips the
            // brackets, giving the filter "Key IN (3, 7)".
            val filterKeys = Arrays.toString(keys)
            val result = filterKeys.substring(1, filterKeys.length - 1)
            queryObject.set_filterList(ArrayList<Any>())
            queryObject._filterList.add("Key IN ($result)")

            // Update query object with sort settings by only calling onSuccess of the callback
            // and ignoring onError.
            BusinessSettings.getInstance().getModuleSettings(queryObject._ObjectType, GetAttachmentsSortCallback(queryObject))

            // Filled only by the onSuccess below; a null result from the gateway leaves it empty.
            val daoArray = DAOArray()
            DataGateway.getInstance().getBussinessObjectList(queryObject, object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray?) {
                    if (result != null) {
                        daoArray.addAll(result)
                    }
                }

                override fun onError(e: Exception?) {
                    // Recording the error here makes onPostExecute report onError, even though an
                    // array is still returned.
                    this@GetAttachments.exception = e
                    LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.error, "get attachments objects failed, error: " + e?.message, e?.stackTrace)
                }

            })
            return daoArray
        } catch (e: Exception) {
            // The error is logged and an empty array is returned; onPostExecute then passes the
            // stored exception to onError.
            exception = e
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.error, "get attachments objects failed, error: " + e.message, e.stackTrace)
            return DAOArray()
        }
    }

    override fun onPostExecute(result: DAOArray?) {
        super.onPostExecute(result)

        // Exactly one of the callback's methods is called per run.
        if(exception == null) {
            callback.onSuccess(result)
        } else {
            callback.onError(exception!!)
        }

    }
}
