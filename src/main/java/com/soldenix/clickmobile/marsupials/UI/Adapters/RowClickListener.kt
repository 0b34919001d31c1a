/*
 * Handles taps on three controls in the collection list rows. It branches on the tapped view's id
 * and reads the row position from the view's tag. The expand control keeps at most one row
 * expanded. The more-actions control builds a quick action sheet from the adapter's configured
 * class and shows it under the current fragment. The status control loads the item's possible
 * statuses in the background and offers the other ones in a status sheet. All three branches share
 * state held on the adapter: the expanded position, the open popups, the handlers and the fragment
 * manager.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.DictionaryAsyncLoader
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner
import com.soldenix.clickmobile.marsupials.UI.Fragments.BottomSheetObject
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickStatusBottomSheet
import com.soldenix.clickmobile.marsupials.analytics.Metrics

import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.reflect.full.primaryConstructor

/**
 * Each handled view must carry its adapter position as an Int tag. In the expand branch a tag of
 * another type throws from onClick, because that branch has no catch.
 */
internal class RowClickListener(
    private val adapter: SingleCollectiomRecyclerAdapter,
    private val context: Context
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (view.id) {
            R.id.expandDescription -> {
                val position = view.tag as Int
                // An expandedPosition of -1 means no row is expanded. Each lambda redraws only the
                // row it changes.
                val onCollapse: (Int) -> Unit = { p ->
                    adapter.expandedPosition = -1
                    adapter.notifyItemChanged(p)
                }
                val onExpand: (Int) -> Unit = { p ->
                    adapter.expandedPosition = p
                    adapter.notifyItemChanged(p)
                }
                // Tapping the row that is already expanded only collapses it.
                if (adapter.expandedPosition == position)
                    onCollapse(position)
                else {
                    var delay = 0.toLong()
                    // Example: with row 3 expanded and row 5 tapped, row 3 collapses at once and
                    // row 5 expands 125 ms later. With nothing expanded, the delay stays 0.
                    if (adapter.expandedPosition != -1) {
                        val previousPosition = adapter.expandedPosition
                        onCollapse(previousPosition)
                        delay = 125
                    }
                    // expandedPosition is set only when the posted lambda runs on the main
                    // handler.
                    adapter.mMainHandler.postDelayed({ onExpand(position) }, delay)
                }
            }

            R.id.moreActions -> {
                val position = view.tag as Int
                val item = adapter.getItem(position)
                // Any open quick action sheet is closed before a new one replaces it in
                // adapter.quickActionPopUp.
                adapter.closeQuickActionPopup()
                try {
                    // call() passes no arguments, so the configured class needs a primary
                    // constructor without required parameters. If it has no primary constructor,
                    // the cast below fails and the catch logs it.
                    val primaryConstructor = adapter.quickActionsClass.primaryConstructor
                    val quickAction = primaryConstructor?.call()
                    adapter.quickActionPopUp = quickAction as QuickActionBottomSheet

                    val args = Bundle()
                    // A missing listener reads as false for both map flags.
                    args.putBoolean("isMapFeaturesEnabled", adapter.listener?.isMapFeaturesEnabled(adapter) ?: false)
                    // If the position has no item, item!! throws and the catch below logs the
                    // failure.
                    args.putString("title", adapter.extractCallId(item!!))
                    args.putParcelable("daoobject", item)
                    args.putParcelable("daoobject", item)
                    val isRouteActive =  adapter.listener?.isMapRouteActive(adapter, item)
                    args.putBoolean("isRouteDisplayed",(isRouteActive == true))
                    adapter.quickActionPopUp?.arguments = args
                    // The sheet is shown only when a current fragment exists. Otherwise it is
                    // built and stored on the adapter but not displayed.
                    if (UI.getInstance().getCurrentFragment(adapter.fm) != null && adapter.quickActionPopUp != null) {
                        val bottomSheet = adapter.quickActionPopUp
                        val currentFragment = UI.getInstance().getCurrentFragment(adapter.fm)
                        bottomSheet!!.show(
                                currentFragment!!.childFragmentManager,
                                object : BottomSheetListner {
                                    override fun onItemClick(value: BottomSheetObject?) {
                                        // The chosen entry's name runs the action against this
                                        // row's item, and then the sheet hides.
                                        adapter.quickActionPopUp!!.onQuickActionClick(value!!.name, context, item)
                                        adapter.quickActionPopUp!!.onHide()
                                    }
                                })
                    }
                } catch (e: Exception) {
                    // Any failure from construction to display ends here, and nothing is shown to
                    // the user.
                    LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, "Create quick aciton of class: " + adapter.quickActionsClass + " failed, err: " + e)
                }

            }

            R.id.goStatus -> {
                try {
                    val intTag = view.tag as Int
                    val dao = adapter.getItem(intTag)
                    // The property holding the status comes from the list settings. A missing
                    // settings object throws, which the outer catch logs.
                    val name = adapter.recyclerViewSettings!!.propertyStatusProperty
                    val relatedObjectName = DataGateway.getInstance().getRelatedObjectName(dao!!.GetCollectionName(), name)
                    var openActivityId = 0
                    val loader: DictionaryAsyncLoader.IDictionaryAsyncLoader

                    // A missing status value becomes "-1". A value whose text is not an integer
                    // makes toInt throw before any loading starts.
                    val key = dao.GetPropertyValue<Any>(name)?.toString() ?: "-1"
                    val currentStatusKey = key.toInt()
                    adapter.closeQuickActionPopup()
                    // Metrics start
                    openActivityId = Metrics.getInstance().start("Views", "Load status flow transition")
                    loader = object : DictionaryAsyncLoader.IDictionaryAsyncLoader {
                        override fun onDictionaryAsyncLoaderComplete(result: DAOArray?, allowSize: Boolean) {
                            // Only the first entry whose key equals the current status is removed,
                            // so the sheet offers only other statuses.
                            val statuses = result!!.size
                            var i = 0
                            while (i < statuses) {
                                val status = result[i] as DAOObject
                                if (status.key == currentStatusKey) {
                                    result.removeAt(i)
                                    break
                                }
                                i++
                            }
                            // Example: loaded keys 1, 2 and 3 with current status 2 leave 1 and 3
                            // to choose from. If only 2 was loaded, the list is empty and a toast
                            // appears instead.
                            if (result.size > 0) {
                                adapter.closeQuickActionPopup()
                                // When showBottomSheet is false, no sheet appears, but the metric
                                // is still stopped.
                                if (adapter.showBottomSheet) {
                                    val activityName = adapter.objectName
                                    adapter.popup = QuickStatusBottomSheet()
                                    adapter.popup!!.init(activityName, name, relatedObjectName, -1, currentStatusKey, adapter.extractCallId(dao), result, object :
                                            ItemSaveHandler(adapter, name, intTag), QuickStatusBottomSheet.IQuickStatusChangePopup {
                                        override fun onStatusSelected(statusObject: DAOObject) {
                                            try {
                                                adapter.sendAnalyticsStatusChange("Task List", adapter.objectName)
                                                val adapterItem = adapter.getItem(intTag)
                                                // The previous status is read before it is
                                                // overwritten. A missing value is recorded as -1.
                                                var prevStatus = adapterItem?.GetPropertyValue(name) as Int?
                                                if (prevStatus == null) prevStatus = -1
                                                adapterItem?.SetPropertyValue(name, statusObject.key)
                                                // The status control must be a TextView, since its
                                                // current text is read as the previous description.
                                                val prevDesc = (view as TextView).text.toString()
                                                val currentDesc = statusObject.name
                                                if (adapter.objectName == "Task") {
                                                    try {
                                                        adapter.settingsTaskStatus!!.getColor(prevDesc)
                                                        adapter.settingsTaskStatus!!.getColor(currentDesc)
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }
                                                }
                                                // The item is updated locally and the list is
                                                // redrawn before the save is queued, so the new
                                                // status shows at once.
                                                adapter.notifyDataSetChanged()

                                                changeStatus(statusObject, adapterItem!!, prevStatus)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        }

                                        private fun changeStatus(currentStatus: DAOObject, dao: DAOObject, prevStatus: Int) {
                                            // Queues ChangeStatusTask on the adapter's worker
                                            // handler with this callback object, the item, the
                                            // chosen status and the previous status.
                                            adapter.mWorkerHandler.post(ChangeStatusTask(this, dao, currentStatus, prevStatus))
                                        }

                                        override fun saveChanges(status: DAOObject, dao: DAOObject, prevStatus: Int, colChanges: HashMap<String, String>?) {
                                            // GlobalScope ties the save to no lifecycle, so it
                                            // keeps running after the sheet or screen is gone.
                                            GlobalScope.launch {
                                                saveChangesSuspend(dao, status, colChanges, prevStatus)
                                            }
                                        }
                                    })

                                    // The sheet's own item listener does nothing. Status choices
                                    // go through the callback object passed to init.
                                    adapter.popup!!.show(adapter.fm, object : BottomSheetListner {
                                        override fun onItemClick(value: BottomSheetObject?) {}
                                    })
                                }
                            } else {
                                Toast.makeText(context, context.resources.getString(R.string.quick_status_emptylist_message), Toast.LENGTH_SHORT).show()
                            }

                            // Metric end
                            Metrics.getInstance().stop(openActivityId)
                        }
                    }

                    // The loader gets the item's collection, the status object name and the
                    // current status key, and runs on AsyncTask's shared thread pool.
                    DictionaryAsyncLoader(
                            false, true,
                            dao.GetCollectionName(),
                            relatedObjectName,
                            null, true, -1,
                            currentStatusKey,
                            loader)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } catch (e: Exception) {
                    // This catch covers only failures before the loader starts. Exceptions inside
                    // the completion callback are not caught here.
                    LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, e)
                }

            }
        }
    }
}
