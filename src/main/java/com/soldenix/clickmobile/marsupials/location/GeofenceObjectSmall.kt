/*
 * Compact JSON form of a geofence holding the current and next DAO keys, the coordinates and the
 * geofence id, without collection names or transition flags. toJson and fromJson share the short
 * key constants, so renaming a key stops fromJson from reading JSON written earlier.
 */
package com.soldenix.clickmobile.marsupials.location

import org.json.JSONObject

open class GeofenceObjectSmall(val currentDaoKey: Long,
                               val nextDaoKey: Long,
                               val latitude: Double,
                               val longitude: Double,
                               val geofenceId: Int) {

    companion object {
        private const val KEY_CURRENT_DAO_KEY = "currDaoKey"
        private const val KEY_NEXT_DAO_KEY = "nextDaoKey"
        private const val KEY_LATITUDE = "lat"
        private const val KEY_LONGITUDE = "lon"
        private const val KEY_GEO_ID = "gId"

        /**
         * Missing fields fall back to defaults instead of throwing: keys 0, coordinates 0.0 and id
         * -1, the same value GeofenceObject uses as NEW.
         */
        fun fromJson(jsonObject: JSONObject): GeofenceObjectSmall {
            return GeofenceObjectSmall(
                    jsonObject.optLong(KEY_CURRENT_DAO_KEY, 0),
                    jsonObject.optLong(KEY_NEXT_DAO_KEY, 0),
                    jsonObject.optDouble(KEY_LATITUDE, 0.0),
                    jsonObject.optDouble(KEY_LONGITUDE, 0.0),
                    jsonObject.optInt(KEY_GEO_ID, -1))
        }
    }

    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put(KEY_CURRENT_DAO_KEY, currentDaoKey)
        obj.put(KEY_NEXT_DAO_KEY, nextDaoKey)
        obj.put(KEY_LATITUDE, latitude)
        obj.put(KEY_LONGITUDE, longitude)
        obj.put(KEY_GEO_ID, geofenceId)
        return obj
    }
}
