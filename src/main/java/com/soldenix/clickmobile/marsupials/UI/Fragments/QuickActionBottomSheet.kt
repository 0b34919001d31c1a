/*
 * Builds and handles a bottom-sheet menu of quick actions for one data object: calling, texting,
 * emailing, navigating, opening its form, and showing the object or its route on a map. onCreate
 * reads the object and the map flags from the fragment arguments and requests the module settings
 * for the object's collection. It then fills quickActionList and hands it to init. Each entry
 * comes from getObject, which checks the object's JSON fields or location to decide whether the
 * action is enabled, and swaps in a "no ..." label when it is not. onQuickActionClick takes a
 * chosen label and matches it against the same localized strings to launch an intent, post a map
 * event or open the form, so the list builder, the enable check and the click handler must all use
 * the same string resources.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import androidx.fragment.app.FragmentManager
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.ShowMapRouteClickEvent
import com.soldenix.clickmobile.marsupials.Events.ShowOnMapClickEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.maps.MapUtilityHelper
import com.soldenix.clickmobile.marsupials.callEmailIntent
import com.soldenix.clickmobile.marsupials.callNavigationIntent
import com.soldenix.clickmobile.marsupials.callSMSIntent
import com.soldenix.clickmobile.marsupials.createPhoneDialerIntent
import com.google.android.gms.maps.model.LatLng
import org.json.JSONException
import org.json.JSONObject

/**
 * Open so that subclasses can override initActionList and supply a different set of entries.
 */
open class QuickActionBottomSheet : BottomSheetFragment() {

    /**
     * Settings for the object's collection, set inside the module-settings success callback in
     * onCreate; while it is null, route entries are omitted and location lookups receive null map
     * settings.
     */
    private var settings: Settings? = null
    private var moduleSettings: SettingsGroup? = null
    private var daoObject: DAOObject? = null
    private var daoJsonObject: JSONObject? = null
    private var title: String? = null

    /**
     * When true, the "show on map" entry is left out of the list.
     */
    private var isFromMapMarker: Boolean = false

    /**
     * Chooses which route entry is offered: hide route when true, show route when false.
     */
    private var isRouteDisplayed: Boolean = false

    /**
     * The default of true holds only when there is no arguments bundle at all; if a bundle exists
     * without this key, Bundle.getBoolean yields false.
     */
    private var isMapFeatureEnabled: Boolean = true

