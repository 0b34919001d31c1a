/*
 * Moves attachment files between local storage and an online storage provider, and keeps one
 * tracked request per key while a transfer is running. Uploads and downloads first check whether a
 * credential refresh is in progress. If one is, the request waits in refreshTokenQueue. Otherwise
 * a caller either joins the active request already running for that key, or starts a new provider
 * transfer that is recorded once the provider returns a positive id. Provider callbacks fan out to
 * every listener on the active request and post FileTransferEvent broadcasts. On
 * InvalidTokenException a callback re-queues its request and calls renewToken, and the outcome of
 * that renewal either replays the queue or fails it. The object's init block wires an
 * upload-complete hook that writes the provider URL into the matching Attachment record, resets
 * all token and request state when the user logs out, and starts the first token renewal.
 */
package com.soldenix.clickmobile.marsupials.Files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.FileTransferEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.OnlineRequest
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.TenantInfoS3Attachments
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.exceptions.InvalidTokenException
import com.soldenix.clickmobile.marsupials.exceptions.OutOfSpaceException
import com.soldenix.clickmobile.marsupials.getExtension

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object, so there is one instance per process and its init block runs on first access.
 * The first call to any member therefore registers the logout receiver, starts a token renewal and
 * launches the thread that reloads active requests.
 */
object FilesGateway {
    /**
     * Created lazily by getNetwork. It is set back to null on logout, so the next renewal builds a
     * fresh Network.
     */
    private var network: Network? = null

    /**
     * Extensions rejected by isFileApprovedBlockListAndSize. The file's extension is lowercased
     * before the lookup, so entries must be lowercase and have no dot. For example, "Setup.EXE"
     * yields "exe" and is rejected, and a file with no extension yields "" and passes.
     */
    private val UPLOAD_BLOCK_LIST = arrayOf(
        "exe",
        "bat",
        "cmd",
        "js",
        "jse",
        "php",
        "ade",
        "adp",
        "chm",
        "cpl",
        "hta",
        "ins",
        "isp",
        "jar",
        "lib",
        "lnk",
        "mde",
        "msc",
        "msi",
        "msp",
        "mst",
        "nsh",
        "pif",
        "scr",
        "sct",
        "shb",
        "sys",
        "vb",
        "vbe",
        "vbs",
        "vxd",
        "wsc",
        "wsf",
        "wsh"
    )

    private var UPLOAD_ALLOW_LIST = arrayOf(
        ""
    )

    private const val TAG: String = "FilesGateway"

    /**
     * The test in renewToken is strict, on whole minutes truncated by toMinutes. A gap of 15
     * minutes 59 seconds gives 15 and is refused. Refreshing again needs at least 16 elapsed
     * minutes.
     */
    private const val MIN_TOKEN_REFRESH_MINUTES = 15
    /**
     * Set only inside renewToken under refreshTokenSync, and cleared by releaseTokenRefreshQueue.
     * While it is true, upload and download park their requests in refreshTokenQueue instead of
     * starting transfers.
     */
    private var isTokenRefreshing: Boolean = false
    /**
     * Epoch milliseconds of the last successful refresh. Zero makes the elapsed gap huge, so the
     * first renewal after startup or logout is never throttled.
     */
    private var lastTimeRefresh: Long = 0L


    /**
     * Every transfer, cancel and resume goes through this provider. Credential handling only
     * happens when it is an S3 instance.
     */
    internal val onlineStorageProvider: IOnlineStorageProvider = S3()
    /**
     * Maps keys to local files and answers free-space checks for downloads and upload approval.
     */
    private val localStorage: LocalStorage = LocalStorage()
    /**
     * Holds at most one request per key by convention: putActiveRequest reuses the request it
     * finds, so extra callers add listeners instead of new entries. The background thread in init
     * replaces this whole set with the provider's list when it finishes.
     */
    internal var activesRequests: MutableSet<OnlineRequest> = Collections.synchronizedSet(HashSet())
    /**
     * Requests parked while a token renewal is pending. Each one is grouped by key and carries
     * every listener that asked for it. releaseTokenRefreshQueue replays or fails them and then
     * empties the set.
     */
    private val refreshTokenQueue: MutableSet<OnlineRequest> = Collections.synchronizedSet(HashSet())
    /**
     * Guards the check-and-set of isTokenRefreshing, so that concurrent renewToken calls start
     * only one refresh.
     */
    private val refreshTokenSync = Any()

