/*
 * Reports an item click to the adapter's listener, with the read-only flag worked out in the
 * caller's coroutine first.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.view.View
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ItemClickAction (private val adapter: SingleCollectiomRecyclerAdapter, private val daoObject: DAOObject, private val view: View) {

    suspend fun run() {
        val isReadOnly= adapter.isReadOnly(daoObject)
        // The listener callback always runs on the main thread, and a null listener makes it a
        // no-op.
        GlobalScope.launch (Dispatchers.Main) {
            adapter.listener?.onItemClick(
                view,
                daoObject,
                isReadOnly
            )
        }

    }
}
