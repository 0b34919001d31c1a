/*
 * Provides top-level helpers that launch outside activities, turn content and document Uris into
 * local file paths, wire notification actions and a countdown, compare dates and suspend on Play
 * Services tasks. Most launchers build an Intent, ask the package manager whether any activity
 * resolves it, and start it only then, reporting the outcome through an optional ICallback. Uri
 * resolution runs from resolvePath into getDataColumn, which reads the _data column, and falls
 * back to saveFileIntoExternalStorageByUri, which copies the stream into a temp file named by
 * getFileName. The countdown shares one notification builder and id among a CountDownTimer, a
 * dismiss receiver registered with Events, and a delete intent.
 */
package com.soldenix.clickmobile.marsupials

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Patterns
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NotificationDismissedEvent
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.LocalStorage
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushPerformer
import com.soldenix.clickmobile.marsupials.Notifications.NotificationDismissReceiver
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private const val APP_MARKET_URI = "http://play.google.com/store/apps/details?id="
const val TAG = "Extensions"
/**
 * 8 * 1024 * 1024 = 8,388,608 bytes, the chunk size of the copy loop in
 * saveFileIntoExternalStorageByUri, allocated anew on each call.
 */
const val BUFFER_SIZE = 8 * 1024 * 1024
/**
 * A local part of letters, digits and ._%+- followed by @ and a run of letters, digits, dot,
 * underscore or hyphen; no top-level domain is required, so "a@b" matches.
 */
const val USER_NAME_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9._-]+"
/**
 * Entries are lower case, so getExtensionIcon and isImage lowercase the extension before looking
 * it up.
 */
val EXT_TXT = arrayOf("pdf", "txt", "tiff", "doc", "docx")
val EXT_IMAGES = arrayOf("jpg", "jpeg", "png", "bmp", "img")
val EXT_PPT = arrayOf("ppt", "pptx")

fun String.validateUserName(): Boolean {
    return Pattern.matches(USER_NAME_REGEX, this)
}

fun String.specialCharactersEscaping(): String {
    // The hyphen sits last in the class, so it is literal; "{ab-cd}" becomes "_ab_cd_".
    return replace(Regex("[{}-]"), "_")
}

fun String.trimSpaces(): String {
    // Strips only space characters from both ends; tabs and newlines stay, unlike String.trim().
    return trim(' ')
}

/**
 * Opens the given url if any activity can handle it.
 */
fun Activity.startUrlIntent(url: String) {

    // Trimming keeps surrounding whitespace out of the parsed Uri; when no activity resolves the
    // intent, nothing happens and nothing is reported.
    Uri.parse(url.trim()).let { uri ->
        Intent(Intent.ACTION_VIEW, uri).let { intent ->
            // check whether the app has any activity or not for the given intent
            intent.resolveActivity(packageManager)?.let {
                startActivity(intent)
            }
        }
    }
}

/**
 * Create intent for a specific file
 */
fun Context.createIntent(file: File, displayName: String, callback: ICallback<*>? = null) {
    try {
        Intent(Intent.ACTION_VIEW).let { intent ->

            intent.type = file.extension
            // The authority is packageName plus ".fileprovider"; for a file outside the provider's
            // configured paths getUriForFile throws, and the catch below hands that to the
            // callback.
            intent.data = FileProvider.getUriForFile(this,
                    this.packageName + ".fileprovider",
                    file)
            // Grants the chosen app read access to the content Uri; plain assignment replaces any
            // flags already set.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            // check whether the extension has any activity or not for the given intent
            intent.resolveActivity(packageManager)?.let {
                Intent.createChooser(
                        intent,
                        String.format(this.getString(R.string.files_intent_chooser_title), displayName)
                ).let {
                    // onSuccess runs before startActivity, so it signals that a handler exists,
                    // not that the file was opened.
                    callback?.onSuccess(null)
                    startActivity(it)
                }
            } ?: run {
                callback?.onError(ActivityNotFoundException())
            }
        }
    } catch (e: Exception) {
        // Any exception from building the Uri or starting the chooser goes to the callback; with
        // no callback it is dropped.
        callback?.onError(e)
    }
}

/**
 * Create intent for the file chooser
 * Including camera and video capture
 */
