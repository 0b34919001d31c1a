/*
 * Shows a form property whose value is a list of references to business objects: a titled header
 * with an edit button and an item-count summary, and below it one tappable row per referenced
 * object. setValue takes a JSON array of {Key} entries, and loadData then fetches the matching
 * objects on a background coroutine. The results are pushed back on the main thread through
 * setItems, which rebuilds the rows; getItems turns the shown items back into JSON. Two event
 * receivers keep the list current: one reloads when a sync touches a shown key, and one rewrites
 * temporary keys once they are replaced. A load-generation counter makes only the newest load
 * reach the screen.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Automation
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.UI.Fragments.SelectionFragment
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds its whole view tree and registers both event receivers during construction, and
 * unregisters them in onDetachedFromWindow.
 */
class MultiValueView(context: Context, val objectType: String, private val propertyName: String) : LinearLayout(context), IPropertyView<JSONArray>, View.OnClickListener {

    /**
     * Each pair holds a loaded object and the text shown for it. It is non-null after init outside
     * edit mode, which getItems and the key-replacement receiver rely on.
     */
    private var items: List<Pair<DAOObject, String>>? = null
    private var hintPrefix: String? = null
    private var textColor: Int = 0
    private var textSize: Float = 0.toFloat()
    private var mArrowDrawable: Drawable? = null

    private var itemMinHeight: Int = 0
    private var buttonSize: Int = 0
    private var buttonPadding: Int = 0
    private var buttonMarginEnd: Int = 0
    private var dividerHeight: Int = 0
    private var itemMarginSides: Int = 0
    private var itemMarginUpDown: Int = 0
    private var titleStartPadding: Int = 0
    private var titleEndPadding: Int = 0
    private var dynamicContainerPadding: Int = 0
    private var itemPadding: Int = 0
    private var imageViewMarginEnd: Int = 0
    /**
     * Holds the keys asked for by setValue; after a load it holds the keys of the objects actually
     * returned, in the order returned, so keys the query did not find drop out.
     */
    var keys: IntArray? = null
        private set
    /**
     * Attributes used to build row text only when module settings could not be loaded.
     */
    var displayAttrs: Array<out String>? = null
    /**
     * Incremented by every load request; a finished load applies its result only if its captured
     * value still equals this field, so an older, slower load cannot overwrite a newer one.
     */
    private var loadGeneration = 0

    var stringIdentifier: String? = null
        private set
    private lateinit var mTitle: PropertyTitle
    private lateinit var mImageView: AppCompatImageView
    private lateinit var mSummary: TextView
    private var mErrorTextView: ErrorTextView? = null
    private lateinit var mDynamicContentLayout: LinearLayout
    /**
     * Receives edit, row-click and key-replaced callbacks; it is cleared on detach, after which
     * clicks do nothing.
     */
    internal var mMultiValueViewListener: MultiValueViewListener? = null

    val summaryView: View
        get() = mSummary

    val editButton: View
        get() = mImageView

    /**
     * Interface for the MultiValueView's callbacks
     */
    interface MultiValueViewListener {
        // Multi value edit button clicked
        fun onMultiValueEditClicked()

        // Multi value item clicked
        /**
         * Callback for when an specific value item is clicked
         *
         * @param type  the object type of the value
         * @param key   the key of the value
         */
        fun onMultiValueItemClicked(type: String, key: Int)

        /**
         * Callback for when the key of an object replaced by another one
         *
         * @param propertyName  the property which own this reference object
         * @param view the view of the property
         */
        fun onKeyReplaced(propertyName: String, view: MultiValueView)
    }

    fun setMultiValueViewListener(listener: MultiValueViewListener) {
        this.mMultiValueViewListener = listener
    }

