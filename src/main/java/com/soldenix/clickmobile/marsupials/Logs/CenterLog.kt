/*
 * Builds one JSON log record. The constructor folds the LogManager level into one of three
 * severity names, fills fixed product, operation and feature fields, and composes a message line.
 * addAdditional then grows a nested AdditionalParams object inside json.
 */
package com.soldenix.clickmobile.marsupials.Logs

import org.json.JSONObject

class CenterLog(userName: String, level: LogManager.LogLevel, val date: String, msg: String, tag: String) {
    companion object {
        const val PRODUCT = "ServiceEdgeMobile"
        const val OPERATION = "Native Mobile Logs"
        const val FEATURE = "Upload logs"
    }

    val json: JSONObject = JSONObject()
    private var additionalParams = JSONObject()

    init {
        // Example: debug becomes "Info" and wtf becomes "Error". The same word fills both Level
        // and Severity and replaces the raw level in Message.
        val level = when(level) {
            LogManager.LogLevel.verbose, LogManager.LogLevel.debug, LogManager.LogLevel.info -> "Info"
            LogManager.LogLevel.warning -> "Warning"
            LogManager.LogLevel.error, LogManager.LogLevel.wtf -> "Error"
        }

        json.put("Product", PRODUCT)
        json.put("Level", level)
        json.put("Severity", level)
        json.put("Message", "$date $level/$tag: $msg")
        json.put("Operation", OPERATION)
        json.put("Feature", FEATURE)

        addAdditional("date", date)
        addAdditional("user_name", userName)
    }

    fun addAdditional(name: String, value: Any) {
        additionalParams.put(name, value.toString())
        // Putting the same object again after each call keeps AdditionalParams in json; a repeated
        // name overwrites the earlier value.
        json.put("AdditionalParams", additionalParams)
    }
}