fun Fragment.createFileChooserIntent(newCameraFile: File) {
    // The last intent added becomes the chooser's main intent and every earlier one goes into
    // EXTRA_INITIAL_INTENTS.
    val allIntents = ArrayList<Intent>()
    val packageManager = this.activity?.packageManager

    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // One capture intent per camera app, each pinned to that app's component, so each camera shows
    // as its own chooser entry.
    val cameraActivities = packageManager?.queryIntentActivities(captureIntent, 0)
    // Null when the fragment has no context, in which case EXTRA_OUTPUT is put with a null value.
    val pictureCaptureURI =
        context?.let { FileProvider.getUriForFile(it, "com.soldenix.clickmobile.marsupials.fileprovider", newCameraFile) }
    cameraActivities?.forEach { resolveInfo ->
        val intent = Intent(captureIntent).apply {
            component = ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
            setPackage(resolveInfo.activityInfo.packageName)
            // Camera apps write the full-size picture to this Uri, so newCameraFile receives the
            // photo.
            putExtra(MediaStore.EXTRA_OUTPUT, pictureCaptureURI)
        }
        allIntents.add(intent)
    }
    // Add video capture
    allIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
    //add PDF
    allIntents.add(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/pdf"
    })

    allIntents.add(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
    })

    val mainIntent = allIntents[allIntents.size - 1]
    allIntents.remove(mainIntent)
    val chooserIntent = Intent.createChooser(mainIntent, "Select source")
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())
    // The outcome comes back to this fragment's onActivityResult under request code 111.
    startActivityForResult(chooserIntent, 111)
}

/**
 * Create intent for the market place with the given file extension
 */
fun Context.createMarketIntent(file: File) {
    // Searches the market scheme by extension first, then the web store search; "report.docx"
    // searches "docx", and if neither resolves the method returns without acting.
    Intent(Intent.ACTION_VIEW).let { intent ->
        intent.data = Uri.parse("market://search?q=${file.extension}")
        // check whether the market place has any app with the given extension
        if (intent.resolveActivity(packageManager) == null) {
            intent.data = Uri.parse("http://play.google.com/store/search?q=${file.extension}")
            // check whether any browser can open the web store search
            if (intent.resolveActivity(packageManager) == null) {
                return
            }
        }
        startActivity(intent)
    }
}

/**
 * Create an intent for the user auto sync settings
 */
fun Context.createAutoSuncSettingsIntent() {
    Intent(Settings.ACTION_SYNC_SETTINGS).let { intent ->
        // check whether it has any activity or not for the given intent
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }
}

/**
 * Open this app's page in Play Store. Returns false if it can't be opened
 */
fun Activity.goToAppPageInPlayStore(): Boolean {
    // Stays true only when an activity resolves the store intent; otherwise the failure is logged
    // and false is returned.
    var status = true

    Intent(Intent.ACTION_VIEW).let { intent ->
        // check whether it has any activity or not for the given intent
        intent.data = Uri.parse(APP_MARKET_URI + packageName)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            LogManager.getLogManager().WriteLog(this.javaClass.simpleName, LogManager.LogLevel.error,
                "goToAppPageInPlayStore failed, play store not found")
            status = false
        }
    }

    return status
}

fun File.getExtension(): String {
    // Text after the last dot of the name, so "a.tar.gz" gives "gz".
    return this.extension
}

fun File.getExtensionIcon(): Int {
    // Lowercasing lets "slides.PPTX" match as "pptx" and get the ppt icon; the text list is
    // checked first, then images, then slides.
    val ext = this.extension.toLowerCase()

    return when {
        EXT_TXT.contains(ext) -> R.drawable.doc
        EXT_IMAGES.contains(ext) -> R.drawable.pic
        EXT_PPT.contains(ext) -> R.drawable.ppt
        else -> R.drawable.ic_file_default
    }
}

/**
 * "scan.PNG" is true after lowercasing; "clip.mp4" is false.
 */
fun File.isImage() = this.extension.toLowerCase() in EXT_IMAGES

/**
 * Maps a picked Uri to a path: document Uris are dispatched by provider authority, plain content
 * Uris are copied into a temp file, and file Uris give their path directly; uri must be non-null.
 */
