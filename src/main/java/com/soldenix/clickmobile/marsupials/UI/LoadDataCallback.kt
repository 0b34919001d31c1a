package com.soldenix.clickmobile.marsupials.UI

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Events.Events

class LoadDataCallback (val view: AttachmentsView) : ICallback<DAOArray> {
    /**
     * An unchanged set of items is updated in place off the main thread; otherwise the whole list
     * is rebuilt.
     */
    override fun onSuccess(result: DAOArray) {
        // Check the result if it had any changes from the current DaoArray.
        if ((view.daoArray.size == result.size) && (view.daoArray.containsAll(result))) {
            view.imagesHandler?.post(LoadDataResultRunnable(this, result))
        } else {
            view.daoArray.clear()
            // Add previously items back to main array
            val newItemsClone = view.mNewItems.clone() as DAOArray
            view.mNewItems.clear()
            view.addItems(newItemsClone)
            // Add the loaded items to the main array
            view.daoArray.addAll(result)
            view.adapter?.notifyDataSetChanged()


        }

        view.isDataLoading = false
        // The fileTransfer receiver is registered only when there are items and handlerThread is
        // null.
        if (view.daoArray.size > 0 && view.handlerThread == null) {
            Events.getInstance().register(view.fileTransferEventListener, "fileTransfer")
        }

        view.updateAddButtonEnabledState()
    }

    /**
     * On error the list is replaced with an empty one rather than keeping stale rows.
     */
    override fun onError(error: Exception?) {
        view.isDataLoading = false
        view.daoArray = DAOArray()
        view.adapter?.notifyDataSetChanged()
    }
}
