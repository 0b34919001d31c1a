/*
 * Stores and fetches attachment files in an S3 bucket through the AWS TransferUtility, prefixing
 * every object key with the signed-in user's lowercased tenant name. setCredentials must run
 * first: it builds the S3 client and transfer utility from session credentials, and while either
 * is null, download and upload call onFailed with InvalidTokenException and return 0. Each
 * transfer's AWS callbacks become ITransferListener calls carrying a percentage and a
 * TransferStatus, with S3 errors of status 400 or 403 turned into InvalidTokenException. Upload
 * events also go to the one shared allUploadsListener, which resumeAllUploads attaches to
 * unfinished uploads on a background HandlerThread.
 */
package com.soldenix.clickmobile.marsupials.Files

import android.os.Handler
import android.os.HandlerThread
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.OnlineRequest
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.TenantInfoS3Attachments
import com.soldenix.clickmobile.marsupials.exceptions.InvalidTokenException
import java.io.File

class S3 : IOnlineStorageProvider {


    /**
     * Stays null until setCredentials gets non-null credentials; hasCredentials requires both this
     * and utility.
     */
    private var s3Client: AmazonS3Client? = null
    private val ctx = ClickMobileApplication.getAppContext()
    private var utility: TransferUtility? = null
    /**
     * Holds the observer from the most recent upload call; each upload overwrites it, while
     * download keeps its observer local.
     */
    private var transferObserver: TransferObserver? = null
    private var credentials: TenantInfoS3Attachments? = null
    /**
     * Receives a success or fail text whenever a download or upload completes or fails.
     */
    private var mDeviceInfo: DeviceInfo? = DeviceInfo()

    /**
     * Runs the query and listener setup of resumeAllUploads off the calling thread; started in
     * init and quit in finalize.
     */
    private val workerThread = HandlerThread("S3")
    private val workerHandler: Handler
    private val mainHandler: Handler
    /**
     * Shared listener for uploads started by upload and uploads resumed by resumeAllUploads; stays
     * null until setUploadsListener is called.
     */
    private var allUploadsListener: ITransferListener? = null
    private var tokenErrors = ArrayList<Int>()


    fun getTransferObserver(): TransferObserver? {
        return transferObserver
    }

    fun setTransferObserver(transferObserver: TransferObserver?) {
        this.transferObserver = transferObserver
    }

    private var fake: Boolean = true


    /**
     * The thread must be started before its looper is read, because HandlerThread.getLooper
     * returns null for a thread that is not alive. The no-argument Handler binds to the
     * constructing thread's looper, so S3 must be built on a thread that has one.
     */
    init {
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
        mainHandler = Handler()


        createTokenErrorsList()
    }


    companion object {
        const val TAG = "S3"

    }

    fun setCredentials(credentials: TenantInfoS3Attachments?) {

        // Stored before the null check, so getFileUrl and resumeAllUploads also see credentials as
        // cleared.
        this.credentials = credentials

        //if credentials are null initialize S3Client and utility as null
        if (credentials == null) {
            this.s3Client = null
            this.utility = null
            return
        }

        // Access key, secret and session token all come from the tenant settings object.
        val awsCredentials = credentials.run {
            BasicSessionCredentials(AccessKeyId, SecretAccessKey, Token)
        }

        this.s3Client = AmazonS3Client(awsCredentials)

        s3Client?.setRegion(Region.getRegion(credentials.AWSRegion))

        // Path-style access puts the bucket name in the URL path instead of the host name, which
        // also shapes the URLs getFileUrl returns.
        s3Client?.setS3ClientOptions(S3ClientOptions.builder()
                .disableChunkedEncoding()
                .setPathStyleAccess(true)
                .build())

        // The utility needs the app context for its transfer record store; defaultBucket lets
        // upload and download pass only a key.
        utility = TransferUtility.builder()
                .context(ctx)
                .s3Client(s3Client!!)
                .defaultBucket(credentials.Bucket)
                .build()
    }

    /**
     * With no signed-in user this is empty, so buildKey yields "/" followed by the key.
     */
    private fun getTenant(): String {


        return Authentication.getInstance().getCurrentUser()?.tenantName ?: ""

    }

    private fun buildKey(objectKey: String): String {

        // Example: tenant "Acme" and key "a/b.jpg" give "acme/a/b.jpg"; toLowerCase uses the
        // default locale.
        return getTenant().toLowerCase() + '/' + objectKey

    }

    private fun hasCredentials(): Boolean {
        return s3Client != null && utility != null
    }


