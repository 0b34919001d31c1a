/*
 * Shows a form field's file attachments as a horizontal RecyclerView of cards and keeps two lists
 * in step by key: data, a JSON array of {"Key": ...} entries that is the field's value, and
 * daoArray, the loaded objects the adapter binds. setValue copies the JSON and loadDataFirstSync
 * fetches the objects in the background, while addItem, addItems and deleteItem edit both lists
 * and notify the adapter. Receivers registered in the constructor react to key replacement,
 * collection sync, file transfer, network, form save and property changes, mostly by rewriting
 * keys, reloading or rebinding rows; onDetachedFromWindow unregisters them and stops the image
 * thread. Each bind derives a row's transfer control from local file presence, the online URL and
 * the gateway's transfer state. One click listener and one long-click listener serve every row,
 * and each clickable view carries its adapter position as its tag.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent
import com.soldenix.clickmobile.marsupials.Events.Replacement
import com.soldenix.clickmobile.marsupials.getExtension
import com.soldenix.clickmobile.marsupials.getExtensionIcon
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metrics

import java.io.File
import java.util.ArrayList
import java.util.Locale

import kotlin.jvm.internal.Ref
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements IPropertyView<JSONArray>, so the form reads and writes the value as the data array of
 * key objects. The view's own enabled state and the FormField properties together decide what may
 * be added, opened and deleted.
 */
class AttachmentsView : LinearLayout , IPropertyView<JSONArray>
{
    /**
     * Receives add, delete and key-replacement callbacks. It is set to null on detach, and every
     * call uses ?., so later events reach no listener.
     */
    var listener : AttachmentsViewListener? = null
    /**
     * Loaded attachment objects in display order. Adapter positions index into this list, and the
     * item count is its size. addItems inserts at the front while addItem appends at the end, so
     * its order can differ from data.
     */
    var daoArray: DAOArray = DAOArray()
    /**
     * One JSONObject per attachment holding only an integer Key. Every lookup reads Key with
     * getInt, so an entry without it throws JSONException.
     */
    var data: JSONArray = JSONArray()
    /**
     * Handed to every thumbnail together with imagesHandler and mainThreadHandler.
     */
    private val imageProcessor: ImagesProcessor = ImagesProcessor()
    /**
     * Direction codes passed to animateFileTransfer, where both lead to the same animation
     * settings.
     */
    private val UPLOAD_DIRECTION = 1
    private val DOWNLOAD_DIRECTION = 2
    /**
     * Positions whose row shows the retry UI when the gateway reports an UNKNOWN transfer state.
     */
    var clickedPositions = ArrayList<Int>()
    var transferringList = ArrayList<Boolean>()
    private var propertyName = ""
    private var isMandatory : Boolean = false
    /**
     * Means no limit until the constructor copies the form field's limit. A file must be strictly
     * smaller than this value to be accepted.
     */
    var maxFileSizeInKB: Long = Long.MAX_VALUE
    /**
     * Allowed file extensions, compared case-insensitively. An empty array allows every file type.
     */
    var supportedFiles: Array<String> = arrayOf()
    /**
     * Gates downloading, and opening files that are not on the device. enabledChangedReceiver can
     * change it at runtime.
     */
    var enableDownload: Boolean = false
    var formFieldInstance: FormField
    var fm: FragmentManager? = null
    /**
     * The last count-limit warning shown. It is dismissed before a new one opens, so only one is
     * open at a time.
     */
    private var mWarningDialog: AlertDialog? = null
    /**
     * Maximum number of attachments. addNewAttachment refuses once daoArray holds this many or
     * more.
     */
    private var fileCountLimit : Int = Integer.MAX_VALUE

    /**
     * Objects added since the last form save. They stay deletable even when enableDelete is off,
     * and the formSaveCompleted event empties this list.
     */
    val mNewItems = DAOArray()
    val mDeviceInfo = DeviceInfo()
    /**
     * True while loadDataFirstSync's fetch runs. It keeps the large add button hidden until loaded
     * items arrive.
     */
    var isDataLoading: Boolean = false

    /**
     * Event and property names sent with attachment analytics.
     */
    companion object {
        const val TAG: String = "AttachmentsView"

        const val ANALYTICS_EVENT_ATTACHMENT_ACTION = "Attachments Action"
        const val ANALYTICS_PROPERTY_ATTACHMENT_METHOD = "Attachment Method"
        const val ANALYTICS_PROPERTY_FILE_SIZE = "File Size"
        const val ANALYTICS_PROPERTY_FILE_TYPE = "File Type"
        const val ANALYTICS_PROPERTY_FILE_STATUS = "File Status"
        const val ANALYTICS_PROPERTY_LOAD_DURATION = "Duration"

        const val ANALYTICS_OPERATION_DOWNLOAD_FILE = "Download"
        const val ANALYTICS_OPERATION_OPEN_FILE = "Attachment Open"
        const val ANALYTICS_OPERATION_UPLOAD_FILE = "Upload"
        const val ANALYTICS_OPERATION_REMOVE_FILE = "Attachment Removed"
    }

    /**
     * Only notifyDataSetChanged reaches onChanged. Item-level notifications such as
     * notifyItemInserted call other observer methods, which is why addItem and deleteItem refresh
     * the add buttons themselves.
     */
    private val mAdapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver()
    {
        override fun onChanged()
        {
            super.onChanged()

            updateAddButtonEnabledState()
        }
    }

