/*
 * Forwards app analytics events to Mixpanel through the IAnalyticsProvider interface. init creates
 * the MixpanelAPI client from the application context and a project key, both send overloads use
 * that client, and disable drops it. The short send tracks an event tagged with tenant, event name
 * and a fixed category. The long send identifies the user and sets profile properties, then
 * registers super properties, then tracks the event with its own properties. Every client call is
 * skipped while the client field is null, so sends before init, after a failed init or after
 * disable send nothing.
 */
package com.soldenix.clickmobile.marsupials.analytics

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.mixpanel.android.mpmetrics.MixpanelAPI

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MixPanelAnalyticsProvider : IAnalyticsProvider {


    /**
     * Null until init succeeds and again after disable; every send checks it before touching the
     * client.
     */
    var mixPanel: MixpanelAPI? = null
    val PROPERTIES_TENANT = "Tenant"
    val PROPERTIES_CATEGORY = "Module"
    /**
     * Key that repeats the event name inside the property JSON, next to the name passed to track.
     */
    val INTERNALNAME = "ClickEventName"
    val AUTHENTICATION_METHOD = "authenticationMethod"

    companion object {
        /**
         * Value sent under the "Module" key by the short send.
         */
        const val CATEGORY = "Mobile Native"
        const val NAME = "MP"
        const val TAG = "MixPanelAnalyticsProvider"

    }

    override fun init(key: String) {
        try {
            // If getInstance throws, the error is logged and the field keeps its previous value,
            // so a first failed init leaves sending disabled.
            mixPanel = MixpanelAPI.getInstance(ClickMobileApplication.getAppContext(), key)
        }
        catch (e:Exception)
        {
            LogManager.getLogManager().WriteLog(TAG,LogManager.LogLevel.error,"create mix panel failed, error: " + e.message)
        }
    }

    @Throws(JSONException::class)
    override fun send(eventName: String, message: String, parameters: Bundle) {

        val json = JSONObject()
        // When there is no Authentication instance or no current user, the value is null and
        // JSONObject.put with null leaves the Tenant key out.
        json.put(PROPERTIES_TENANT, Authentication.getInstance()?.getCurrentUser()?.getTenantName());
        json.put(INTERNALNAME, eventName);
        json.put(PROPERTIES_CATEGORY, CATEGORY)

        if (mixPanel != null)
            mixPanel!!.track(eventName, json)
    }

    @Throws(JSONException::class)
    override fun send(eventName: String, message: String, parameters: Bundle, eventProperties: Bundle, superProperties: Bundle, userProperties: Bundle) {

        // Stays empty unless userProperties carries an "id", and then no profile work is done.
        var id: String=""
        //if set user
        if (userProperties.containsKey("id")) {
            // The "id" entry must hold a String, or the cast throws out of send before anything is
            // tracked.
            id = userProperties.get("id") as String
            // set the distinct id
            if (mixPanel != null)
                mixPanel!!.identify(id)
        }
        if (id != "") {
            // call against MixpanelAPI.People object to set or increment property
            if (mixPanel != null && mixPanel!!.people != null) {
                // Ties the People profile to the same distinct id, so the profile updates below
                // land on this user.
                mixPanel!!.people.identify(id)
            }

            if (mixPanel != null && mixPanel!!.people != null)
                mixPanel!!.people.set("name", id)

            // Built from typed sub-bundles: each of "Lists", "Numeric", "Boolean", "Strings" and
            // "Date" maps names to values of that one type. For example, a Numeric bundle {"age":
            // 30.0} yields {"age": 30.0}.
            val userProps = JSONObject()

            if (userProperties.containsKey("Lists")) {
                val lists = userProperties.get("Lists") as Bundle
                for (key in lists.keySet()) {
                    var array = lists.get(key) as ArrayList<String>
                    userProps.put(key, JSONArray(array))
                }
            }
            if (userProperties.containsKey("Numeric")) {
                val numerics = userProperties.get("Numeric") as Bundle
                for (key in numerics.keySet()) {
                    // Values must be stored as Double; an Int put with putInt fails this cast.
                    var num = numerics.get(key) as Double
                    userProps.put(key, num)
                }
            }
            if (userProperties.containsKey("Boolean")) {
                val booleans = userProperties.get("Boolean") as Bundle
                for (key in booleans.keySet()) {
                    var flag = booleans.get(key) as Boolean
                    userProps.put(key, flag)
                }
            }
            if (userProperties.containsKey("Strings")) {
                val strings = userProperties.get("Strings") as Bundle
                for (key in strings.keySet()) {
                    var str = strings.get(key) as String
                    userProps.put(key, str)
                }
            }
            if (userProperties.containsKey("Date")) {
                val dates = userProperties.get("Date") as Bundle
                for (key in dates.keySet()) {
                    var date = dates.get(key) as Date
                    userProps.put(key, date)
                }
            }
            if (mixPanel != null && mixPanel!!.people != null)
                // All profile properties are sent in one set call after every section is read.
                mixPanel!!.people.set(userProps)
        }
        // Same section layout as the user properties. Sections are read in a fixed order and put
        // replaces, so a name present in both Numeric and Strings keeps the Strings value.
        val superProps = JSONObject()

        if (superProperties.containsKey("Lists")) {
            val lists = superProperties.get("Lists") as Bundle
            for (key in lists.keySet()) {
                var array = lists.get(key) as ArrayList<String>
                superProps.put(key, JSONArray(array))
            }
        }
        if (superProperties.containsKey("Numeric")) {
            val numerics = superProperties.get("Numeric") as Bundle
            for (key in numerics.keySet()) {
                var num = numerics.get(key) as Double
                superProps.put(key, num)
            }
        }
        if (superProperties.containsKey("Boolean")) {
            val booleans = superProperties.get("Boolean") as Bundle
            for (key in booleans.keySet()) {
                var flag = booleans.get(key) as Boolean
                superProps.put(key, flag)
            }
        }
        if (superProperties.containsKey("Strings")) {
            val strings = superProperties.get("Strings") as Bundle
            for (key in strings.keySet()) {
                var str = strings.get(key) as String
                superProps.put(key, str)
            }
        }
        if (superProperties.containsKey("Date")) {
            val dates = superProperties.get("Date") as Bundle
            for (key in dates.keySet()) {
                var date = dates.get(key) as Date
                superProps.put(key, date)
            }
        }
        if (mixPanel != null)
            // Registered before the track below, so this event already carries them, and later
            // events from either send carry them too.
            mixPanel!!.registerSuperProperties(superProps)

        val eventProps = JSONObject()

        if (eventProperties.containsKey("Lists")) {
            val lists = eventProperties.get("Lists") as Bundle
            for (key in lists.keySet()) {
                var array = lists.get(key) as ArrayList<String>
                eventProps.put(key, JSONArray(array))
            }
        }
        if (eventProperties.containsKey("Numeric")) {
            val numerics = eventProperties.get("Numeric") as Bundle
            for (key in numerics.keySet()) {
                var num = numerics.get(key) as Double
                eventProps.put(key, num)
            }
        }
        if (eventProperties.containsKey("Boolean")) {
            val booleans = eventProperties.get("Boolean") as Bundle
            for (key in booleans.keySet()) {
                var flag = booleans.get(key) as Boolean
                eventProps.put(key, flag)
            }
        }
        if (eventProperties.containsKey("Strings")) {
            val strings = eventProperties.get("Strings") as Bundle
            for (key in strings.keySet()) {
                var str = strings.get(key) as String
                eventProps.put(key, str)
            }
        }
        if (eventProperties.containsKey("Date")) {
            val dates = eventProperties.get("Date") as Bundle
            for (key in dates.keySet()) {
                var date = dates.get(key) as Date
                eventProps.put(key, date)
            }
        }

        // also send the authentication method with the event
        if (eventProperties.containsKey(AUTHENTICATION_METHOD)) {
            // Read from the top level of eventProperties, not from a typed sub-bundle; because it
            // is put last, it replaces a same-named key from the sections.
            eventProps.put(AUTHENTICATION_METHOD,eventProperties.get(AUTHENTICATION_METHOD))
        }

        if (mixPanel != null)
            mixPanel!!.track(eventName,eventProps)

    }

    override fun disable() {
        // Later sends become no-ops until init is called again.
        mixPanel=null;
    }
}
