/*
 * Runs on the view's imagesHandler thread once a file transfer broadcast arrives. It rebuilds the
 * event from the intent, finds the visible row whose ExternalKey_SO equals the transferred file's
 * name, and asks the main thread to redraw that row.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.FileTransferEvent

class FileTransferRunnable (private val listener: FileTransferEventListener,
                            private val intent: Intent
) : Runnable {
    override fun run () {
        val e = FileTransferEvent()
        e.fromIntent(intent)

        if (e.file != null)
        {
            // The file name is used as the item's external key, so it is matched against
            // ExternalKey_SO; a missing property never matches a named file.
            val fileGUID = e.file!!.getName()
            // Only rows in the visible range are searched, so an item that is off screen is not
            // refreshed here.
            for(pos in listener.view.getVisibleItemsRange())
            {
                //find the position for the file we did download
                val dao = listener.view.daoArray[pos]

                val externalKeySO = dao.GetPropertyValue("ExternalKey_SO") as String? ?: ""
                if (externalKeySO != fileGUID)
                    continue

                // Adapter notifications are posted to the main thread because RecyclerView
                // adapters must be updated on the UI thread; if mainThreadHandler or adapter is
                // null, nothing is redrawn.
                listener.view.mainThreadHandler?.post(object : Runnable {
                    override fun run() {
                        var adapter = listener.view.adapter
                        if (adapter != null) {
                            adapter.notifyItemChanged(pos)
                        }

                    }
                })

                // Only the first matching row is refreshed.
                break
            }

        }
    }
}