    /**
     * Passed to init along with the list and the title.
     */
    private val AUTOMATION_DESC = "quick_action:"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            daoObject = it.getParcelable("daoobject")
            title = it.getString("title")
            isFromMapMarker = it.getBoolean("isFromMapMarker")
            isRouteDisplayed = it.getBoolean(ARG_MAP_IS_ROUTE_DISPLAYED)
            isMapFeatureEnabled = it.getBoolean(ARG_MAP_FEATURE_ENABLED)
            // Derived after daoObject is read; it is null when no object was passed, and then
            // every field-based check in isActionEnable returns false.
            daoJsonObject = daoObject?.GetJsonData()
        }

        // Example: a title of "Job 7" becomes "Job 7 - " followed by the quick_action_title
        // string; a null or empty title becomes just that string.
        title = if (title.isNullOrEmpty()) resources.getString(R.string
                .quick_action_title) else
            "$title - " + resources.getString(R.string.quick_action_title)

        // Settings are requested before initActionList runs, because both that method and
        // hasLongLat read the settings field.
        BusinessSettings.getInstance().getModuleSettings(daoObject?.GetCollectionName(), object :
                ICallback<SettingsGroup> {
            override fun onSuccess(result: SettingsGroup?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info,
                        "get module settings succeeded)")
                moduleSettings = result
                settings = moduleSettings?.getSettingsByName(daoObject?.GetCollectionName())
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                        "error while getting module settings (for check if sort property changed)")
            }

        })

        // The list must be filled before init receives it.
        initActionList()
        init(quickActionList, title!!,AUTOMATION_DESC)
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. Example: a Task, not opened
     * from a marker, with map features on, settings that have map settings and no route shown,
     * yields navigate, call, sms, email, open form, show on map and show route, seven entries in
     * all.
     */
    open fun initActionList() {
        quickActionList.clear()
        // Only the "Task" collection gets the contact actions; every other collection gets at most
        // navigate, and only when the map feature is enabled.
        if (daoObject?.GetCollectionName() == "Task") {
            quickActionList.add(getObject(getString(R.string.quick_action_navigate)))
            quickActionList.add(getObject(getString(R.string.quick_action_call)))
            quickActionList.add(getObject(getString(R.string.quick_action_sms)))
            quickActionList.add(getObject(getString(R.string.quick_action_email)))
        } else {
            if (isMapFeatureEnabled)
                quickActionList.add(getObject(getString(R.string.quick_action_navigate)))
        }
        quickActionList.add(getObject(getString(R.string.quick_action_open_form)))

        if (!isFromMapMarker && isMapFeatureEnabled) {
            quickActionList.add(getObject(getString(R.string.quick_action_show_on_map)))
        }

        // Route entries depend on settings being loaded by the time this runs.
        if(settings != null) {
            if (settings!!.hasMapSettings()) {
                if (isRouteDisplayed)
                    quickActionList.add(getObject(getString(R.string.quick_action_hide_route)))
                else
                    quickActionList.add(getObject(getString(R.string.quick_action_show_route)))
            }
        }

    }

    /**
     * Stores the listener in clickListner, then shows this fragment using its current tag.
     */
    override fun show(manager: FragmentManager, listner: BottomSheetListner) {
        this.clickListner = listner
        this.show(manager, this.tag)
    }


    override fun onHide() {
        super.onHide()
    }

    /**
     * Example: an email action with no usable CustomerEmail is marked disabled, and its name
     * becomes the quick_action_no_email string while its icon stays the email icon.
     */
    fun getObject(action: String): BottomSheetObject {
        val obj = BottomSheetObject()
        obj.name = action
        obj.isEnable = isActionEnable(action)
        if (!obj.isEnable) {
            obj.name = getDisableActionName(action)
        }

        // The hide-route entry is tinted with colorPrimary in both icon and text, which
        // distinguishes it from show route, since both share one icon.
        if(action == getString(R.string.quick_action_hide_route)){
            obj.iconTint = resources.getColor(R.color.colorPrimary, null)
            obj.textTint = resources.getColor(R.color.colorPrimary, null)
        }

        obj.imageDrawable = getImage(action)

        return obj
    }

    /**
     * Falls back to the phone icon for an unrecognized action or when any exception is raised.
     */
    private fun getImage(action: String): Drawable {
        try {
            if (action == getString(R.string.quick_action_call)) {
                return resources.getDrawable(R.drawable.phone2, null)
            } else if (action == getString(R.string.quick_action_email)) {
                return resources.getDrawable(R.drawable.email, null)
            } else if (action == getString(R.string.quick_action_navigate)) {
                return resources.getDrawable(R.drawable.navigation, null)
            } else if (action == getString(R.string.quick_action_sms)) {
                return resources.getDrawable(R.drawable.sms, null)
            } else if (action == getString(R.string.quick_action_show_on_map)) {
                return resources.getDrawable(R.drawable.ic_showonmap, null)
            } else if (action == getString(R.string.quick_action_open_form)) {
                return resources.getDrawable(R.drawable.ic_openform, null)
            } else if(action == getString(R.string.quick_action_show_route) || action == getString(R.string.quick_action_hide_route)){
                return resources.getDrawable(R.drawable.map_route_ic_no_bg, null)
           }

             return resources.getDrawable(R.drawable.phone2, null)
        } catch (ex: Exception) {

            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                    "error in get Image: ${ex.message}", ex.stackTrace, ex)

            return resources.getDrawable(R.drawable.phone2, null)
        }

    }

    /**
     * If the JSON lacks a requested key, JSONObject.get throws JSONException, which is caught
     * here, and the method returns false.
     */
    private fun isActionEnable(action: String): Boolean {
        try {

            if (action == resources.getString(R.string.quick_action_email)) {
                // The safe cast treats non-string values as empty, so they disable the action
                // instead of throwing.
                if (!TextUtils.isEmpty(daoJsonObject?.get("CustomerEmail") as? String)) {
                    if (Patterns.EMAIL_ADDRESS.matcher(daoJsonObject?.get("CustomerEmail") as String).matches()) {
                        return true
                    }
                }
            } else if (action == resources.getString(R.string.quick_action_call) || action == resources.getString(R.string.quick_action_sms)) {
                if (!TextUtils.isEmpty(daoJsonObject?.get("ContactPhoneNumber") as? String)) {
                    // Example: "(555) 123-4567" is checked as "5551234567".
                    if (isValidPhoneNumber(daoJsonObject?.get("ContactPhoneNumber") as String)) {
                        return true
                    }
                }
            } else if (action == resources.getString(R.string.quick_action_navigate)) {
                return hasLongLat()
            } else if(action == getString(R.string.quick_action_show_on_map) || action == getString(R.string.quick_action_show_route) || action == getString(R.string.quick_action_hide_route)) {
                if (hasLongLat() && isMapFeatureEnabled) {
                    return true
                }
            }else if(action == getString(R.string.quick_action_open_form)){
                if(daoObject != null){
                    return true
                }
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        return false
    }



    /**
     * Route entries keep their own label when disabled; any unrecognized action falls back to the
     * no-phone-number text.
     */
    private fun getDisableActionName(action: String): String {
        if (action == getString(R.string.quick_action_call)) {
            return getString(R.string.quick_action_no_phone_number)
        } else if (action == getString(R.string.quick_action_email)) {
            return getString(R.string.quick_action_no_email)
        } else if (action == getString(R.string.quick_action_navigate)) {
            return getString(R.string.quick_action_no_address)
        } else if (action == getString(R.string.quick_action_sms)) {
            return getString(R.string.quick_action_no_phone_number)
        } else if (action == getString(R.string.quick_action_show_on_map)) {
            return getString(R.string.quick_action_no_show_on_map)
        } else if (action == getString(R.string.quick_action_open_form)) {
            return getString(R.string.quick_action_no_open_form)
        } else if(action == getString(R.string.quick_action_show_route)){
            return getString(R.string.quick_action_show_route)
        } else if(action == getString(R.string.quick_action_hide_route)){
            return getString(R.string.quick_action_hide_route)
        }

        return getString(R.string.quick_action_no_phone_number)
    }

    /**
     * Uses the daoObject passed in for data, but it takes map settings from this fragment's
     * settings field, so the coordinates depend on settings having loaded.
     */
    fun onQuickActionClick(option: String?, context: Context, daoObject: DAOObject) {
        val jsonObject = daoObject.GetJsonData()


        if (option == context.resources.getString(R.string.quick_action_call)) {
            try {
                sendAnalyticsQuickActions(ANALYTICS_OPERATION_CALL)
                // The number is stripped of parentheses, hyphens and whitespace before it is
                // handed to the dialer.
                createPhoneDialerIntent(context, getValidPhoneNumber(jsonObject.get("ContactPhoneNumber") as String), object : ICallback<Any> {
                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog("QuickActionError", LogManager.LogLevel.error,
                                "Error while launching phone dialer : ${error?.message}", error?.stackTrace)

                    }

                    override fun onSuccess(result: Any?) {

                    }

                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }


        } else if (option == context.resources.getString(R.string.quick_action_email)) {
            try {

                sendAnalyticsQuickActions(ANALYTICS_OPERATION_EMAIL)
                val email = jsonObject.get("CustomerEmail") as String
                // An empty email string launches nothing, although the analytics event has already
                // been sent.
                if (email.length > 0) {
                    callEmailIntent(context, email, "", "", object : ICallback<Any> {
                        override fun onError(error: Exception?) {
                            LogManager.getLogManager().WriteLog("QuickActionError", LogManager.LogLevel.error,
                                    "Error while launching email aplication :  ${error?.message}", error?.stackTrace)
                        }

                        override fun onSuccess(result: Any?) {

                        }

                    })
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (option == context.resources.getString(R.string.quick_action_navigate)) {
            // The location is validated before any coordinates are read, so an object without a
            // location does nothing here.
            if (MapUtilityHelper.hasValidLocation(daoObject, settings?.getMapSettings())) {
                sendAnalyticsQuickActions(ANALYTICS_OPERATION_NAVIGATE)
                val latlng: LatLng = MapUtilityHelper.getLatLng(daoObject, settings?.getMapSettings())
                callNavigationIntent(context, LocationUnit(latlng.latitude, latlng.longitude), object : ICallback<Any> {
                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog("QuickActionError", LogManager.LogLevel.error,
                                "Error while launching navigation :  ${error?.message}", error?.stackTrace)
                    }

                    override fun onSuccess(result: Any?) {

                    }

                })

            }
        } else if (option == context.resources.getString(R.string.quick_action_sms)) {
            sendAnalyticsQuickActions(ANALYTICS_OPERATION_SMS)
            callSMSIntent(context, getValidPhoneNumber(jsonObject.get("ContactPhoneNumber") as String), "", object : ICallback<Any> {
                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog("QuickActionError", LogManager.LogLevel.error,
                            "Error while launching sms aplication :  ${error?.message}", error?.stackTrace)
                }

                override fun onSuccess(result: Any?) {

                }

            })

        } else if (option == context.resources.getString(R.string.quick_action_show_on_map)) {
            sendAnalyticsQuickActions(ANALYTICS_OPERATION_SHOW_ON_MAP)
            val latlng = MapUtilityHelper.getLatLng(daoObject, settings?.getMapSettings())
            // Posted on the shared Events bus, where map screens subscribed to ShowOnMapClickEvent
            // receive the coordinates.
            val event = ShowOnMapClickEvent(latlng.latitude, latlng.longitude)
            Events.getInstance().post(event)
        } else if (option == context.resources.getString(R.string.quick_action_open_form)) {

            openFormScreen(View(context), daoObject)
            sendAnalyticsQuickActions(ANALYTICS_OPERATION_OPEN_FORM)
        }  else if (option == context.resources.getString(R.string.quick_action_show_route) || option == context.resources.getString(R.string.quick_action_hide_route)) {
            // Route actions run only when settings are loaded and include map settings.
            if(settings != null && settings!!.hasMapSettings()) {
                sendAnalyticsQuickActions(option)
                val latlng = MapUtilityHelper.getLatLng(daoObject, settings?.getMapSettings())
                // Show and hide both post this same event type, carrying the coordinates and the
                // object.
                val event = ShowMapRouteClickEvent(latlng.latitude, latlng.longitude, daoObject)
                Events.getInstance().post(event)
            }

        }
    }

    /**
     * Sends the quick-action event with an empty Bundle.
     */
    fun sendAnalyticsQuickActions(event: String?) {
        val params = Bundle()
        Analytics.send(ANALYTICS_EVENT_QUICK_ACTION, "", params)
    }

    /**
     * The entity key falls back to -1 when "Key" is absent, and the form is opened only while the
     * fragment is attached to an activity.
     */
    fun openFormScreen(v: View, obj: DAOObject) {
        val entityName = obj.GetCollectionName()
        val entityKey = obj.GetPropertyValue<Int>("Key") ?: -1

        activity?.supportFragmentManager?.let {
            UI.getInstance().initFormScreen(it, entityName, entityKey, false)
        }
    }


    /**
     * Returns false with no object; otherwise it validates the location with the current map
     * settings, which are null if settings have not loaded.
     */
    fun hasLongLat(): Boolean = if (daoObject != null) MapUtilityHelper.hasValidLocation(daoObject!!, settings?.getMapSettings()) else false

    /**
     * Formatting characters are removed before the global-number check, so "(555) 123-4567" is
     * tested as "5551234567".
     */
    fun isValidPhoneNumber(number: String) = PhoneNumberUtils.isGlobalPhoneNumber(number.replace("""[()\-\s]""".toRegex(), ""))

    /**
     * Applies the same stripping as isValidPhoneNumber and does no validation of its own.
     */
    fun getValidPhoneNumber(number: String) = number.replace("""[()\-\s]""".toRegex(), "")

    interface QuickActionListener {
        fun onItemClick(v: View, obj: DAOObject)
    }

    /**
     * The ARG_ keys name the argument entries read in onCreate; the other argument keys are
     * written there as literals.
     */
    companion object {
        const val ANALYTICS_EVENT_QUICK_ACTION = "Quick Actions"
        const val ANALYTICS_OPERATION_CALL = "Call"
        const val ANALYTICS_OPERATION_SMS = "Sms"
        const val ANALYTICS_OPERATION_EMAIL = "Email"
        const val ANALYTICS_OPERATION_NAVIGATE = "Navigate"
        const val ANALYTICS_OPERATION_SHOW_ON_MAP = "Show on map"
        const val ANALYTICS_OPERATION_OPEN_FORM = "Open form"
        const val ANALYTICS_PROP_KEY_QUICK_ACTION = "Quick Action"


        const val ARG_MAP_IS_ROUTE_DISPLAYED = "isRouteDisplayed"
        const val ARG_MAP_FEATURE_ENABLED = "isMapFeaturesEnabled"
        private const val TAG = "QuickActionBottomSheet"
    }

    /**
     * Initialized at construction, so the list already exists when onCreate fills it, even though
     * it is declared last.
     */
    val quickActionList: ArrayList<BottomSheetObject> = arrayListOf()


}
