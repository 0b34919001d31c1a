/*
 * Transfer listener for uploading one attachment row. IN_PROGRESS marks the row as transferring
 * and shows a toast. Completion or failure clears the mark, redraws the row, and sends an "Upload"
 * analytics action with the file's extension, size in KB and the duration read from Metrics under
 * metricsId.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.getExtension
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * metricsId is a mutable holder whose element is read only when the transfer ends, so an id stored
 * after this listener is created is still the one used.
 */
class UploadAttachmentListener (private val adapter: AttachmentsView.Adapter, private val pos: Int, private val metricsId : Ref.IntRef): ITransferListener {
    override fun onComplete(file: File) {
        adapter.attachmentsView.transferringList[pos] = false
        adapter.notifyItemChanged(pos)

        val fileSizeInKB = FilesGateway.getFileSizeInKB(file)

        // getDurationAndDelete is called once on completion or failure, so the measurement for
        // this id is consumed by whichever outcome happens.
        val duration = Metrics.getInstance().getDurationAndDelete(metricsId.element)

        adapter.attachmentsView.sendAnalyticsAttachmentActions("Upload",
            file.getExtension(), "Upload Successful", fileSizeInKB.toDouble(), duration)
    }

    override fun onProgressUpdate(percents: Float) {
    }

    /**
     * Unlike completion, failure also shows an upload failed toast, then reports the same
     * analytics with "Upload Failed".
     */
    override fun onFailed(file: File, e: java.lang.Exception) {
        Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.upload_failed), android.widget.Toast.LENGTH_SHORT).show()
        adapter.attachmentsView.transferringList[pos] = false
        adapter.notifyItemChanged(pos)

        val fileSizeInKB = FilesGateway.getFileSizeInKB(file)

        val duration = Metrics.getInstance().getDurationAndDelete(metricsId.element)

        adapter.attachmentsView.sendAnalyticsAttachmentActions("Upload",
            file.getExtension(), "Upload Failed", fileSizeInKB.toDouble(), duration)
    }

    /**
     * Unlike the open listener, upload progress does not touch clickedPositions.
     */
    override fun onStateChanged(state: TransferStatus) {
        if(state == TransferStatus.IN_PROGRESS) {
            adapter.attachmentsView.transferringList[pos] = true
            adapter.notifyItemChanged(pos)
            Toast.makeText(adapter.attachmentsView.context,
                adapter.attachmentsView.context.getString(R.string.uploading_file),
                Toast.LENGTH_SHORT).show()
        }
        else if (state == TransferStatus.PAUSED
            || state == TransferStatus.UNKNOWN
            || state == TransferStatus.WAIT) {
            // Paused, unknown and waiting states keep the current transferring flag and only
            // redraw the row.
            adapter.notifyItemChanged(pos)
        }
    }
}
