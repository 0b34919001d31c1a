/*
 * Shows the record chosen by key from one collection as a tappable text line, with -1 meaning
 * nothing is chosen. setValue stores the key, and loadData fetches the object through DataGateway
 * on a background coroutine. displayItem then writes its text on the main thread. A receiver
 * registered at construction reloads the text when a sync touches that key, and detaching
 * unregisters it and cancels a pending fetch.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.Fragments.SelectionFragment

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class LargeDictionaryView(context: Context, val collectionName: String): PropertyView<Int>(context) {
    /**
     * Passed with each item to SelectionFragment.getItemText. It is read when displayItem runs, so
     * set it before a value arrives.
     */
    var stringIdentifier: Array<String> = arrayOf()
    var listener: Listener? = null
    private var displayTextView: TextView? = null
    private var selectedKey = -1
    private var getDataDeferred: Deferred<Any?>? = null
    /**
     * Reloads only when the synced deleted or updated keys include the current key. Syncs of other
     * objects in the collection are ignored.
     */
    private var collectionSyncedReceiver: BroadcastReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = CollectionSyncedEvent(intent)
            if (event.deletedKeys.contains(getValue()) || event.updatedKeys.contains(getValue())) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$collectionName is synced and the synced objects are in thi ui, refreshing...")
                loadData()
            }
        }
    }

    init  {
        // Listens only to local database updates for this view's collection.
        Events.getInstance().register(collectionSyncedReceiver, EventsActions.localDbUpdate(collectionName))
    }
    companion object {
        const val TAG = "LargeDictionaryView"
    }

    override fun createValueView(): View {
        displayTextView = TextView(context)
        displayTextView?.setHint(R.string.tap_to_add)
        displayTextView?.setTextAppearance(R.style.propertyText)
        // Reports the current key, which is -1 when nothing is chosen.
        displayTextView?.setOnClickListener {
            listener?.onSelectItemClicked(getValue())
        }

        return displayTextView!!
    }

    override fun getValue(): Int {
        return selectedKey
    }

    override fun setValue(value: Int?) {
        // Null is stored as -1, the empty marker that isEmpty and loadData check.
        selectedKey = value ?: -1
        loadData()
    }

    override fun isEmpty(): Boolean {
        return selectedKey == -1
    }

    override fun loadData() {
        if (getValue() == -1) {
            displayItem(null)
        } else {
            // The key is read when the coroutine runs, not when loadData is called. The Deferred
            // is kept only so detaching can cancel it.
            getDataDeferred = GlobalScope.async {
                val queryObject = QueryObject()
                queryObject.set_ObjectType(collectionName)
                queryObject.set_ObjectKey(getValue())

                DataGateway.getInstance().getBussinessObject(queryObject, object : ICallback<DAOObject> {
                    override fun onSuccess(result: DAOObject?) {
                        displayItem(result)
                    }

                    override fun onError(error: Exception?) {
                        displayItem(null)
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get selected item dao failed: $error")
                    }
                })
            }
        }
    }

    fun displayItem(item: DAOObject?) {
        // Posting to the main dispatcher lets the gateway callbacks call this. Before
        // createValueView runs, the safe calls make it a no-op.
        GlobalScope.launch(Dispatchers.Main) {
            if (item == null) {
                displayTextView?.text = ""
                displayTextView?.setHint(R.string.tap_to_add)
            } else {
                displayTextView?.hint = ""
                displayTextView?.text = SelectionFragment.getItemText(item, stringIdentifier)
            }
        }
    }

    override fun onDetachedFromWindow() {
        Events.getInstance().unregister(collectionSyncedReceiver)
        // Cancelling stops a fetch still running when the view leaves the window.
        getDataDeferred?.cancel()
        super.onDetachedFromWindow()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A disabled text view takes no taps, so the listener is not reached while the property is
        // disabled.
        displayTextView?.isEnabled = enabled
    }

    interface Listener {
        fun onSelectItemClicked(value: Int)
    }
}
