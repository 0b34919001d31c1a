package com.soldenix.clickmobile.marsupials.UI

import com.soldenix.clickmobile.marsupials.DAO.DAOArray

class LoadDataResultRunnable(
    private val callback: LoadDataCallback,
    private val result: DAOArray
) : Runnable {
    override fun run () {
        for (item in result) {
            // We already checked if same items are in array (same GUID), so just find them and replace.
            val indexOutOfArray = callback.view.daoArray.indexOf(item)
            if (indexOutOfArray != -1) {
                // Replace the dao in place with a new one.
                callback.view.mainThreadHandler?.post(object : Runnable {
                    override fun run() {
                        callback.view.daoArray[indexOutOfArray] = item
                        callback.view.adapter?.notifyItemChanged(indexOutOfArray)
                    }
                })
            }
        }
    }
}
