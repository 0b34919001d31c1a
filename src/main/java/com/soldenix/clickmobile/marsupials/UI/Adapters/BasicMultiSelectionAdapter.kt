package com.soldenix.clickmobile.marsupials.UI.Adapters

import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView

/**
 * A basic adapter implementing selection of multiple items.
 */
abstract class BasicMultiSelectionAdapter<holder: RecyclerView.ViewHolder> : RecyclerView.Adapter<holder>() {
    //keeps set of selected items
    private val selectedItems = hashSetOf<Int>()
    /**
     * Toggle an item in the RecyclerView selection group.
     * @return true if the item is selected, false if it was deselected.
     */
    open fun toggleSelected(key: Int): Boolean {
        // A key is in the set at most once, so toggling the same key twice returns it to its
        // starting state.
        return if (isSelected(key)) {
            selectedItems.remove(key)
            false
        }
        else {
            selectedItems.add(key)
            true
        }
    }
    /**
     * Is an item selected?
     */
    fun isSelected(key: Int): Boolean {
        return selectedItems.contains(key)
    }
    /**
     * Return all selected keys.
     */
    fun getSelectedKeys(): HashSet<Int> {
        // This is the live backing set, not a copy, so callers that add or remove keys change the
        // selection directly.
        return selectedItems
    }
    /**
     * Returns how many items are selected.
     */
    fun getSelectedCount(): Int {
        return selectedItems.count()
    }
    /**
     * Clear all selected items.
     */
    @CallSuper
    open fun clearSelected() {
        // Subclasses that override this must call super, or the keys stay selected while their own
        // state is reset.
        selectedItems.clear()
    }
}
