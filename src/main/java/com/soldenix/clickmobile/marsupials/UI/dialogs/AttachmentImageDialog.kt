/*
 * A cancelable dialog that downloads an attachment's file when shown and then displays it as an
 * image. show requests the file through FilesGateway with a transfer listener. State changes
 * toggle the progress bar or a failure message, and progress updates fill the bar. On completion,
 * a bitmap sized to the screen is decoded on a background executor and set on the image view.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.content.Context
import android.app.Dialog
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.ImagesProcessor
import java.io.File

class AttachmentImageDialog(ctx: Context, private val attachment: DAOObject) : Dialog(ctx) {

    val imageProcessor = ImagesProcessor()
    val deviceInfo = DeviceInfo()
    /**
     * Any of these transfer states is reported as a failed download. Every other state clears the
     * message and shows the progress bar.
     */
    private val failureStatuses = arrayOf(TransferStatus.UNKNOWN, TransferStatus.CANCELED, TransferStatus.PAUSED, TransferStatus.WAIT, TransferStatus.FAILED)
    lateinit var imageView: AppCompatImageView
    lateinit var progressBar: ProgressBar
    lateinit var msg: TextView
    lateinit var exit: AppCompatImageView

    init {
        setContentView(LayoutInflater.from(context).inflate(R.layout.attachment_preview_dialog, null, false))
        imageView = findViewById(R.id.imageView)
        progressBar = findViewById(R.id.progressBar)
        msg = findViewById(R.id.msg)
        exit = findViewById(R.id.exit)
        // The exit icon dismisses the dialog, and setCancelable also lets the back button close
        // it.
        exit.setOnClickListener { dismiss() }
        setCancelable(true)
    }

    override fun show() {
        // super.show runs first, so isShowing is already true when the listener callbacks check
        // it. Each callback leaves the views alone once the dialog is dismissed.
        super.show()
        FilesGateway.getAttachmentFile(attachment, false, object : ITransferListener {
            override fun onComplete(file: File) {
                if (isShowing.not()) return
                msg.text = ""
                progressBar.visibility = View.GONE
                // Decoding happens off the main thread. onPostExecute then updates the views on
                // the main thread and shows the corrupted-file message when decoding returns null.
                object : AsyncTask<Void?, Void?, Bitmap?>() {
                    override fun doInBackground(vararg p0: Void?): Bitmap? =
                            imageProcessor.decodeSampledBitmap(file, deviceInfo.getScreenSize().width, deviceInfo.getScreenSize().height)
                    override fun onPostExecute(image: Bitmap?) {
                        if (image == null) msg.text = context.getString(R.string.file_is_corrupted)
                        else {
                            msg.text = ""
                            imageView.setImageBitmap(image)
                        }
                        super.onPostExecute(image)
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            override fun onStateChanged(state: TransferStatus) {
                if (isShowing.not()) return
                if (failureStatuses.contains(state)) {
                    msg.text = context.getString(R.string.file_download_failed)
                    progressBar.visibility = View.GONE
                } else {
                    msg.text = ""
                    progressBar.visibility = View.VISIBLE
                }
            }

            override fun onFailed(file: File, e: Exception) {
                if (isShowing.not()) return
                progressBar.visibility = View.GONE
                msg.text = context.getString(R.string.file_download_failed)
            }

            override fun onProgressUpdate(percents: Float) {
                // The float percentage is truncated, so 42.9 shows as 42.
                if (isShowing) progressBar.progress = percents.toInt()
            }

        })
    }
}