fun File.resolvePath(context: Context, uri: Uri?): String? {

    // DocumentProvider
    LogManager.getLogManager().WriteLog("DOCUMENT", LogManager.LogLevel.info, uri.toString())
    if (DocumentsContract.isDocumentUri(context, uri)) {
        if (isExternalStorageDocument(uri!!)) {

            val docId = DocumentsContract.getDocumentId(uri)
            // A document id such as "primary:Download/a.pdf" splits into type "primary" and the
            // relative path "Download/a.pdf".
            val split = docId.split((":").toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            val type = split[0]

            // Only the primary volume maps to a path; other volumes leave the chain and reach the
            // final return null.
            if ("primary".equals(type, ignoreCase = true)) {
                return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            }
        }
        // DownloadsProvider, and any other document from Android 10 on
        else if (isDownloadsDocument(uri) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            val id = DocumentsContract.getDocumentId(uri)

            // A "raw:" id carries an absolute path; "raw:/storage/emulated/0/Download/x.pdf"
            // yields everything after the first four characters.
            if (id != null && id.startsWith("raw:")) {
                return id.substring(4)
            }

            // Below Android 10 the numeric id is appended to the public downloads Uri; a
            // non-numeric id makes Long.valueOf throw, outside the try below.
            val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri
            } else {
                ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    java.lang.Long.valueOf(id)
                )
            }
            // A failed or empty _data lookup is logged and falls through to copying the content.
            try {
                val path = getDataColumn(context, contentUri, null, null)
                if (path != null) {
                    return path
                }
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error in uploading file", e.stackTrace, e)
            }

            //save file to app cache folder
            //create copy in our directory
            var file : File? = null
            try {
                // The copy reads the original document Uri, not contentUri.
                file = saveFileIntoExternalStorageByUri(uri)
            }catch (e : Exception)
            {
                e.printStackTrace()
            }
            return file?.absolutePath
        } else if (isMediaDocument(uri)) {

            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split((":").toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            // A media id such as "image:42" gives type "image" and row id "42", queried as _id=?
            // against the images collection.
            val type = split[0]
            LogManager.getLogManager().WriteLog("DOCTYPE", LogManager.LogLevel.info, type)

            var contentUri: Uri? = null
            when (type) {
                "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                "document" -> contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }

            val selection = "_id=?"
            val selectionArgs = arrayOf(split[1])

            LogManager.getLogManager().WriteLog("DOCUMENT2", LogManager.LogLevel.info, uri.toString())
            LogManager.getLogManager().WriteLog("CONTENTURI", LogManager.LogLevel.info, "${contentUri} AND $selection AND $selectionArgs")

            // Unlike the downloads branch, exceptions here propagate and there is no copy
            // fallback.
            return getDataColumn(context, contentUri, selection, selectionArgs)
        } else {
            //create copy in our directory
            var file : File? = null
            try {
                // Other document providers, below Android 10 only, get a private copy.
                file = saveFileIntoExternalStorageByUri(uri)
            }catch (e : Exception)
            {
                e.printStackTrace()
            }
            return file?.absolutePath
        }
    } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
        //create copy in our directory
        var file : File? = null
        try {
          // Content Uris not backed by a document provider are always copied.
          file = saveFileIntoExternalStorageByUri(uri)
        }catch (e : Exception)
        {
            e.printStackTrace()
        }
        return file?.absolutePath
    }
    // File
    else if ("file".equals(uri.scheme, ignoreCase = true)) {
        // File Uris already carry a filesystem path.
        return uri.path
    }

    // Any other scheme yields null.
    return null
}

/**
 * Queries all columns with the given selection and returns the _data value of the first row;
 * returns null when there is no cursor or no row, throws when the provider lacks _data, and closes
 * the cursor on every path through finally.
 */
fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                  selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val column = "_data"
    LogManager.getLogManager().WriteLog("DOCUMENT3", LogManager.LogLevel.info, uri.toString())
    try {
        cursor = context.contentResolver.query(uri!!, null, selection, selectionArgs,
            null)
        if (cursor != null && cursor.moveToFirst()) {
            val column_index = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(column_index)
        }
    } finally {
        cursor?.close()
    }
    return null
}

/**
 * @param uri
 * The Uri to check.
 * @return Whether the Uri authority is ExternalStorageProvider.
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.getAuthority()
}

/**
 * @param uri
 * The Uri to check.
 * @return Whether the Uri authority is DownloadsProvider.
 */
fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.getAuthority()
}

/**
 * @param uri
 * The Uri to check.
 * @return Whether the Uri authority is MediaProvider.
 */
fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.getAuthority()
}

