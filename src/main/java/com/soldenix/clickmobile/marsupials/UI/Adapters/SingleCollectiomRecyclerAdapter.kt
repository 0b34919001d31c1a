/*
 * Shows the objects of one data collection as rows in a RecyclerView, each with a title, secondary
 * title, description and status, formatted from the current list settings and a shared key-to-name
 * cache. Every change to the rows (setData, addData, removeItem, clear, replaceKeys) goes through
 * the inner DiffCallback, which computes the diff against the old rows and then notifies the
 * adapter. setSettings must run before rows can be bound; until then onBindViewHolder leaves
 * holders untouched. Status names are read from keysCacheMap, or else fetched from the data
 * gateway and cached. The adapter also handles long-press multi-selection, quick-action dimming
 * and expanding rows, and it owns a worker thread that clean() shuts down.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ConditionExpression
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords.Companion.toDisplayString
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.Replacement
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickStatusBottomSheet
import com.soldenix.clickmobile.marsupials.UI.custom_views.IconTextView
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory

import java.text.DateFormat
import java.util.TimeZone

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Context is used only while constructing, to get the inflater, the selection colour and the
 * row click listener. A non-null listener turns on multi-selection by default. Search mode only
 * changes the prefix of the automation content descriptions.
 */
@Suppress("unused")
open class SingleCollectiomRecyclerAdapter(
    context: Context,
    val fm: FragmentManager,
    val objectName: String,
    val listener: AdapterListener?,
    isSearchMode: Boolean = false,
    val quickActionsClass: KClass<*> = QuickActionBottomSheet::class
) :
    BasicMultiSelectionAdapter<SingleCollectiomRecyclerAdapter.ViewHolder>(), ISearchResultsAdapter {

    /**
     * Search results replace the whole list through setData, which also closes any open
     * quick-action sheets.
     */
    override fun onSearchResultsArrived(daoArray: DAOArray) {
        setData(daoArray)
    }

    override fun onAttachToRecyclerView(): RecyclerView.Adapter<*> = this

    override fun onSearchClear() {
        clear()
    }

    /**
     * Only onItemClick has to be implemented; the rest have defaults, and isMapRouteActive returns
     * null when the host has no answer.
     */
    fun interface AdapterListener {

        fun onItemClick(
            v: View,
            obj: DAOObject,
            readOnly: Boolean
        )

        fun onMultiSelectionStart(adapter: SingleCollectiomRecyclerAdapter) {}
        fun onMultiSelectionChanged(adapter: SingleCollectiomRecyclerAdapter, selectedCount: Int) {}
        fun onSortPropertyChanged() {}
        fun isMapRouteActive(adapter:SingleCollectiomRecyclerAdapter, daoObject: DAOObject): Boolean? { return null }
        fun isMapFeaturesEnabled(adapter: SingleCollectiomRecyclerAdapter): Boolean = true
    }

    var popup: QuickStatusBottomSheet? = null
    internal var quickActionPopUp: QuickActionBottomSheet? = null

    /**
     * Set once at construction; in search mode every content description gets the prefix, for
     * example "Search:Title:3" instead of "Title:3".
     */
    val automationSearchPrefix = if (isSearchMode) SEARCH_PREFIX else ""

    /**
     * Holds the list that is shown; getItem, itemCount and data all read its currentList.
     */
    private val differ = DiffCallback()

    internal var subViewClickListener: View.OnClickListener? = null

    var recyclerViewSettings: Settings? = null
    internal var settingsTaskStatus: SettingsTaskStatus? = null
    /**
     * Gives null instead of throwing when no settings have been set, printing the stack trace of
     * the caught exception.
     */
    val listViewSettings: Settings?
        get() = try {
            recyclerViewSettings!!
        } catch (e: NullPointerException) {
            e.printStackTrace()
            null
        }

    /**
     * Also closes open quick-action sheets and rebinds all rows, so rows drawn under the old
     * settings are replaced.
     */
    open fun setSettings(
        recyclerViewSettings: Settings,
        settingsTaskStatus: SettingsTaskStatus?,
    ) {
        this.recyclerViewSettings = recyclerViewSettings
        this.settingsTaskStatus = settingsTaskStatus
        closeQuickActionPopup()

        // The old receiver is unregistered before a new one is made, so repeated calls leave only
        // one "settings_changed" registration; each such event rebinds all rows on the main
        // thread.
        mSettingsChangedReceiver?.apply { Events.getInstance().unregister(this) }
        mSettingsChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                setQuickActionEnabled()
            }
        }

        Events.getInstance().register(mSettingsChangedReceiver, "settings_changed")

        setQuickActionEnabled()
    }

    fun getSettingstaskStatus(): SettingsTaskStatus? = settingsTaskStatus

    var expandedPosition = -1

    var statusPropertyVisibility: ConditionExpression? = null

    protected var colorAnimationInfoList: HashMap<Int, ColorAnimationInfo>? = null

    class ColorAnimationInfo(var position: Int, var fromColor: Int, var toColor: Int)

    @Suppress("PropertyName")
    internal var mObjectValidator: ObjectValidator? = null
    private var mSettingsChangedReceiver: BroadcastReceiver? = null

    protected val timeFormatter: DateFormat by lazy { DateFormat.getTimeInstance(DateFormat.SHORT) }

    protected var currentKnownLocation: LocationUnit? = null

    private val mWorkerThread = HandlerThread("${TAG}").apply { start() }
    internal val mMainHandler = Handler(Looper.getMainLooper())
    internal val mWorkerHandler = Handler(mWorkerThread.looper)

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var keysCacheMap: HashMap<String, String>? = null
    private var schema: DAOSchema? = null
    val data: ArrayList<DAOObject>
        get() = ArrayList(differ.currentList)

    private var selectedBGColor = 0
    /**
     * Can be switched off later; onBindViewHolder checks it on every bind to attach or remove the
     * long-press handler.
     */
    var isMultiSelectionEnabled: Boolean = listener != null
    /**
     * Turning it on tells the listener that selection has started; turning it off clears the
     * selected keys. The backing field is written after these calls.
     */
    var isMultiSelectionActivated = false
        set(value) {
            if (value) listener?.onMultiSelectionStart(this)
            else clearSelected()

            field = value
        }

    /**
     * Gives an empty string when the object has no CallID value.
     */
    fun extractCallId(daoObject: DAOObject): String = daoObject.GetPropertyValue<String>("CallID") ?: ""

    /**
     * The two string properties are nested under the "Strings" key of the args bundle; the other
     * bundles are sent empty.
     */
    internal fun sendAnalyticsStatusChange(statusChangeMethod: String, daoObjectType: String) {
        val strings = Bundle()
        strings.putString(ANALYTICS_PROP_OBJECT_TYPE, daoObjectType)
        strings.putString(ANALYTICS_PROP_STATUS_CHANGE_METHOD, statusChangeMethod)
        val args = Bundle()
        args.putBundle("Strings", strings)
        Analytics.send(ANALYTICS_EVENT_CHANGE_STATUS, "", Bundle(), args, Bundle(), Bundle())
    }

    /**
     * Needs recyclerViewSettings to be set, or the !! throws.
     */
    fun getItemTitle(daoObject: DAOObject) = toDisplayString(recyclerViewSettings!!.titleSplit,
        daoObject,
        keysCacheMap,
        DataGateway.getInstance()
    )


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(layoutInflater.inflate(R.layout.content_go_list, parent, false))
    }

    /**
     * Each text is built from its own split of the settings. The status text arrives through a
     * callback, which can run later if the name has to be loaded.
     */
    override fun onBindViewHolder(holder: ViewHolder, pos0: Int) {
        if (recyclerViewSettings == null) return

        // Uses the holder's current adapter position, or pos0 while updates are pending; every
        // per-row tag, content description and click callback below is keyed to this value.
        val pos = holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: pos0

        // pos comes from the adapter, so it is expected to be in range; getItem would return null
        // and the !! would throw otherwise.
        val item = getItem(pos)!!

        //get the title and set text
        holder.title?.text = getItemTitle(item)
        holder.title?.contentDescription = "${automationSearchPrefix}Title:$pos"

        //get the secondaryTitle and set text
        holder.secondaryTitle?.also { sText ->
            sText.text = toDisplayString(recyclerViewSettings!!.secondaryTitleSplit,
                item,
                keysCacheMap,
                DataGateway.getInstance()
            )
        }
        holder.secondaryTitle?.contentDescription = "${automationSearchPrefix}SecondaryTitle:$pos"

        //get the description and set text
        holder.description?.also { dText ->
            dText.text = toDisplayString(recyclerViewSettings!!.descriptionSplit,
                item,
                keysCacheMap,
                DataGateway.getInstance()
            )
        }

        holder.description?.contentDescription = "${automationSearchPrefix}Description:$pos"

        holder.status?.contentDescription = "${automationSearchPrefix}Status:$pos"

        //get the status property name AND get the status value when done - set status text
        if (hasStatusProperty()) {
            val statusProperty =
                recyclerViewSettings!!.propertyStatusProperty
            getKeyValue(statusProperty, item, OnBindViewHolderCallback(this, holder, pos))
        } else holder.status?.visibility = View.GONE

        holder.apply {
            //set the card click listener
            itemView.setOnClickListener { onItemClicked(item, pos, it) }
        }

        if (this.isMultiSelectionEnabled)
            holder.itemView.setOnLongClickListener {
                startMultiSelection(item.key, pos)

                true
            }
        else
            holder.itemView.setOnLongClickListener(null)

        val viewed = item.isViewed

        if (viewed) {
            holder.secondaryTitle?.setTypeface(null, Typeface.NORMAL)
            holder.description?.setTypeface(null, Typeface.NORMAL)
            holder.status?.setTypeface(null, Typeface.NORMAL)
        } else {
            holder.secondaryTitle?.setTypeface(null, Typeface.BOLD)
            holder.description?.setTypeface(null, Typeface.BOLD)
            holder.status?.setTypeface(null, Typeface.BOLD)
        }

        // While a quick-action sheet is open for a row, every other row is dimmed to 25% opacity;
        // with NONE all rows are opaque.
        holder.itemView.alpha = if (quickActionPosition == NONE) 1f
        else if (quickActionPosition != pos) 0.25f else 1f

        holder.expand?.post { holder.expand?.visibility = View.VISIBLE }

        // Only one row at a time can be expanded: it shows up to 5 description lines and a rotated
        // arrow, and the others hide the description.
        if (pos == expandedPosition) {
            holder.secondaryTitle?.maxLines = 2
            holder.expand?.rotation = -90f
            holder.description?.visibility = View.VISIBLE
            holder.description?.maxLines = 5
            holder.expand?.contentDescription = "${automationSearchPrefix}bv_list_collapse:$pos"
        } else {
            holder.secondaryTitle?.maxLines = 1
            holder.expand?.rotation = 0f
            holder.description?.visibility = View.GONE
            holder.description?.maxLines = 0
            holder.expand?.contentDescription = "${automationSearchPrefix}bv_list_expand:$pos"
        }

        holder.expand?.setOnClickListener(subViewClickListener)
        // RowClickListener reads these tags to know which row was tapped.
        holder.expand?.tag = pos
        holder.moreActions?.tag = pos
        holder.moreActions?.isEnabled = true
        holder.moreActions?.setOnClickListener(subViewClickListener)

        holder.moreActions?.visibility = if (forceQuickActionDisable) View.GONE else View.VISIBLE

        holder.item.contentDescription = "${automationSearchPrefix}item:$pos"

        // The selected colour is used only while multi-selection is active, so keys still in the
        // selection set are not highlighted after it ends.
        holder.background?.setBackgroundColor(
            if (isMultiSelectionActivated && isSelected(item.key))
                ClickMobileApplication.getAppContext().getColor(R.color.selected)
            else Color.TRANSPARENT
        )
    }

    /**
     * In selection mode a tap toggles the row and rebinds it. Otherwise isReadOnly runs in a
     * GlobalScope coroutine on the default dispatcher, and the listener is called back on the main
     * thread with the result.
     */
    protected fun onItemClicked(daoObject: DAOObject, adapterPosition: Int, view: View) {
        if (isMultiSelectionActivated) {
            toggleSelected(daoObject.key)
            notifyItemChanged(adapterPosition)
        } else
            GlobalScope.launch {
                val readOnly = isReadOnly(daoObject)
                withContext(Dispatchers.Main) {
                    listener?.onItemClick(view, daoObject, readOnly)
                }
            }
    }

    /**
     * Turns on selection mode only if it is off, so onMultiSelectionStart fires once per session.
     * It then rebinds the row and toggles its key, which reports the new count.
     */
    protected fun startMultiSelection(itemKey: Int, adapterPosition: Int) {

        if (!isMultiSelectionActivated)
            isMultiSelectionActivated = true

        notifyItemChanged(adapterPosition)

        toggleSelected(itemKey)
    }

    internal open suspend fun isReadOnly(daoObject: DAOObject) = false

    /**
     * The cache key joins the related object name with the property value. For example, a related
     * name "X" and value 7 give "X7", and a missing value gives "X-1". A cache hit calls back at
     * once without touching the database.
     */
    protected fun getKeyValue(propName: String, daoObject: DAOObject, callback: ICallback<String>) {

        val fullKey =
            DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propName) +
                    (daoObject.GetPropertyValue<Int>(propName) ?: -1).toString()

        keysCacheMap?.let {
            if (it.containsKey(fullKey)) {
                callback.onSuccess(it[fullKey])
                return
            }
        }

        getKeyValueFromDB(fullKey, propName, daoObject, callback)
    }

    /**
     * Fills keysCacheMap so that later binds of the same key are served by getKeyValue from the
     * cache.
     */
    private fun getKeyValueFromDB(
        fullKey: String,
        propName: String,
        item: DAOObject,
        callback: ICallback<String>
    ) {
        val objectName =
            DataGateway.getInstance().getRelatedObjectName(item.GetCollectionName(), propName)
        val key = item.GetPropertyValue<Int>(propName) ?: -1

        // A missing value is cached and reported as an empty name, with no query.
        if (key == -1) {
            keysCacheMap?.put(fullKey, "")
            callback.onSuccess("")
            return
        }

        // The query targets the related object type, by object key and by a "Key = <value>"
        // filter, and the result's Name property is used as the display text.
        val filterList = ArrayList<String>()
        filterList.add("Key = $key")
        val qo = QueryObject()
        try {
            qo.set_ObjectType(objectName)
            qo.set_ObjectKey(key)
            qo.set_filterList(filterList)
            DataGateway.getInstance().getBussinessObject(
                qo,
                object : ICallback<DAOObject?> {
                    override fun onSuccess(result: DAOObject?) {
                        result?.apply {
                            val value = this.GetPropertyValue<Any>("Name")?.toString() ?: ""
                            keysCacheMap?.put(fullKey, value)
                            callback.onSuccess(value)
                        }
                    }

                    // A failed lookup is cached as an empty string and reported as a success, so
                    // the row shows a blank status and later binds do not query again.
                    override fun onError(error: Exception) {
                        keysCacheMap?.put(fullKey, "")
                        callback.onSuccess("")
                        LogManager.getLogManager()
                            .WriteLog("Keywords", LogManager.LogLevel.error, "Empty List: onError called - getKeyValueFromDB()  ", null, error)
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onError(e)
        }
    }

    /**
     * Every toggle, from a tap or a long press, reports the new selected count to the listener.
     */
    override fun toggleSelected(key: Int): Boolean =
        super.toggleSelected(key).also { listener?.onMultiSelectionChanged(this, getSelectedCount()) }

    /**
     * Linear scan over the current list; returns -1 when no row has the key.
     */
    fun resolvePosition(key: Int): Int {
        for (index in 0 until itemCount) {
            val item = getItem(index)
            if (item?.key == key) return index
        }

        return -1
    }

    /**
     * Any view missing from the inflated layout stays null, and each use in the adapter goes
     * through a safe call.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView? = null
        internal var secondaryTitle: TextView? = null
        internal var description: TextView? = null
        internal var status: TextView? = null
        val taskStartFinish: TextView?
        val taskLocation: IconTextView?
        val taskDuration: IconTextView?
        val taskType: IconTextView?
        val expand: AppCompatImageView?
        val moreActions: AppCompatImageView?
        internal var item: View
        val background: View?
        init {
            title = itemView.findViewById<View>(R.id.goValueTitle) as TextView?
            secondaryTitle =
                itemView.findViewById<View>(R.id.goValueSecondaryTitle) as TextView?
            description = itemView.findViewById<View>(R.id.goValueDescription) as TextView?
            status = itemView.findViewById<View>(R.id.goStatus) as TextView?
            taskStartFinish = itemView.findViewById(R.id.taskStartFinish)
            taskLocation = itemView.findViewById(R.id.taskDistance)
            taskDuration = itemView.findViewById(R.id.taskDuration)
            taskType = itemView.findViewById(R.id.taskType)
            expand = itemView.findViewById(R.id.expandDescription)
            moreActions = itemView.findViewById(R.id.moreActions)
            item = itemView
            background = itemView.findViewById(R.id.background)

            // The task detail views start hidden, and nothing in this adapter shows them again.
            taskStartFinish?.visibility = View.GONE
            taskDuration?.visibility = View.GONE
            taskType?.visibility = View.GONE
            taskLocation?.visibility = View.GONE
        }
    }

    /**
     * Clears settings, cache and listeners, and unregisters the settings receiver. It then drops
     * pending handler work and stops the worker thread, so replaceKeys cannot finish after this
     * call.
     */
    open fun clean() {
        recyclerViewSettings = null
        keysCacheMap?.clear()
        schema = null
        subViewClickListener = null
        mOnDismissListener = null
        mObjectValidator = null
        mSettingsChangedReceiver?.apply { Events.getInstance().unregister(this) }
        mMainHandler.removeCallbacksAndMessages(null)
        mWorkerHandler.removeCallbacksAndMessages(null)
        mWorkerThread.quitSafely()
    }

    /**
     * Submitting an empty array removes every row through the diff.
     */
    fun clear() {
        differ.submit(DAOArray())
    }

    private var mOnDismissListener: PopupWindow.OnDismissListener? = null

    /**
     * The validator is fetched in a background coroutine, so mObjectValidator can still be null
     * right after construction, and it stays null if the factory throws.
     */
    init {
        schema = Cache.getInstance().getScheme(objectName)

        selectedBGColor = context.getColor(R.color.marked)

        GlobalScope.launch {
            mObjectValidator = try {
                ValidatorsFactory.getValidator(objectName)
            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get object validator failed!, e: $e")
                null
            }
        }

        statusPropertyVisibility = null
        colorAnimationInfoList = HashMap(0)

        // When the popup is dismissed, the dimming is cleared by resetting the quick-action
        // position and rebinding all rows.
        mOnDismissListener = PopupWindow.OnDismissListener {
            updateQuickActionPosition(NONE)
        }

        // Expand/collapse, quick actions and status; the tag holds the adapter position
        subViewClickListener = RowClickListener(this, context)
    }

    /**
     * Position of the row whose quick-action sheet is open, or NONE.
     */
    private var quickActionPosition = NONE

    var forceQuickActionDisable = false

    var forceQuickStatusChangeDisable = false

    var showBottomSheet = true

    /**
     * The status sheet is dismissed and its reference dropped. The quick-action sheet only gets
     * onHide and its reference is kept.
     */
    fun closeQuickActionPopup() {
        popup?.apply {
            dismissAllowingStateLoss()
            onHide()
            popup = null
        }
        quickActionPopUp?.apply { onHide() }
    }

    /**
     * Rebinds all rows, because the dimming of every row depends on this position.
     */
    private fun updateQuickActionPosition(position: Int) {
        quickActionPosition = position
        notifyDataSetChanged()
    }

    /**
     * Can be called from a broadcast receiver, so the rebind is switched to the main thread.
     */
    private fun setQuickActionEnabled() {
        GlobalScope.launch {
            withContext(Dispatchers.Main) { notifyDataSetChanged() }
        }
    }

    /**
     * Needs recyclerViewSettings to be set.
     */
    private fun hasStatusProperty() =
        (recyclerViewSettings!!.propertyStatusProperty != "<None>")

    private fun addStatusColorAnimation(position: Int, fromColor: Int, toColor: Int) {
        colorAnimationInfoList!![position] = ColorAnimationInfo(position, fromColor, toColor)
    }

    /**
     * Stores the location and rebinds every row; the visible range arguments are not read here.
     */
    open fun setCurrentLocation(location: LocationUnit, firstItemVisible: Int, lastItemVisible: Int) {
        currentKnownLocation = location
        notifyDataSetChanged()
    }

    /**
     * Open sheets are closed before the list changes, so a sheet is not left pointing at a row
     * that has moved. A null array empties the list.
     */
    fun setData(daoArray: DAOArray?) {
        closeQuickActionPopup()

        if (daoArray == null) {
            differ.submit(DAOArray())
            return
        }

        differ.submit(daoArray)
    }

    /**
     * Appends to a copy of the current rows and submits the union; a null array does nothing, and
     * open sheets stay open.
     */
    fun addData(daoArray: DAOArray?) {
        daoArray?.also {
            val data = ArrayList(differ.currentList)
            data.addAll(it)
            differ.submit(DAOArray().also { array -> array.addAll(data) })
        }
    }

    /**
     * Out-of-range positions, including -1, give null instead of throwing.
     */
    fun getItem(position: Int) =
        if (position < itemCount && position > -1)
            differ.currentList[position]
        else
            null

    /**
     * Out-of-range positions are ignored; otherwise the row is dropped from a copy and the copy is
     * submitted.
     */
    fun removeItem(position: Int) {
        if (position < itemCount && position > -1) {
            val data = data
            data.removeAt(position)
            differ.submit(DAOArray().also { array -> array.addAll(data) })
        }
    }

    override fun getItemCount() = differ.currentList.size

    /**
     * The rows are copied on the main thread, their keys are changed on the worker thread, and the
     * updated list is submitted back on the main thread. The copy shares the row objects, so the
     * changes also reach the list being shown.
     */
    fun replaceKeys(replacements: HashSet<Replacement>) {
        mMainHandler.post {
            val items = data
            mWorkerHandler.post(object : Runnable {
                override fun run() {
                    items.forEach { item ->
                        item.replaceKeys(replacements)
                    }

                    mMainHandler.post {
                        setData(DAOArray().also { array ->
                            array.addAll(data)
                        })
                    }
                }
            })
        }
    }

    /**
     * True only when the settings have map settings whose longitude and latitude property names
     * are both non-null and non-empty.
     */
    fun hasLongLat(): Boolean {
        recyclerViewSettings?.apply {
            if (this.mapSettings == null) return false
            if (this.mapSettings?.longitudeProperty == null) return false
            if (this.mapSettings?.latitudeProperty == null) return false
            if (this.mapSettings!!.longitudeProperty!!.isEmpty() || this.mapSettings!!.latitudeProperty!!.isEmpty()) return false
            return true
        }

        return false
    }

    /**
     * calculateDiff and dispatchUpdatesTo run on the calling thread, so submits are expected on
     * the main thread.
     */
    inner class DiffCallback : DiffUtil.Callback() {

        val currentList = DAOArray()
        val newList = DAOArray()

        /**
         * newList is filled before diffing because the callbacks read it. Old rows are read
         * through getItem, which uses currentList.
         */
        fun submit(newListToSubmit: DAOArray) {

            this.newList.also {
                it.clear()
                it.addAll(newListToSubmit)
            }

            // currentList is replaced only after the diff has read the old rows and before the
            // updates go out, so the binds that follow see the new rows.
            DiffUtil.calculateDiff(this).also { result ->
                currentList.clear()
                currentList.addAll(newListToSubmit)

                result.dispatchUpdatesTo(this@SingleCollectiomRecyclerAdapter)
            }
        }

        /**
         * Only rows at the same index with equal keys count as the same item. A row that moves
         * index is therefore reported as removed and inserted, never as moved.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldItemPosition == newItemPosition)
                return getItem(oldItemPosition)?.key == newList[newItemPosition].key

            return false
        }

        /**
         * The same when compare reports no differing properties; if there is no old row, the count
         * is taken as 0 and the rows are treated as equal.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            (getItem(oldItemPosition)?.compare(newList[newItemPosition])?.size ?: 0) == 0

        override fun getOldListSize() = currentList.size

        override fun getNewListSize() = newList.size
    }

    /**
     * The formatter is created on first use; here it is switched to the device's current time zone
     * and all rows are rebound.
     */
    fun rebaseTimeZones() {
        timeFormatter.timeZone = TimeZone.getDefault()
        notifyDataSetChanged()
    }

    /**
     * Only the first replacement whose fromKey matches this object's key is applied, by writing
     * toKey into the "Key" property.
     */
    private fun DAOObject.replaceKeys(replacements: HashSet<Replacement>) {
        replacements.firstOrNull { it.fromKey == key }?.let { SetPropertyValue("Key", it.toKey) }
    }

    companion object {
        private const val TAG = "SingleCollectiomRecyclerAdapter"

        private const val SEARCH_PREFIX = "Search:"
        
        private const val ANALYTICS_EVENT_CHANGE_STATUS = "Change Status"

        private const val ANALYTICS_PROP_OBJECT_TYPE = "Object Type"
        private const val ANALYTICS_PROP_STATUS_CHANGE_METHOD = "Status Change Method"

        /**
         * Sentinel for quickActionPosition, meaning no quick-action sheet is open and no row is
         * dimmed.
         */
        private const val NONE = -1

        private const val EXPAND_ANIM_DUR = 500L
    }
}