    /**
     * Reads all sizes, colours and strings first, because createViewHierarchy uses those fields
     * while building the views.
     */
    private fun init() {
        orientation = LinearLayout.VERTICAL


        hintPrefix = context.getString(R.string.tap_to_add)
        textColor = ContextCompat.getColor(context, R.color.gray_dark)
        itemMinHeight = resources.getDimension(R.dimen.form_mv_min_height).toInt()
        buttonSize = resources.getDimension(R.dimen.form_mv_and_oto_btn_size).toInt()
        buttonPadding = resources.getDimension(R.dimen.form_mv_and_oto_btn_padding).toInt()
        buttonMarginEnd = resources.getDimension(R.dimen.form_mv_and_oto_btn_margin_end).toInt()
        dividerHeight = resources.getDimension(R.dimen.form_mv_div_height).toInt()
        itemMarginSides = resources.getDimension(R.dimen.default_margin).toInt()
        itemMarginUpDown = resources.getDimension(R.dimen.form_mv_item_padding_up_down).toInt()
        titleStartPadding = resources.getDimension(R.dimen.default_margin).toInt()
        titleEndPadding = resources.getDimension(R.dimen.default_margin).toInt()
        dynamicContainerPadding = resources.getDimension(R.dimen.form_mv_dynamic_container_padding).toInt()
        itemPadding = resources.getDimension(R.dimen.form_mv_item_padding_sides).toInt()
        imageViewMarginEnd = resources.getDimension(R.dimen.form_mv_and_oto_btn_margin_end).toInt()
        textSize = resources.getDimension(R.dimen.property_value_text_size)

        mArrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_black_24px)
        // One tinted drawable instance is shared as the trailing arrow of every item row.
        mArrowDrawable!!.setTint(ContextCompat.getColor(context, R.color.property_text_color))


        createViewHierarchy()

