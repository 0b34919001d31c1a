/*
 * Shows a bottom sheet of statuses from a dictionary, lets the user pick one, passes the pick to
 * IQuickStatusChangePopup and closes. init stores the inputs, and onCreate builds the title,
 * converts daoArray into rows and registers a receiver for local database updates of that
 * dictionary. When that receiver fires, loadData clears the rows and starts DictionaryAsyncLoader.
 * Its completion callback drops the currently selected status, swaps in the new daoArray and
 * refills the adapter. onClick maps a row index back into daoArray, so rows and daoArray must stay
 * in the same order, and dismiss unregisters the receiver.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DictionaryAsyncLoader
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner

class QuickStatusBottomSheet : BottomSheetFragment(), DictionaryAsyncLoader.IDictionaryAsyncLoader, View.OnClickListener {

    interface IQuickStatusChangePopup {
        fun onStatusSelected(daoObject: DAOObject)
    }

    private var mCollectionSyncedReceiver: BroadcastReceiver? = null
    private lateinit var mIQuickStatusChangePopup: IQuickStatusChangePopup
    /**
     * Key of the current status, which is dropped from each reloaded list so it cannot be picked
     * again.
     */
    private var selectedKey: Int = 0
    private lateinit var daoArray: DAOArray
    private var parentKey: Int = 0
    private lateinit var dictionaryName: String
    private lateinit var propertyName: String
    private var titleText: TextView? = null
    private lateinit var subTitle: String
    private var settingsTaskStatus: SettingsTaskStatus? = null
    /**
     * For example, propertyName "status" gives "quick_action:status:", which is handed to the base
     * sheet's init.
     */
    private var mAutomationPrefix: String = ""
    /**
     * Reassigned by every convertDaoArrayToBottomSheetObjArray call.
     */
    private var bottomSheetObjList : ArrayList<BottomSheetObject> = arrayListOf()
    private lateinit var parentCollectionName: String

    /**
     * Must be called before the fragment is created, because onCreate reads subTitle,
     * dictionaryName and daoArray, which are lateinit. A sheet that the system recreates has not
     * had it called, and goes at once.
     */
    fun init(
        parentCollectionName: String,
        propertyName: String,
        dictionaryName: String,
        parentKey: Int,
        selectedKey: Int,
        subTitle: String,
        daoArray: DAOArray,
        mIQuickStatusChangePopup: IQuickStatusChangePopup
    ) {
        this.parentKey = parentKey
        this.selectedKey = selectedKey
        this.dictionaryName = dictionaryName
        this.propertyName = propertyName
        this.subTitle = subTitle
        this.mIQuickStatusChangePopup = mIQuickStatusChangePopup
        this.daoArray = daoArray
        this.parentCollectionName = parentCollectionName
        // Gives row tints a settings object before the colour settings callback in onCreate
        // supplies one.
        settingsTaskStatus = SettingsTaskStatus()

        mAutomationPrefix = "quick_action:$propertyName:"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::subTitle.isInitialized) {
            dismissAllowingStateLoss()
            return
        }
        // For example, "Task 12" becomes "Task 12 - " followed by the quick_status_title string,
        // and an empty subtitle becomes that string alone.
        if (subTitle.isEmpty()) {
            subTitle = resources.getString(R.string.quick_status_title)
        } else {
            subTitle += " - " +resources.getString(R.string.quick_status_title)
        }

        // reload the statuses when the dictionary is updated in the local db
        mCollectionSyncedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loadData(dictionaryName, parentKey, selectedKey)
            }
        }

        // If this callback comes back after the rows are built, those rows keep the tints from the
        // earlier settings object, and only later reloads use the new colours.
        BusinessSettings.getInstance().getTaskStatusColorSettings(object : ICallback<SettingsTaskStatus> {
            override fun onSuccess(result: SettingsTaskStatus) {
                settingsTaskStatus = result
            }

            // On error, the settings object created in init stays in use.
            override fun onError(error: Exception) {
            }
        })

        // Stays registered until dismiss runs.
        Events.getInstance().register(
            mCollectionSyncedReceiver,
            EventsActions.localDbUpdate(dictionaryName)
        )


        bottomSheetObjList = convertDaoArrayToBottomSheetObjArray(this.daoArray)
        init(bottomSheetObjList, subTitle, mAutomationPrefix)

    }


    private fun loadData(dictionaryName: String, parentKey: Int, selectedKey: Int) {
        // Assumes mAdapter was set by the base init call in onCreate, and throws if it was not.
        mAdapter!!.clear()
        mAdapter!!.notifyDataSetChanged()
        // Runs on the thread pool and passes this sheet as the listener, so the result arrives in
        // onDictionaryAsyncLoaderComplete.
        DictionaryAsyncLoader(false, true, parentCollectionName, dictionaryName, null, true, parentKey, selectedKey, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )
    }


    override fun onClick(v: View) {
        // The row view's tag must be an Int row index, or the cast throws.
        val selectedIndex = v.tag as Int
        val selectedItem = daoArray[selectedIndex]
        mIQuickStatusChangePopup.onStatusSelected(selectedItem)
        // This override also unregisters the reload receiver.
        dismiss()

    }

    override fun onDictionaryAsyncLoaderComplete(daoArray: DAOArray, hasStatusFlowTransition: Boolean) {

        // A load can finish after the sheet has left the screen, and its result is ignored then.
        if(!isAdded || isDetached) return

        //remove current selected item from collection
        for(i in 0 until daoArray.size) {
            val item = daoArray[i]
            // Only the first match is removed, and the break stops the index loop once the list
            // has shrunk. For example, keys [3, 5, 7] with selectedKey 5 become [3, 7].
            if(item.key == selectedKey){
                daoArray.removeAt(i)
                break
            }
        }

        // The rows and the statuses that onClick looks up by row index are the reloaded ones.
        this.daoArray = daoArray
        mAdapter!!.clear()
        mAdapter!!.notifyDataSetChanged()
        mAdapter!!.setItems(convertDaoArrayToBottomSheetObjArray(daoArray))
    }

    override fun show(manager: FragmentManager, listner: BottomSheetListner) {
        clickListner = listner
        // Passes this fragment's own tag property as the transaction tag.
        super.show(manager, tag)
    }

    override fun dismiss() {
        // The receiver is null when onCreate returned early or never ran.
        if(mCollectionSyncedReceiver != null)
            Events.getInstance().unregister(mCollectionSyncedReceiver)
        super.dismiss()
    }

    fun convertDaoArrayToBottomSheetObjArray(daoArray: DAOArray): ArrayList<BottomSheetObject> {

        // Replaces the field as well as returning the list, so the field always holds the latest
        // rows.
        bottomSheetObjList = arrayListOf<BottomSheetObject>()
        for (daoObject in daoArray) {
            val temp = BottomSheetObject()
            temp.name = daoObject.name
            temp.imageDrawable = resources.getDrawable(R.drawable.status_icon_default, null)
            temp.isEnable = true
            // Tint is looked up by status name and falls back to dark gray when there is no
            // settings object or no colour.
            temp.iconTint = settingsTaskStatus?.getColor(daoObject.name) ?: Color.DKGRAY
            bottomSheetObjList.add(temp)
        }

        return  bottomSheetObjList
    }
}
