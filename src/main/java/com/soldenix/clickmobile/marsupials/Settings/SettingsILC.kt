/*
 * Builds two lookups of indirect properties from settings whose json.Body field holds a further
 * JSON string. The constructor walks each indirect object and resolves the scheme of each
 * property's collection through the Cache singleton. It records each property under its owning
 * object name and under its collection name. The Cache must already hold those schemes, since
 * properties whose collection has none are dropped.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SettingsILC(settings: JSONObject) {
    /**
     * Starts as a HashMap filled during init and is then wrapped read-only. If a JSONException
     * stops parsing, it keeps the objects added so far and stays a plain HashMap.
     */
    private var indirectObjects: Map<String, List<IndirectProperty>> = HashMap()
    private var collectionPropertiesMap = HashMap<String, List<IndirectProperty>>()

    companion object {
        const val KEY_OBJECT_NAME = "ObjectName"
        const val KEY_INDIRECT_PROPS = "IndirectProperties"
        const val KEY_INDIRECT_PROP_NAME = "PropertyName"
        const val KEY_INDIRECT_PROP_COLLECTION = "CollectionName"

        const val TAG = "SettingsILC"
    }

    init {
        try {
            // Body holds a string rather than a nested object, so it is parsed a second time.
            val jsonBody = JSONObject(settings.getJSONObject("json").getString("Body"))
            val objJson = jsonBody.get("IndirectObjects")
            // A lone object is accepted as well as an array; wrapping it in an array lets one loop
            // handle both shapes.
            val indirectObjectsJsonArray = if (objJson is JSONObject) {
                val newArray = JSONArray()
                newArray.put(objJson)
                newArray
            } else objJson as JSONArray
            for (i in 0 until indirectObjectsJsonArray.length()) {
                val indirectObject = indirectObjectsJsonArray.getJSONObject(i)
                // A repeated ObjectName overwrites the earlier entry in indirectObjects, while the
                // earlier properties stay in collectionPropertiesMap.
                val objectName = indirectObject.getString(KEY_OBJECT_NAME)
                val indirectPropertiesJsonArray = indirectObject.getJSONArray(KEY_INDIRECT_PROPS)
                val indirectProps = ArrayList<IndirectProperty>()
                for (j in 0 until indirectPropertiesJsonArray.length()) {
                    val indirectPropertyJson = indirectPropertiesJsonArray.getJSONObject(j)
                    val propName = indirectPropertyJson.getString(KEY_INDIRECT_PROP_NAME)
                    val collectionName = indirectPropertyJson.getString(KEY_INDIRECT_PROP_COLLECTION)
                    val scheme = Cache.getInstance().getScheme(collectionName)
                    if (scheme != null) {
                        // Only the exact type string MultiValue marks the property as
                        // multi-valued.
                        val isMultiValue = scheme.GetPropertyType(propName) == "MultiValue"

                        val currentIndirectProperty = IndirectProperty(propName, collectionName, objectName, isMultiValue)
                        indirectProps.add(currentIndirectProperty)
                        insertToCollectionReferencesMap(currentIndirectProperty)
                    }
                }
                (indirectObjects as HashMap<String, List<IndirectProperty>>)[objectName] = indirectProps
            }
            indirectObjects = Collections.unmodifiableMap(indirectObjects)
        } catch (e: JSONException) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "JSON Error in parsing ILC settings ", e.stackTrace, e)
        }
    }

    private fun insertToCollectionReferencesMap(indirectProperty: IndirectProperty) {
        val collectionName = indirectProperty.collectionName
        // Appends to the collection's existing list or starts a new one. Storing it back matters
        // only for a new list.
        var collectionEntry = collectionPropertiesMap[indirectProperty.collectionName] as ArrayList<IndirectProperty>?
        if (collectionEntry == null) collectionEntry = ArrayList()
        collectionEntry.add(indirectProperty)
        collectionPropertiesMap[collectionName] = collectionEntry
    }

    fun getIndirectMap(): Map<String, List<IndirectProperty>> {
        return indirectObjects
    }

    fun getIndirectMap(collection: String): List<IndirectProperty>? {
        return collectionPropertiesMap[collection]
    }

    override fun toString(): String {
        return Arrays.toString(indirectObjects.entries.toTypedArray())
    }
}
