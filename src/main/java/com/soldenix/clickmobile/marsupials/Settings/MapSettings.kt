/*
 * Holds map settings as a visibility flag plus per-object configuration keyed by object name. Each
 * MapBusinessObjectSettings names the latitude and longitude properties and holds title and
 * description templates. It can be built from JSON or written back with the same five keys.
 * Callers register objects with addBusinessObject, then look them up by name.
 */
package com.soldenix.clickmobile.marsupials.Settings

import android.util.Pair

import java.util.HashMap

import org.json.JSONObject

class MapSettings(val visible: Boolean) {
    /**
     * Keyed by MapBusinessObjectSettings.name, so adding a second object with the same name
     * replaces the first.
     */
    private val businessObjectMap = HashMap<String, MapBusinessObjectSettings>(1)

    fun addBusinessObject(businessObject: MapBusinessObjectSettings) {
        businessObjectMap[businessObject.name] = businessObject
    }

    fun isObjectConfigured(objectName: String): Boolean {
        return businessObjectMap.containsKey(objectName)
    }

    fun getBusinessObject(objectName: String): MapBusinessObjectSettings? {
        return businessObjectMap[objectName]
    }

    class MapBusinessObjectSettings(val name: String,
                                    val latitudeProperty: String,
                                    val longitudeProperty: String,
                                    val title: String,
                                    val description: String) {


        /**
         * Same shape as the list KeywordsParser.toProperties returns and filled outside this
         * class. These lists take no part in asJson or equals, so objects that differ only here
         * still compare equal.
         */
        var parsedTitle  = arrayListOf<Pair<String,String>>()
        var parsedDescription  = arrayListOf<Pair<String,String>>()


        companion object {
            const val DEFAULT_LATITUDE_PROPERTY = "Latitude"
            const val DEFAULT_LONGITUDE_PROPERTY = "Longitude"

            // optString turns each missing key into an empty string, so absent fields don't throw
            // here. The result starts with empty parsed lists.
            fun fromJson(jsonObject: JSONObject): MapBusinessObjectSettings {
                val name = jsonObject.optString("name")
                val latitude = jsonObject.optString("latitudeProperty")
                val longitude = jsonObject.optString("longitudeProperty")
                val title = jsonObject.optString("title")
                val description = jsonObject.optString("description")
                return MapBusinessObjectSettings(name,
                        latitude,
                        longitude,
                        title,
                        description)

            }
        }

        /**
         * Writes exactly the keys fromJson reads, so fromJson(asJson()) yields an object equal to
         * this one.
         */
        fun asJson(): JSONObject {
            val jsonObj = JSONObject()
            jsonObj.put("name", name)
            jsonObj.put("latitudeProperty", latitudeProperty)
            jsonObj.put("longitudeProperty", longitudeProperty)
            jsonObj.put("title", title)
            jsonObj.put("description", description)
            return jsonObj
        }

        override fun equals(other: Any?): Boolean {
            if (other == null || other !is MapBusinessObjectSettings) {
                return false
            }

            return name == other.name &&
                   latitudeProperty == other.latitudeProperty &&
                   longitudeProperty == other.longitudeProperty &&
                   title == other.title &&
                   description == other.description
        }

    }
}