        // In the layout editor no data layer is touched. Otherwise the view starts with an empty
        // list, so items is non-null and the summary shows the hint.
        if (!this.isInEditMode) {
            this.setItems(ArrayList<Pair<DAOObject, String>>(0))
        }
    }

    /**
     * Builds a header RelativeLayout holding the title, the edit button at the end, and the
     * summary below the title and before the button. The row container and the error text are then
     * stacked under the header in that order.
     */
    private fun createViewHierarchy() {
        this.setPaddingRelative(titleStartPadding, 0, 0, 0)

        val headerLayout = RelativeLayout(context)
        headerLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        mTitle = PropertyTitle(context)
        mTitle.id = R.id.propertyTitle
        headerLayout.addView(mTitle)


        mImageView = AppCompatImageView(context)
        mImageView.id = R.id.mv_edit_button
        mImageView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        val imageViewParams = RelativeLayout.LayoutParams(buttonSize, buttonSize)
        imageViewParams.marginEnd = buttonMarginEnd
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL)
        mImageView.layoutParams = imageViewParams
        mImageView.setOnClickListener(this)
        mImageView!!.setImageResource(R.drawable.selector_mv_icon)
        headerLayout.addView(mImageView)

        mSummary = createItemTextView()
        mSummary.id = R.id.mv_summary_tv
        mSummary.setOnClickListener(this)
        mSummary.setPaddingRelative(0, itemMarginUpDown, 0, itemMarginUpDown)
        val summaryParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // These rules refer to views by id, so the ids must be assigned before the params are
        // built.
        summaryParams.addRule(RelativeLayout.START_OF, mImageView.id)
        summaryParams.addRule(RelativeLayout.BELOW, mTitle.id)
        summaryParams.marginEnd = imageViewMarginEnd
        mSummary.layoutParams = summaryParams
        headerLayout.addView(mSummary)

        this.addView(headerLayout)

        mDynamicContentLayout = LinearLayout(context)
        mDynamicContentLayout.orientation = VERTICAL
        mDynamicContentLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mDynamicContentLayout.setPaddingRelative(dynamicContainerPadding, 0, dynamicContainerPadding, 0)
        this.addView(mDynamicContentLayout)

        // The hint shows whenever setSummary sets empty text, which is the no-items state.
        mSummary!!.hint = hintPrefix

        mErrorTextView = ErrorTextView(context)
        addView(mErrorTextView)

    }

    private fun createItemTextView(): TextView {
        val tv = TextView(context)
        tv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tv.gravity = GravityCompat.START or Gravity.CENTER_VERTICAL
        tv.setTextAppearance(R.style.propertyText)
        return tv
    }

    fun setName(title: String) {
        mTitle.setName(title)
    }

    // region Items
    internal fun setItems(items: List<Pair<DAOObject, String>>) {
        this.items = items
        // Clear any existing children
        clearListeners()
        // Listeners are detached before the old rows are dropped, so removed rows no longer point
        // back to this view.
        mDynamicContentLayout.removeAllViews()

        // set the summary text & fill the content layout
        val childrenCount = if (items.size > 0) items.size else 0
        if (items.size > 0) {
            // For example, one item gives "1 " plus the singular string, and three give "3 " plus
            // the plural string.
            setSummary(items.size.toString() + " " + if (items.size > 1) context.getString(R.string.items) else context.getString(R.string.item))
            val dividerParams = LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight)
            var i2 = 0
            // Each row is preceded by its own divider, so n items leave 2n children alternating
            // divider and row.
            for (i in 0 until childrenCount) {
                val divider = View(context)
                divider.setBackgroundResource(ITEM_DIVIDER_RES_ID)
                divider.layoutParams = dividerParams
                mDynamicContentLayout.addView(divider)
                i2++
                val item = addItem(items[i])
                // After the divider is added, childCount minus i2 equals the item index: for the
                // first item 1-1=0, and for the second 3-2=1, since childCount is 3 there.
                Automation.setDescription(item,objectType, mDynamicContentLayout.childCount-i2)
                mDynamicContentLayout.addView(item)
            }
        } else
            setSummary("")
    }

    private fun clearListeners() {
        val children  = mDynamicContentLayout.childCount
        for (i in 0 until children )
            mDynamicContentLayout.getChildAt(i).setOnClickListener(null)
    }

    /**
     * The object's key is stored as the row tag, and onClick reads it back as an Int to report
     * which item was tapped.
     */
    private fun addItem(item: Pair<DAOObject, String>): TextView {
        val tv = createItemTextView()
        tv.minHeight = itemMinHeight
        // Long display strings are cut to three lines with a trailing ellipsis.
        tv.maxLines = 3
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.text = item.second
        tv.setOnClickListener(this)
        tv.tag = item.first.key
        tv.setPaddingRelative(itemPadding, itemMarginUpDown, itemPadding, itemMarginUpDown)
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, mArrowDrawable, null)
        return tv
    }
    // endregion


    private fun setSummary(hint: String) {
        mSummary.text = hint
    }

    /**
     * Will return a JSONArray with the following structure:
     * [{
     * "Key":<KEY>,
     * "@DisplayString":<DISPLAY_STRING>
     * }, {...}, ... ]
     *
     * @return the array items JSON
     */
    fun getItems(): JSONArray {
        // A HashSet of keys already written drops duplicates, keeping the first occurrence and its
        // display string; items with keys 4, 7, 4 give two entries.
        val array = JSONArray()

        val itemsSize = items!!.size
        val added = HashSet<Int>(itemsSize)
        for (i in 0 until itemsSize) {
            try {
                val item = items!![i].first.key
                if (!added.contains(item)) {
                    val obj = JSONObject()
                    obj.put("Key", item)
                    obj.put("@DisplayString", items!![i].second)
                    array.put(obj)
                    added.add(item)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return array
    }

    /**
     * Only the edit button and the title are toggled. The summary's clicks are still filtered by
     * isEnabled in onClick, while item rows stay clickable.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mImageView.isEnabled = enabled
        mTitle.isEnabled = enabled
    }

    /**
     * With an empty attribute array, the identifier itself becomes the only display attribute.
     */
    fun setStringIdentifier(stringIdentifier: String, displayAttrs: Array<out String>) {
        this.stringIdentifier = stringIdentifier
        this.displayAttrs = displayAttrs
        if (displayAttrs.size == 0) {
            this.displayAttrs = arrayOf(stringIdentifier)
        }
    }

    override fun getValue(): JSONArray {
        return getItems()
    }

    /**
     * Every element must be an object with an integer Key. If one is not, the exception is caught
     * after keys has already been replaced by a partly filled array, and loadData is not called.
     */
    override fun setValue(value: JSONArray) {
        try {
            // loadData increments the counter again; this early bump also voids any load still
            // running before the keys are replaced.
            loadGeneration++
            keys = IntArray(value.length())
            for (index in 0 until value.length()) {
                val obj = value.getJSONObject(index)
                val key = obj.getInt("Key")
                keys!![index] = key
            }
            loadData()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun setMandatory(isMandatory: Boolean) {
        mTitle.setMandatory(isMandatory)
    }

    /**
     * Emptiness follows the requested keys, not the loaded rows, so it can be false while a load
     * is still running.
     */
    override fun isEmpty(): Boolean {
        return keys == null || keys!!.size == 0
    }

    override fun highlightMandatory(highlight: Boolean) {
        if (highlight) {
            mErrorTextView!!.showMandatoryMessage(mTitle.nameText)
        } else {
            mErrorTextView!!.hide()
        }
    }

    /**
     * Wraps the callback API in a suspend call: success resumes with the settings named by
     * objectType, and an error is rethrown to the caller.
     */
    private suspend fun getModuleSettings() : Settings = suspendCoroutine { cont ->
        BusinessSettings.getInstance().getModuleSettings(objectType, object : ICallback<SettingsGroup> {
            override fun onError(exception: Exception) {
                cont.resumeWithException(exception)
            }

            override fun onSuccess(result: SettingsGroup) {
                cont.resume(result.getSettingsByName(objectType))
            }
        })
    }

    /**
     * A null result resumes as an empty array and a null error as a generic exception, so the
     * caller only has to handle a thrown exception.
     */
    private suspend fun getData(queryObject: QueryObject) : DAOArray = suspendCoroutine { cont ->
        DataGateway.getInstance().getBussinessObjectList(queryObject, object:ICallback<DAOArray> {
            override fun onSuccess(result: DAOArray?) {
                cont.resume(result ?: DAOArray())
            }

            override fun onError(error: Exception?) {
                cont.resumeWithException(error ?: Exception("Get objects failed"))
            }
        })
    }

    /**
     * Runs on GlobalScope off the main thread. It fetches settings and objects in sequence, builds
     * display pairs, and then posts them to the main thread.
     */
    override fun loadData() {
        val generation = ++loadGeneration
        // Snapshot of the keys, so later writes to keys, for example by the key-replaced receiver,
        // do not change this request.
        val requestedKeys = keys?.copyOf()
        GlobalScope.launch {
            val tmpItems = ArrayList<Pair<DAOObject, String>>(0)
            // With no keys the rows already shown are cleared.
            if (requestedKeys == null || requestedKeys.size == 0) {
                // With nothing requested, the empty list is applied directly and no query is made.
                GlobalScope.launch(Dispatchers.Main) { if (generation == loadGeneration) this@MultiValueView.setItems(tmpItems) }
                return@launch
            }
            var settings : Settings? = null
            try {
                settings = getModuleSettings()
            }
            catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get module settings failed: $e")
            }
            val sortMap = HashMap<String, QueryObject.QueryOrderByType>()
            if (settings != null) {
                // Sort type 1 orders the settings' sort property ascending, and any other value
                // orders it descending. Without settings the query is unsorted.
                if (settings.getPropertySortType() == 1)
                    sortMap[settings.getPropertySortProperty()] = QueryObject.QueryOrderByType.ASC
                else
                    sortMap[settings.getPropertySortProperty()] = QueryObject.QueryOrderByType.DESC
            }

            var data : DAOArray? = null
            var newKeys = IntArray(0)

            val queryObject = QueryObject()
            queryObject.set_ObjectType(this@MultiValueView.objectType)
            queryObject.set_orderBy(sortMap)

            // Keys [5, 9] give the filter entries "Key = 5" and "OR Key = 9", which matches any of
            // the keys.
            val filter = ArrayList<Any>(requestedKeys.size)
            filter.add("Key = " + requestedKeys[0])
            for (keyIndex in 1 until requestedKeys.size)
                filter.add("OR Key = " + requestedKeys[keyIndex])
            queryObject.set_filterList(filter)
            try {
                data =  getData(queryObject)
            }
            catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get data failed: $e")
            }


            // A failed or empty query leaves newKeys empty, so applying the result clears both the
            // keys and the rows.
            if (data == null || data.isEmpty) {
                newKeys = IntArray(0)
            } else {
                // Row text comes from the module's title format when settings loaded, and
                // otherwise from displayAttrs through SelectionFragment.
                val func:(DAOObject) -> String
                if(settings == null)
                    func = {dao -> SelectionFragment.getItemText(dao, displayAttrs!!)}
                else
                    func = {dao -> Keywords.toDisplayString(settings.getTitleSplit(), dao, hashMapOf(), DataGateway.getInstance())}


                newKeys = IntArray(data.size)
                var index = 0
                for (obj in data) {
                    val daoObject = obj as DAOObject
                    newKeys[index] = (daoObject.key)
                    tmpItems.add(Pair(daoObject, func(daoObject)))
                    index++
                }
            }

            // Results from a superseded load are dropped here, so only the latest request changes
            // keys and items.
            GlobalScope.launch(Dispatchers.Main){
                if (generation == loadGeneration) {
                    keys = newKeys
                    this@MultiValueView.setItems(tmpItems)
                }
            }

        }

    }


    /**
     * Receiver for the replacement of temporary keys
     */
    private val mKeyReplacedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val localIntent = ObjectKeyReplacedEvent()
            localIntent.fromIntent(intent)
            if (items == null || keys == null)
                return
            for (item in items!!) {
                if (item.first.hasTempKey()) {
                    val rep = localIntent.getReplacement(item.first.key)
                    if (rep != null) {
                        try {
                            item.first.SetPropertyValue("Key", rep.toKey)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The listener is called only if the old key is also found in keys.
                        for (i in keys!!.indices) {
                            if (keys!![i] == rep.fromKey) {
                                keys!![i] = rep.toKey
                                mMultiValueViewListener!!.onKeyReplaced(propertyName, this@MultiValueView)
                                return
                            }
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Receiver for the synced Collection events
     */
    private val mCollectionSyncedReceiver: BroadcastReceiver = object :BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val localIntent = CollectionSyncedEvent(intent)
                val ids = HashSet<Int>()
                ids.addAll(localIntent.getDeletedKeys())
                ids.addAll(localIntent.getUpdatedKeys())

                if(keys!!.any{ids.contains(it)}){
                    loadData()
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "$objectType is synced and the synced objects are in thi ui, refreshing...")
                }

            }
            catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, objectType + " is synced error while checking if need to refresh ui by mCollectionSyncedReceiver : " + e.message,e.stackTrace)
            }
        }


    }

    // Runs after the receivers above are created so they can be registered
    init {
        Events.getInstance().register(mCollectionSyncedReceiver, EventsActions.localDbUpdate(objectType))
        Events.getInstance().register(mKeyReplacedReceiver, "objKeyChanged")
        init()
    }

    /**
     * The edit button and the summary open editing only while the view is enabled. Any other
     * clicked view is treated as an item row, and its tag is cast to the key; a failed cast is
     * caught.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.mv_edit_button, R.id.mv_summary_tv -> if (mMultiValueViewListener != null && isEnabled)
                mMultiValueViewListener!!.onMultiValueEditClicked()
            else -> if (mMultiValueViewListener != null)
                try {
                    mMultiValueViewListener!!.onMultiValueItemClicked(objectType, v.tag as Int)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

        }
    }

    /**
     * Any list of items, including an empty one, counts as valid; a required value is handled
     * through isEmpty and setMandatory instead.
     */
    override fun hasValidValue() = true

    /**
     * Unregisters both receivers and drops every click listener and the callback, so events
     * arriving after detach no longer reach this view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Events.getInstance().unregister(mCollectionSyncedReceiver)
        Events.getInstance().unregister(mKeyReplacedReceiver)
        clearListeners()
        mMultiValueViewListener = null
        mImageView.setOnClickListener(null)
        mSummary.setOnClickListener(null)
    }

    companion object {
        /**
         * Log tag used by loadData and the sync receiver.
         */
        internal var TAG = "MultiValueView"
        private val SUMMARY_DIVIDER_RES_ID = R.color.divinder_color
        private var ITEM_DIVIDER_RES_ID = R.color.gray_divider
    }
}
