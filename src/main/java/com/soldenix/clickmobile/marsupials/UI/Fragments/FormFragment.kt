/*
 * Shows one business object as a form and keeps the user's edits apart until save. onCreate reads
 * the object's name and key. onViewCreated fetches the form settings, then loads or creates the
 * object on a new thread, and onObjectLoaded hands the build to the UI thread. Every edit goes
 * through changed, which records the difference and posts a property event; the receivers that
 * buildForm registers per field and tab evaluate the rules again. Selection screens return through
 * ClickMobile.selectionResult in onResume, and files through onActivityResult. Save validates a
 * copy that carries the changes, then writes either the whole new object or only the changed
 * properties, and leaves the screen.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.Automation
import com.soldenix.clickmobile.marsupials.ClickMobile
import com.soldenix.clickmobile.marsupials.ConditionExpression
import com.soldenix.clickmobile.marsupials.DAO.Attachments
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.FormSaveCompletedEvent
import com.soldenix.clickmobile.marsupials.Events.PropertyValueChangedEvent
import com.soldenix.clickmobile.marsupials.Events.TabPropertyCahngedEvent
import com.soldenix.clickmobile.marsupials.Files.FilesGateway
import com.soldenix.clickmobile.marsupials.Files.LocalStorage
import com.soldenix.clickmobile.marsupials.Files.TransferStatus
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.SelectionResult
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import com.soldenix.clickmobile.marsupials.UI.AttachmentsView
import com.soldenix.clickmobile.marsupials.UI.AttachmentsViewListener
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.BooleanView
import com.soldenix.clickmobile.marsupials.UI.DateView
import com.soldenix.clickmobile.marsupials.UI.DoubleView
import com.soldenix.clickmobile.marsupials.UI.DurationView
import com.soldenix.clickmobile.marsupials.UI.FKView
import com.soldenix.clickmobile.marsupials.UI.FormField
import com.soldenix.clickmobile.marsupials.UI.FormTab
import com.soldenix.clickmobile.marsupials.UI.IPropertyView
import com.soldenix.clickmobile.marsupials.UI.LabelView
import com.soldenix.clickmobile.marsupials.UI.LargeDictionaryView
import com.soldenix.clickmobile.marsupials.UI.LinkLabelView
import com.soldenix.clickmobile.marsupials.UI.LongView
import com.soldenix.clickmobile.marsupials.UI.MultiValueView
import com.soldenix.clickmobile.marsupials.UI.MultilineView
import com.soldenix.clickmobile.marsupials.UI.OneToOneView
import com.soldenix.clickmobile.marsupials.UI.PropertyView
import com.soldenix.clickmobile.marsupials.UI.SignatureView
import com.soldenix.clickmobile.marsupials.UI.SingleLineView
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogDiscardChanges
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogFormValidationError
import com.soldenix.clickmobile.marsupials.createFileChooserIntent
import com.soldenix.clickmobile.marsupials.property.PropertyType
import com.soldenix.clickmobile.marsupials.resolvePath
import com.soldenix.clickmobile.marsupials.validations.ExpressionsInterpreter
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator
import com.soldenix.clickmobile.marsupials.validations.ValidationResult
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Form screen of one business object (screen GOViewScreen): its fields, laid out tab after tab as
 * the form settings define them, show the object's values, and the user's changes are kept apart
 * (mChanges) until save writes them to the object. The fields' rules (visible, enabled, mandatory,
 * multiline, new-visible expressions) are evaluated by ExpressionsInterpreter and evaluated again
 * when a property they name changes (propertyValueChanged events) or their tab changes
 * (tabPropertyChanged). A key of -1 opens a new object; the "extraData" bundle presets values.
 */
open class FormFragment : Fragment(), BackPressedIntercept, DialogDiscardChanges.DialogDiscardChangesListener, AttachmentsViewListener {

    /**
     * Put in the target fragment's arguments under "ObjectState" after a save.
     */
    enum class FormObjectSavedState {
        /**
         * OBJECT_NEW when the form was opened with key -1, OBJECT_UPDATED otherwise.
         */
        OBJECT_NEW, OBJECT_UPDATED
    }