    /**
     * Builds the UI, copies limits and flags from the form field's properties and registers every
     * event receiver. onDetachedFromWindow undoes these registrations.
     */
    constructor(context: Context, formField: FormField, listener : AttachmentsViewListener?) : super(context)
    {
        this.listener = listener
        this.formFieldInstance = formField

        val properties:FormFieldProperties = formField.getProperties()
        this.enableDownload = properties.isEnableDownload()

        // One receiver is registered for three property-change actions and tells them apart by the
        // propertyName extra: the field's property name plus enableDownload, enableUpload or
        // enableDelete. The value counts as true only when the propertyValue extra equals "true"
        // exactly; a missing extra gives false.
        enabledChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.hasExtra("propertyName") && (intent.getStringExtra("propertyName")).equals(formField.getPropertyName() + "enableDownload")) {
                    val value = (intent.getStringExtra("propertyValue")).equals("true")
                    enableDownload = value
                    adapter?.notifyDataSetChanged()
                }
                if (intent.hasExtra("propertyName") && (intent.getStringExtra("propertyName")).equals(formField.getPropertyName() + "enableUpload")) {
                    val value = (intent.getStringExtra("propertyValue")).equals("true")
                    // The property must be written before setUploadEnabled, because
                    // updateAddButtonEnabledState reads the upload flag from formFieldInstance,
                    // not from its argument.
                    formFieldInstance.getProperties().setEnableUpload(value)
                    setUploadEnabled(value)
                    adapter?.notifyDataSetChanged()
                }
                if (intent.hasExtra("propertyName") && (intent.getStringExtra("propertyName")).equals(formField.getPropertyName() + "enableDelete"))
                {
                    val value = (intent.getStringExtra("propertyValue")).equals("true")
                    formFieldInstance.getProperties().setEnableDelete(value)
                    adapter?.notifyDataSetChanged()
                }
            }
        }

        // The thread must start first: HandlerThread.getLooper returns null for a thread that is
        // not running, and a Handler needs a real looper.
        handlerThread?.start()
        imagesHandler = Handler(handlerThread?.looper)
        mainThreadHandler =  Handler(context.mainLooper)

        // Inflated without attaching so the child views can be wired up first. The root is added
        // to this layout at the end of the constructor.
        val rootView = LayoutInflater.from(context).inflate(R.layout.attachments_control, this, false)

        // A fixed size lets RecyclerView skip remeasuring itself when items change.
        recyclerView = rootView.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        addImageBtn = rootView.findViewById(R.id.icon)
        addFileBtn = rootView.findViewById(R.id.addIconBig)

        // These content descriptions, and the ones set in onBindViewHolder, give UI automation
        // fixed labels to find.
        addImageBtn.setContentDescription("addAttachmentSmallPlus")
        addFileBtn.setContentDescription("addAttachmentBigPlus")

        // Both add buttons go through addNewAttachment, so the count limit is checked whichever
        // one is tapped.
        addImageBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addNewAttachment()
            }
        })

        addFileBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addNewAttachment()
            }
        })

        // Stays hidden until updateAddButtonEnabledState decides. It is shown only when the list
        // is empty and no data is loading.
        addFileBtn.setVisibility(View.GONE)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        recyclerView.setLayoutManager(layoutManager)

        // The observer is registered before any data arrives, so the first notifyDataSetChanged
        // already refreshes the add buttons.
        adapter = Adapter()
        adapter?.registerAdapterDataObserver(mAdapterDataObserver)
        recyclerView.setAdapter(adapter)
        title = rootView.findViewById(R.id.title)
        errorText = rootView.findViewById(R.id.errorTextView)

        // Reset to no limit here, then replaced by the field's own limit through
        // setFilesAmountLimit below.
        fileCountLimit = Integer.MAX_VALUE
        Events.getInstance().register(mFormSaveCompletedListener, "formSaveCompleted")
        // These setters reach updateAddButtonEnabledState or the title, which use addImageBtn,
        // addFileBtn and title. Those lateinit fields must be assigned above first, or the calls
        // throw UninitializedPropertyAccessException.
        setName(formField.getProperties().getText())
        setPropertyName(formField.getPropertyName())
        setEnabled(formField.getProperties().isEnabled())
        setFilesAmountLimit(formField.getProperties().getFileCountLimit())
        setUploadEnabled(formField.getProperties().isEnableUpload())
        this.enableDownload = formField.getProperties().isEnableDownload()
        this.maxFileSizeInKB = formField.getProperties().getFileSizeLimitInKB()
        this.supportedFiles = formField.getProperties().getSupportedFileTypes()
        Events.getInstance().register(mKeyReplacedReceiver, "objKeyChanged")
        Events.getInstance().register(mCollectionSyncedReceiver, EventsActions.localDbUpdate("Attachment"))
        Events.getInstance().register(fileTransferEventListener, "fileTransfer")
        Events.getInstance().register(onlineEventListener, "networkState")
        Events.getInstance().register(enabledChangedReceiver, EventsActions.propertyValueChanged(formField.getPropertyName() + "enableDownload"))
        Events.getInstance().register(enabledChangedReceiver, EventsActions.propertyValueChanged(formField.getPropertyName() + "enableUpload"))
        Events.getInstance().register(enabledChangedReceiver, EventsActions.propertyValueChanged(formField.getPropertyName() + "enableDelete"))
        this.addView(rootView)
    }

    /**
     * After the form saves, every attachment counts as stored. From then on, whether it can be
     * deleted depends only on the enableDelete property.
     */
    private val mFormSaveCompletedListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            mNewItems.clear()
        }
    }

    /**
     * Takes this view as its constructor argument and is registered for fileTransfer events in the
     * constructor.
     */
    val fileTransferEventListener: FileTransferEventListener = FileTransferEventListener(this)

    /**
     * Assigned in the constructor body because its receiver captures the formField constructor
     * parameter.
     */
    private val enabledChangedReceiver: BroadcastReceiver

    /**
     * Rebinds every row on a network change. onBindViewHolder reads mDeviceInfo.isOnline to choose
     * between the offline cloud and the retry label, and the download and upload actions read the
     * same flag.
     */
    private val onlineEventListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, intent: Intent?) {
            val networkEvent:NetworkChangedEvent = NetworkChangedEvent()
            networkEvent.fromIntent(intent)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * When an object holding a temporary key receives a replacement, both the object and the
     * matching data entry take the new key, and the listener is called once per data entry
     * changed. Example: a replacement from 11 to 812 sets Key to 812 on the object and turns
     * {"Key":11} in data into {"Key":812}.
     */
    private val mKeyReplacedReceiver: BroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            val event: ObjectKeyReplacedEvent= ObjectKeyReplacedEvent()
            event.fromIntent(intent)
            for(dao in daoArray)
            {
                if(dao.hasTempKey())
                {
                    // The lookup uses the object's current key, which is the key the replacement
                    // maps from.
                    var replacement: Replacement? = event.getReplacement(dao.getKey())
                    if(replacement!=null)
                    {
                        dao.SetPropertyValue("Key",replacement.toKey)
                        // The break stops at the first data entry that holds fromKey.
                        for(i in 0..data.length()-1)
                        {
                            if(data.getJSONObject(i).getInt("Key") == replacement.fromKey)
                            {
                                data.getJSONObject(i).put("Key", replacement.toKey)
                                listener?.onKeyReplaced(propertyName, this@AttachmentsView)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a local database update of Attachment objects requires a reload. Deleted and
     * updated keys are pooled, data is scanned in order, and the first qualifying entry calls
     * loadData and ends the scan.
     */
    private val mCollectionSyncedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val event = CollectionSyncedEvent(intent)
                val updatedAndDeletedKeys: MutableSet<Any> = mutableSetOf()

                updatedAndDeletedKeys.addAll(event.deletedKeys)
                updatedAndDeletedKeys.addAll(event.updatedKeys)

                // Example: data holds keys 5 and 7, updated keys are {7} and no keys are deleted.
                // Key 5 is skipped and key 7 matches. If object 7 is loaded and its transfer state
                // is COMPLETED, nothing reloads; otherwise loadData runs once.
                for(i in 0..data.length()-1)
                {
                    if(updatedAndDeletedKeys.contains(data.getJSONObject(i).getInt("Key"))) {
                        // A key found in the deleted list reloads at once; other matches fall
                        // through to the transfer state check.
                        if (event.deletedKeys.contains(data.getJSONObject(i).getInt("Key"))) {
                            loadData()
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Attachment is synced, one of the objects removed, refreshing...")
                            return
                        } else {
                            // Finds the loaded object with this key. An entry whose object is not
                            // yet in daoArray gives null.
                            val returnedObject = daoArray.firstOrNull { it.getKey() == data.getJSONObject(i).getInt("Key") }

                            // A missing object, or any state other than COMPLETED, triggers a
                            // reload. A completed transfer leaves the row as bound.
                            if (returnedObject == null || FilesGateway.getAttachmentTransferState(returnedObject, false) != TransferStatus.COMPLETED) {
                                loadData()
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Attachment is synced, one of the objects changed, refreshing...")
                                return
                            }
                        }
                    }
                }
            }
            catch (ex: Exception)
            {
                // Any exception, such as a data entry without Key, is logged and leaves the view
                // unchanged.
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Attachment is synced error while checking if need to refresh ui by mCollectionSyncedReceiver : " + ex.message , ex.stackTrace)
            }
        }

    }

    /**
     * Background thread whose looper backs imagesHandler, which every thumbnail receives. It is
     * started in the constructor and quit on detach.
     */
    var handlerThread: HandlerThread? = HandlerThread("AttachmentsView_Images")
    var imagesHandler: Handler? = null
    var mainThreadHandler: Handler? = null

    /**
     * Positive-button handler that does nothing. AlertDialog closes itself when a button is
     * tapped, so OK only dismisses the warning.
     */
    class MaxFileLimitDialogClickListener:DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface, which: Int)
        {
        }
    }

    /**
     * Returns a copy made by serializing and reparsing, so a caller that edits the result leaves
     * data unchanged.
     */
    override fun getValue(): JSONArray {
        return JSONArray(this.data.toString())
    }

    /**
     * Copies the value the same way, drops the loaded objects and starts the background load.
     * Objects still in mNewItems survive and are shown again ahead of the loaded ones.
     */
    override fun setValue(value: JSONArray) {
        this.data = JSONArray(value.toString())
        this.daoArray = DAOArray()
        loadDataFirstSync()
    }

    fun setPropertyName(value: String) {
        propertyName = value
    }

    /**
     * Runs the GetAttachments task on the shared AsyncTask thread pool, and LoadDataCallback
     * receives its result. Unlike loadDataFirstSync, it neither clears daoArray nor sets
     * isDataLoading.
     */
    override fun loadData() {
        GetAttachments("Attachment", data, LoadDataCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * With no keys, the rows and buttons are only refreshed. Otherwise pending new items go to the
     * front through addItems, which checks them again. When GetAttachments succeeds, the fetched
     * objects are appended after them.
     */
    fun loadDataFirstSync() {
        if(data.length() > 0)
        {
            isDataLoading = true
            daoArray.clear()
            // Cloned before clearing so addItems can put the accepted objects back into mNewItems
            // without duplicating them.
            val newArray: DAOArray = mNewItems.clone() as DAOArray
            mNewItems.clear()
            addItems(newArray)
            GetAttachments("Attachment", data,  object: ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray) {
                    isDataLoading = false
                    daoArray.addAll(result)
                    if(daoArray.size>0) {
                        if(handlerThread==null)
                        {
                            Events.getInstance().register(fileTransferEventListener, "fileTransfer")
                        }
                    }
                    adapter?.notifyDataSetChanged()
                    updateAddButtonEnabledState()
                }
                override fun onError(error: Exception?) {
                    isDataLoading = false
                    // On failure the list is replaced with an empty one, which also drops the new
                    // items shown just before.
                    daoArray = DAOArray()
                    adapter?.notifyDataSetChanged()
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }else
        {
            adapter?.notifyDataSetChanged()
            updateAddButtonEnabledState()
        }
    }

    /**
     * Counts keys in data, not loaded rows, so the result is false even while objects are still
     * loading.
     */
    override fun isEmpty(): Boolean {
        return data.length() == 0
    }

    override fun setMandatory(isMandatory: Boolean) {
        this.isMandatory = isMandatory
        this.title.setMandatory(isMandatory)
    }

    /**
     * Example: a mandatory field with no keys returns false, and an optional field always returns
     * true.
     */
    override fun hasValidValue(): Boolean {
        return !this.isMandatory || data.length() > 0
    }

    override fun highlightMandatory(highlight: Boolean) {
        if(highlight)
            this.errorText.showMandatoryMessage(this.title.getNameText())
        else
            this.errorText.hide()
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var addImageBtn: AppCompatImageView
    private lateinit var addFileBtn: ImageButton

    var adapter: Adapter? = null

    private lateinit var title: PropertyTitle
    private lateinit var errorText: ErrorTextView

    /**
     * Returns the adapter positions on screen. findFirstVisibleItemPosition gives NO_POSITION (-1)
     * when nothing is laid out, so it is clamped to 0, and a missing last position falls back to
     * the last index. Example: 3 items before layout gives 0..2, and an empty list gives 0..-1, an
     * empty range. Any exception is logged and gives 0..0.
     */
    fun getVisibleItemsRange(): IntRange {
        try
        {
            val firstVisibleInListview: Int = max((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition(), 0)
            val lastMinInListview = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

            val lastMaxInListview: Int = if (lastMinInListview == RecyclerView.NO_POSITION) {
                daoArray.size - 1
            } else {
                lastMinInListview
            }

            return IntRange(firstVisibleInListview, lastMaxInListview)
        }
        catch (ex : Exception)
        {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error in getVisibleItemsRange: ", ex.stackTrace , ex)
            return IntRange(0,0)
        }
    }

    fun setName(name: String)
    {
        this.title.setName(name)
    }

    /**
     * Example: with fileCountLimit 3 and three objects loaded, the warning dialog appears and the
     * listener is not called. Otherwise the listener receives the property name and the size
     * limit.
     */
    fun addNewAttachment() {
        if (isFilesAmountReached()) {
            displayMaxFilelimitAlertDialog()
            return
        }
        listener?.onAddClicked(propertyName, maxFileSizeInKB)
    }

    /**
     * Removes the row at an adapter position from daoArray and the first data entry with the same
     * key, then calls the listener and sends a removal event. notifyItemRangeChanged rebinds the
     * rows after the removed one, because each row keeps its position in view tags. Example:
     * deleting position 1 of 3 rebinds from position 1 with an item count of 2.
     */
    fun deleteItem(position: Int) {
        val dao = this.daoArray.get(position)
        daoArray.removeAt(position)
        adapter?.notifyItemRemoved(position)
        adapter?.notifyItemRangeChanged(position, adapter!!.itemCount)
        val length = data.length()
        for (i in 0..length-1) {
            val id = data.getJSONObject(i).getInt("Key")
            if (id == dao.getKey()) {
                data.remove(i)
                break
            }
        }
        listener?.onItemDeleted(dao, propertyName, this)
        sendAnalyticsAttachmentActions(ANALYTICS_OPERATION_REMOVE_FILE)
        mNewItems.remove(dao)
        updateAddButtonEnabledState()
    }

    /**
     * Appends one checked attachment at the end and adds its key to data. The file type is checked
     * before the size, and the size must be strictly below maxFileSizeInKB. With a 1024 KB limit,
     * a 1024 KB file is refused with a toast and an upload-failure analytics event. The count
     * limit is checked in addNewAttachment, not here.
     */
    fun addItem(attachment: DAOObject)
    {
        val fileSizeKB = FilesGateway.getFileSizeInKB(attachment)
        val isFileComplies = isFileApprovedAllowList(FilesGateway.getFile(attachment))

        if (isFileComplies) {
            if (fileSizeKB < maxFileSizeInKB) {
                daoArray.add(attachment)
                val index = daoArray.size - 1
                val obj = JSONObject()
                obj.put("Key", attachment.getKey())
                data.put(obj)
                adapter?.notifyItemInserted(index)
                recyclerView.scrollToPosition(index)
                mNewItems.add(attachment)
                // The list now has a row, so the large empty-state button is hidden.
                addFileBtn.visibility = GONE
            } else {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "File of size ${fileSizeKB} is larger then limit ${maxFileSizeInKB}")
                sendAnalyticsAttachmentActions(
                        ANALYTICS_OPERATION_UPLOAD_FILE,
                        FilesGateway.getFile(attachment).getExtension(),
                        "Attachment failed to upload - size limit",
                        FilesGateway.getFileSizeInKB(attachment).toDouble(),
                        0.0
                )
                Toast.makeText(context, context.getString(R.string.file_size_to_large), Toast.LENGTH_SHORT).show()
            }
        }
        else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "file type not approved allow list")
            sendAnalyticsAttachmentActions(
                    ANALYTICS_OPERATION_UPLOAD_FILE,
                    FilesGateway.getFile(attachment).getExtension(),
                    "Attachment failed to upload - File type configuration",
                    FilesGateway.getFileSizeInKB(attachment).toDouble(),
                    0.0
            )
            Toast.makeText(context, context.getString(R.string.file_type_not_approved_blocklist), Toast.LENGTH_SHORT).show()
        }
        updateAddButtonEnabledState()
    }


    /**
     * Dismisses any earlier warning first so repeated taps don't stack dialogs.
     */
    private fun displayMaxFilelimitAlertDialog() {

        if (mWarningDialog != null)
            mWarningDialog?.dismiss()

        val builder = AlertDialog.Builder(context)
                .setMessage(R.string.max_file_limit_reached_message)
                .setPositiveButton(R.string.ok, MaxFileLimitDialogClickListener())
                .setCancelable(true)

        mWarningDialog = builder.create()
        mWarningDialog!!.show()
    }


    /**
     * The given objects whose files pass the type and size checks are put at the front of the
     * list, and their keys go into data unless already there. A rejected file gets a toast and no
     * row.
     */
    fun addItems(attachments: DAOArray) {
        // Accepted objects are collected first and inserted as one block, so they keep their given
        // order at the front of daoArray.
        val accepted = DAOArray()
        for (att in attachments) {
            val isFileComplies = isFileApprovedAllowList(FilesGateway.getFile(att))
            if (isFileComplies) {
                if(FilesGateway.getFileSizeInKB(att) < maxFileSizeInKB)
                {
                    accepted.add(att)
                    val length = data.length()
                    var isContain  = false
                    // The key scan stops data from getting a second entry for a key it already
                    // holds.
                    for (i in 0..length-1)
                    {
                        if (data.getJSONObject(i).getInt("Key") == att.getKey())
                        {
                            isContain = true
                            break
                        }
                    }
                    if (!isContain) {
                        val obj = JSONObject()
                        obj.put("Key", att.getKey())
                        data.put(obj)
                    }
                }
                else {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "file size to large")
                    Toast.makeText(context, context.getString(R.string.file_size_to_large), Toast.LENGTH_SHORT).show()
                }
            }
            else {
                Toast.makeText(context, context.getString(R.string.file_type_not_approved_blocklist), Toast.LENGTH_SHORT).show()
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "file type not approved")
            }
        }
        this.daoArray.addAll(0, accepted)
        // Every accepted object counts as unsaved until the next form save clears mNewItems.
        mNewItems.addAll(accepted)
        adapter?.notifyDataSetChanged()
        updateAddButtonEnabledState()
    }

    /**
     * Asks the gateway to cancel the transfer for key. On success it shows a toast, records a
     * canceled download and rebinds the row at pos so its state is recomputed. Errors are only
     * logged.
     */
    fun cancelDownload(key: String, pos: Int) {
        FilesGateway.cancel(key , object : ICallback<String>
        {
            override fun onSuccess(result: String?) {
                Toast.makeText(context, context.getString(R.string.cancel_attachment_toast_msg), Toast.LENGTH_SHORT).show()
                sendAnalyticsAttachmentActions(ANALYTICS_OPERATION_DOWNLOAD_FILE, fileStatus = "Download Canceled")
                adapter?.notifyItemChanged(pos)
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error canceling download", error?.stackTrace , error)
            }
        })
    }

    /**
     * Runs the arrow bounce only while the image's tag still equals the object's file name, which
     * onBindViewHolder sets just before the call; otherwise a running animator is stopped. The
     * bounce reverses and repeats forever, 700 ms each way, until retryUI or the next bind cancels
     * it.
     */
    fun animateFileTransfer(direction : Int, arrowImageAnimator: ObjectAnimator , arrowImage: ImageView, dao: DAOObject) {
        // A missing file name compares as an empty string, the same default used when the tag is
        // set in onBindViewHolder.
        if(arrowImage.tag == dao.GetPropertyValue("FileName") ?: "")
        {
            if (direction == DOWNLOAD_DIRECTION)
            {
                arrowImageAnimator.repeatMode = ValueAnimator.REVERSE
                arrowImageAnimator.repeatCount = ValueAnimator.INFINITE
                arrowImageAnimator.setDuration(700)
                arrowImageAnimator.start()
                return
            }
            arrowImageAnimator.repeatMode = ValueAnimator.REVERSE
            arrowImageAnimator.repeatCount = ValueAnimator.INFINITE
            arrowImageAnimator.setDuration(700)
            arrowImageAnimator.start()
            return
        }
        else
        {
            if (arrowImageAnimator.isRunning)
            {
                arrowImageAnimator.cancel()
            }
        }
    }

    /**
     * Replaces the count limit and refreshes the buttons. The limit applies only to new additions
     * through addNewAttachment.
     */
    fun setFilesAmountLimit(count: Int){
        fileCountLimit = count
        updateAddButtonEnabledState()
    }

    /**
     * The >= makes the limit inclusive: with a limit of 0 nothing can be added.
     */
    private fun isFilesAmountReached(): Boolean{
        return daoArray.size >= fileCountLimit
    }

    /**
     * Refreshes the buttons from formFieldInstance properties and the view's enabled state. The
     * property must already hold the new value, as enabledChangedReceiver ensures.
     */
    fun setUploadEnabled(enabled: Boolean) {
        updateAddButtonEnabledState()
    }

    /**
     * The small add button is enabled and tinted the primary color only when both the view and the
     * upload property are enabled; the large button gets the same enabled flag. The large button
     * is visible only when nothing is loading and the list is empty. Example: enabled view, upload
     * allowed, empty list, not loading: both buttons are enabled and the large one shows.
     */
    fun updateAddButtonEnabledState() {
        val enabled = this.isEnabled && formFieldInstance.properties.isEnableUpload

        addImageBtn.isEnabled = enabled
        if (addImageBtn.isEnabled)
            addImageBtn.drawable.setTint(context.getColor(R.color.colorPrimary))
        else
            addImageBtn.drawable.setTint(context.getColor(R.color.disable))

        addFileBtn.isEnabled = enabled
        addFileBtn.visibility = if (isDataLoading || daoArray.size != 0) View.GONE else View.VISIBLE
    }

    /**
     * Overridden so that disabling the view also greys the add buttons and the title. Rows read
     * isEnabled at bind time to decide about open and delete.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        updateAddButtonEnabledState()
        this.title.isEnabled = enabled
    }

    /**
     * Clears the listener and stops image work, then unregisters every receiver registered in the
     * constructor, so no event reaches this view after it leaves the window. quitSafely lets
     * messages that are already due finish, and removeCallbacksAndMessages(null) drops everything
     * still queued on both handlers.
     */
    override fun onDetachedFromWindow() {
        this.listener = null
        handlerThread?.quitSafely()
        mainThreadHandler?.removeCallbacksAndMessages(null)
        imagesHandler?.removeCallbacksAndMessages(null)

        Events.getInstance().unregister(mCollectionSyncedReceiver)
        Events.getInstance().unregister(fileTransferEventListener)
        Events.getInstance().unregister(mKeyReplacedReceiver)
        Events.getInstance().unregister(mFormSaveCompletedListener)
        Events.getInstance().unregister(onlineEventListener)
        Events.getInstance().unregister(enabledChangedReceiver)
        adapter?.unregisterAdapterDataObserver(mAdapterDataObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Binds daoArray to attachment cards. One click listener and one long-click listener serve all
     * rows and tell them apart by the position tags set in onBindViewHolder.
     */
    inner class Adapter : RecyclerView.Adapter<ViewHolder>()
    {
        /**
         * Gives the listener classes built from this adapter access to the outer view.
         */
        val attachmentsView: AttachmentsView get() = this@AttachmentsView
        private val clickListener: View.OnClickListener = AdapterClickListener(this)
        private val longClickListener : View.OnLongClickListener = AdapterLongClickListener(this)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater.from(context).inflate(R.layout.attachment_file, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return daoArray.size
        }

        /**
         * Each bind first resets every row view, because a recycled holder keeps what its previous
         * item set. It then chooses download or upload mode, shows retry for partly present files,
         * and lets the transfer state override the control.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            // Uses the holder's current adapter position, not the position argument, for the
            // object, the tags and the content descriptions.
            val pos = holder.getAdapterPosition()
            val dao: DAOObject = this@AttachmentsView.daoArray.get(pos)
            for (i in 0..this@AttachmentsView.daoArray.size - 1)
            {
                transferringList.add(false)
            }
            // true when the file is missing locally or only partly present
            val needsDownload: Boolean = !FilesGateway.isFileExist(dao) || FilesGateway.isFilePartlyExist(dao)

            holder.view.contentDescription = "attachmentsList:item:$pos"
            holder.fileName.text =  dao.GetPropertyValue("FileName") as CharSequence? ?: ""
            holder.thumbnail.setAttachment(dao, holder.adapterPosition)
            holder.thumbnail.setImagePreviewResources(imageProcessor, imagesHandler, mainThreadHandler)

            holder.thumbnail.contentDescription = "thumbnail:${getFileTypeForAutomation(dao)}:${pos}"
            holder.actions.tag = pos
            holder.actions.contentDescription = "actions:" + pos
            holder.actionsContainer.tag = pos
            holder.actionsContainer.setOnClickListener(clickListener)
            holder.actionsContainer.contentDescription = "actionsContainer:" + pos
            holder.thumbnail.setOnLongClickListener(longClickListener)
            holder.thumbnail.setOnClickListener(clickListener)
            holder.thumbnail.tag = pos
            holder.upDownFileStatus.setOnClickListener(clickListener)
            holder.upDownFileStatus.isEnabled = true
            holder.upDownFileStatus.tag = pos
            holder.upDownFileStatus.setContentDescription("upDownFileStatus:" + pos)
            holder.cloudImage.height // result unused; the height is read before clearColorFilter()
            holder.cloudImage.setImageResource(R.drawable.cloud)
            holder.cloudImage.clearColorFilter()
            holder.cloudImage.contentDescription = "cloudImage:$pos"
            holder.offlineCloude.setImageResource(R.drawable.offline_cloud)
            // Stops any animator left from the row's previous item and resets the arrow's offset.
            holder.animator.cancel()
            holder.arrowImage.clearAnimation()
            holder.arrowImage.translationY = 0f
            holder.upDownFileStatus.visibility = VISIBLE
            holder.upDownFileStatus.bringToFront()
            holder.cloudImage.visibility = VISIBLE
            holder.arrowImage.visibility = VISIBLE
            holder.stateText.visibility = VISIBLE

            // Offline rows show the offline cloud. Online rows start with the retry label visible,
            // and the branches below hide it unless a retry state applies.
            if (!mDeviceInfo.isOnline) {
                holder.offlineCloude.visibility = VISIBLE
                holder.retry.visibility = GONE
            } else {
                holder.offlineCloude.visibility = GONE
                holder.retry.visibility = VISIBLE
            }


            // Publishes the delete and open permissions in the card's description for automation.
            holder.cardView?.contentDescription = "actions:$pos:delete:enabled:${isDeleteEnabled(dao)};open_or_download:enabled:${isOpenEnabled(dao)}"

            if (needsDownload)
            {
                holder.stateText.contentDescription = "download:$pos"
                holder.arrowImage.contentDescription = "arrowImage:$pos"
                holder.upDownFileStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.attachment_up_down_background))
                holder.retry.setText(R.string.state_download_again)
                holder.retry.visibility = GONE
                if (mDeviceInfo.isOnline) {
                    holder.stateText.visibility = VISIBLE
                }
                holder.arrowImage.setImageResource(R.drawable.download)
                holder.arrowImage.tag = dao.GetPropertyValue("FileName") ?: ""
                // Without an online URL there is nothing to fetch: the control is disabled, the
                // cloud is greyed out and a warning is logged. With a URL, the control is enabled
                // only when enableDownload is on.
                if ((dao.GetPropertyValue("ExternalURL_SO") as String? ?: "").isEmpty()) {
                    holder.stateText.text = this@AttachmentsView.getContext().getString(R.string.file_not_exist_in_online_storage)
                    holder.upDownFileStatus.isEnabled = false
                    holder.cloudImage.setColorFilter(this@AttachmentsView.getContext().getColor(R.color.gray_disabled))
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "Missing external url for attachment:  ${dao.getKey()} ${holder.fileName.text}")
                }else {
                    holder.stateText.text = this@AttachmentsView.getContext().getString(R.string.state_download)
                    holder.upDownFileStatus.isEnabled = this@AttachmentsView.enableDownload
                }
            }
            else
            {
                // A fully present local file gets upload mode, and the transfer state below may
                // hide the control.
                holder.retry.setText(R.string.state_upload_again)
                holder.upDownFileStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.attachment_up_down_transparent))
                holder.arrowImage.setImageResource(R.drawable.upload)
                holder.arrowImage.tag = dao.GetPropertyValue("FileName") ?: ""
                holder.arrowImage.contentDescription = "arrowImage:$pos"
                holder.retry.visibility = GONE
                holder.stateText.text = this@AttachmentsView.getContext().getString(R.string.state_upload)
                holder.stateText.contentDescription = "upload:$pos"
                if (mDeviceInfo.isOnline) {
                    holder.stateText.visibility = VISIBLE
                }
            }
            // A partly present file gets the retry UI before the transfer state is checked, and
            // later branches can still change it.
            if (FilesGateway.isFilePartlyExist(dao)) { retryUI(holder, pos) }

            // The transfer state overrides the mode chosen above. COMPLETED: needsDownload is true
            // for a missing or partial file. The control is hidden for a partial file or a
            // complete local file, and stays as a download prompt only when no local file exists.
            when (FilesGateway.getAttachmentTransferState(dao, needsDownload)) {
                TransferStatus.WAIT -> {
                    retryUI(holder, pos)
                }
                TransferStatus.IN_PROGRESS -> {
                    // The previous animator is stopped before a new one is created, so two
                    // animators never drive the same arrow.
                    if (holder.animator.isRunning) {
                        holder.animator.cancel()
                        holder.arrowImage.clearAnimation()
                    }
                    holder.retry.visibility = GONE
                    holder.stateText.text = context.getString(R.string.state_downloading)
                    holder.stateText.contentDescription = "downloading:$pos"
                    if(needsDownload)
                    {
                        holder.stateText.text = context.getString(R.string.state_downloading)
                        holder.arrowImage.setImageResource(R.drawable.download)
                        holder.stateText.contentDescription = "downloading:$pos"
                        // Moves the arrow 15 px down and back. The animator is kept in the holder
                        // so later binds and retryUI can cancel it.
                        holder.animator = ObjectAnimator.ofFloat(holder.arrowImage, View.TRANSLATION_Y, 0f, 15f)
                        animateFileTransfer(DOWNLOAD_DIRECTION, holder.animator, holder.arrowImage, dao)
                    }
                    else
                    {
                        holder.stateText.text = context.getString(R.string.state_uploading)
                        holder.arrowImage.setImageResource(R.drawable.upload)
                        holder.stateText.contentDescription = "uploading:$pos"
                        holder.animator = ObjectAnimator.ofFloat(holder.arrowImage, View.TRANSLATION_Y, 0f, 15f)
                        animateFileTransfer(UPLOAD_DIRECTION, holder.animator, holder.arrowImage, dao)
                    }
                    holder.stateText.visibility = VISIBLE
                }
                TransferStatus.PAUSED -> {
                    retryUI(holder, pos)
                }
                TransferStatus.CANCELED -> {
                    retryUI(holder, pos)
                }
                TransferStatus.FAILED -> {
                    retryUI(holder, pos)
                }
                TransferStatus.COMPLETED -> {
                    if (FilesGateway.isFileExist(dao) && needsDownload) {
                        holder.upDownFileStatus.visibility = GONE
                    }else if(!needsDownload){
                        holder.upDownFileStatus.visibility = GONE
                    }
                }
                TransferStatus.UNKNOWN -> {
                    // When the gateway reports UNKNOWN, a position recorded in clickedPositions or
                    // a partial file shows the retry UI.
                    if(clickedPositions.contains(pos) || FilesGateway.isFilePartlyExist(dao))
                    {
                        retryUI(holder, pos)
                    }
                    // A local file whose object has its online URL was uploaded, so no control is
                    // needed; without the URL (the object is synced before its upload ends, which
                    // may fail) the row offers Upload.
                    if((dao.GetPropertyValue("ExternalURL_SO") as String? ?: "").isNotEmpty() && !needsDownload)
                    {
                        holder.upDownFileStatus.visibility = GONE
                    }
                }
                else -> {

                }
            }
        }

        /**
         * Replaces the state text with the retry label and a retry arrow. The label's wording,
         * download again or upload again, was set earlier in the bind.
         */
        private fun retryUI(holder: ViewHolder, pos: Int) {
            if (holder.animator.isRunning) {
                holder.animator.cancel()
            }
            holder.arrowImage.setImageResource(R.drawable.download_again)
            holder.arrowImage.contentDescription = "arrowRetry:$pos"
            holder.stateText.visibility = GONE
            holder.retry.visibility = VISIBLE
            holder.retry.contentDescription = "retry${pos}"
        }

        /**
         * Maps the icon chosen for the extension of the ExternalKey_SO path to a short name for
         * automation. Any other icon gives an empty string.
         */
        fun getFileTypeForAutomation(dao: DAOObject): String {
            val file: File = File(dao.GetPropertyValue("ExternalKey_SO") as String? ?: "")

            return when (file.getExtensionIcon()) {
                R.drawable.doc -> "doc"
                R.drawable.pic -> "pic"
                R.drawable.ppt -> "ppt"
                R.drawable.ic_file_default -> "fileDefault"
                else -> ""
            }
        }

        /**
         * A download is refused offline only when no local file exists. Otherwise the gateway gets
         * a DownloadAttachmentListener with the row position and the metrics operation id wrapped
         * in Ref.IntRef.
         */
        fun downloadAttachment(dao: DAOObject, pos: Int)
        {
            val operationId = Metrics.getInstance().start("Data loading", "Download File")
            if (!mDeviceInfo.isOnline && !FilesGateway.isFileExist(dao)) {
                Toast.makeText(this@AttachmentsView.context, context.getString(R.string.unable_offline), Toast.LENGTH_SHORT).show()
                return
            }
            FilesGateway.getAttachmentFile(dao, listener = DownloadAttachmentListener(this , pos, Ref.IntRef().also { it.element = operationId }))
        }

        /**
         * Fetches the file through the same gateway call as a download, with
         * OpenAttachmentListener handling the result for this object.
         */
        fun openAttachment(dao: DAOObject, pos: Int) {
            FilesGateway.getAttachmentFile(dao, listener = OpenAttachmentListener(this, pos, dao))
        }

        /**
         * Refused at once when offline, before any metrics operation starts. The local path is
         * read from ExternalKey_SO and defaults to an empty string.
         */
        fun uploadAttachment(dao: DAOObject, pos: Int)
        {
            if (!mDeviceInfo.isOnline) {
                Toast.makeText(this@AttachmentsView.context, context.getString(R.string.unable_offline), Toast.LENGTH_SHORT).show()
                return
            }
            val operationId = Metrics.getInstance().start("Data loading", "Upload File")

            var fullfilePath: String = dao.GetPropertyValue("ExternalKey_SO") as String? ?: ""
            var file: File = File(fullfilePath)
            FilesGateway.upload(fullfilePath, dao, UploadAttachmentListener(this, pos , Ref.IntRef().also { it.element = operationId }))
        }

        /**
         * A file on the device can always be opened. Otherwise opening needs the view enabled,
         * downloads enabled and a non-empty ExternalURL_SO. Example: a disabled view with no local
         * file gives false.
         */
        fun isOpenEnabled(dao: DAOObject): Boolean {
            if (FilesGateway.isFileExist(dao)) {
                return true
            }
            if (this@AttachmentsView.isEnabled && this@AttachmentsView.enableDownload) {
                if((dao.GetPropertyValue("ExternalURL_SO") as String? ?: "").isNotEmpty()) {
                    return true
                }
            }
            return false
        }

        /**
         * Requires the view to be enabled. It then allows deleting an item added since the last
         * save, or any item when enableDelete is on.
         */
        fun isDeleteEnabled(dao: DAOObject): Boolean {
            return this@AttachmentsView.isEnabled && (mNewItems.contains(dao) || this@AttachmentsView.formFieldInstance.getProperties().isEnableDelete())
        }
    }

    /**
     * Looks up the card's child views once per holder.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val thumbnail = view.findViewById<AttachmentThumbnail>(R.id.image)
        val fileName = view.findViewById<TextView>(R.id.file_name)
        val actions = view.findViewById<AppCompatImageView>(R.id.actions)
        val actionsContainer = view.findViewById<RelativeLayout>(R.id.actions_container)
        val upDownFileStatus = view.findViewById<RelativeLayout>(R.id.up_down_file_status)
        val cloudImage = view.findViewById<ImageView>(R.id.cloud_image)
        val arrowImage = view.findViewById<ImageView>(R.id.arrow_image)
        val offlineCloude = view.findViewById<ImageView>(R.id.offlineCloude)
        val stateText = view.findViewById<TextView>(R.id.stateText)
        val retry = view.findViewById<TextView>(R.id.retry)
        /**
         * Starts as an empty animator so isRunning and cancel can be called before the first
         * in-progress bind replaces it.
         */
        var animator : ObjectAnimator = ObjectAnimator()
        /**
         * Nullable and accessed with ?., so a layout without card_view still binds.
         */
        val cardView: CardView? = view.findViewById<CardView>(R.id.card_view)
    }

    /**
     * Sends one attachment analytics event. String properties go in a Strings bundle and numbers
     * in a Numeric bundle. A null argument leaves its key out, while the method name is always
     * included. Example: cancelDownload sends only the method Download and the status Download
     * Canceled.
     */
    fun sendAnalyticsAttachmentActions(attachmentMethod: String,
                                        fileType: String? = null,
                                        fileStatus: String? = null,
                                        fileSize: Double? = null,
                                        loadDuration: Double? = null) {
        val permissionAttributes = Bundle()
        val strings = Bundle()
        strings.putString(ANALYTICS_PROPERTY_ATTACHMENT_METHOD, attachmentMethod)
        if (fileType != null) {
            strings.putString(ANALYTICS_PROPERTY_FILE_TYPE, fileType)
        }
        if (fileStatus != null) {
            strings.putString(ANALYTICS_PROPERTY_FILE_STATUS, fileStatus)
        }
        permissionAttributes.putBundle("Strings", strings)
        val numericValues = Bundle()
        if (fileSize != null) {
            numericValues.putDouble(ANALYTICS_PROPERTY_FILE_SIZE, fileSize)
        }
        if (loadDuration != null) {
            numericValues.putDouble(ANALYTICS_PROPERTY_LOAD_DURATION, loadDuration)
        }
        permissionAttributes.putBundle("Numeric", numericValues)
        Analytics.send(ANALYTICS_EVENT_ATTACHMENT_ACTION, "", Bundle(), permissionAttributes, Bundle(),Bundle())
    }

    /**
     * An empty allow-list accepts every file. Otherwise the extension after the last dot is
     * compared case-insensitively: with ["PDF"], report.pdf passes and a file without an extension
     * fails.
     */
    fun isFileApprovedAllowList(file: File) : Boolean{
        if(supportedFiles.isEmpty()){
            return true
        }else{
            return containsIgnoreCase(supportedFiles, file.extension)
        }
    }

    /**
     * Both sides are lowercased with the default locale before they are compared.
     */
    fun containsIgnoreCase(supportedFiles: Array<String>, fileExtension: String): Boolean {
       return supportedFiles.any  { it.lowercase(Locale.getDefault()) == fileExtension.lowercase(Locale.getDefault()) }
    }

    /**
     * Returns the size limit in KB. It is Long.MAX_VALUE only until the constructor copies the
     * field's limit.
     */
    fun getFormFieldMaxFileSize(): Long {
        return this.maxFileSizeInKB
    }
}