    /**
     * Collects recorded downloads, flagged true, and uploads, flagged false, in any state; the set
     * stays empty before credentials are set. Each observer key already carries the tenant prefix
     * and is passed unchanged to LocalStorage.getAttachmentFile.
     */
    override fun getOnlineActiveRequests(): HashSet<OnlineRequest> {
        val activeRequests: HashSet<OnlineRequest> = HashSet()

        utility?.getTransfersWithType(TransferType.DOWNLOAD)?.apply {

            for (transferObserver in this) {
                activeRequests.add(OnlineRequest(transferObserver.id, transferObserver.key,
                        true, LocalStorage().getAttachmentFile(transferObserver.key)))
            }
        }
        utility?.getTransfersWithType(TransferType.UPLOAD)?.apply {

            for (transferObserver in this) {

                activeRequests.add(OnlineRequest(transferObserver.id, transferObserver.key,
                        false, LocalStorage().getAttachmentFile(transferObserver.key)))
            }
        }
        return activeRequests
    }

    /**
     * Returns the utility's transfer id, which cancelDownload later needs; 0 means credentials
     * were missing and onFailed has already been called.
     */
    override fun download(objectKey: String, destFile: File, listener: ITransferListener): Int {

        if (!hasCredentials()) {
            listener.onFailed(destFile, InvalidTokenException())
            return 0
        }
        val transferObserver = utility?.download(buildKey(objectKey), destFile, object : TransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                listener.onProgressUpdate(convertToPercentage(bytesCurrent, bytesTotal))
            }

            override fun onStateChanged(id: Int, state: TransferState) {

                val status = convertStatus(state)

                listener.onStateChanged(status)

                // A completed download reaches the listener twice: as the COMPLETED state and then
                // through onComplete with the destination file.
                if (status == TransferStatus.COMPLETED) {

                    listener.onComplete(destFile)
                    mDeviceInfo?.recoredFileStatus("Downloading file : Success")
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Download file : Completed")
                }
            }

            override fun onError(id: Int, ex: Exception) {

                // S3 errors with status 400 or 403 become InvalidTokenException; all other errors,
                // including non-S3 exceptions, are passed through unchanged.
                if (ex is AmazonS3Exception && isTokenError(ex.statusCode)) {
                    listener.onFailed(destFile, InvalidTokenException())
                } else {
                    listener.onFailed(destFile, ex)
                }
                mDeviceInfo?.recoredFileStatus("Downloading file : Fail")
                LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Download file : Fail", ex.stackTrace,ex)
            }
        })
        return transferObserver?.id!!
    }

    override fun cancelDownload(objectKey: String, id: Int, callback: ICallback<String>) {
        // False when utility is null or the cancel fails; the callback hears the result before the
        // transfer record is deleted, and deletion is attempted either way.
        val success = utility?.cancel(id) == true

        if (success) callback.onSuccess(objectKey) else callback.onError(Exception("error on file cancellation"))
        val deleteSuccess = utility?.deleteTransferRecord(id) == true

        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, "cancel $objectKey download ${if (success) "succeeded" else "failed"}")
        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, "delete $objectKey download ${if (deleteSuccess) "succeeded" else "failed"}")

    }

    /* Upload Section */
    override fun upload(key: String, file: File, listener: ITransferListener): Int {

        if (!hasCredentials()) {
            listener.onFailed(file, InvalidTokenException())
            return 0
        }
        // Unlike download, the listener is attached after the utility has created the transfer.
        transferObserver = utility?.upload(buildKey(key), file)

        transferObserver?.setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                val status = convertStatus(state)
                listener.onStateChanged(status)

                if (status == TransferStatus.COMPLETED) {
                    listener.onComplete(file)
                    // The shared listener gets the completion and the progress, but not the state
                    // changes.
                    allUploadsListener?.onComplete(file)
                    mDeviceInfo?.recoredFileStatus("Uploading file : Success")
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Upload file : Completed")
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                val progress = convertToPercentage(bytesCurrent, bytesTotal)
                listener.onProgressUpdate(progress)
                allUploadsListener?.onProgressUpdate(progress)
            }

            override fun onError(id: Int, ex: Exception) {

                if (ex is AmazonS3Exception && isTokenError(ex.statusCode)) {
                    listener.onFailed(file, InvalidTokenException())
                } else {
                    listener.onFailed(file, ex)
                }
                // The shared listener gets the raw exception even when the direct listener
                // received InvalidTokenException.
                allUploadsListener?.onFailed(file, ex)
                mDeviceInfo?.recoredFileStatus("Uploading file : Fail")
                println("Upload file listener : onError ${ex.printStackTrace()}")
                LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Upload file : Fail", ex.stackTrace,ex)

            }
        })

        return transferObserver?.id!!
    }

    /**
     * No credentials check here: with a null utility both results are false and only the debug
     * logs show it.
     */
    override fun cancelUpload(id: Int, file: File) {
        val success = utility?.cancel(id) == true
        val deleteSuccess = utility?.deleteTransferRecord(id) == true

        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, "cancel ${file.name} upload ${if (success) "succeeded" else "failed"}")
        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, "delete ${file.name} upload ${if (deleteSuccess) "succeeded" else "failed"}")
    }

    /**
     * Checks only s3Client and credentials, reports success at once, then searches and resumes
     * uploads asynchronously; later problems reach allUploadsListener, never this callback.
     */
    override fun resumeAllUploads(listener: ICallback<Any>) {

        if (s3Client == null || credentials == null) {
            listener.onError(InvalidTokenException())
            return
        }

        listener.onSuccess(null)

        workerHandler.post(object : Runnable {

            override fun run() {
                // Includes FAILED, PAUSED and the other unfinished states, so failed uploads are
                // restarted as well as waiting ones.
                val transfers = utility
                        ?.getTransfersWithTypeAndStates(
                                TransferType.UPLOAD,
                                arrayOf(
                                        TransferState.WAITING,
                                        TransferState.WAITING_FOR_NETWORK,
                                        TransferState.FAILED,
                                        TransferState.PAUSED,
                                        TransferState.PART_COMPLETED,
                                        TransferState.PENDING_PAUSE,
                                        TransferState.UNKNOWN
                                )
                        )

                // Without a shared listener nothing is resumed, so setUploadsListener must be
                // called before this for any upload to restart.
                if (allUploadsListener != null && transfers != null) {

                    for (observer in transfers) {

                        observer.setTransferListener(object : TransferListener {

                            override fun onProgressChanged(i: Int, l: Long, l1: Long) {
                                allUploadsListener?.onProgressUpdate(convertToPercentage(l, l1))
                            }

                            override fun onStateChanged(i: Int, state: TransferState) {

                                // COMPLETED goes to onComplete with the upload's local file
                                // instead of through onStateChanged.
                                if (state == TransferState.COMPLETED) {
                                    allUploadsListener?.onComplete(File(observer.absoluteFilePath))
                                } else {
                                    allUploadsListener?.onStateChanged(convertStatus(state))

                                }

                            }

                            // The error can be null here, so a placeholder exception is passed;
                            // token status codes are not converted as they are in upload.
                            override fun onError(i: Int, e: Exception?) {
                                allUploadsListener?.onFailed(
                                        File(observer.absoluteFilePath),
                                        e ?: Exception("the returned exception was null")
                                )
                            }
                        })
                        // Resumed only after the listener is attached, so events from the restart
                        // are reported.
                        utility?.resume(observer.id)
                    }
                }
            }
        })
    }


    override fun setUploadsListener(listener: ITransferListener) {
        allUploadsListener = listener

    }

    /**
     * Example: 512 of 2048 bytes gives 25.0. A bytesTotal of 0 makes the float division return NaN
     * or infinity.
     */
    internal fun convertToPercentage(bytesCurrent: Long, bytesTotal: Long) =
            (bytesCurrent.toFloat() / bytesTotal.toFloat()) * 100.0f

    /**
     * PART_COMPLETED, pause-pending and similar states map to UNKNOWN; a failed transfer is FAILED
     * here too, besides its error through onError.
     */
    internal fun convertStatus(awsStatus: TransferState) = when (awsStatus) {
        TransferState.WAITING, TransferState.RESUMED_WAITING, TransferState.WAITING_FOR_NETWORK -> TransferStatus.WAIT
        TransferState.IN_PROGRESS -> TransferStatus.IN_PROGRESS
        TransferState.PAUSED -> TransferStatus.PAUSED
        TransferState.CANCELED -> TransferStatus.CANCELED
        TransferState.FAILED -> TransferStatus.FAILED
        TransferState.COMPLETED -> TransferStatus.COMPLETED
        else -> TransferStatus.UNKNOWN
    }


    /**
     * Builds the plain object URL from bucket and tenant-prefixed key, without a signature; empty
     * when credentials or the client are missing.
     */
    override fun getFileUrl(objectKey: String): String {

        if (credentials == null) return ""
        return s3Client?.getResourceUrl(credentials?.Bucket, buildKey(objectKey)) ?: ""
    }

    /**
     * Runs only when the object is garbage collected; pending resume work still queued on the
     * worker is dropped before the thread quits.
     */
    protected fun finalize() {
        workerHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
    }

    /**
     * Checks membership in the list built during init: 403 gives true, 404 gives false.
     */
    private fun isTokenError(errorCode: Int): Boolean {
        return if (tokenErrors.contains(errorCode)) true else false
    }

    private fun createTokenErrorsList() {
        // HTTP status codes treated as an invalid token
        tokenErrors.add(400)
        tokenErrors.add(403)
    }

}
