package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.app.AlertDialog
import android.os.Bundle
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
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.FormSaveCompletedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import com.soldenix.clickmobile.marsupials.UI.AttachmentsView
import com.soldenix.clickmobile.marsupials.UI.BooleanView
import com.soldenix.clickmobile.marsupials.UI.DateView
import com.soldenix.clickmobile.marsupials.UI.DoubleView
import com.soldenix.clickmobile.marsupials.UI.DurationView
import com.soldenix.clickmobile.marsupials.UI.FKView
import com.soldenix.clickmobile.marsupials.UI.FormField
import com.soldenix.clickmobile.marsupials.UI.IPropertyView
import com.soldenix.clickmobile.marsupials.UI.LabelView
import com.soldenix.clickmobile.marsupials.UI.LinkLabelView
import com.soldenix.clickmobile.marsupials.UI.LongView
import com.soldenix.clickmobile.marsupials.UI.MultiValueView
import com.soldenix.clickmobile.marsupials.UI.MultilineView
import com.soldenix.clickmobile.marsupials.UI.OneToOneView
import com.soldenix.clickmobile.marsupials.UI.PropertyView
import com.soldenix.clickmobile.marsupials.UI.SignatureView
import com.soldenix.clickmobile.marsupials.UI.SingleLineView
import com.soldenix.clickmobile.marsupials.property.PropertyType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form screen of one business object: its fields, laid out tab after tab as the form settings
 * define them, are filled from the object and written back to it on save. A key of -1 opens a new
 * object; the "extraData" bundle presets property values.
 */
open class FormFragment : Fragment() {

    /**
     * Put in the target fragment's arguments under "ObjectState" after a save.
     */
    enum class FormObjectSavedState {
        OBJECT_NEW, OBJECT_UPDATED
    }

