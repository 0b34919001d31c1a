/*
 * Shows one business object from a collection as a list inside an alert dialog, titled with the
 * collection name followed by a sync error string. The constructor inflates the layout and then
 * asks BusinessSettings for task status colours. Success and failure both continue into proceed,
 * which starts an AsyncTask on the serial executor. Its background step loads module settings,
 * builds a recycler adapter and fills it with either the passed object or a copy fetched again
 * through DataGateway. onPostExecute then attaches that adapter on the main thread and hides the
 * progress bar.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleCollectiomRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.Adapters.TasksRecyclerAdapter

open class DialogDisplayDAOObject(context: Context, fm: FragmentManager, daoObject: DAOObject) : AlertDialog(context)
{
    private val TAG = "DialogDisplayDAOObject"

    /**
     * Taken from DataGateway.getInstance() in init and used only for the fetch in the branch
     * without a temp key; finalize clears it.
     */
    internal var dataGateway: DataGateway? = null

    internal lateinit var mProgressBar: ProgressBar
    internal lateinit var mRecyclerView: RecyclerView
    /**
     * Hidden in init, and no code in this class makes it visible again, so a failed load shows
     * only an empty dialog.
     */
    val errorTextView: TextView

    init
    {
        val li = LayoutInflater.from(getContext())
        val view = li.inflate(R.layout.dialog_display_dao_object, null) as ViewGroup
        dataGateway = DataGateway.getInstance()

        mProgressBar = view.findViewById<View>(R.id.progressBar) as ProgressBar
        mRecyclerView = view.findViewById<View>(R.id.list) as RecyclerView

        errorTextView = view.findViewById<View>(R.id.errorTextView) as TextView
        errorTextView.visibility = View.GONE
        setView(view)

        setTitle(daoObject.GetCollectionName() + " " + context.getString(R.string.sync_to_server_error))
        // The close button only dismisses; no result is passed back to the caller.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.close)
        ) { _, _ -> this@DialogDisplayDAOObject.dismiss() }

        // setSettings needs the task status colours, so list loading starts only after this
        // callback answers.
        BusinessSettings.getInstance().getTaskStatusColorSettings(object : ICallback<SettingsTaskStatus>
        {
            override fun onSuccess(taskStatusColorSettings: SettingsTaskStatus)
            {
                proceed(taskStatusColorSettings)
            }

            override fun onError(error: Exception)
            {
                // A default SettingsTaskStatus lets the list still load when the colour settings
                // cannot be read.
                proceed(SettingsTaskStatus())
            }

            fun proceed(taskStatusColorSettings: SettingsTaskStatus)
            {
                // doInBackground runs off the main thread and onPostExecute runs on it;
                // SERIAL_EXECUTOR makes this task wait behind any other AsyncTask queued on that
                // executor.
                object : AsyncTask<Void, Void, SingleCollectiomRecyclerAdapter?>()
                {
                    override fun doInBackground(vararg params: Void): SingleCollectiomRecyclerAdapter?
                    {
                        val objectType = daoObject.GetCollectionName()

                        // This one-element holder lets the callback store the settings that
                        // doInBackground reads once getModuleSettings returns; onError leaves it
                        // null.
                        val settingsHolder = arrayOfNulls<Settings>(1)
                        BusinessSettings.getInstance().getModuleSettings(objectType, object : ICallback<SettingsGroup>
                        {
                            override fun onSuccess(result: SettingsGroup)
                            {
                                settingsHolder[0] = result.getSettingsByName(objectType)
                            }

                            override fun onError(error: Exception)
                            {

                            }
                        })

                        val adapterHolder = arrayOfNulls<SingleCollectiomRecyclerAdapter>(1)
                        try
                        {
                            // With a temp key the passed object is shown as is; otherwise it is
                            // looked up again, using the collection name as the object type
                            // together with its key.
                            if (daoObject.hasTempKey())
                            {

                                // Task objects get TasksRecyclerAdapter; every other type uses
                                // the generic single-collection adapter.
                                adapterHolder[0] = if (objectType == "Task") TasksRecyclerAdapter(getContext(), fm, objectType, null)
                                                   else SingleCollectiomRecyclerAdapter(getContext(), fm, objectType, null)

                                adapterHolder[0]!!.forceQuickActionDisable = true
                                adapterHolder[0]!!.forceQuickStatusChangeDisable = true
                                // settingsHolder[0] must already be set here. If it is null, the
                                // !! throws into the catch below, which logs it; adapterHolder[0]
                                // was already assigned, so that adapter is still returned, without
                                // data.
                                adapterHolder[0]!!.setSettings(settingsHolder[0]!!, taskStatusColorSettings)

                                val DAOTasks = DAOArray()
                                DAOTasks.add(daoObject)
                                // The object is marked viewed and then handed to the adapter as a
                                // one-item DAOArray.
                                daoObject.setIsViewed(true)

                                adapterHolder[0]!!.setData(DAOTasks)
                            }
                            else
                            {
                                val queryObject = QueryObject()
                                queryObject.set_ObjectType(objectType)
                                queryObject.set_ObjectKey(daoObject.getKey())

                                // adapterHolder is filled only inside this callback, so the read
                                // after the try sees it only if the gateway answers before
                                // getBussinessObject returns.
                                dataGateway!!.getBussinessObject(queryObject, object : ICallback<DAOObject>
                                {
                                    override fun onSuccess(result: DAOObject?)
                                    {
                                        adapterHolder[0] = if (objectType == "Task") TasksRecyclerAdapter(getContext(), fm, objectType, null)
                                                           else SingleCollectiomRecyclerAdapter(getContext(), fm, objectType, null)


                                        adapterHolder[0]!!.forceQuickActionDisable = true
                                        adapterHolder[0]!!.forceQuickStatusChangeDisable = true
                                        adapterHolder[0]!!.setSettings(settingsHolder[0]!!, taskStatusColorSettings)

                                        val DAOTasksResponse = DAOArray()
                                        // A null result falls back to the passed object, which,
                                        // unlike a fetched result, is not marked viewed.
                                        if(result == null)
                                            DAOTasksResponse.add(daoObject)
                                        else
                                        {
                                            DAOTasksResponse.add(result)
                                            result.setIsViewed(true)
                                        }

                                        adapterHolder[0]!!.setData(DAOTasksResponse)
                                    }

                                    override fun onError(error: Exception)
                                    {
                                        // The error is logged under TAG, and nothing is shown to
                                        // the user.
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, error)
                                    }
                                })
                            }
                        }
                        catch (e: Exception)
                        {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e)
                        }

                        // If no adapter was assigned (exception, gateway error or late callback)
                        // null is returned and only the progress bar is hidden.
                        return adapterHolder[0]
                    }

                    override fun onPostExecute(adapter: SingleCollectiomRecyclerAdapter?)
                    {
                        super.onPostExecute(adapter)

                        // Without an adapter the list keeps its layout visibility and the error
                        // text stays hidden; only the spinner goes away.
                        if (adapter == null)
                        {
                            mProgressBar.visibility = View.GONE
                            return
                        }

                        // Views are touched here because this runs on the main thread; a new
                        // LinearLayoutManager lays the items out as a vertical list.
                        mRecyclerView.adapter = adapter
                        mRecyclerView.layoutManager = LinearLayoutManager(getContext())
                        mRecyclerView.visibility = View.VISIBLE
                        mProgressBar.visibility = View.GONE
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
            }

        })
    }

    /**
     * Runs when the garbage collector reclaims the dialog, and drops the reference to the gateway
     * singleton.
     */
    protected fun finalize()
    {
        dataGateway = null
    }
}