@Throws(Exception::class)
fun saveFileIntoExternalStorageByUri(uri: Uri): File? {
    // Copies the Uri's content into a temp file from FilesGateway named by getFileName; returns
    // null when the stream can't be opened, space runs short, or the copy throws, which is logged.
    val context = ClickMobileApplication.getAppContext()
    val inputStream = context.contentResolver.openInputStream(uri) // use context to acess resolver
    inputStream?.let {

        // available() supplies the size figure passed to the storage check and the warning.
        val file_size = inputStream.available()
        val displayName = getFileName(uri)

        if (LocalStorage().hasAvailableStorage(file_size.toLong())) {
            try {
                //copy file to cache directory
                val newFile = FilesGateway.createTempFile(displayName!!)
                val bufferedInputStream = BufferedInputStream(inputStream)
                // false opens the temp file for overwrite, not append.
                val bufferedOutputStream = BufferedOutputStream(FileOutputStream(newFile, false))
                val data = ByteArray(BUFFER_SIZE)

                // Copies up to 8 MiB per read until read returns -1 at end of stream.
                var bytesRead = bufferedInputStream.read(data)
                while (bytesRead != -1) {
                    bufferedOutputStream.write(data, 0, bytesRead)
                    bytesRead = bufferedInputStream.read(data)
                }

                // Flushing before close pushes the last buffered bytes into the file; closing the
                // buffered input also closes the content stream.
                bufferedOutputStream.flush()
                bufferedOutputStream.close()
                bufferedInputStream.close()

                return newFile
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                    "error in saveFileIntoExternalStorageByUri for uri $uri", e.stackTrace, e)
            }
        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning,
                "insufficient space to copy $uri, file size ${file_size /1024/1024} ")
            Toast.makeText(ClickMobileApplication.getAppContext(), R.string.Upload_failed_out_of_space,
                Toast.LENGTH_LONG).show()
        }
    }
    return null
}

/**
 * Prefers the provider's DISPLAY_NAME, then the last segment of the _data column, then the last
 * segment of the Uri path.
 */
fun getFileName(uri: Uri): String? {
    var result: String? = null
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        val context = ClickMobileApplication.getAppContext()
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.let {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        ?.let { File(it).name }
                        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                    if(result == null){
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                        result = result?.let { File(it).name }
                    }
                }
            } finally {
                cursor.close()
            }
        }
    }
    if (result == null) {
        // A path such as "/document/123" reduces to "123".
        result = uri.path
        val cut = result!!.lastIndexOf('/')
        if (cut != -1) {
            result = result!!.substring(cut + 1)
        }
    }
    return result
}

/**
 * Creates intent for phone dialer
 */
fun createPhoneDialerIntent(context: Context, phoneNumber: String, callback: ICallback<*>? = null) {
    // Numbers that fail isGlobalPhoneNumber return without any callback.
    if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
        var uri = Uri.parse("tel:${phoneNumber}")
        var intent = Intent(Intent.ACTION_DIAL, uri)
        //check if exist any application which can handle this intent
        intent.resolveActivity(context.packageManager) ?: run {
            callback?.onError(ActivityNotFoundException())
            return
        }
        // Needed because context may not be an Activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        callback?.onSuccess(null)
    }
}

/** Create SMS Intent */
fun callSMSIntent(context: Context, phoneNumber : String , message : String , callback: ICallback<*>? = null)
{
  if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
      var uri = Uri.parse("sms:${phoneNumber}")
      val intent = Intent(Intent.ACTION_VIEW,uri)
      //check if exist any application which can handle this intent
      intent.resolveActivity(context.packageManager) ?: run {
          callback?.onError(ActivityNotFoundException())
          return
      }
      // SMS apps read "sms_body" to prefill the message text.
      intent.putExtra("sms_body", message)
      context.startActivity(intent)
      callback?.onSuccess(null)
  }
}

/**Create Email Intent */
fun callEmailIntent(context: Context, emailTo : String ,subject : String ,body : String ,callback: ICallback<*>? = null)
{
    // Empty or malformed addresses return silently, without a callback.
    if (TextUtils.isEmpty(emailTo) || !Patterns.EMAIL_ADDRESS.matcher(emailTo).matches()) return
    val uri = Uri.parse("mailto:$emailTo")
    var intent = Intent(Intent.ACTION_VIEW,uri)
    //check if exist any application which can handle this intent
    intent.resolveActivity(context.packageManager) ?: run {
        callback?.onError(ActivityNotFoundException())
        return
    }
    intent.putExtra(Intent.EXTRA_SUBJECT,subject)
    intent.putExtra(Intent.EXTRA_TEXT,body)
    context.startActivity(intent)
    callback?.onSuccess(null)

}

/**Create Navigation Intent */
fun callNavigationIntent(context: Context, location: LocationUnit, callback: ICallback<*>? = null)
{
    // Coordinates go in the geo query, so lat 32.1 and lng 34.8 produce "geo:0,0?q=32.1,34.8".
    val uri = Uri.parse("geo:0,0?q=${location.latitude},${location.longitude}")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.resolveActivity(context.packageManager) ?: run{
        callback?.onError(ActivityNotFoundException())
        return
    }
    context.startActivity(intent)
    callback?.onSuccess(null)
}

/**
 *  Extension methods for NotificationCompat.Builder
 */
