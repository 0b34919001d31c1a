/*
 * Parcelable geofence description that links a current and a next DAO entry (collection name plus
 * key) to a latitude/longitude point, with flags for enter, exit and dwell transitions. The
 * CREATOR companion and the Parcel constructor read fields in exactly the order writeToParcel
 * writes them. geofenceId defaults to NEW (-1), which isNew reports.
 */
package com.soldenix.clickmobile.marsupials.location

import android.os.Parcel
import android.os.Parcelable

class GeofenceObject(
        val currentDaoCollection: String,
        val currentDaoKey: Long,
        val nextDaoCollection: String,
        val nextDaoKey: Long,
        val latitude: Double,
        val longitude: Double,
        val geofenceId: Int = NEW,
        val isEnter: Boolean,
        val isExit: Boolean,
        val isDwell: Boolean) : Parcelable {
    companion object CREATOR : Parcelable.Creator<GeofenceObject> {
        const val NEW = -1

        override fun createFromParcel(parcel: Parcel): GeofenceObject {
            return GeofenceObject(parcel)
        }

        override fun newArray(size: Int): Array<GeofenceObject?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads must follow writeToParcel's order field by field; a null string from readString
     * becomes "" to fit the non-null properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currentDaoCollection)
        parcel.writeLong(currentDaoKey)
        parcel.writeString(nextDaoCollection)
        parcel.writeLong(nextDaoKey)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeInt(geofenceId)
        // Each flag is stored as 1 or 0 and read back as true for any non-zero int.
        parcel.writeInt(if (isEnter) 1 else 0)
        parcel.writeInt(if (isExit) 1 else 0)
        parcel.writeInt(if (isDwell) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun isNew(): Boolean {
        return geofenceId == NEW
    }
}
