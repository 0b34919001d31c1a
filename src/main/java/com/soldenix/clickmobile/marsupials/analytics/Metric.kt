/*
 * Builds the JSON record for one timed operation: callers set context, operation, duration and
 * extra parameters, then asJson or toString serializes them. Extra parameters live in a single
 * JSONObject that asJson also writes into, adding a StartAt entry on each run. The start time is
 * kept as epoch milliseconds and only becomes a date string during serialization.
 */
package com.soldenix.clickmobile.marsupials.analytics

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils

import org.json.JSONException
import org.json.JSONObject

private const val ATTR_PRODUCT = "Product"
private const val ATTR_FEATURE = "Feature"
private const val ATTR_CONTEXT = "Context"
private const val ATTR_OPERATION = "Operation"
private const val ATTR_DURATION = "Duration"
private const val ATTR_MESSAGE = "Message"


class Metric {
    companion object {
        const val FEATURE = "ServiceEdgeMobile_Metrics"
    }

    var id: Int = -1
    val additionalParams: JSONObject = JSONObject()
    var feature: String = FEATURE
    var msg = ""
    var context = ""
    var operation = ""
    var duration: Long = 0
    var startAt: Long
    /**
     * JvmOverloads lets Java callers omit trailing arguments; startAt defaults to the moment of
     * construction unless passed or reassigned later.
     */
    @JvmOverloads constructor(id: Int=-1, context: String="", operation: String = "",
                duration: Long = 0, startAt: Long = System.currentTimeMillis()) {
        this.id = id
        this.context = context
        this.operation = operation
        this.duration = duration
        this.startAt = startAt
    }

    /**
     * Will convert the metric to JSONObject
     *
     * @return JSONObject from the metric data
     */
    fun asJson(): JSONObject {
        val json = JSONObject()
        json.put(ATTR_PRODUCT, "ServiceEdgeMobile")
        json.put(ATTR_FEATURE, feature)
        json.put(ATTR_CONTEXT, context)
        json.put(ATTR_OPERATION, operation)
        json.put(ATTR_DURATION, duration)
        // An empty msg produces no Message key at all rather than an empty string.
        if (msg.length > 0) {
            json.put(ATTR_MESSAGE, msg)
        }
        val startedAt = TimeUtils.convertToDAOObjectDateString(
            ClickMobileApplication.getAppContext(), startAt)
        // Written under the same key on every call, so repeated serialization overwrites StartAt
        // instead of adding another entry.
        this.addAdditionalParams("StartAt", startedAt)
        json.put("AdditionalParams", additionalParams)
        return json
    }

    /**
     * Will add a new additional param to metric
     *
     * @param name: Name of the param
     * @param value: value for param
     */
    @Throws(JSONException::class)
    fun addAdditionalParams(name: String, value: Any) {
        this.additionalParams.put(name, value)
    }

    @Throws(JSONException::class)
    fun addAdditionalParams(json: JSONObject) {
        // Incoming values replace any existing entries with the same key; only this metric's
        // additionalParams is written to.
        for (key in json.keys()) {
            this.additionalParams.put(key, json.get(key))
        }
    }

    /**
     * Will return metric JSONObject as string.
     *
     * @return: JSONObject as string
     */
    override fun toString(): String {
        // Goes through asJson, so printing a metric also writes StartAt into additionalParams.
        return this.asJson().toString()
    }
}
