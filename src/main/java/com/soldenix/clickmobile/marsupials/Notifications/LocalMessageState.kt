/*
 * Serialised form of a LocalMessage, holding its ids, the class name used to rebuild it by
 * reflection and its JSON payload. It is passed as a Parcelable intent extra and stored through
 * the DAL.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * class used to save/restore messages for the
 * local push notifications manager
 */
data class LocalMessageState(val id: Int, val notificationId: Int, val className: String, val data: JSONObject) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; any change to one side must be
     * matched in the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        JSONObject(parcel.readString())
    )

    override fun toString(): String {
        return "id: $id, notificationId: $notificationId, className: $className, data: $data"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(notificationId)
        parcel.writeString(className)
        // JSONObject is not Parcelable, so it travels as its string form and is parsed back by the
        // parcel constructor.
        parcel.writeString(data.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocalMessageState> {
        override fun createFromParcel(parcel: Parcel): LocalMessageState {
            return LocalMessageState(parcel)
        }

        override fun newArray(size: Int): Array<LocalMessageState?> {
            return arrayOfNulls(size)
        }
    }
}