    protected lateinit var mDAOObject: DAOObject
    protected var mSettingsForm: SettingsForm? = null
    private var objectName: String = ""
    private var objectKey: Int = -1
    private var isForceDisabled = false
    private var isNewObject = false
    private lateinit var fieldsContainer: LinearLayout
    private val fieldViews = LinkedHashMap<FormField, IPropertyView<*>>()
    private val logManager = LogManager.getLogManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        objectName = arguments?.getString(UI.ARG_OBJECT_NAME, "") ?: ""
        objectKey = arguments?.getInt(UI.ARG_OBJECT_KEY, -1) ?: -1
        isForceDisabled = arguments?.getBoolean("forceDisabled", false) ?: false
        isNewObject = objectKey == -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val scrollView = ScrollView(context)
        fieldsContainer = LinearLayout(context)
        fieldsContainer.orientation = LinearLayout.VERTICAL
        scrollView.addView(fieldsContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scrollView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BusinessSettings.getInstance().getFormSettings(objectName, object : ICallback<SettingsForm> {
            override fun onSuccess(result: SettingsForm?) {
                mSettingsForm = result
                loadObject()
            }

            override fun onError(error: Exception?) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get form settings failed: ${error?.message}")
            }
        })
    }

    private fun loadObject() {
        if (isNewObject) {
            try {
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
        // Values handed in by the caller, for example a status picked in a list, replace the
        // stored ones before the fields are shown.
        arguments?.getBundle("extraData")?.let { extraData ->
            for (name in extraData.keySet()) {
                extraData.get(name)?.let { mDAOObject.SetPropertyValue(name, it) }
            }
        }
        onSettingsFetched(object : ICallback<Any?> {
            override fun onSuccess(result: Any?) {
                activity?.runOnUiThread { if (isAdded) buildForm() }
            }

            override fun onError(error: Exception?) {
                activity?.runOnUiThread { if (isAdded) buildForm() }
            }
        })
    }

    /**
     * Called once the settings and the object are loaded and before the fields are built.
     */
    open fun onSettingsFetched(callback: ICallback<Any?>?) {
        callback?.onSuccess(null)
    }

    fun setForceDisabled() {
        isForceDisabled = true
    }

    private fun buildForm() {
        val settingsForm = mSettingsForm ?: return
        activity?.title = settingsForm.formText
        fieldsContainer.removeAllViews()
        fieldViews.clear()
        val editable = !isForceDisabled && !settingsForm.isReadOnly
        for (tab in settingsForm.tabs) {
            if (!tab.isVisible) continue
            if (settingsForm.tabs.size > 1) {
                val tabTitle = TextView(context)
                tabTitle.text = tab.name
                tabTitle.setTextAppearance(R.style.propertyText)
                fieldsContainer.addView(tabTitle)
            }
            for (field in tab.fields) {
                if (!field.properties.isVisible) continue
                val view = createFieldView(field) ?: continue
                fieldViews[field] = view
                (view as View).contentDescription = field.propertyName
                view.isEnabled = editable && tab.isEnabled && field.properties.isEnabled
                setFieldValue(field, view)
                view.setMandatory(field.properties.isMandatory)
                fieldsContainer.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        // A form opened for an object that failed validation shows the missing fields at once.
        if (arguments?.getBoolean("validate", false) == true) checkMandatory()
    }

    private fun createFieldView(field: FormField): IPropertyView<*>? {
        val ctx = context ?: return null
        val text = field.properties.text
        val view: IPropertyView<*> = when (field.propertyType) {
            PropertyType.Long -> LongView(ctx)
            PropertyType.Boolean -> BooleanView(ctx)
            PropertyType.String -> if (field.properties.isMultiline) MultilineView(ctx) else SingleLineView(ctx)
            PropertyType.Date -> DateView(ctx).also { it.init(field) }
            PropertyType.Double -> DoubleView(ctx)
            PropertyType.Foreign_Key -> FKView(ctx, isNewObject, objectName).also { it.setFormField(field) }
            PropertyType.Duration -> DurationView(ctx)
            PropertyType.Signature -> SignatureView(ctx, field.properties.signatureSize, object : SignatureView.SignatureViewListener {
                override fun onSignatureViewValueChanged(view: SignatureView, oldValue: String?) {}
            })
            PropertyType.Label -> LabelView(ctx)
            PropertyType.LinkLabel -> LinkLabelView(ctx)
            PropertyType.LinkedBusinessView -> OneToOneView(ctx, DataGateway.getInstance().getRelatedObjectName(objectName, field.propertyName) ?: "", field.propertyName)
            PropertyType.Multi_ValueOfLinkedBusinessViews -> MultiValueView(ctx, DataGateway.getInstance().getRelatedObjectName(objectName, field.propertyName) ?: "", field.propertyName)
            PropertyType.Multi_ValueOfAttachments -> AttachmentsView(ctx, field, null).also { it.fm = parentFragmentManager }
            else -> return null
        }
        when (view) {
            is PropertyView<*> -> view.setName(text)
            is BooleanView -> view.setName(text)
            is MultilineView -> view.setName(text)
        }
        return view
    }

    @Suppress("UNCHECKED_CAST")
    private fun setFieldValue(field: FormField, view: IPropertyView<*>) {
        val name = field.propertyName ?: return
        val value = mDAOObject.GetPropertyValue<Any>(name)
        try {
            when (view) {
                is LongView -> (value as? Number)?.let { view.setValue(it.toLong()) }
                is DoubleView -> (value as? Number)?.let { view.setValue(it.toDouble()) }
                is DurationView -> (value as? Number)?.let { view.setValue(it.toInt()) }
                is FKView -> view.setValue((value as? Number)?.toInt() ?: -1)
                is BooleanView -> view.setValue(value as? Boolean ?: false)
                is OneToOneView -> view.setValue((value as? Number)?.toInt() ?: -1)
                is MultiValueView -> view.setValue(value as? JSONArray ?: JSONArray())
                is AttachmentsView -> view.setValue(value as? JSONArray ?: JSONArray())
                else -> (view as IPropertyView<String>).setValue(value?.toString() ?: "")
            }
        } catch (e: Exception) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "set value of $name failed", e.stackTrace, e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SAVE) {
            save()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Mandatory fields must hold a valid value; otherwise they are highlighted and nothing is
     * saved.
     */
    fun save() {
        if (!::mDAOObject.isInitialized || isForceDisabled) return
        val missing = checkMandatory()
        if (missing.isNotEmpty()) {
            AlertDialog.Builder(context)
                .setTitle(R.string.form_validation_failed_title)
                .setMessage(getString(R.string.s_is_required, missing.joinToString(", ")))
                .setPositiveButton(R.string.ok, null)
                .show()
            return
        }

        val changed = JSONObject()
        for ((field, view) in fieldViews) {
            if (!(view as View).isEnabled || field.propertyName == null) continue
            val value = view.getValue() ?: continue
            try {
                if (mDAOObject.SetPropertyValue(field.propertyName, value)) changed.put(field.propertyName, value)
            } catch (e: Exception) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "set ${field.propertyName} failed", e.stackTrace, e)
            }
        }
        mDAOObject.SetObjectModifited()
        DataGateway.getInstance().updateBussinessObject(mDAOObject, object : ICallback<DAOObject> {
            override fun onSuccess(result: DAOObject?) {
                Events.getInstance().post(FormSaveCompletedEvent(objectName, changed))
                activity?.runOnUiThread { onSaved(result ?: mDAOObject) }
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
     * Highlights every enabled mandatory field without a valid value and returns their texts.
     */
    private fun checkMandatory(): ArrayList<String> {
        val missing = ArrayList<String>()
        for ((field, view) in fieldViews) {
            val mandatory = field.properties.isMandatory && (view as View).isEnabled
            val valid = !mandatory || (!view.isEmpty() && view.hasValidValue())
            view.highlightMandatory(!valid)
            if (!valid) missing.add(field.properties.text)
        }
        return missing
    }

    /**
     * A form opened for a target fragment tells it which object was saved, then the screen closes.
     */
    private fun onSaved(saved: DAOObject) {
        @Suppress("DEPRECATION")
        targetFragment?.arguments?.let {
            it.putSerializable("ObjectState", if (isNewObject) FormObjectSavedState.OBJECT_NEW else FormObjectSavedState.OBJECT_UPDATED)
            it.putInt("savedObject", saved.key)
        }
        if (isAdded) UI.getInstance().popBackStack(parentFragmentManager)
    }

    companion object {
        private const val TAG = "FormFragment"
        private const val MENU_SAVE = Menu.FIRST
    }
}
