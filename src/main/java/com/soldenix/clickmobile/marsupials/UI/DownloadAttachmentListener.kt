/*
 * Mirrors one row's download in the attachments list. Each state change and the end of the
 * transfer update transferringList at the bound position and redraw that row. IN_PROGRESS sets the
 * flag and shows a toast. Completion and failure clear it, read the file's size and extension, and
 * send a Download analytics event with the duration that Metrics returns for downloadMetricID. The
 * ID is held in a Ref.IntRef, so the caller can set element after building the listener, as long
 * as it is set before onComplete or onFailed reads it.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.exceptions.OutOfSpaceException
import com.soldenix.clickmobile.marsupials.getExtension
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The position is fixed when the listener is created, and every update goes to that index.
 */
class DownloadAttachmentListener(private val adapter: AttachmentsView.Adapter, private val position: Int, private val downloadMetricID : Ref.IntRef) : ITransferListener {

    /**
     * Progress is ignored; the row changes only on state changes, completion and failure.
     */
    override fun onProgressUpdate(percents: Float) {}

    override fun onComplete(file: File) {
        adapter.attachmentsView.transferringList[position] = false
        adapter.notifyItemChanged(position)
        val sizeInKb = FilesGateway.getFileSizeInKB(file)
        val fileExt = file.getExtension()
        val time = Metrics.getInstance().getDurationAndDelete(downloadMetricID.element)
        adapter.attachmentsView.sendAnalyticsAttachmentActions("Download",fileExt, "Download Successful",sizeInKb.toDouble(),time)
    }

    override fun onStateChanged(state: TransferStatus) {
        when (state) {
            TransferStatus.IN_PROGRESS -> {
                adapter.attachmentsView.transferringList[position] = true
                adapter.notifyItemChanged(position)
                Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.downloading_file), Toast.LENGTH_SHORT).show()
            }
            // These states redraw the row without changing its transferring flag, so a paused
            // download keeps the true value set by IN_PROGRESS.
            TransferStatus.PAUSED, TransferStatus.UNKNOWN, TransferStatus.WAIT -> {
                adapter.notifyItemChanged(position)
            }
            else -> {}
        }
    }

    override fun onFailed(file: File, error: Exception) {
        // Running out of space gets its own message; every other error shares the general
        // download-failed text.
        if (error is OutOfSpaceException) {
            Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.download_failed_out_of_space), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
        }

        adapter.attachmentsView.transferringList[position] = false
        adapter.notifyItemChanged(position)
        val sizeInKb = FilesGateway.getFileSizeInKB(file)
        val fileExt = file.getExtension()
        val time = Metrics.getInstance().getDurationAndDelete(downloadMetricID.element)
        adapter.attachmentsView.sendAnalyticsAttachmentActions("Download", fileExt, "Download Failed",sizeInKb.toDouble(),time)
    }
}