fun NotificationCompat.Builder.addAction(actionText: String, localPushAction: LocalPushAction, performer: LocalPushPerformer) {
    // Icon 0 means no icon; PendingIntents match by request code and the Intent's action, data,
    // type, component and categories, not extras, so with FLAG_UPDATE_CURRENT a later action on
    // the same notification id whose Intent matches in those fields replaces the earlier extras.
    ClickMobileApplication.getAppContext().let { context ->
        addAction(0, actionText, PendingIntent.getBroadcast(context, localPushAction.notificationId, localPushAction.toIntent(context, performer::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    }
}

fun NotificationCompat.Builder.addAction(localPushAction: LocalPushAction, performer: LocalPushPerformer){
    // Same as the overload above, but the label is read from the string resource in
    // localPushAction.name.
    ClickMobileApplication.getAppContext().let { context ->
            addAction(0, context.getString(localPushAction.name), PendingIntent.getBroadcast(context, localPushAction.notificationId,
                    localPushAction.toIntent(context, performer::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    }
}

/**
 * Shows a progress bar draining one step per second and reposts the notification each tick; at the
 * end it zeroes the bar, stops listening for dismissal and runs doAfter, while dismissing the
 * notification first cancels the timer.
 */
fun NotificationCompat.Builder.addDownCounter(notificationId: Int, seconds: Int, doAfter: () -> Unit) {
    ClickMobileApplication.getAppContext().let { context ->
        val millisInFuture = TimeUnit.SECONDS.toMillis(seconds.toLong())
        val interval = TimeUnit.SECONDS.toMillis(1L)

       //set progress
        setProgress(seconds, seconds, false)

        // timer start
        val counter = object : CountDownTimer(millisInFuture, interval) {

            // Once set, updateNotification stops reposting, so a dismissed notification is not
            // posted again.
            var isCancelled = false

            private fun cancelCounter() {
                isCancelled = true
                cancel()
            }

            val dismissReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    // Events for other notification ids are ignored; on a match the receiver
                    // cancels the timer and unregisters itself.
                    if (NotificationDismissedEvent(intent).id == notificationId) {
                        cancelCounter()
                        Events.getInstance().unregister(this)
                    }
                }
            }

            // CountDownTimer skips onFinish after cancel, so doAfter runs only when the countdown
            // completes.
            override fun onFinish() {
                this@addDownCounter.setProgress(seconds, 0, false)
                updateNotification()
                Events.getInstance().unregister(dismissReceiver)
                doAfter()
            }

            override fun onTick(millisUntilFinished: Long) {
                // toSeconds truncates, so 29,400 ms remaining shows as 29.
                this@addDownCounter.setProgress(seconds, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt(), false)
                updateNotification()
            }

            private fun updateNotification() {
                if (!isCancelled) {
                    NotificationManagerCompat.from(context).notify(notificationId, this@addDownCounter.build())
                }
            }
        }
        // counter keeps its anonymous type, which exposes dismissReceiver for registration below.
        counter.start()

        // notification dismiss
        Events.getInstance().register(counter.dismissReceiver, "notificationDismissed")

        // notification dismiss service setting
        val intent = Intent(context, NotificationDismissReceiver::class.java).apply { putExtra("id", notificationId) }

        // The delete intent shares the request code notificationId and carries the id as the "id"
        // extra.
        setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
    }
}

fun Date.between(date1 : Date,date2 : Date): Boolean
{
  // Orders the bounds first, so argument order doesn't matter; the test is exclusive, so a date
  // equal to either bound gives false.
  val (startDate,endDate) = if(date1.before(date2)) Pair(date1,date2) else Pair(date2,date1)
   return this.after(startDate) && this.before(endDate)
}

fun Date.between(time1 : Long,time2 : Long): Boolean
{
    val (longStartDate,longEndDate) = if(time1 < time2) Pair(time1,time2) else Pair(time2,time1)
    // The same exclusive check on epoch millis: with bounds 100 and 200, 150 is true and 200 is
    // false.
    return this.time > longStartDate && this.time < longEndDate
}

/**
 * Suspends until the Task completes: success resumes with its result, failure throws its
 * exception, and cancellation cancels the waiting coroutine.
 */
suspend fun <T> Task<T>.await(): T {
    return awaitTask()
}

private suspend fun <T> Task<T>.awaitTask(): T {
    return suspendCancellableCoroutine { cont ->
        addOnSuccessListener {
            // on successful Task, resume with result
            cont.resume(it)
        }

        addOnFailureListener {
            // if Task fails, resume with exception
            cont.resumeWithException(it)
        }

        addOnCanceledListener {
            // Cancelling the continuation makes the suspended caller get a CancellationException.
            cont.cancel()
        }
    }
}
