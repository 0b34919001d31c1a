/*
 * Reads three tenant strings with getString, so construction throws JSONException if any key is
 * missing. The has-methods treat an empty value or the text "null" in any letter case as absent.
 */
package com.soldenix.clickmobile.marsupials.Settings

import org.json.JSONException
import org.json.JSONObject

class TenantInfo @Throws(JSONException::class) constructor(json : JSONObject) {

    private val oUName : String = json.getString("OUName")
    private val analyticsId : String = json.getString("AnalyticsId")
    private val appSeeKey : String = json.getString("AppSeeKey")

    fun hasGoogleAnalyticsKey() : Boolean
    {
        // Google Analytics also requires the key to contain UA-, so any other present key passes
        // only the Mixpanel check.
        return (analyticsId != null && analyticsId.isNotEmpty() && analyticsId.toLowerCase() != "null" && analyticsId.contains("UA-"))
    }

    fun hasMixPanelAnalyticsKey() : Boolean
    {
        return analyticsId != null && analyticsId.isNotEmpty() && analyticsId.toLowerCase() != "null"
    }

    fun getAnalyticsKey() : String
    {
        return analyticsId
    }

    fun hasAppSeeKey() : Boolean
    {
        return appSeeKey != null && appSeeKey.isNotEmpty() && appSeeKey.toLowerCase() != "null"
    }

    fun getAppSeeKey() : String
    {
        return appSeeKey
    }
}
