/*
 * Holds an engineer's time zone as a name, a GMT offset and a description, and converts it to and
 * from a JSONObject.
 */
package com.soldenix.clickmobile.marsupials.time_zone

import org.json.JSONException
import org.json.JSONObject

data class EngineerTimeZone (
    val name: String,
    val gmtOffset: String,
    val description: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()

        json.put(FIELD_NAME, name)
        // gmtOffset is stored under the key "offset", the same key fromJson reads.
        json.put(FIELD_OFFSET, gmtOffset)
        json.put(FIELD_DESCRIPTION, description)

        return json
    }

    companion object {
        private const val FIELD_NAME = "name"
        private const val FIELD_OFFSET = "offset"
        private const val FIELD_DESCRIPTION = "description"

        fun fromJson(jsonObject: JSONObject): EngineerTimeZone {
            // A missing key becomes an empty string, so an empty JSONObject gives a zone whose
            // three fields are all empty.
            val name = jsonObject.optString(FIELD_NAME, "")
            val offset = jsonObject.optString(FIELD_OFFSET, "")
            val description = jsonObject.optString(FIELD_DESCRIPTION, "")

            return EngineerTimeZone(name , offset, description)
        }

        fun createLocal(): EngineerTimeZone {
           // The name comes from the local zone's display name and the description from its id,
           // while the offset stays empty.
           return EngineerTimeZone(
                TimeZoneUtils.local().displayName,
                "",
                TimeZoneUtils.local().id)
        }
    }
}
