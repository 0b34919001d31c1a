/*
 * A form field that shows one related record, chosen by key, as a title, an edit button, a summary
 * line and an error line. setValue stores the key and calls loadData, which fetches the record and
 * the module settings on a background coroutine and posts the display text back to the main thread
 * through setItem. Two broadcast receivers, registered at construction and unregistered in
 * onDetachedFromWindow, follow key replacements and local database syncs for the object type.
 * Clicks and key replacements are passed to an OneToOneViewListener, which the key-replacement
 * path requires to be set.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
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

/**
 * Holds the selected record's key in itemKey, where -1 means nothing is selected, and the shown
 * text in item.
 */
class OneToOneView(context: Context, internal var objectType: String, private val propertyName: String) :
    RelativeLayout(context), IPropertyView<Any?> {

    /**
     * The key and display text now shown. Null means no selection, so the summary shows the hint
     * and a click opens the editor instead of the item.
     */
    private var item: Pair<Int, String>? = null

    /**
     * Attribute names used to build the summary when module settings can't be loaded, so they must
     * be set before such a load ends.
     */
    internal var displayAttrs: Array<String>? = null

    var stringIdentifier: String? = null
        private set

    internal var itemKey: Int = 0
    /**
     * Each setValue and loadData call raises this counter. A finished load applies its text only
     * if the value it captured still matches. Example: a load captures 3, then setValue(-1) raises
     * it to 4, so the load's result is dropped.
     */
    private var loadGeneration = 0

    private var mOneToOneViewListener: OneToOneViewListener? = null

    private var hint: String? = null
    private var hintPrefix: String? = null
    private var textColor: Int = 0

    private var mErrorTextView: ErrorTextView? = null

    private var itemMinHeight: Int = 0
    private var buttonSize: Int = 0
    private var buttonPadding: Int = 0
    private var buttonMarginEnd: Int = 0
    private var itemMargin: Int = 0
    private var itemMarginUpDown: Int = 0
    private var itemStartPadding: Int = 0
    private var itemEndPadding: Int = 0

    private lateinit var mTitle: PropertyTitle
    private lateinit var mImageView: AppCompatImageView
    private lateinit var mSummary: TextView

    val summaryView: View
        get() = mSummary

    val editButton: View
        get() = mImageView!!

    interface OneToOneViewListener {
        fun onEditClicked()
        fun onItemClicked(type: String, key: Int)
        fun onKeyReplaced(propertyName: String, view: OneToOneView)
    }

    /**
     * Follows a key change for the current record, such as a local key swapped for a server key.
     * It updates itemKey without reloading and tells the listener.
     */
    private val mKeyReplacedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val event = ObjectKeyReplacedEvent()
            event.fromIntent(intent)

            // get the replacement for the current item key
            val replacement = event.getReplacement(itemKey)

            if (replacement != null) {
                itemKey = replacement.toKey
                mOneToOneViewListener!!.onKeyReplaced(propertyName, this@OneToOneView)
            }
        }
    }

    private val mCollectionSyncedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = CollectionSyncedEvent(intent)

            // Reloads only when the current key is among the synced deleted or updated keys. Syncs
            // of other records of this type are ignored.
            if (event.deletedKeys.contains(getValue()) || event.updatedKeys.contains(getValue())) {
                LogManager.getLogManager().WriteLog(
                    TAG, LogManager.LogLevel.info, "$objectType is synced and the synced objects are in thi ui, refreshing..."
                )
                loadData()
            }
        }
    }

    init {

        // Receivers are registered before init() builds the views, so events that arrive early
        // still reach itemKey.
        Events.getInstance().register(mKeyReplacedReceiver, "objKeyChanged")

        Events.getInstance().register(
            mCollectionSyncedReceiver,
            EventsActions.localDbUpdate(objectType)
        )

        init()
    }

    fun setOneToOneViewListener(listener: OneToOneViewListener) {
        this.mOneToOneViewListener = listener
    }

    private fun init() {
        // -1 is the empty sentinel checked by isEmpty and setValue.
        itemKey = -1
        hintPrefix = context.getString(R.string.tap_to_add)
        textColor = ContextCompat.getColor(context, R.color.gray_dark)

        itemMinHeight = resources.getDimension(R.dimen.form_mv_min_height).toInt()
        buttonSize = resources.getDimension(R.dimen.form_mv_and_oto_btn_size).toInt()
        buttonPadding = resources.getDimension(R.dimen.form_mv_and_oto_btn_padding).toInt()
        buttonMarginEnd = resources.getDimension(R.dimen.form_mv_and_oto_btn_margin_end).toInt()
        itemMargin = resources.getDimension(R.dimen.form_component_padding_sides).toInt()
        itemMarginUpDown = resources.getDimension(R.dimen.form_component_padding_top_and_bottom).toInt()
        itemStartPadding = resources.getDimension(R.dimen.default_margin).toInt()
        itemEndPadding = resources.getDimension(R.dimen.default_margin).toInt()

        createViewHierarchy()

        // In the layout editor there is no data source, so fixed sample text is shown instead of
        // the hint.
        if (isInEditMode) {
            // rendering in visual editor
            setDummyData()
        } else {
            // rendering as part of the screen
            setItem(null)
        }
    }

    /**
     * Create the view with its children
     */
    private fun createViewHierarchy() {
        setPaddingRelative(itemStartPadding, 0, 0, 0)

        // create title view
        mTitle = PropertyTitle(context)
        mTitle.id = R.id.propertyTitle
        var rlp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // add rules
        rlp.addRule(RelativeLayout.START_OF, R.id.oto_edit_button)
        mTitle.layoutParams = rlp
        addView(mTitle)

        // create image view
        mImageView = AppCompatImageView(context)
        mImageView.id = R.id.oto_edit_button
        rlp = LayoutParams(buttonSize, buttonSize)
        rlp.marginEnd = buttonMarginEnd
        mImageView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)

        // add rules
        rlp.addRule(RelativeLayout.ALIGN_PARENT_END)
        rlp.addRule(RelativeLayout.CENTER_VERTICAL)
        mImageView.layoutParams = rlp

        mImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mOneToOneViewListener != null) {
                    mOneToOneViewListener!!.onEditClicked()
                }
            }
        })
        mImageView.setImageResource(R.drawable.selector_oto_icon)
        addView(mImageView)

        // create summary (text) view
        mSummary = createItemTextView()
        mSummary.id = R.id.mv_summary_tv
        rlp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        rlp.addRule(RelativeLayout.START_OF, mImageView!!.id)
        rlp.addRule(RelativeLayout.BELOW, mTitle.id)
        rlp.marginEnd = itemMargin
        mSummary.layoutParams = rlp

        // With no item, a click opens the editor, but only while the view is enabled. With an
        // item, it reports the object type and key so the caller can open that record.
        mSummary.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View?) {
                if (mOneToOneViewListener != null) {
                    if (item == null) {
                        if (isEnabled) {
                            mOneToOneViewListener!!.onEditClicked()
                        }
                    } else {
                        mOneToOneViewListener!!.onItemClicked(objectType, getValue()!!)
                    }
                }
            }
        })
        addView(mSummary)

        mErrorTextView = ErrorTextView(context)

        rlp = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // The error line sits under the summary and stays empty until highlightMandatory shows it.
        rlp.addRule(RelativeLayout.BELOW, mSummary!!.id)
        mErrorTextView!!.layoutParams = rlp
        // The tap-to-add text is kept in hint so setItem(null) can restore it later.
        hint = hintPrefix
        mSummary.hint = hint
        addView(mErrorTextView)
    }

    private fun createItemTextView(): TextView {

        val textView = TextView(context)
        val rlp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        textView.layoutParams = rlp
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        // set the text appearance to R.style.propertyText
        textView.setTextAppearance(R.style.propertyText)

        return textView
    }

    /**
     * Enables the button and the title. The summary is left as is because its click handler checks
     * isEnabled itself.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mImageView.isEnabled = enabled
        mTitle.isEnabled = enabled
    }

    fun setName(name: String) {
        this.mTitle.setName(name)
    }

    internal fun setItem(item: Pair<Int, String>?) {
        this.item = item

        // A selected item clears the hint so only its text shows. Null brings back the hint over
        // empty text.
        if (item != null) {
            mSummary.hint = ""
            setSummary(item.second)
        } else {
            mSummary.hint = hint
            setSummary("")
        }
    }

    private fun setDummyData() {
        setSummary("Example selected item")
    }

    private fun setSummary(summary: String?) {
        var summary = summary
        // The literal text "null" in any case, such as "NULL", shows as blank, just like a real
        // null.
        if (summary == null || summary.equals("null", ignoreCase = true)) {
            summary = ""
        }
        mSummary.text = summary
    }

    /**
     * Set string identifier
     */
    fun setStringIdentifier(stringIdentifier: String, displayAttrs: Array<String>) {
        this.stringIdentifier = stringIdentifier
        this.displayAttrs = displayAttrs
        // An empty attribute list falls back to a single entry, the identifier itself.
        if (displayAttrs.isEmpty()) {
            this.displayAttrs = arrayOf(stringIdentifier)
        }
    }

    override fun getValue(): Int? {
        return itemKey
    }

    /**
     * -1 clears the view at once. Any other key starts an asynchronous load, so the text changes
     * later.
     */
    fun setValue(value: Int) {
        itemKey = value
        // Raising the counter here also cancels the result of any load still in flight when the
        // view is cleared with -1.
        loadGeneration++
        if (value != -1) {
            loadData()
        } else {
            setItem(null)
        }
    }

    override fun setValue(value: Any?) {
        // Accepts any Number, so 5L becomes 5. Null or a non-number fails the cast.
        setValue((value as Number).toInt())
    }

    override fun setMandatory(isMandatory: Boolean) {
        mTitle.setMandatory(isMandatory)
    }

    override fun isEmpty(): Boolean {
        return itemKey == -1
    }
    /**
     * No value is ever rejected; only emptiness is checked, through isEmpty.
     */
    override fun hasValidValue(): Boolean {
        return true
    }

    override fun highlightMandatory(highlight: Boolean) {
        if (highlight) {
            mErrorTextView!!.showMandatoryMessage(mTitle.nameText)
        } else {
            mErrorTextView!!.hide()
        }
    }

    /**
     * Turns the callback into a suspend call. It resumes with the settings in the returned group
     * that are named after objectType, and a callback error is thrown to the caller.
     */
    internal suspend fun getModuleSettings() = suspendCoroutine<Settings> {
        BusinessSettings.getInstance().getModuleSettings(objectType, object : ICallback<SettingsGroup> {
            override fun onSuccess(result: SettingsGroup) {
                it.resume(result.getSettingsByName(objectType))
            }

            override fun onError(error: Exception) {
                it.resumeWithException(error)
            }
        })
    }

    /**
     * Turns the gateway callback into a suspend call. A null error is replaced by a generic
     * exception so the waiting caller always gets one thrown.
     */
    internal suspend fun getData(query: QueryObject) = suspendCoroutine<DAOObject?> {
        DataGateway.getInstance().getBussinessObject(query, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) =
                it.resume(result)

            override fun onError(error: Exception?) =
                it.resumeWithException(error ?: Exception("Get objects failed"))
        })

    }

    /**
     * Load all data of this item from Gateway
     */
    override fun loadData() {
        // Captures this load's generation so that a newer setValue or load can make its result
        // stale.
        val generation = ++loadGeneration
        GlobalScope.launch {
            val firstRecord = try {
                val query = QueryObject()

                query.set_ObjectType(objectType)
                query.set_ObjectKey(itemKey)

                getData(query)
            } catch (e: Exception) {
                LogManager.getLogManager()
                    .WriteLog(TAG, LogManager.LogLevel.error, "Get data failed: $e")

                null
            } ?: return@launch

            var moduleSettings:Settings? = null

            // A settings failure is only logged, and the summary then falls back to displayAttrs.
            try {
                moduleSettings = getModuleSettings()
            } catch (e: Exception) {
                LogManager.getLogManager()
                    .WriteLog(TAG, LogManager.LogLevel.error, "Get module settings failed: $e")
            }

            // With settings, the text is built from the module's titleSplit keywords against the
            // record. Without them, SelectionFragment formats the record from displayAttrs.
            val displayValue = moduleSettings?.let {
                Keywords.toDisplayString(
                    it.titleSplit, firstRecord, hashMapOf(),
                    DataGateway.getInstance()
                )
            } ?: SelectionFragment.getItemText(firstRecord, displayAttrs!!)

            // Views may only be touched on the main thread. The generation check drops the text if
            // another load or setValue came after this one.
            GlobalScope.launch (Dispatchers.Main) {
                if (generation == loadGeneration) setItem(Pair(itemKey, displayValue))
            }
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the listener makes later clicks do nothing once the view is detached.
        mOneToOneViewListener = null
        // unregister the objectkeychanged receiver
        Events.getInstance().unregister(mKeyReplacedReceiver)
        Events.getInstance().unregister(mCollectionSyncedReceiver)
    }

    companion object {

        /**
         * Tag attached to this view's log entries.
         */
        internal var TAG = "OneToOneView"
    }

}
