/*
 * Image view that shows an attachment's file-type icon and, for image files, replaces it with a
 * preview decoded to the view's measured size. Callers pass an ImagesProcessor and two handlers
 * through setImagePreviewResources; if any is null, the matching step is skipped. setAttachment
 * starts a load when the view already has a size, and onSizeChanged starts one on every resize.
 * Each load fetches the file through FilesGateway, decodes it on the images handler and applies
 * the bitmap on the main-thread handler.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.getExtensionIcon
import com.soldenix.clickmobile.marsupials.isImage
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus

import java.io.File

class AttachmentThumbnail(ctx: Context, attr: AttributeSet) : AppCompatImageView(ctx, attr){

    /**
     * Compared by identity when a bitmap arrives, so a view rebound to another attachment
     * meanwhile drops the stale preview.
     */
    private var attachmentDao: DAOObject? = null
    private var isImage: Boolean = false
    private var imageProcessor: ImagesProcessor? = null
    private var imagesHandler : Handler? = null
    private var mainThreadHandler : Handler? = null

    fun setImagePreviewResources(imageProcessor : ImagesProcessor?, imagesHandler : Handler?, mainThreadHandler : Handler?) {
        this.imageProcessor = imageProcessor
        this.imagesHandler = imagesHandler
        this.mainThreadHandler = mainThreadHandler
    }

    fun setAttachment(dao:DAOObject, pos: Int) {
        attachmentDao = dao
        // A missing ExternalKey_SO value gives File(""), whose extension is empty, so no preview
        // is loaded.
        val file = File(dao.GetPropertyValue<String>("ExternalKey_SO") ?: "")
        setImageResource(file.getExtensionIcon())
        // For example, position 3 and "a.png" give "thumbnail:3:png".
        contentDescription = "thumbnail:$pos:${file.extension}"
        isImage = file.isImage()
        // Before the first layout the measured sizes are 0, so the load waits for onSizeChanged.
        if(measuredWidth > 0 && measuredHeight > 0) {
            loadThumbnail()
        }
    }

    // Decodes the preview on the images handler, then applies it on the main thread
    private fun loadThumbnail() {
        val dao = attachmentDao
        if(dao != null && isImage) {
            FilesGateway.getAttachmentFile(dao, true, object : ITransferListener {
                override fun onComplete(file: File) {
                    imagesHandler?.post {
                        // Uses the measured size at decode time, which may differ from the size
                        // when the load started.
                        val bitmap = imageProcessor?.decodeSampledBitmap(file, measuredWidth, measuredHeight)
                        mainThreadHandler?.post {
                            if(bitmap != null && attachmentDao === dao) setImageBitmap(bitmap)
                        }
                    }
                }

                // Failures and progress are ignored, so the extension icon stays in place.
                override fun onFailed(file: File, e: Exception) {
                }

                override fun onProgressUpdate(percents: Float) {
                }

                override fun onStateChanged(state: TransferStatus) {
                }
            })
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each resize starts a new fetch and decode at the new dimensions.
        loadThumbnail()
    }


}
