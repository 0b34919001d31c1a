/*
 * Broadcast receiver that hands each received intent to the view's imagesHandler as a
 * FileTransferRunnable; with no handler, the intent is dropped.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FileTransferEventListener (val view: AttachmentsView): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        view.imagesHandler?.post(FileTransferRunnable(this, intent))
    }
}