    /**
     * Assigned in loadObject on a worker or callback thread; the isInitialized checks in
     * onViewCreated, onCreateOptionsMenu and save cover the time before that.
     */
    protected lateinit var mDAOObject: DAOObject
    /**
     * Null until the settings callback runs; buildForm builds nothing and isEditable stays false
     * while it is null.
     */
    protected var mSettingsForm: SettingsForm? = null
    /** The values the user changed, by property name, not yet written to the object. */
    private val mChanges = HashMap<String, Any?>()
    private var objectName: String = ""
    /**
     * -1, the default when the argument is missing, marks a new object.
     */
    private var objectKey: Int = -1
    /**
     * Set from the "forceDisabled" argument or by setForceDisabled; it makes isEditable false,
     * which disables every field and hides the save item.
     */
    private var isForceDisabled = false
    private var isNewObject = false
    /**
     * Set by close so that allowBackPressed lets the pop through without asking about changes.
     */
    private var isLeaving = false
    /**
     * Names of the manual-sync dictionaries; a foreign-key field whose relation table is among
     * them gets a search screen instead of a drop-down.
     */
    private var largeDictionaries: List<String> = emptyList()
    /**
     * Null until the object is loaded, and holds falls back to each rule's default while it is
     * null.
     */
    private var interpreter: ExpressionsInterpreter? = null
    private var fieldsContainer: LinearLayout? = null
    /**
     * A LinkedHashMap keeps the build order, so rules run and validation errors are listed in the
     * order of the form.
     */
    private val fieldViews = LinkedHashMap<FormField, IPropertyView<*>>()
    /**
     * Title view of each tab, shown or hidden by applyTabRules.
     */
    private val tabViews = HashMap<FormTab, TextView>()
    private val logManager = LogManager.getLogManager()
    /** The attachments field that asked for a file, and the file the camera is to write. */
    private var attachmentsProperty: String? = null
    /**
     * onActivityResult ignores every result while this is null.
     */
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A missing name gives an empty one, which loadObject and the settings lookup receive as
        // is.
        objectName = arguments?.getString(UI.ARG_OBJECT_NAME, "") ?: ""
        objectKey = arguments?.getInt(UI.ARG_OBJECT_KEY, -1) ?: -1
        isForceDisabled = arguments?.getBoolean("forceDisabled", false) ?: false
        isNewObject = objectKey == -1
    }

    /**
     * Only an empty scroll view is made here; buildForm fills fieldsContainer later, once the
     * settings and the object are there, or at once when the screen is shown again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val scrollView = ScrollView(context)
        // The fields are built again from the object and the changes, not from saved view states
        // (the multi-line fields share one id).
        fieldsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isSaveFromParentEnabled = false
        }
        scrollView.addView(fieldsContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scrollView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back from a selection screen or another form: the object and the changes are kept.
        if (::mDAOObject.isInitialized) {
            buildForm()
            return
        }
        // The object is loaded only after the settings arrive, because loadObject reads the mobile
        // key property from them.
        BusinessSettings.getInstance().getFormSettings(objectName, object : ICallback<SettingsForm> {
            override fun onSuccess(result: SettingsForm?) {
                mSettingsForm = result
                // loadObject runs on a new thread, so everything up to the runOnUiThread in
                // onObjectLoaded happens off the main thread.
                Thread { loadObject() }.start()
            }

            override fun onError(error: Exception?) {
                // Only logged: no object is loaded and the form stays empty.
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get form settings failed: ${error?.message}")
            }
        })
    }

    private fun loadObject() {
        // Read before the object is set, since createFieldView consults it when the form is built.
        largeDictionaries = BusinessSettings.getInstance().manualSyncDictionaries
        if (isNewObject) {
            try {
                // With no settings the mobile key property is an empty string.
                mDAOObject = DAOObject.create(objectName, mSettingsForm?.mobileKeyProperty ?: "")
                onObjectLoaded()
            } catch (e: Exception) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "create new $objectName failed", e.stackTrace, e)
            }
            return
        }
        val queryObject = QueryObject()
        queryObject.set_ObjectType(objectName)
        queryObject.set_ObjectKey(objectKey)
        DataGateway.getInstance().getBussinessObject(queryObject, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) {
                // A null result leaves the form empty and is not logged.
                if (result != null) {
                    mDAOObject = result
                    onObjectLoaded()
                }
            }

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get $objectName $objectKey failed: ${error?.message}")
            }
        })
    }

    private fun onObjectLoaded() {
        // Built over the object and the changes before extraData is added and before any rule is
        // evaluated.
        interpreter = ExpressionsInterpreter(mDAOObject, mChanges)
        // Values handed in by the caller, for example a status picked in a list, are changes the
        // user has still to save.
        arguments?.getBundle("extraData")?.let { extraData ->
            for (name in extraData.keySet()) {
                // Put straight into mChanges, not through changed: such a value stays even when it
                // equals the stored one, posts no event, and makes back ask about unsaved changes.
                mChanges[name] = extraData.get(name)
            }
        }
        // Success and failure of the hook both lead to the build, so a subclass's error never
        // blocks the form.
        onSettingsFetched(object : ICallback<Any?> {
            override fun onSuccess(result: Any?) {
                // Skipped when the view was destroyed meanwhile; onViewCreated builds again from
                // the kept object when the view returns.
                activity?.runOnUiThread { if (view != null) onFormReady() }
            }

            override fun onError(error: Exception?) {
                activity?.runOnUiThread { if (view != null) onFormReady() }
            }
        })
    }

    private fun onFormReady() {
        buildForm()
        // The save item appears only once mDAOObject is set, so the menu must be made again now.
        activity?.invalidateOptionsMenu()
        // A form opened for an object that failed validation shows what is missing at once.
        if (arguments?.getBoolean("validate", false) == true) validate(null)
    }

    /**
     * Called once the settings and the object are loaded and before the fields are built.
     */
    open fun onSettingsFetched(callback: ICallback<Any?>?) {
        // The default passes straight on; an override must call the callback, since the form is
        // built only from it.
        callback?.onSuccess(null)
    }

    fun setForceDisabled() {
        // Takes effect at the next rule evaluation and menu build; fields already shown keep their
        // state until their rules run again.
        isForceDisabled = true
    }

    /**
     * Read-only unknown counts as not editable: with no settings, null == false is false.
     */
    private fun isEditable() = !isForceDisabled && mSettingsForm?.isReadOnly == false

    // region Building the fields

    private fun buildForm() {
        val settingsForm = mSettingsForm ?: return
        val container = fieldsContainer ?: return
        activity?.title = settingsForm.formText
        // The form may be built again on return from another screen, so old views and both maps
        // are dropped first.
        container.removeAllViews()
        fieldViews.clear()
        tabViews.clear()
        for (tab in settingsForm.tabs) {
            val tabTitle = TextView(context)
            tabTitle.text = tab.name
            // One title per tab; applyTabRules hides it when the form has only one tab.
            tabTitle.setTextAppearance(R.style.propertyText)
            tabViews[tab] = tabTitle
            container.addView(tabTitle)
            // A property change named by the tab's rules evaluates them again and, if the state
            // moved, tells the fields.
            tab.setmPropertyChangedReceiver(receiver { applyTabRules(tab, true) })
            tab.registerToPropertyChangedEvent(tab.conditionExpressionVisible)
            tab.registerToPropertyChangedEvent(tab.conditionExpressionEnable)
            for (field in tab.fields) {
                // A field whose type has no view is skipped, so no rule, value or validation
                // reaches it.
                val view = createFieldView(field) ?: continue
                fieldViews[field] = view
                // The property name labels the view, or the field's text when there is none.
                Automation.setDescription(view as View, field.propertyName ?: field.properties.text)
                container.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                field.setmPropertyChangedReceiver(receiver { applyFieldRules(field) })
                for (condition in fieldConditions(field)) field.registerToPropertyChangedEvent(condition)
                // Only events naming this field's own tab evaluate the field's rules again.
                field.setmTabPropertyChangedReceiver(receiver { intent ->
                    if (TabPropertyCahngedEvent(intent).propertyName == tab.name) applyFieldRules(field)
                })
                field.registerTabPropertyChangedEvent()
            }
            // No event is posted at build time, as every field's rules are applied just after.
            applyTabRules(tab, false)
        }
        // Runs after every tab's rules, so each field sees its tab's final visible and enabled
        // state.
        fieldViews.keys.forEach { applyFieldRules(it) }
    }

    /**
     * Broadcasts that arrive after the view is gone are ignored.
     */
    private fun receiver(onChange: (Intent) -> Unit) = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (view != null) onChange(intent)
        }
    }

    private fun fieldConditions(field: FormField): List<ConditionExpression> = with(field.properties) {
        // Missing conditions are dropped; the field registers for each remaining one, so a change
        // of any property they name runs applyFieldRules.
        listOfNotNull(visibilityCondition, enabledCondition, mandatoryCondition, multiLineCondition, newVisibleCondition,
            enableUploadCondition, downloadVisibleCondition, removeVisibleCondition)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Every receiver is unregistered so that no event reaches a field of a destroyed view; the
        // object, settings and changes stay for the next build.
        mSettingsForm?.tabs?.forEach { tab ->
            tab.unregisterPropertyChangedEvents()
            tab.fields.forEach {
                it.unregisterPropertyChangedEvent()
                it.unregisterTabPropertyChangedEvent()
            }
        }
        fieldViews.clear()
        fieldsContainer = null
    }

    /**
     * Null without a context or for a property type that has no view.
     */
    private fun createFieldView(field: FormField): IPropertyView<*>? {
        val ctx = context ?: return null
        val properties = field.properties
        val name = field.propertyName
        val view: IPropertyView<*> = when (field.propertyType) {
            PropertyType.Long -> LongView(ctx).also {
                // Limits are set only when the settings give them, as the Int extremes mean none.
                if (properties.intMinimum != Int.MIN_VALUE || properties.intMaximum != Int.MAX_VALUE) it.setMinMax(properties.intMinimum, properties.intMaximum)
                // A negative minimum lets the field take a minus sign.
                if (properties.intMinimum < 0) it.addFlagSigned()
                // An empty field records null, not zero, and null changes are never written to the
                // object.
                watch(it.valueView as TextView, name) { if (it.isEmpty()) null else it.getValue() }
            }
            PropertyType.Double -> DoubleView(ctx).also {
                // The default float limits, like the Int extremes above, mean no limits were
                // given.
                if (properties.floatMinimum != DEFAULT_FLOAT_MIN || properties.floatMaximum != DEFAULT_FLOAT_MAX) it.setMinMax(properties.floatMinimum, properties.floatMaximum)
                if (properties.floatMinimum < 0) it.addFlagSigned()
                watch(it.valueView as TextView, name) { if (it.isEmpty()) null else it.getValue() }
            }
            // A multi-line condition also needs the multi-line view, as applyFieldRules switches
            // its rows between one and numberOfRows.
            PropertyType.String -> if (properties.isMultiline || properties.hasMultiLineCondition()) {
                MultilineView(ctx).also {
                    it.setMaxLines(properties.numberOfRows)
                    // Int.MAX_VALUE means no limit on length.
                    if (field.maxLength != Int.MAX_VALUE) limitLength(it, field.maxLength)
                    watch(it.textField, name) { it.getValue() }
                }
            } else {
                SingleLineView(ctx).also {
                    if (field.maxLength != Int.MAX_VALUE) limitLength(it, field.maxLength)
                    watch(it.valueView as TextView, name) { it.getValue() }
                }
            }
            PropertyType.Date -> DateView(ctx).also {
                it.init(field)
                it.setOnDateSetListener { _, daoDate, _ -> changed(name, daoDate) }
            }
            PropertyType.Duration -> DurationView(ctx).also {
                it.setOnDurationSetListener { _, seconds -> changed(name, seconds) }
            }
            PropertyType.Boolean -> BooleanView(ctx).also {
                it.setName(properties.text)
                it.setOnCheckedChangeListener { _, checked -> changed(name, checked) }
            }
            // Fields of a manual-sync dictionary pick their item in a search screen, not from a
            // loaded list.
            PropertyType.Foreign_Key -> if (largeDictionaries.contains(field.relationTable)) {
                LargeDictionaryView(ctx, field.relationTable).also {
                    it.stringIdentifier = field.displayedAttributeArray
                    it.listener = object : LargeDictionaryView.Listener {
                        // The current key goes to the search screen to be shown as selected.
                        override fun onSelectItemClicked(value: Int) = openLargeDictionary(field, value)
                    }
                }
            } else {
                FKView(ctx, isNewObject, objectName).also {
                    it.setFormField(field)
                    it.setStringIdentifier(field.displayedAttributeArray)
                    // A status lists the statuses that the stored one may change to.
                    if (field.isStatusProperty) it.setStatusFlowId(keyOf(mDAOObject.GetPropertyValue<Any?>(name)))
                    // The picked key also becomes the parent key of every dependent drop-down
                    // field, so their lists follow the new parent.
                    it.setOnFKViewItemSelectedListener { _, _, key ->
                        changed(name, key)
                        childrenOf(name).forEach { child -> (fieldViews[child] as? FKView)?.setParentKey(key) }
                    }
                }
            }
            PropertyType.Signature -> SignatureView(ctx, properties.signatureSize, object : SignatureView.SignatureViewListener {
                override fun onSignatureViewValueChanged(view: SignatureView, oldValue: String?) = changed(name, view.getValue())
            }).also {
                it.setName(properties.text)
                it.setMaxLength(field.maxLength)
            }
            PropertyType.Label -> LabelView(ctx)
            PropertyType.LinkLabel -> LinkLabelView(ctx).also { link ->
                link.uri = properties.innerSettings
                // No action when the field has no link.
                link.setOnClickListener { link.uri?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
            }
            PropertyType.LinkedBusinessView -> OneToOneView(ctx, relatedObjectName(field), name).also {
                it.setName(properties.text)
                it.setStringIdentifier(relatedStringIdentifier(field), field.displayedAttributeArray)
                it.setOneToOneViewListener(object : OneToOneView.OneToOneViewListener {
                    // A key of -1 is no selection, so it is not passed as selected.
                    override fun onEditClicked() = openSelection(field, UI.SCREEN_NAME_SINGLE_SELECTION, listOfNotNull(it.getValue()).filter { key -> key != -1 })
                    override fun onItemClicked(type: String, key: Int) = openItem(field, type, key)
                    // The view reports a replaced key so the change holds the new one.
                    override fun onKeyReplaced(propertyName: String, view: OneToOneView) = changed(propertyName, view.getValue())
                })
            }
            PropertyType.Multi_ValueOfLinkedBusinessViews -> MultiValueView(ctx, relatedObjectName(field), name).also {
                it.setName(properties.text)
                it.setStringIdentifier(relatedStringIdentifier(field), field.displayedAttributeArray)
                it.setMultiValueViewListener(object : MultiValueView.MultiValueViewListener {
                    // No keys means an empty selection.
                    override fun onMultiValueEditClicked() = openSelection(field, UI.SCREEN_NAME_MULTIPLE_SELECTION, it.keys?.toList() ?: emptyList())
                    override fun onMultiValueItemClicked(type: String, key: Int) = openItem(field, type, key)
                    override fun onKeyReplaced(propertyName: String, view: MultiValueView) = changed(propertyName, view.getValue())
                })
            }
            // The form is the attachments listener, so adds, deletes and key replacements come
            // back here.
            PropertyType.Multi_ValueOfAttachments -> AttachmentsView(ctx, field, this).also { it.fm = parentFragmentManager }
            else -> return null
        }
        // Label views show the field text as their value; property and multi-line views show it as
        // name, with the icon.
        when (view) {
            is PropertyView<*> -> view.setName(properties.text).also { view.setIcon(properties.icon) }
            is MultilineView -> view.setName(properties.text).also { view.setIcon(properties.icon) }
            is LabelView -> view.setValue(properties.text)
        }
        // A kept change wins over the object's value, so a rebuilt form still shows the user's
        // edits.
        setFieldValue(field, view)
        return view
    }

    /** A text field of limited length takes no more and counts what is left. */
    private fun limitLength(view: View, maxLength: Int) {
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        if (view is SingleLineView) view.setFilters(filters).also { view.setMaxLength(maxLength) }
        // Other view kinds are left without a limit.
        if (view is MultilineView) view.setFilters(filters).also { view.setMaxLength(maxLength) }
    }

    /** Text changes of an edit field are changes of its property. */
    private fun watch(textView: TextView, name: String?, value: () -> Any?) {
        textView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Called on each text change, not only when editing ends, so every keystroke posts a
            // property event.
            override fun afterTextChanged(s: Editable?) = changed(name, value())
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun setFieldValue(field: FormField, view: IPropertyView<*>) {
        // A field with no property name shows no value.
        val name = field.propertyName ?: return
        val value = valueOf(name)
        try {
            // Numbers may come as any Number type from the object or JSON and are converted to
            // what each view takes.
            when (view) {
                is LongView -> (value as? Number)?.let { view.setValue(it.toLong()) }
                is DoubleView -> (value as? Number)?.let { view.setValue(it.toDouble()) }
                is DurationView -> (value as? Number)?.let { view.setValue(it.toInt()) }
                is FKView -> view.setValue(parentKey(field), keyOf(value))
                is LargeDictionaryView -> view.setValue(keyOf(value))
                is BooleanView -> view.setValue(value as? Boolean ?: false)
                is OneToOneView -> view.setValue(keyOf(value))
                is MultiValueView -> view.setValue(value as? JSONArray ?: JSONArray())
                is AttachmentsView -> view.setValue(value as? JSONArray ?: JSONArray())
                is SignatureView, is DateView, is SingleLineView, is MultilineView ->
                    if (value != null && value != JSONObject.NULL) (view as IPropertyView<String>).setValue(value.toString())
            }
        } catch (e: Exception) {
            // A value of an unexpected type is logged and the field stays empty.
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "set value of $name failed", e.stackTrace, e)
        }
    }

    /** The value the form shows for a property: the user's change, else the object's value. */
    private fun valueOf(name: String?): Any? = if (mChanges.containsKey(name)) mChanges[name] else mDAOObject.GetPropertyValue<Any?>(name)

    /**
     * 5 or 5.0 gives 5; a JSON object gives its DAOObject.KEY field, or -1 without one; null or
     * anything else gives -1.
     */
    private fun keyOf(value: Any?): Int = (value as? Number)?.toInt() ?: (value as? JSONObject)?.optInt(DAOObject.KEY, -1) ?: -1

    /**
     * An empty name when the data gateway knows no related object.
     */
    private fun relatedObjectName(field: FormField) = DataGateway.getInstance().getRelatedObjectName(objectName, field.propertyName) ?: ""

    /**
     * Falls back to the name attribute when no identifier is configured.
     */
    private fun relatedStringIdentifier(field: FormField) = DataGateway.getInstance().getRelatedStringIdentifier(objectName, field.propertyName) ?: DAOObject.NAME

    /** The property of this object that holds the parent dictionary's key of a dependent field. */
    private fun parentProperty(field: FormField): String? = field.properties.parentDictionaryTableName?.let {
        // Null when there is no parent table or no scheme for this object.
        Cache.getInstance().getScheme(objectName)?.getPropertyNameByTable(it)
    }

    /**
     * -1 when the field has no parent property.
     */
    private fun parentKey(field: FormField) = parentProperty(field)?.let { keyOf(valueOf(it)) } ?: -1

    private fun childrenOf(name: String?): List<FormField> {
        // Only children that got a view on this form are returned.
        val children = mSettingsForm?.parentChildMap?.get(name) ?: return emptyList()
        return fieldViews.keys.filter { children.contains(it.propertyName) }
    }

    // endregion

    // region Rules

    private fun holds(condition: ConditionExpression?, default: Boolean): Boolean = when {
        // No condition gives the default; an expression is evaluated, with the default if the
        // interpreter is not ready or gives null; otherwise the condition's fixed boolean holds.
        condition == null -> default
        condition.hasExpression() -> interpreter?.evaluateExpression(condition.expression) ?: default
        else -> condition.propertyBoolean
    }

    /**
     * A tab's visibility and enabled state follow its expressions; its fields hear of a change by
     * the tabPropertyChanged event that names the tab.
     */
    private fun applyTabRules(tab: FormTab, post: Boolean) {
        val visible = holds(tab.conditionExpressionVisible, true)
        val enabled = holds(tab.conditionExpressionEnable, true)
        // Compared before the new state is stored, so an event is posted only when the state
        // actually moves.
        val changed = visible != tab.isVisible || enabled != tab.isEnabled
        tab.isVisible = visible
        tab.isEnabled = enabled
        // With one tab its title stays hidden even when visible; with three tabs a visible tab
        // shows its title.
        tabViews[tab]?.visibility = if (visible && (mSettingsForm?.tabs?.size ?: 0) > 1) View.VISIBLE else View.GONE
        // Fields hear a single flag, visible and enabled together.
        if (post && changed) Events.getInstance().post(TabPropertyCahngedEvent(tab.name, visible && enabled))
    }

    private fun applyFieldRules(field: FormField) {
        val view = fieldViews[field] ?: return
        val properties = field.properties
        // The results are written back into the properties, so later reads such as the mandatory
        // flag for selection screens see the current state.
        properties.isVisible = holds(properties.visibilityCondition, true)
        properties.isEnabled = holds(properties.enabledCondition, true)
        properties.setMandatory(holds(properties.mandatoryCondition, false))
        properties.setNewVisible(holds(properties.newVisibleCondition, true))
        // New-visible only matters for a new object: an existing object shows the field whatever
        // that rule says.
        val shown = field.isFormTabVisible && properties.isVisible && (!isNewObject || properties.isNewVisible)
        // A field is enabled only when the form is editable and both its tab and its own rule
        // allow it.
        val enabled = isEditable() && field.mFormTab.isEnabled && properties.isEnabled
        (view as View).visibility = if (shown) View.VISIBLE else View.GONE
        if (view.isEnabled != enabled) view.isEnabled = enabled
        view.setMandatory(properties.isMandatory)
        if (view is MultilineView && properties.hasMultiLineCondition()) {
            // The multi-line rows apply only while the condition holds; otherwise the field keeps
            // one line.
            view.setMaxLines(if (holds(properties.multiLineCondition, false)) properties.numberOfRows else 1)
        }
        if (view is AttachmentsView) {
            // The attachments field hears its own rules as property changes of its name.
            mapOf("enableUpload" to properties.enableUploadCondition, "enableDownload" to properties.downloadVisibleCondition,
                "enableDelete" to properties.removeVisibleCondition).forEach { (rule, condition) ->
                Events.getInstance().post(PropertyValueChangedEvent(field.propertyName + rule, holds(condition, true).toString()))
            }
        }
    }

    /**
     * A view's value changed: the change is kept (or dropped when the object's value is back), and
     * the rules that name the property hear of it.
     */
    private fun changed(name: String?, value: Any?) {
        name ?: return
        // Compared as text, so a stored JSON object and a picked number key compare by key.
        val stored = text(mDAOObject.GetPropertyValue<Any?>(name))
        // A key of -1 is no key, as the object holds none.
        if (text(value) == stored || (value == -1 && stored.isEmpty())) mChanges.remove(name) else mChanges[name] = value
        // A field that was found missing is no longer highlighted once the user fills it.
        fieldViews.entries.firstOrNull { it.key.propertyName == name }?.value?.highlightMandatory(false)
        // The event carries the value as text, which is what the rule expressions receive.
        Events.getInstance().post(PropertyValueChangedEvent(name, text(value)))
    }

    /**
     * JSON arrays become their items' keys joined by commas, for example "3,9"; an item without an
     * object gives an empty part.
     */
    private fun text(value: Any?): String = when (value) {
        null, JSONObject.NULL -> ""
        is JSONObject -> value.optString(DAOObject.KEY)
        is JSONArray -> (0 until value.length()).joinToString(",") { value.optJSONObject(it)?.optString(DAOObject.KEY) ?: "" }
        else -> value.toString()
    }

    // endregion

    // region Selection screens

    /**
     * Opens the selection screen of a linked business view field with the field's rules: add new
     * (AddVisible), edit an item (UpdateVisible), none when the field is not mandatory.
     */
    private fun openSelection(field: FormField, screen: String, selectedKeys: List<Int>) {
        val args = selectionArguments(field, relatedObjectName(field), selectedKeys)
        args.putString(SelectionFragment.EXTRA_STRING_IDENTIFIER, relatedStringIdentifier(field))
        args.putBoolean(SelectionFragment.IS_BUSINESS_VIEW, true)
        // Adding new items is allowed unless the add rule says otherwise.
        args.putBoolean(SelectionFragment.EXTRA_CREATE_NEW_ENABLED, holds(field.properties.addVisibleCondition, true))
        args.putBoolean(SelectionFragment.EXTRA_ALLOW_EDIT, holds(field.properties.updateVisibleCondition, true))
        UI.getInstance().initScreen(parentFragmentManager, screen, args)
    }

    /** A large dictionary's items are picked in a search list, filtered as its drop-down would be. */
    private fun openLargeDictionary(field: FormField, value: Int) {
        // A key of -1 means nothing to preselect.
        val args = selectionArguments(field, field.relationTable, if (value == -1) emptyList() else listOf(value))
        // The list searches and shows the first displayed attribute, or the name attribute when
        // none is given.
        args.putString(SelectionFragment.EXTRA_STRING_IDENTIFIER, field.displayedAttributeArray.firstOrNull() ?: DAOObject.NAME)
        args.putBoolean(SelectionFragment.EXTRA_CREATE_NEW_ENABLED, false)
        if (field.isStatusProperty) {
            // A status field lists only the statuses that the stored status may change to.
            LDSelectionFrag.addFlowTransitionFilter(args, isNewObject, keyOf(mDAOObject.GetPropertyValue<Any?>(field.propertyName)), objectName)
        }
        if (field.properties.hasParentDictionary()) {
            // The parent key comes from the kept change or the object, so a parent just picked on
            // this form already filters the list.
            LDSelectionFrag.addParentDependency(args, field.properties.parentDictionaryTableName, parentKey(field), field.relationTable)
        }
        UI.getInstance().initScreen(parentFragmentManager, UI.SCREEN_NAME_LARGE_DICTIONARY_SINGLE_SELECTION, args)
    }

    private fun selectionArguments(field: FormField, objectType: String, selectedKeys: List<Int>) = Bundle().apply {
        putString(SelectionFragment.EXTRA_PROP_NAME, field.propertyName)
        putString(SelectionFragment.EXTRA_PROP_DISPLAY_NAME, field.properties.text)
        putString(SelectionFragment.EXTRA_OBJECT_TYPE, objectType)
        putStringArray(SelectionFragment.EXTRA_DISPLAY_ATTRIBUTES, field.displayedAttributeArray)
        // The key of the object this form edits.
        putInt(SelectionFragment.EXTRA_SOURCE_OBJECT_KEY, mDAOObject.key)
        putIntArray(SelectionFragment.EXTRA_ORIG_SELECTED_KEYS, selectedKeys.toIntArray())
        putBoolean(SelectionFragment.EXTRA_ALLOW_SELECTION, true)
        // A mandatory field, as applyFieldRules last found it, can neither be cleared nor set to
        // none.
        putBoolean(SelectionFragment.EXTRA_ALLOW_UNSELECTION, !field.properties.isMandatory)
        putBoolean(SingleSelectionFragment.EXTRA_NONE_ENABLED_KEY, !field.properties.isMandatory)
    }

    private fun openItem(field: FormField, type: String, key: Int) {
        // The item opens read-only when the update rule does not hold.
        UI.getInstance().initFormScreen(parentFragmentManager, type, key, !holds(field.properties.updateVisibleCondition, true))
    }

    override fun onResume() {
        super.onResume()
        val clickMobile = activity as? ClickMobile ?: return
        // The result is cleared before use, so it is applied once; an unconfirmed result is
        // dropped.
        clickMobile.selectionResult?.let {
            clickMobile.selectionResult = null
            if (it.isConfirmed) setSelectionResult(it)
        }
    }

    /** What the user picked in a selection screen becomes the value of its field. */
    private fun setSelectionResult(result: SelectionResult) {
        // A result for a property this form does not show is ignored.
        val field = fieldViews.keys.firstOrNull { it.propertyName == result.propertyName } ?: return
        val view = fieldViews[field]
        val selected = result.selectedData ?: return
        if (view is MultiValueView) {
            val keys = JSONArray()
            // Each selected key is stored as an object holding DAOObject.KEY, the form text
            // compares by key.
            selected.forEach { keys.put(JSONObject().put(DAOObject.KEY, it.key)) }
            changed(field.propertyName, keys)
            view.setValue(keys)
        } else {
            // An empty selection becomes -1, no key.
            val key = selected.firstOrNull()?.key ?: -1
            changed(field.propertyName, key)
            setFieldValue(field, view ?: return)
        }
    }

    // endregion

    // region Attachments

    /** The add button of an attachments field: the camera (into a new file of filesDir/Camera) or a document. */
    override fun onAddClicked(propertyName: String, maxFileSizeInKB: Long) {
        attachmentsProperty = propertyName
        // The new file goes to createFileChooserIntent and is kept in cameraFile for the result.
        cameraFile = FilesGateway.createNewCameraImageFile().also { createFileChooserIntent(it) }
    }

    /** The picked document (a copy in filesDir/Temp), or the camera's picture, is added to the field. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a pending file no request of this form is awaited.
        val camera = cameraFile ?: return
        if (requestCode != FILE_CHOOSER_REQUEST) return
        val picked = data?.data
        // Refused gives no file; a returned Uri is a picked document resolved to its path; no Uri
        // is the camera's picture, kept only if something was written.
        val file = when {
            resultCode != Activity.RESULT_OK -> null
            picked != null -> camera.resolvePath(requireContext(), picked)?.let { File(it) }
            else -> camera.takeIf { it.length() > 0 }
        }
        // With no file the empty camera file is deleted at once.
        if (file == null) FilesGateway.deleteCameraFile(camera.name) else addAttachment(file) {
            // The camera's picture and the document's copy are not needed once refused or copied.
            FilesGateway.deleteCameraFile(camera.name)
            FilesGateway.deleteTempFile(file.name)
        }
    }

    /**
     * A file becomes a new Attachment object of the field: a blocked type or too little space
     * refuses it, and the field its own types and size. A file the field takes is copied to
     * filesDir/Attachments, its object saved and synced up, and its keys are the property's change;
     * once the object is on the server (onKeyReplaced), its upload starts.
     */
    private fun addAttachment(file: File, dispose: () -> Unit) {
        val name = attachmentsProperty
        val view = fieldViews.entries.firstOrNull { it.key.propertyName == name }?.value as? AttachmentsView ?: return
        // The blocklist and size check comes before any copy or object is made.
        if (!FilesGateway.isFileApprovedBlockListAndSize(file)) {
            // The message depends on the space left: with space for the file its type is blocked,
            // otherwise storage ran out.
            val refusal = if (LocalStorage().hasAvailableStorage(file.length())) R.string.file_type_not_approved_blocklist else R.string.Upload_failed_out_of_space
            Toast.makeText(context, refusal, Toast.LENGTH_SHORT).show()
            return dispose()
        }
        // The Attachment form settings supply the mobile key property of the new object.
        BusinessSettings.getInstance().getFormSettings(Attachments.TABLE_NAME, object : ICallback<SettingsForm> {
            override fun onSuccess(result: SettingsForm?) {
                activity?.runOnUiThread { attach(view, file, Attachments.create(result?.mobileKeyProperty ?: "", file), dispose) }
            }

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get attachment form settings failed: ${error?.message}")
            }
        })
    }

    private fun attach(view: AttachmentsView, file: File, attachment: DAOObject, dispose: () -> Unit) {
        // The source is disposed as soon as the copy is tried; a failed copy adds nothing.
        val copied = FilesGateway.copyToAttachment(file, attachment)
        dispose()
        if (copied == null) return
        // The field may refuse the item, which then is absent from its array.
        view.addItem(attachment)
        if (!view.daoArray.contains(attachment)) {
            // A refused item's copied file is deleted.
            FilesGateway.deleteAttachmentFile(attachment, null)
            return
        }
        // The field's keys, now with the new object, become the property's change.
        changed(attachmentsProperty, view.getValue())
        // The attachment object is saved on its own at once, apart from the form's save.
        DataGateway.getInstance().updateBussinessObject(attachment.also { it.SetObjectModifited() }, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) {}

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "save attachment ${file.name} failed: ${error?.message}")
            }
        })
    }

    /**
     * A new file's object is on the server: its key replaces the temporary one in the field's value,
     * and the file's upload starts (its ExternalURL_SO then goes to that object).
     */
    override fun onKeyReplaced(propertyName: String, view: AttachmentsView) {
        // The property's keys are updated with the server's key.
        changed(propertyName, view.getValue())
        // Only items with a server key and no transfer yet start uploading.
        view.mNewItems.filter { !it.hasTempKey() && FilesGateway.getAttachmentTransferState(it, false) == TransferStatus.UNKNOWN }
            .forEach { view.adapter?.uploadAttachment(it, view.daoArray.indexOf(it)) }
    }

    /** A file removed from the field (its object stays) leaves the property's keys. */
    override fun onItemDeleted(item: DAOObject, propertyName: String, attachmentsView: AttachmentsView) =
        changed(propertyName, attachmentsView.getValue())

    // endregion

    // region Save

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Needs a loaded object and an editable form; onFormReady rebuilds the menu once the
        // object is there.
        if (::mDAOObject.isInitialized && isEditable()) {
            menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SAVE) {
            save()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The changes are written to the object, which is validated (mandatory fields, the form's
     * validators, the fields' own limits); a valid object is saved and synced up, an invalid one
     * shows its errors on the fields and in DialogFormValidationError.
     */
    fun save() {
        // Does nothing before the object is loaded or when the form is read-only.
        if (!::mDAOObject.isInitialized || !isEditable()) return
        validate { saveObject() }
    }

    /** The object as the changes make it: the object itself, or a copy that validation may use. */
    private fun withChanges(daoObject: DAOObject): DAOObject {
        // The given object is changed and returned; null values are skipped, so the stored value
        // stays.
        for ((name, value) in mChanges) {
            try {
                if (value != null) daoObject.SetPropertyValue(name, value)
            } catch (e: Exception) {
                // A value that cannot be set is logged and the other changes still apply.
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "set $name failed", e.stackTrace, e)
            }
        }
        return daoObject
    }

    private fun validate(onValid: (() -> Unit)?) {
        // A copy, so the object itself stays as stored until a new object is saved.
        val edited = withChanges(mDAOObject.duplicate())
        ValidatorsFactory.getValidator(objectName, ValidatorsFactory.ValidatorExtras(isNewObject), object : ICallback<ObjectValidator> {
            override fun onSuccess(validator: ObjectValidator) {
                // The validator receives a copy of the changes, not the live map.
                validator.validate(edited, HashMap(mChanges), object : ICallback<ValidationResult> {
                    override fun onSuccess(result: ValidationResult) {
                        // Results arriving after the view is gone are dropped.
                        activity?.runOnUiThread { if (view != null) onValidated(result, onValid) }
                    }

                    override fun onError(error: Exception?) {}
                })
            }

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get validator of $objectName failed: $error")
            }
        })
    }

    private fun onValidated(result: ValidationResult, onValid: (() -> Unit)?) {
        val errors = ArrayList<String>()
        for ((field, view) in fieldViews) {
            // A missing mandatory field is highlighted and a field that is filled loses the
            // highlight.
            val missing = result.emptyMandatoryProps.contains(field.propertyName)
            view.highlightMandatory(missing)
            if (missing) errors.add(getString(R.string.s_is_required, field.properties.text))
            // Only visible fields are checked for range; a Long field limited to 0 and 10 reports
            // "between 0 to 10".
            if ((view as View).visibility == View.VISIBLE && !view.hasValidValue()) errors.add(field.properties.text + ": " + getString(
                R.string.value_must_be_between_s_to_s, limit(field, true), limit(field, false)))
        }
        errors.addAll(result.formValidatorsErrors)
        errors.addAll(result.additionalValidationsErrors)
        // Any error of either kind stops the save and is shown in one dialog.
        if (errors.isNotEmpty()) {
            DialogFormValidationError(errors, requireContext()).show()
        } else {
            onValid?.invoke()
        }
    }

    private fun limit(field: FormField, min: Boolean): String = with(field.properties) {
        // Double fields report the float limits; every other type reports the integer ones.
        if (field.propertyType == PropertyType.Double) (if (min) floatMinimum else floatMaximum).toString()
        else (if (min) intMinimum else intMaximum).toString()
    }

    /**
     * A new object is saved whole (its temporary key is replaced by the server's after the sync);
     * an existing one with only its changed properties, as the lists save their quick changes.
     */
    private fun saveObject() {
        val changedProperties = JSONObject()
        // A number field left empty keeps the object's value.
        mChanges.forEach { (name, value) -> if (value != null) changedProperties.put(name, value) }
        // An existing object with no changes just closes; a new object is saved even without
        // changes.
        if (!isNewObject && mChanges.isEmpty()) {
            close()
            return
        }
        // The changes are copied through text, so the event's properties do not gain the type and
        // key added to the saved object.
        val toSave = if (isNewObject) withChanges(mDAOObject) else DAOObject(JSONObject(changedProperties.toString())
            .put(DAOObject.OBJECT_TYPE, objectName).put(DAOObject.KEY, mDAOObject.key))
        // Marked modified so the data gateway saves it and syncs it up.
        toSave.SetObjectModifited()
        DataGateway.getInstance().updateBussinessObject(toSave, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) {
                // Posted from the save callback with only the changed properties.
                Events.getInstance().post(FormSaveCompletedEvent(objectName, changedProperties))
                // The saved object as returned, or the one sent when none comes back.
                activity?.runOnUiThread { onSaved(result ?: toSave) }
            }

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "save $objectName failed: ${error?.message}")
                activity?.runOnUiThread {
                    context?.let { Toast.makeText(it, R.string.default_error_msg, Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    /**
     * A form opened for a target fragment (a selection screen's add button) tells it which object
     * was saved, then the screen closes.
     */
    private fun onSaved(saved: DAOObject) {
        // Cleared so that nothing is left to ask about when the screen closes.
        mChanges.clear()
        @Suppress("DEPRECATION")
        targetFragment?.arguments?.let {
            it.putSerializable("ObjectState", if (isNewObject) FormObjectSavedState.OBJECT_NEW else FormObjectSavedState.OBJECT_UPDATED)
            // A new object reports the key it has when saved.
            it.putInt("savedObject", saved.key)
        }
        close()
    }

    private fun close() {
        // Set before the pop, so back lets it through without the discard dialog.
        isLeaving = true
        // A fragment already detached is not popped.
        if (isAdded) UI.getInstance().popBackStack(parentFragmentManager)
    }

    /** Leaving with unsaved changes asks first: save, keep editing or discard. */
    override fun allowBackPressed(): Boolean {
        // No changes, a read-only form, or a close already under way leave at once.
        if (isLeaving || mChanges.isEmpty() || !isEditable()) return true
        // The dialog answers through the save, keep-editing and discard callbacks below.
        DialogDiscardChanges(activity, this).show()
        return false
    }

    /**
     * Save leaves the screen only when validation passes and the save succeeds.
     */
    override fun onSaveClicked() = save()

    override fun onKeepEditingClicked() {}

    /**
     * Discarding leaves without writing the changes.
     */
    override fun onDiscardClicked() = close()

    // endregion

    companion object {
        private const val TAG = "FormFragment"
        // The one item this form adds to the menu.
        private const val MENU_SAVE = Menu.FIRST
        /** The request code of createFileChooserIntent. */
        private const val FILE_CHOOSER_REQUEST = 111
        /** FormFieldProperties' limits when the settings give none. */
        private const val DEFAULT_FLOAT_MIN = -1000000000000000f
        // The float limits of ten to the fifteenth, negative and positive, mean the field has no
        // range of its own.
        private const val DEFAULT_FLOAT_MAX = 1000000000000000f
    }
}
