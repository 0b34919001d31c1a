/*
 * Routes taps on the parts of one attachment row to the adapter. The clicked view's tag gives the
 * row position, which indexes daoArray in the adapter's AttachmentsView, and the view id picks the
 * action: the image opens the file, the status control uploads or starts a download, and the
 * actions container shows an ActionsPopup whose callbacks open, delete or cancel. clickedPositions
 * and transferringList on that AttachmentsView are shared with the transfer listeners. A download
 * request adds its position to clickedPositions, and a confirmed cancel removes it and clears the
 * row's transferring flag. Each row view must carry its Int position as its tag before it is
 * clicked.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R

/**
 * Only the adapter is held; the row's data is looked up through adapter.attachmentsView each time
 * a view is clicked.
 */
class AdapterClickListener(private val adapter: AttachmentsView.Adapter) : View.OnClickListener {

    override fun onClick(clickedView: View?) {
        // A null view throws on the !! and a tag that is not an Int throws on the cast, so rows
        // must set the tag before any click.
        val position = clickedView!!.tag as Int

        val dao = adapter.attachmentsView.daoArray[position]
        // A missing property becomes an empty string, so the fileFullName later passed to
        // cancelDownload is never null.
        val fileFullName = dao.GetPropertyValue<String>("ExternalKey_SO") ?: ""
        val url = dao.GetPropertyValue<String>("ExternalURL_SO") ?: ""

        if (url.isEmpty()) {

        }


        when (clickedView.id) {
            R.id.image -> {
                adapter.openAttachment(dao, position)
            }

            R.id.up_down_file_status -> {
                // On a disabled view the status control does nothing, not even the offline toast.
                if (adapter.attachmentsView.isEnabled) {
                    if (!adapter.attachmentsView.mDeviceInfo.isOnline) {
                        Toast.makeText(adapter.attachmentsView.context,
                            adapter.attachmentsView.context
                                .getString(R.string.unable_offline),
                            Toast.LENGTH_SHORT).show()
                    } else if (FilesGateway.isFileExist(dao)) {
                        // A file that is here in full and still shows this control is not uploaded
                        // yet: its row offers Upload (or Upload again after a failure).
                        adapter.uploadAttachment(dao, position)
                    } else {
                        // First download tap for this row: the position is recorded before
                        // anything else, and it is recorded even when the dao has a temp key and
                        // no download starts, so later taps on that row go to the else branch.
                        if (!adapter.attachmentsView.clickedPositions.contains(position) &&
                            adapter.attachmentsView.mDeviceInfo.isOnline) {

                            adapter.attachmentsView.clickedPositions.add(position)

                            if (!dao.hasTempKey()) {
                                adapter.downloadAttachment(dao, position)
                            }

                        } else {
                            if (!adapter.attachmentsView.mDeviceInfo.isOnline) {
                                Toast.makeText(adapter.attachmentsView.context,
                                    adapter.attachmentsView.context
                                        .getString(R.string.unable_offline),
                                    Toast.LENGTH_SHORT).show()
                            } else {

                                // A repeat tap resumes only when part of the file is already on
                                // the device; with no partial file the tap does nothing.
                                if (FilesGateway.isFilePartlyExist(dao)) {

                                    adapter.attachmentsView.clickedPositions.add(position)
                                    adapter.downloadAttachment(dao, position)
                                }
                            }
                        }
                    }
                }
            }

            R.id.actions_container -> {
                // Each callback uses the dao and position captured from this click.
                val listener = object : ActionsPopup.OnActionClickedListener {

                    override fun onOpenActionClicked() {
                        adapter.openAttachment(dao, position)
                    }

                    override fun onDeleteActionClicked() {
                        val fileName = dao.GetPropertyValue<String>("FileName") ?: ""
                        AlertDialog.Builder(adapter.attachmentsView.context)
                            .setMessage(adapter.attachmentsView.context.getString(R.string.remove_attachment_dialog_msg, fileName))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Delete attachment (unlink)")
                                // The item is removed only after the user answers yes; no closes
                                // the dialog and changes nothing.
                                adapter.attachmentsView.deleteItem(position)
                            }.setNegativeButton(R.string.no) { _, _ -> }.show()
                    }

                    // The row is cleared from clickedPositions and marked not transferring once
                    // the user confirms; answering no leaves the download and its row as they are.
                    override fun onCancelActionClicked() {
                        val fileName = dao.GetPropertyValue<String>("FileName") ?: ""
                        AlertDialog.Builder(adapter.attachmentsView.context)
                            .setMessage(adapter.attachmentsView.context.getString(R.string.cancel_attachment_dialog_msg, fileName))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                if (adapter.attachmentsView.clickedPositions.contains(position)) {
                                    adapter.attachmentsView.clickedPositions.remove(position)
                                }

                                adapter.attachmentsView.transferringList[position] = false
                                adapter.notifyItemChanged(position)
                                LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "cancel attachment download")
                                // fileFullName is the ExternalKey_SO value read when the actions
                                // container was tapped.
                                adapter.attachmentsView.cancelDownload(fileFullName, position)
                            }.setNegativeButton(R.string.no) { _, _ -> }.show()
                    }
                }

                // The popup gets the row's transferring flag, whether a download was requested for
                // it, the delete and open permissions and whether the whole file is present, so it
                // can choose which actions to offer.
                val popup = ActionsPopup(
                    adapter.attachmentsView.context,
                    clickedView,
                    adapter.attachmentsView.transferringList[position],
                    adapter.attachmentsView.clickedPositions.contains(position),
                    adapter.isDeleteEnabled(dao),
                    adapter.isOpenEnabled(dao),
                    FilesGateway.isFileExist(dao),
                    listener)

                popup.show()
            }
        }
    }

}
