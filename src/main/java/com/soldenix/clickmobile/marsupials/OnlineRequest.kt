/*
 * Describes one file transfer keyed by a string, a download or an upload depending on isDownload,
 * with a mutable status and a blocking queue that collects listeners.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus

import java.io.File
import java.util.concurrent.LinkedBlockingQueue

data class OnlineRequest(val id: Int = 0, val key: String,  val isDownload: Boolean, val file: File ) {
    /**
     * Declared in the body, so status and listeners are left out of the data class equals,
     * hashCode and copy.
     */
    var status: TransferStatus = TransferStatus.UNKNOWN
    val listeners = LinkedBlockingQueue<ITransferListener>()

    fun addListener(listener: ITransferListener): Boolean
    {
        return listeners.add(listener)
    }
}
