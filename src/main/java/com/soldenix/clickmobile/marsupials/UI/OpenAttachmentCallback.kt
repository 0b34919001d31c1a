/*
 * Receives the result of trying to open a row's attachment file. Success removes the row from
 * clickedPositions and logs that the chooser was shown. If no installed app can handle the file,
 * the user is asked whether to open a market page, built by createMarketIntent from the file. Any
 * other error is only logged with the file's extension.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.createMarketIntent
import java.io.File

internal class OpenAttachmentCallback(private val adapter: AttachmentsView.Adapter, private val position: Int, private val file: File) : ICallback<Any> {

    override fun onSuccess(value: Any?) {
        // The contains check limits removal to rows that a download tap recorded.
        if (adapter.attachmentsView.clickedPositions.contains(position)) {
            adapter.attachmentsView.clickedPositions.remove(position)
        }
        LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Display attachment intent chooser")
    }

    override fun onError(exception: Exception) {
        // Android throws ActivityNotFoundException when no installed activity matches an intent.
        if (exception is ActivityNotFoundException) {
            AlertDialog.Builder(adapter.attachmentsView.context)
                .setMessage(String.format(adapter.attachmentsView.context.getString(R.string.attachment_open_no_app_open_market, file.extension)))
                .setPositiveButton(R.string.yes) { _, _ ->
                    LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Open google play")
                    adapter.attachmentsView.context.createMarketIntent(file)
                }.setNegativeButton(R.string.no) { _, _ -> LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "user selected not to open market") }.show()
        } else {
            // Any other failure shows nothing to the user and leaves clickedPositions unchanged.
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "There is no app for open attachment type " + file.extension)
        }
    }
}
