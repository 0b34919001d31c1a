/*
 * Starting multi-selection opens a contextual action mode whose only item is delete. Confirming
 * the delete removes the selected rows from the adapter at once, sends their ids to the data
 * gateway, and refreshes the fragment when that request succeeds or fails. The action-mode title
 * follows the selection count, and ending the action mode takes the adapter out of selection mode.
 * Because actionMode is a shared field, both the delete path and an empty selection can finish it.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.text.TextUtilsCompat

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleCollectiomRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogSureDelete

import java.util.Locale

/**
 * Listener passed into the `SingleCollectiomRecyclerAdapter`: handles item clicks,
 * map state queries and the multi-selection action mode with deletion.
 */
class SelectionListener internal constructor(private val fragment: SingleCollectionFragment) : SingleCollectiomRecyclerAdapter.AdapterListener {
    /**
     * Null until multi-selection starts, or when no activity is attached; the safe calls below
     * then skip finish and title updates.
     */
    var actionMode: ActionMode? = null
    /**
     * Read once at construction, so the fragment must already be attached when this listener is
     * created.
     */
    val selectedItemsString: String = fragment.getString(R.string.selected_items)

    override fun isMapRouteActive(adapter: SingleCollectiomRecyclerAdapter, dao: DAOObject): Boolean? {
        // Returns null when the fragment has no map provider.
        return fragment.mapProvider?.isRouteActiveOnSameTask(dao)
    }

    override fun isMapFeaturesEnabled(adapter: SingleCollectiomRecyclerAdapter): Boolean {
        // Map features are off while search is expanded, even when a map exists.
        return fragment.hasMap() && !fragment.isSearchExpanded
    }

    override fun onSortPropertyChanged() {
        fragment.refreshAfterSync()
    }

    override fun onItemClick(v: View, dao: DAOObject, openInReadOnlyMode: Boolean) {
        val layoutManager = fragment.mRecyclerLayoutManager
        // Stores the layout manager's saved state in the fragment before the form opens; it is
        // null when there is no layout manager.
        fragment.mListViewState = layoutManager?.onSaveInstanceState()
        fragment.openFormScreen(v, dao, openInReadOnlyMode)
    }

    override fun onMultiSelectionStart(adapter: SingleCollectiomRecyclerAdapter) {
        actionMode = fragment.activity?.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                menu?.add(0, R.id.delete_icon_menu, 0, R.string.delete)?.setIcon(R.drawable.ic_delete_white_24px)
                if (fragment.context != null) {
                    // Changes the status bar color while the action mode is shown;
                    // onDestroyActionMode does not set it back.
                    fragment.activity?.window?.statusBarColor = fragment.context!!.getColor(R.color.colorPrimaryDark)
                }
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // Returning false tells the framework the menu was not changed.
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                if (item?.itemId == R.id.delete_icon_menu) {
                    val dialogSureDelete = DialogSureDelete(fragment.context,
                        object : DialogSureDelete.DialogSureDeleteChangesListener {
                            override fun onDeleteClicked() {
                                val selectedIds: IntArray
                                var i = 0

                                val selectedKeys = adapter.getSelectedKeys()
                                val selectedItemCount: Int = selectedKeys.size
                                // The event name depends on the count: one key gives "Delete", and
                                // any other count, zero included, gives "Multiple Deletion".
                                if (selectedItemCount == 1) fragment.sendActionPerformedEvent("Delete") else fragment.sendActionPerformedEvent("Multiple Deletion")
                                selectedIds = IntArray(selectedItemCount)
                                for (key in selectedKeys) {
                                    // Keys are item ids, not row positions. Each key is looked up
                                    // again after earlier removals, and -1 means the row is no
                                    // longer present, so nothing is removed for it.
                                    val position = adapter.resolvePosition(key.toInt())
                                    if (position != -1) {
                                        adapter.removeItem(position)
                                        adapter.notifyItemRemoved(position)
                                    }
                                    // Every key is recorded, even when its row was not found. The
                                    // index stays in range because the array has exactly one slot
                                    // per key.
                                    selectedIds[i++] = key
                                }

                                // Deletion is saved asynchronously; the list is already updated
                                // locally, and a full refresh follows once the request completes.
                                DataGateway.getInstance().setObjectsIsDeleted(fragment.objectName, selectedIds,
                                    object : ICallback<Any?> {
                                        override fun onSuccess(result: Any?) {
                                            fragment.refreshAfterSync()
                                        }

                                        override fun onError(error: Exception) {
                                            fragment.refreshAfterSync()
                                        }
                                    })
                                // These steps run right after the request starts, without waiting
                                // for it to finish.
                                adapter.clearSelected()
                                actionMode?.finish()
                                fragment.updateNoResultVisibility()
                                // If the deletion leaves the list empty, the map is removed as
                                // well.
                                if (fragment.getAdapter().itemCount == 0 && fragment.hasMap()) fragment.removeMap()
                            }

                            // Cancelling keeps the selection and the action mode active.
                            override fun onCancelClicked() {}
                        })
                    dialogSureDelete.show()
                    return true
                }

                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                // This also runs after finish(). Rebinding every row clears the selection styling.
                adapter.isMultiSelectionActivated = false
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
        })
    }

    override fun onMultiSelectionChanged(adapter: SingleCollectiomRecyclerAdapter, selectedItemCount: Int) {
        // When the last item is deselected, the action mode ends completely.
        if (selectedItemCount == 0) {
            adapter.clearSelected()
            adapter.notifyDataSetChanged()
            actionMode?.finish()
        } else {
            // The count's position follows layout direction: with 3 items selected, left-to-right
            // gives "3 <selected_items>" and right-to-left gives "<selected_items> 3".
            actionMode?.title =
                if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_RTL)
                    String.format("%d $selectedItemsString", selectedItemCount)
                else String.format("$selectedItemsString %d", selectedItemCount)
        }
    }
}
