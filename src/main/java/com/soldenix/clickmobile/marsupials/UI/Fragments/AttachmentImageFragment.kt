/*
 * Shows one image attachment full screen. The attachment DAOObject arrives through createArgs, and
 * FilesGateway fetches its file. While the file transfers, a progress bar and a message follow its
 * state; once it completes, the file is decoded on the thread pool against the screen size and
 * shown. Pinch gestures on the root view go to a ScaleGestureDetector that scales the image view.
 * The activity title is replaced by the file name while the fragment is shown and restored in
 * onDestroyView from a copy saved in the arguments.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Device.KeyboardControl
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.ITransferListener
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.ImagesProcessor
import com.soldenix.clickmobile.marsupials.UI.ScaleListener
import java.io.File

class AttachmentImageFragment : Fragment(), View.OnTouchListener {

    private var mScaleGestureDetector: ScaleGestureDetector? = null

    /**
     * Transfer states reported as a download failure; every other state shows the progress bar as
     * in progress.
     */
    private val failureStatuses = arrayOf(TransferStatus.UNKNOWN, TransferStatus.CANCELED, TransferStatus.PAUSED, TransferStatus.WAIT, TransferStatus.FAILED)
    private val imageProcessor: ImagesProcessor = ImagesProcessor()
    private val deviceInfo: DeviceInfo = DeviceInfo()

    /**
     * Returns true for every touch so the root view keeps receiving the whole gesture for the
     * scale detector.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        mScaleGestureDetector?.onTouchEvent(event)
        return true
    }


    /**
     * Assigned in onCreateView; transfer callbacks touch these views only after checking the
     * fragment is still attached.
     */
    lateinit var progressBar: ProgressBar
    lateinit var imageView: AppCompatImageView
    lateinit var msg: TextView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.attachments_fragment_image, container, false)
        view.setOnTouchListener(this)

        progressBar = view.findViewById(R.id.progressBar)
        imageView = view.findViewById(R.id.imageView)
        msg = view.findViewById(R.id.msg)

        // Throws if the arguments or the attachment are missing, so the fragment must be created
        // with createArgs.
        val mAttachment = arguments?.get(ATTACHMENT) as DAOObject
        // A missing file name gives an empty title.
        val fileName = mAttachment.GetPropertyValue("FileName") as String? ?: ""

        // Remember the current screen title so it can be restored in onDestroyView
        try {
            // Only the first title is saved, so recreating the view keeps the title from before
            // the file name was set. Missing arguments throw here, and the error is only logged.
            if (!(arguments?.containsKey(ACTIVITY_TITLE) ?: throw NullPointerException())) {
                arguments?.putString(ACTIVITY_TITLE, activity?.title.toString())
            }
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e)
        }

        activity?.title = fileName
        mScaleGestureDetector = ScaleGestureDetector(context, ScaleListener(imageView))

        FilesGateway.getAttachmentFile(mAttachment, false, object : ITransferListener {
            override fun onComplete(file: File) {
                // Transfer callbacks can arrive after the user has left; a detached fragment, or
                // one without an activity, ignores them.
                if (isDetached || activity == null) {
                    return
                }
                progressBar.visibility = View.GONE
                // Decoding runs off the main thread; a null bitmap is reported as a corrupted
                // file.
                object : AsyncTask<Void, Void, Bitmap?>() {
                    override fun doInBackground(vararg params: Void?): Bitmap? {
                        return imageProcessor.decodeSampledBitmap(file, deviceInfo.getScreenSize().width, deviceInfo.getScreenSize().height)
                    }

                    override fun onPostExecute(image: Bitmap?) {
                        if (image == null) {
                            msg.text = context?.getString(R.string.file_is_corrupted)
                        } else {
                            msg.text = ""
                            imageView.setImageBitmap(image)
                        }
                        super.onPostExecute(image)
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            override fun onStateChanged(state: TransferStatus) {
                if (isDetached || activity == null) {
                    return
                }
                if (failureStatuses.contains(state)) {
                    msg.text = getString(R.string.file_download_failed)
                    progressBar.visibility = View.GONE
                } else {
                    msg.text = ""
                    progressBar.visibility = View.VISIBLE
                }
            }

            override fun onFailed(file: File, e: Exception) {
                if (isDetached || activity == null) {
                    return
                }
                progressBar.visibility = View.GONE
                msg.text = getString(R.string.file_download_failed)
            }

            override fun onProgressUpdate(percents: Float) {
                if (isDetached || activity == null) {
                    return
                }
                // The percentage is truncated to an int for the progress bar.
                progressBar.progress = percents.toInt()
            }
        })

        setHasOptionsMenu(true)

        // Posted so the keyboard is hidden after the view is laid out.
        view.post {
            KeyboardControl.hide(view)
        }

        return view
    }

    override fun onDestroyView() {
        // Puts back the title saved in onCreateView.
        if (activity != null && arguments != null && arguments!!.containsKey(ACTIVITY_TITLE) && activity != null) {
            activity?.title = arguments!!.getString(ACTIVITY_TITLE)
        }
        // Detaches the touch listener so the destroyed view no longer forwards touches to this
        // fragment.
        view?.setOnTouchListener(null)
        super.onDestroyView()
    }

    companion object {
        private const val ATTACHMENT: String = "attachment"
        private const val ACTIVITY_TITLE: String = "at"
        private const val TAG: String = "AttachmentImageFragment"

        /**
         * Builds the arguments this fragment reads, storing the attachment as a Parcelable under
         * ATTACHMENT.
         */
        fun createArgs(attachment: DAOObject): Bundle {
            return Bundle().apply {
                putParcelable(ATTACHMENT, attachment)
            }
        }
    }
}