    private val userLoggedOutReceiver: BroadcastReceiver
    init {
        // Only onComplete is overridden here, so this hook reacts to finished uploads. It looks up
        // the provider URL by the file's name, finds the Attachment whose ExternalKey_SO equals
        // that name, and saves the URL into ExternalURL_SO. Failures along the chain are logged
        // and not retried.
        onlineStorageProvider.setUploadsListener(object : ITransferListener {
            override fun onComplete(file: File) {
                LogManager.getLogManager().WriteLog(
                    TAG,
                    LogLevel.info, "file: " + file.name + " uploaded to s3"
                )
                val providerUrl: String? = onlineStorageProvider.getFileUrl(file.name)
                // URLUtil.isValidUrl returns false for null or empty input, so a provider that has
                // no URL for the name ends in the "not valid" log and leaves the record untouched.
                if (URLUtil.isValidUrl(providerUrl)) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "file url is valid")
                    val query = QueryObject()
                    query.set_ObjectType("Attachment")
                    query.set_filterList(ArrayList<Any>())
                    // Matches the record whose ExternalKey_SO equals the uploaded file's name.
                    // This relies on the uploaded file being named by its key.
                    query.get_filterList().add(
                        "ExternalKey_SO = '" + file.name + "'"
                    )
                    DataGateway.getInstance().getBussinessObject(
                        query,
                        object :
                            ICallback<DAOObject> {
                            override fun onSuccess(result: DAOObject?) {
                                if (result != null) {
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.info,
                                        "get attachment dao by file key succeeded"
                                    )
                                    // The URL is only set in memory here. The nested
                                    // updateBussinessObject call is what persists it.
                                    result.SetPropertyValue("ExternalURL_SO", providerUrl)
                                    DataGateway.getInstance()
                                        .updateBussinessObject(
                                            result,
                                            object :
                                                ICallback<DAOObject> {
                                                override fun onSuccess(result: DAOObject?) {
                                                    LogManager.getLogManager().WriteLog(
                                                        TAG,
                                                        LogLevel.info,
                                                        "update attachment dao url succeeded"
                                                    )
                                                }

                                                override fun onError(error: Exception?) {
                                                    LogManager.getLogManager().WriteLog(
                                                        TAG,
                                                        LogLevel.error,
                                                        "update attachment dao url failed: " + error?.message
                                                    )
                                                }
                                            })
                                } else {
                                    // A null result means no Attachment carries this key. The URL
                                    // is then dropped after logging.
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.error,
                                        "get attachment dao by file key failed, not found"
                                    )
                                }
                            }

                            override fun onError(error: Exception?) {
                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogLevel.error,
                                    "get attachment dao by file key failed: " + error?.message
                                )
                            }
                        })
                } else {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "file url is not valid")
                }
            }
        })
        // Resets everything tied to the signed-in user. The throttle, the network instance, both
        // request sets and the provider credentials are cleared, so the next session begins with
        // an unthrottled refresh and no inherited transfers.
        userLoggedOutReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                lastTimeRefresh = 0L
                network = null
                activesRequests.clear()
                refreshTokenQueue.clear()
                setCredentials(null)
            }
        }
        Events.getInstance().register(userLoggedOutReceiver, "userLoggedOut")
        // lastTimeRefresh is still 0 here, so this renewal passes the throttle. isTokenRefreshing
        // stays true until the network callback arrives, which queues any transfer requested in
        // the meantime.
        renewToken()
        // Runs off the caller's thread because the provider query may block. The returned set
        // becomes the tracked set whenever the thread finishes, so transfers the provider still
        // knows about can be joined and cancelled by key.
        Thread {
            activesRequests = onlineStorageProvider.getOnlineActiveRequests()
        }.start()
    }

    /**
     * Unregisters the receiver registered in init. After this call, logout broadcasts no longer
     * clear this object's state.
     */
    fun finalize() {
        Events.getInstance().unregister(userLoggedOutReceiver)
    }

    /**
     * Forwards credentials only to an S3 provider; other provider types ignore the call. Logout
     * passes null here, and a successful renewal passes the fetched tenant info.
     */
    fun setCredentials(credentials: TenantInfoS3Attachments?) {
        if (onlineStorageProvider is S3)
            onlineStorageProvider.setCredentials(credentials)
    }

    /**
     * Builds the Network on first use and again after logout has nulled it.
     */
    private fun getNetwork(): Network {
        if (network == null)
            network = Network()
        return network!!
    }

    /**
     * If a refresh is already running, this returns without doing anything. Requests queued by the
     * caller are served when that refresh ends. A throttled or unsupported refresh fails the whole
     * queue at once and also clears isTokenRefreshing through releaseTokenRefreshQueue.
     */
    internal fun renewToken() {
        synchronized(refreshTokenSync) {
            if (!isTokenRefreshing) {
                isTokenRefreshing = true
                // With lastTimeRefresh 0 the delta is the full epoch time, far above the
                // threshold. Ten minutes after a success the delta is 10 and the refresh is
                // refused.
                val lastTimeRefreshDelta = System.currentTimeMillis() - lastTimeRefresh
                val lastTimeRefreshDeltaMinute: Long =
                    TimeUnit.MILLISECONDS.toMinutes(lastTimeRefreshDelta)
                if (lastTimeRefreshDeltaMinute > MIN_TOKEN_REFRESH_MINUTES) {
                    if (onlineStorageProvider is S3) {
                        // On success the time is recorded before the queue is replayed. A replayed
                        // request that fails again with InvalidTokenException then calls
                        // renewToken inside the throttle window and is failed, instead of looping
                        // through endless refreshes.
                        renewS3Token(object : ICallback<Any> {
                            override fun onSuccess(result: Any?) {
                                LogManager.getLogManager()
                                    .WriteLog(TAG, LogLevel.info, "refresh token succeeded")
                                lastTimeRefresh = System.currentTimeMillis()
                                releaseTokenRefreshQueue()
                                resumeAllUploads()
                            }
                            override fun onError(error: Exception?) {
                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogLevel.error,
                                    "refresh token failed: " + error?.message
                                )
                                // Every queued listener receives this error through onFailed, and
                                // no replay happens.
                                releaseTokenRefreshQueue(error)
                            }
                        })
                    } else {
                        // For any provider that is not S3 there is no way to renew, so the queue
                        // is failed immediately.
                        val exception = Exception("Unrecognized online storage provider")
                        LogManager.getLogManager().WriteLog(
                            TAG,
                            LogLevel.error,
                            "refresh token failed: " + exception.message
                        )
                        releaseTokenRefreshQueue(exception)
                    }
                } else {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogLevel.error,
                        "refresh token ignored, last success refresh time was: " + Date(lastTimeRefresh) + ", the minimum time for token refresh after success is 15 minutes"
                    )
                    // Throttled case: the queued listeners get onFailed with a bare Exception that
                    // has no message.
                    releaseTokenRefreshQueue(Exception())
                }
            }
        }
    }

    /**
     * Pass null to replay the queue and pass an exception to fail it. For example, a request with
     * two listeners is replayed as two download calls. The first starts the transfer and records
     * it, and the second finds that active request and just adds its listener.
     */
    internal fun releaseTokenRefreshQueue(exception: Exception? = null) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogLevel.debug,
            "release " + refreshTokenQueue.size + " pending requests (refreshTokenQueue)"
        )
        // Cleared before the replay because download and upload check this flag. If it were still
        // set, each replayed call would put itself straight back into the queue being iterated.
        isTokenRefreshing = false
        val iterator = refreshTokenQueue.iterator()
        if (exception == null) {
            while (iterator.hasNext()) {
                val request = iterator.next()
                for (listener in request.listeners) {
                    if (request.isDownload)
                        // A replayed download has no attachment to read from, so its space check
                        // uses the local file's current length.
                        download(request.key, request.file, listener)
                    else
                        upload(request.key, request.file, listener)
                }
            }
        } else {
            while (iterator.hasNext()) {
                val request = iterator.next()
                for (listener in request.listeners) {
                    listener.onFailed(request.file, exception)
                }
            }
        }
        // Emptied only after every listener has been served, which drops the parked requests in
        // one step.
        refreshTokenQueue.clear()
    }

    /**
     * Fetches tenant storage credentials, installs them on the provider, and then reports success
     * with a null result.
     */
    private fun renewS3Token(callback: ICallback<*>) {
        getNetwork().getTenantS3Token(object : ICallback<TenantInfoS3Attachments> {
            override fun onSuccess(result: TenantInfoS3Attachments) {
                setCredentials(result)
                callback.onSuccess(null)
            }

            override fun onError(error: Exception?) {
                callback.onError(error)
            }
        })
    }

    /**
     * Groups parked calls by key. The first call for a key fixes the request's direction and file,
     * and later calls for the same key only add their listener.
     */
    internal fun putRefreshToken(
        key: String,
        file: File,
        isDownload: Boolean,
        listener: ITransferListener
    ) {
        val request = refreshTokenQueue.firstOrNull { it.key == key } ?: OnlineRequest(
            key = key,
            isDownload = isDownload,
            file = file
        )
        request.addListener(listener)
        refreshTokenQueue.add(request)
    }

    /**
     * Linear search by key. Returns the first match, or null when no transfer for the key is
     * tracked.
     */
    internal fun getActiveRequest(key: String) = activesRequests.firstOrNull { it.key == key }

    /**
     * The id is the one the provider returned for the new transfer, and cancel later passes it
     * back to the provider. If a request for the key already exists, it only gains the listener.
     */
    private fun putActiveRequest(
        id: Int,
        key: String,
        file: File,
        isDownload: Boolean,
        listener: ITransferListener
    ) {
        var request = getActiveRequest(key)
        if (request == null)
            request = OnlineRequest(id, key, isDownload, file)
        request.addListener(listener)
        activesRequests.add(request)
    }

    internal fun removeActiveRequest(key: String) {
        val request = getActiveRequest(key)
        if (request != null) {
            activesRequests.remove(request)
        }
    }

    /**
     * Does nothing, and never invokes the callback, when no active request exists for the key. The
     * callback is handed to the provider. Tracking is removed before the local file is deleted, so
     * the delete step's own active-request search finds nothing and makes no extra cancelUpload
     * call.
     */
    fun cancel(key: String, callback: ICallback<String>) {
        val request = getActiveRequest(key)
        if (request != null) {
            onlineStorageProvider.cancelDownload(key, request.id, callback)
            removeActiveRequest(key)
            deleteAttachmentFile(key, object : ICallback<Any?> {
                override fun onSuccess(result: Any?) {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogLevel.debug,
                        "file deleted after cancellation"
                    )
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogLevel.error,
                        "file deletion after cancellation error: ",
                        error?.stackTrace,
                        error
                    )
                }
            })
        }
    }

    /**
     * For a new transfer the caller's listener is attached to the tracked request, and the wrapper
     * below reaches it through that request. Progress is the exception: it goes straight to this
     * listener. Callers that join later receive state, completion and failure, but not progress.
     */
    private fun download(
        key: String,
        file: File,
        listener: ITransferListener,
        daoObject: DAOObject? = null
    ) {
        synchronized(this) {
            // For an attachment the expected size comes from its FileSize property, for a bare
            // file from its local length, both in bytes as hasAvailableStorage takes them.
            val size = if (daoObject != null) getFileSizeInKB(daoObject) * 1024 else file.length()
            // hasAvailableStorage gets the attachment size rounded down to whole kilobytes.
            // FileSize 5000 gives 5000 / 1024 = 4, and 4 × 1024 = 4096 bytes.
            if (localStorage.hasAvailableStorage(size)) {
                // While a renewal is pending the download is parked. releaseTokenRefreshQueue
                // calls this method again once the renewal ends.
                if (isTokenRefreshing) {
                    putRefreshToken(key, file, true, listener)
                } else {
                    var request = getActiveRequest(key)
                    if (request == null) {
                        val id: Int =
                            onlineStorageProvider.download(key, file, object : ITransferListener {
                                override fun onProgressUpdate(percent: Float) {
                                    listener.onProgressUpdate(percent)

                                }

                                override fun onFailed(file: File, exception: Exception) {
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.error,
                                        "file download failed, error: " + exception.message,
                                        exception.stackTrace
                                    )
                                    // Looked up before it is dropped from the active set,
                                    // because the request may have gathered more listeners after
                                    // this transfer started, and they are told of the failure.
                                    val request = getActiveRequest(key)
                                    removeActiveRequest(key)
                                    // An expired token is not reported as a failure. The download
                                    // is re-queued under the same key with this call's listener,
                                    // and renewal is requested. If a refresh is already running,
                                    // the retry is served when it ends.
                                    if (exception is InvalidTokenException) {
                                        putRefreshToken(key, file, true, listener)
                                        renewToken()
                                    } else {
                                        request?.listeners?.iterator()
                                            ?.forEach { it.onFailed(file, exception) }
                                    }
                                }

                                // Listeners are notified before removal. Unlike uploads, a
                                // finished download is dropped from the active set, so a later
                                // request for the key starts a fresh transfer.
                                override fun onComplete(file: File) {
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.debug,
                                        "file download completed: " + file.name
                                    )
                                    val request = getActiveRequest(key)
                                    request?.listeners?.iterator()?.forEach { it.onComplete(file) }
                                    removeActiveRequest(key)
                                }

                                // The status is stored on the tracked request so that callers who
                                // join later can be told the current state right away. The event
                                // is posted to the app-wide bus as well as to the listeners.
                                override fun onStateChanged(state: TransferStatus) {
                                    Events.getInstance().postAsync(
                                        FileTransferEvent(
                                            isDownload = true,
                                            status = state,
                                            file = file
                                        )
                                    )
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.debug,
                                        "file download state changed: $state"
                                    )
                                    val request = getActiveRequest(key)
                                    request?.status = state
                                    getActiveRequest(key)?.listeners?.iterator()
                                        ?.forEach { it.onStateChanged(state) }
                                }
                            })
                        // Only a positive id is recorded. With any other value nothing is tracked,
                        // and the wrapper's lookups by key find no request.
                        if (id > 0)
                            putActiveRequest(id, key, file, true, listener)
                    } else {
                        // The new listener first gets the state the request already reached, then
                        // joins to receive later updates.
                        listener.onStateChanged(request.status)
                        request.addListener(listener)
                    }
                }
            } else {
                // Not enough space: the caller fails at once with OutOfSpaceException and nothing
                // is queued or tracked.
                listener.onFailed(file, OutOfSpaceException())
            }
        }
    }

    /**
     * A missing ExternalKey_SO becomes the empty key. When the local copy is already complete,
     * onComplete runs synchronously on the caller's thread. Thumbnails are served only from local
     * storage and are never downloaded.
     */
    fun getAttachmentFile(
        attachment: DAOObject,
        thumbnail: Boolean = false,
        listener: ITransferListener
    ) {
        val key: String = attachment.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        val file = localStorage.getAttachmentFile(key)
        if (isFileExist(attachment)) {
            LogManager.getLogManager()
                .WriteLog(TAG, LogLevel.debug, "get attachment file from local storage")
            listener.onComplete(file)
        } else {
            if (thumbnail) {
                LogManager.getLogManager().WriteLog(
                    TAG,
                    LogLevel.debug,
                    "File not exist in local storage, and this a thumbnail request, return error to listener"
                )
                listener.onFailed(file, Exception("Get thumbnail from online is not supported"))
            } else {
                LogManager.getLogManager().WriteLog(
                    TAG,
                    LogLevel.debug,
                    "File not exist in local storage, call download method"
                )
                download(key, file, listener, attachment)
            }
        }
    }

    /**
     * A complete local file reports COMPLETED for downloads. For uploads it reports the tracked
     * request's status, which completed uploads keep. Otherwise the result is the tracked status,
     * or UNKNOWN when nothing is tracked for the key.
     */
    fun getAttachmentTransferState(daoObject: DAOObject, isDownload: Boolean): TransferStatus {
        val key: String = daoObject.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        val file = localStorage.getAttachmentFile(key)
        if (isFileExist(daoObject)) {
            LogManager.getLogManager()
                .WriteLog(TAG, LogLevel.debug, "get attachment file from local storage")
            return if (isDownload) {
                TransferStatus.COMPLETED
            } else {
                getActiveRequest(key)?.status ?: TransferStatus.UNKNOWN
            }
        } else {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.debug,
                "File not exist in local storage, call download method"
            )
            return getActiveRequest(key)?.status ?: TransferStatus.UNKNOWN
        }
    }

    /**
     * A file counts as complete when its length reaches the expected size. With FileSize missing
     * the expected size is 0, so any existing file, even an empty one, counts as complete.
     */
    fun isFileExist(attachment: DAOObject): Boolean {
        val key: String = attachment.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        val file = localStorage.getAttachmentFile(key)
        // FileSize must be stored as an Int. Null falls back to 0, while a value of another type
        // makes the as-cast throw ClassCastException.
        val fileSize = attachment.GetPropertyValue("FileSize") as Int? ?: 0
        return (file.exists() && file.length() >= fileSize)
    }

    /**
     * True only for a local file shorter than FileSize, for example 3000 bytes of 5000. With
     * FileSize 0 this is never true.
     */
    fun isFilePartlyExist(attachment: DAOObject): Boolean {
        val key: String = attachment.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        val file = localStorage.getAttachmentFile(key)
        val fileSize = attachment.GetPropertyValue("FileSize") as Int? ?: 0
        return (file.exists() && file.length() < fileSize)
    }

    /**
     * Resolves the attachment's ExternalKey_SO, where a missing key becomes "", and deletes by
     * that key.
     */
    fun deleteAttachmentFile(attachment: DAOObject, callback: ICallback<*>?) {
        val key: String = attachment.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        deleteAttachmentFile(key, callback)
    }

    /**
     * The callback reports only the local deletion. The search for an active request and the
     * provider cancel that follows run whether the deletion succeeded or not.
     */
    private fun deleteAttachmentFile(fileName: String, callback: ICallback<*>?) {
        val result = localStorage.deleteAttachmentFile(fileName)
        if (result) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.debug,
                "Delete attachment file succeeded"
            )
            callback?.onSuccess(null)
        } else {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.error,
                "Delete attachment file failed"
            )
            // Any false result from local storage is reported as FileNotFoundException.
            callback?.onError(FileNotFoundException())
        }
        LogManager.getLogManager().WriteLog(
            TAG,
            LogLevel.debug,
            "Search for active request by file name: $fileName"
        )
        val request = activesRequests.firstOrNull { it.key == fileName }
        if (request != null) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.debug,
                "Search for active request by file name: $fileName succeeded, ask from the onlineStorageProvider to cancel this upload"
            )
            // The provider receives the id and file recorded when the transfer started.
            onlineStorageProvider.cancelUpload(request.id, request.file)
        } else {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.debug,
                "Search for active request by file name: $fileName failed"
            )
        }
    }

    /**
     * Each attachment is deleted without a callback, so per-item failures only reach the log. The
     * overall callback always reports success.
     */
    fun deleteAttachmentFiles(attachments: DAOArray, callback: ICallback<*>?) {
        for (attachment in attachments)
            deleteAttachmentFile(attachment, null)
        callback?.onSuccess(null)
    }

    /**
     * Checks run in order and stop at the first rejection, which sends one analytics event with
     * the reason. For example, "report.PDF" passes the extension check and is then tested for
     * space using its length in bytes.
     */
    fun isFileApprovedBlockListAndSize(file: File): Boolean {
        var isApproved = true
        if (UPLOAD_BLOCK_LIST.contains(file.extension.toLowerCase())) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.error,
                "Upload file type not approved"
            )
            sendAnalyticsAttachmentActions(
                ANALYTICS_OPERATION_UPLOAD_FILE,
                file.extension,
                "File type not approved blocklist"
            )
            isApproved = false
        } else {
            // A file that does not exist has length 0, so it reaches this check with a size of
            // zero.
            if (!localStorage.hasAvailableStorage(file.length())) {
                LogManager.getLogManager().WriteLog(
                    TAG,
                    LogLevel.info,
                    "not enough space available"
                )
                sendAnalyticsAttachmentActions(
                    ANALYTICS_OPERATION_UPLOAD_FILE,
                    file.extension,
                    "Fail. Not enough space available"
                )
                isApproved = false
            }
        }
        return isApproved
    }

    /**
     * Integer division truncates. FileSize 1500 gives 1, any size below 1024 gives 0, and a
     * missing FileSize gives 0.
     */
    fun getFileSizeInKB(attachment: DAOObject): Long {
        val sizeFileInBytes = attachment.GetPropertyValue("FileSize") as Int? ?: 0
        return sizeFileInBytes.toLong() / 1024
    }

    /**
     * Also truncating. A missing file has length 0 and yields 0.
     */
    fun getFileSizeInKB(file: File): Long {
        return file.length() / 1024
    }

    /**
     * InputStream.available() is an estimate of the bytes readable without blocking, so the result
     * depends on what the stream reports. -1 signals FileNotFoundException, and other exceptions,
     * such as the one from a null stream, propagate.
     */
    fun getFileSizeInKB(uri: Uri): Int {
        return try {
            val parcelFileDescriptor =
                ClickMobileApplication.getAppContext().contentResolver.openInputStream(uri)
            parcelFileDescriptor!!.available() / 1024
        } catch (e: FileNotFoundException) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.error,
                e.message
            )
            -1
        }
    }

    /**
     * Returns the local path for the attachment's key without checking that the file exists.
     */
    fun getFile(attachment: DAOObject): File {
        val key: String = attachment.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        return localStorage.getAttachmentFile(key)
    }

    /**
     * The file derived from the record is used only when the call is parked during a refresh. The
     * transfer itself reads the local file for the key argument. When that file does not exist,
     * the call returns without any listener callback.
     */
    fun upload(key: String, daoObject: DAOObject, listener: ITransferListener) {
        val dao_key: String = daoObject.GetPropertyValue("ExternalKey_SO") as String? ?: ""
        val file = localStorage.getAttachmentFile(dao_key)

        // Started before the lock. The same id is read and deleted by whichever of onComplete or
        // onFailed fires, so the duration reported covers any wait for the lock.
        val mMetricId = Metrics.getInstance().start("Data loading", "Upload File")
        synchronized(this) {
            // Uploads skip the storage check that downloads make and go straight to the refresh
            // gate.
            if (isTokenRefreshing) {
                putRefreshToken(key, file, false, listener)
            } else {
                var request = getActiveRequest(key)
                if (request == null) {
                    val srcFile = localStorage.getAttachmentFile(key)
                    if (srcFile.exists()) {
                        val id: Int =
                            onlineStorageProvider.upload(key, srcFile, object : ITransferListener {
                                override fun onProgressUpdate(percent: Float) {
                                    listener.onProgressUpdate(percent)

                                }

                                override fun onFailed(file: File, exception: Exception) {
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.error,
                                        "file upload failed, error: " + exception.message,
                                        exception.stackTrace
                                    )
                                    // Same ordering as in download: the request is looked up
                                    // before it is removed, so its listeners hear of the failure.
                                    val request = getActiveRequest(key)
                                    removeActiveRequest(key)
                                    if (exception is InvalidTokenException) {
                                        putRefreshToken(key, file, false, listener)
                                        renewToken()
                                    } else {
                                        request?.listeners?.iterator()
                                            ?.forEach { it.onFailed(file, exception) }
                                    }
                                    // The size reported to analytics is the file length in whole
                                    // kilobytes.
                                    val fileSize = getFileSizeInKB(file)
                                    val loadDuration =
                                        Metrics.getInstance().getDurationAndDelete(mMetricId)
                                    sendAnalyticsAttachmentActions(
                                        ANALYTICS_OPERATION_UPLOAD_FILE,
                                        file.getExtension(),
                                        "Upload Failed",
                                        fileSize.toDouble(),
                                        loadDuration
                                    )
                                }

                                override fun onComplete(file: File) {
                                    // The request stays, COMPLETED, so the row shows the file as
                                    // uploaded.
                                    getActiveRequest(key)?.listeners?.iterator()
                                        ?.forEach { it.onComplete(file) }
                                    val fileSize = getFileSizeInKB(file)
                                    val loadDuration =
                                        Metrics.getInstance().getDurationAndDelete(mMetricId)
                                    sendAnalyticsAttachmentActions(
                                        ANALYTICS_OPERATION_UPLOAD_FILE,
                                        file.getExtension(),
                                        "Upload Successful",
                                        fileSize.toDouble(),
                                        loadDuration
                                    )
                                }

                                // The event carries the source file, not the file passed to the
                                // callback.
                                override fun onStateChanged(state: TransferStatus) {
                                    Events.getInstance().postAsync(
                                        FileTransferEvent(
                                            isDownload = false,
                                            status = state,
                                            file = srcFile,
                                        )
                                    )
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.debug,
                                        "file download state changed: \$state"
                                    )
                                    val request = getActiveRequest(key)
                                    request?.status = state
                                    getActiveRequest(key)?.listeners?.iterator()
                                        ?.forEach { it.onStateChanged(state) }
                                }
                            })
                        // Only a positive id is tracked. The wrapper's fan-out to listeners needs
                        // that tracked request.
                        if (id > 0)
                            putActiveRequest(id, key, srcFile, false, listener)
                    }
                } else {
                    // Joining an upload already in progress: the caller first gets the current
                    // status and then later updates.
                    listener.onStateChanged(request.status)
                    request.addListener(listener)
                }
            }
        }
    }

    /**
     * The file argument is used only when the call is parked during a refresh, which is how
     * replays from the queue arrive here. The transfer reads the local file resolved from the key.
     */
    fun upload(key: String, file: File, listener: ITransferListener) {
        val mMetricId = Metrics.getInstance().start("Data loading", "Upload File")
        synchronized(this) {
            if (isTokenRefreshing) {
                putRefreshToken(key, file, false, listener)
            } else {
                var request = getActiveRequest(key)
                if (request == null) {
                    val srcFile = localStorage.getAttachmentFile(key)
                    if (srcFile.exists()) {
                        val id: Int =
                            onlineStorageProvider.upload(key, srcFile, object : ITransferListener {
                                override fun onProgressUpdate(percent: Float) {
                                    listener.onProgressUpdate(percent)
                                }

                                override fun onFailed(file: File, exception: Exception) {
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.error,
                                        "file upload failed, error: " + exception.message,
                                        exception.stackTrace
                                    )
                                    val request = getActiveRequest(key)
                                    removeActiveRequest(key)
                                    if (exception is InvalidTokenException) {
                                        putRefreshToken(key, file, false, listener)
                                        renewToken()
                                    } else {
                                        request?.listeners?.iterator()
                                            ?.forEach { it.onFailed(file, exception) }
                                    }
                                    val fileSize = getFileSizeInKB(file)
                                    val loadDuration =
                                        Metrics.getInstance().getDurationAndDelete(mMetricId)
                                    sendAnalyticsAttachmentActions(
                                        ANALYTICS_OPERATION_UPLOAD_FILE,
                                        file.getExtension(),
                                        "Upload Failed",
                                        fileSize.toDouble(),
                                        loadDuration
                                    )
                                }

                                override fun onComplete(file: File) {
                                    // The request stays, COMPLETED, so the row shows the file as
                                    // uploaded.
                                    getActiveRequest(key)?.listeners?.iterator()
                                        ?.forEach { it.onComplete(file) }
                                    val fileSize = getFileSizeInKB(file)
                                    val loadDuration =
                                        Metrics.getInstance().getDurationAndDelete(mMetricId)
                                    sendAnalyticsAttachmentActions(
                                        ANALYTICS_OPERATION_UPLOAD_FILE,
                                        file.getExtension(),
                                        "Upload Successful",
                                        fileSize.toDouble(),
                                        loadDuration
                                    )
                                }

                                override fun onStateChanged(state: TransferStatus) {
                                    Events.getInstance().postAsync(
                                        FileTransferEvent(
                                            isDownload = false,
                                            status = state,
                                            file = srcFile,
                                        )
                                    )
                                    LogManager.getLogManager().WriteLog(
                                        TAG,
                                        LogLevel.debug,
                                        "file download state changed: \$state"
                                    )
                                    val request = getActiveRequest(key)
                                    request?.status = state
                                    getActiveRequest(key)?.listeners?.iterator()
                                        ?.forEach { it.onStateChanged(state) }
                                }
                            })
                        if (id > 0)
                            putActiveRequest(id, key, srcFile, false, listener)
                    }
                } else {
                    listener.onStateChanged(request.status)
                    request.addListener(listener)
                }
            }
        }
    }


    /**
     * Returns null on any copy failure after logging it, so callers must check the result.
     */
    fun copyToAttachment(file: File, attachment: DAOObject): File? {
        var newFile: File? = null
        try {
            newFile = localStorage.copyToAttachmentDir(file, attachment)
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogLevel.error,
                "copy src file: " + file.absolutePath + " to app attachments dir failed: " + e
            )
        }
        return newFile
    }

    /**
     * Asks the provider to resume its pending uploads. An InvalidTokenException starts a renewal,
     * and a successful renewal calls this method again. A second token failure within the throttle
     * window therefore ends in a refused renewal, so the cycle stops.
     */
    fun resumeAllUploads() {
        onlineStorageProvider.resumeAllUploads(object : ICallback<Any> {
            override fun onError(error: Exception?) {
                if (error is InvalidTokenException)
                    renewToken()
            }

            override fun onSuccess(result: Any?) {
            }
        })
    }

    /**
     * Delegates to local storage. The path and naming of the new file are decided there.
     */
    fun createNewCameraImageFile(): File {
        return localStorage.createNewCameraImageFile()
    }

    fun deleteCameraFile(name: String): Boolean {
        return localStorage.deleteCameraFile(name)
    }

    /**
     * May throw IOException from local storage, which is declared for Java callers.
     */
    @Throws(IOException::class)
    fun createTempFile(name: String): File? {
        return localStorage.createTempFile(name)
    }

    /**
     * Returns local storage's result, where false means nothing was deleted.
     */
    fun deleteTempFile(name: String): Boolean {
        return localStorage.deleteTempFile(name)
    }

    /**
     * Builds nested bundles: "Strings" holds the method, type and status, and "Numeric" holds the
     * size and duration. Null arguments are simply left out, so a rejection event carries no
     * numeric values.
     */
    fun sendAnalyticsAttachmentActions(
        attachmentMethod: String,
        fileType: String? = null,
        fileStatus: String? = null,
        fileSize: Double? = null,
        loadDuration: Double? = null,
    ) {
        val dimensionBundle = Bundle()
        val stringBundle = Bundle()
        stringBundle.putString(ANALYTICS_PROPERTY_ATTACHMENT_METHOD, attachmentMethod)
        if (fileType != null)
            stringBundle.putString(ANALYTICS_PROPERTY_FILE_TYPE, fileType)
        if (fileStatus != null)
            stringBundle.putString(ANALYTICS_PROPERTY_FILE_STATUS, fileStatus)
        dimensionBundle.putBundle("Strings", stringBundle)

        val customsBundle = Bundle()
        if (fileSize != null)
            customsBundle.putDouble(ANALYTICS_PROPERTY_FILE_SIZE, fileSize)
        if (loadDuration != null) {
            customsBundle.putDouble(ANALYTICS_PROPERTY_LOAD_DURATION, loadDuration)
        }
        dimensionBundle.putBundle("Numeric", customsBundle)

        val contentBundle = Bundle()
        val currencyBundle = Bundle()
        // Sent with an empty name, an empty leading bundle, and empty currency and content
        // bundles. Only the dimension bundle carries data.
        Analytics.send(
            ANALYTICS_EVENT_ATTACHMENT_ACTION,
            "",
            Bundle(),
            dimensionBundle,
            currencyBundle,
            contentBundle
        )
    }

    fun saveAttachmentFile(file: File, callback: ICallback<*>) {
    }

    fun saveAttachmentFiles(file: Array<File>, callback: ICallback<*>) {
    }


    /*-------------Actions-------------*/
    // tags
    const val ANALYTICS_EVENT_ATTACHMENT_ACTION = "Attachments Action"

    /**
     * Keys inside the "Strings" sub-bundle built by sendAnalyticsAttachmentActions.
     */
    const val ANALYTICS_PROPERTY_ATTACHMENT_METHOD = "Attachment Method"
    const val ANALYTICS_PROPERTY_FILE_TYPE = "File Type"
    const val ANALYTICS_PROPERTY_FILE_STATUS = "File Status"

    /**
     * Keys inside the "Numeric" sub-bundle. The size is in kilobytes, and the duration is the
     * value read from Metrics.
     */
    const val ANALYTICS_PROPERTY_FILE_SIZE = "File Size"
    const val ANALYTICS_PROPERTY_LOAD_DURATION = "Duration"

    // other
    const val ANALYTICS_OPERATION_UPLOAD_FILE = "Upload"
    /**
     * Values used for the "Attachment Method" key.
     */
    const val ANALYTICS_OPERATION_DOWNLOAD_FILE = "Download"
}
