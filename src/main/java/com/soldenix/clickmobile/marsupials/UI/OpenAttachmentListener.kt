/*
 * Transfer listener for opening one attachment row. While the download runs, it marks the row as
 * transferring, remembers the position as clicked and redraws the row. When the download
 * completes, it clears the mark, records an analytics action, and shows images in the attachment
 * image screen through the fragment manager; other files go to an intent chooser via createIntent.
 * A failed download shows a toast and clears the mark.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.Fragments.AttachmentImageFragment
import com.soldenix.clickmobile.marsupials.createIntent
import com.soldenix.clickmobile.marsupials.isImage
import java.io.File

/**
 * pos indexes both the adapter rows and attachmentsView.transferringList, so it must stay valid
 * for the row until the transfer ends.
 */
class OpenAttachmentListener(private val adapter: AttachmentsView.Adapter, private val pos: Int, private val dao: DAOObject): ITransferListener {
    override fun onComplete(file: File) {
        // The transferring flag is cleared before the row is redrawn so the row no longer shows as
        // downloading.
        adapter.attachmentsView.transferringList[pos] = false
        adapter.notifyItemChanged(pos)

        adapter.attachmentsView.sendAnalyticsAttachmentActions("Attachment Open", file.extension)
        // Image files open inside the app; everything else is handed to the system through an
        // intent.
        if (file.isImage()) {
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Open attachment image")
            if (adapter.attachmentsView.fm != null) {
                // Without a fragment manager, the image cannot be shown, so only an error is
                // logged.
                UI.getInstance().initScreen(adapter.attachmentsView.fm!!, "ai", AttachmentImageFragment.createArgs(dao))
            } else {
                LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.error, "Open attachment image called but fragment manager is null")
            }
        } else {
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Create attachment intent chooser")
            // The displayed name comes from the item's FileName property; OpenAttachmentCallback
            // gets the adapter, position and file for what follows.
            adapter.attachmentsView.context.createIntent(file, dao.GetPropertyValue("FileName") as String? ?: "", OpenAttachmentCallback(adapter, pos, file))
        }
    }

    override fun onProgressUpdate(percents: Float) {
    }

    /**
     * The transferring flag is cleared so the row stops showing progress after the failure toast.
     */
    override fun onFailed(file: File, e: java.lang.Exception) {
        Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.download_failed), android.widget.Toast.LENGTH_SHORT).show()
        adapter.attachmentsView.transferringList[pos] = false
        adapter.notifyItemChanged(pos)
    }

    /**
     * Only IN_PROGRESS sets the transferring flag and adds the position to clickedPositions;
     * PAUSED, UNKNOWN and WAIT only redraw the row, and any other state is ignored.
     */
    override fun onStateChanged(state: TransferStatus) {
        if(state == TransferStatus.IN_PROGRESS) {
            adapter.attachmentsView.transferringList[pos] = true
            adapter.attachmentsView.clickedPositions.add(pos)
            adapter.notifyItemChanged(pos)
            Toast.makeText(
                adapter.attachmentsView.context,
                adapter.attachmentsView.context.getString(R.string.downloading_file),
                Toast.LENGTH_SHORT
            ).show()
        } else if (state == TransferStatus.PAUSED
            || state == TransferStatus.UNKNOWN
            || state == TransferStatus.WAIT) {
            adapter.notifyItemChanged(pos)
        }
    }

}
