/*
 * Reports a completed form save for a collection, passing the collection name and a JSON object of
 * properties as intent extras; the JSON goes across as its string form and is parsed again in
 * fromIntent.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

import org.json.JSONObject

class FormSaveCompletedEvent (
        var collection: String =""
        , var properties: JSONObject = JSONObject()
) : IEvent {
    companion object{
        const val KEY_COLLECTION_NAME = "collection_name"
        const val KEY_PROPERTIES = "props"
    }
    override fun toIntent(): Intent {
        val intent = Intent(action).apply {
            putExtra(KEY_COLLECTION_NAME, collection)
            putExtra(KEY_PROPERTIES, properties.toString())
        }

        return intent
    }

    override fun fromIntent(intent: Intent?) {
        collection = intent?.getStringExtra(KEY_COLLECTION_NAME) ?: ""
        // A missing extra or null intent yields an empty JSON object rather than a parse of null.
        val propString = intent?.getStringExtra(KEY_PROPERTIES) ?: "{}"
        properties = JSONObject(propString)
    }

    override fun getAction() = "formSaveCompleted"
}
