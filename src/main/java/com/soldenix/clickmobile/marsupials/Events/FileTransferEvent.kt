/*
 * Carries a file transfer's direction, status and file through an Intent: toIntent writes them as
 * extras under short keys and fromIntent reads them back into the same instance. The file goes
 * across as its absolute path and comes back as a new File built from that path.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Files.TransferStatus

import java.io.File

class FileTransferEvent (
        var isDownload: Boolean = true
        , var status: TransferStatus = TransferStatus.UNKNOWN
        , var file: File? = null) : IEvent {
    companion object {
        private const val IS_DOWNLOAD = "is_d"
        private const val FILE_PATH = "fp"
        private const val STATUS = "s"
    }

    override fun toIntent(): Intent {
        val intent = Intent(action).apply {
            putExtra(STATUS, status)
            putExtra(IS_DOWNLOAD, isDownload)
            putExtra(FILE_PATH, file?.absolutePath)
        }
        return intent
    }

    /**
     * Every field is overwritten, so a null intent resets them to UNKNOWN, true and null.
     */
    override fun fromIntent(intent: Intent?) {
        status = (intent?.getSerializableExtra(STATUS) ?: TransferStatus.UNKNOWN) as TransferStatus
        isDownload = intent?.getBooleanExtra(IS_DOWNLOAD, true) ?: true
        val filePath = intent?.getStringExtra(FILE_PATH)
        file = if (filePath == null) null else File(filePath)
    }

    override fun getAction() = "fileTransfer"
}
