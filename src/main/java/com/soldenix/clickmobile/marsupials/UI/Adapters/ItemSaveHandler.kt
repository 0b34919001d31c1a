package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.DAO.DAOObject

import java.util.HashMap

/**
 * Saves a new key picked for propertyName on the adapter row at position; saveChangesSuspend does
 * the save and ChangeStatusTask hands it the time report changes.
 */
internal abstract class ItemSaveHandler(val adapter: SingleCollectiomRecyclerAdapter, val propertyName: String, val position: Int) {
    /**
     * The log tag is the adapter's name, so these entries are grouped with the adapter's own.
     */
    val TAG: String? = "SingleCollectiomRecyclerAdapter"

    /**
     * colChanges may be null, and implementations must accept that.
     */
    abstract fun saveChanges(status: DAOObject, dao: DAOObject, prevStatus: Int, colChanges: HashMap<String, String>?)
}
