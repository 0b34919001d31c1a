/*
 * Describes one filter entry, with an id, a label and a mutable count, that can be passed through
 * an Android Parcel.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

import android.os.Parcel
import android.os.Parcelable

data class Filter (val id : Int, val name : String, var count : Int) : Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them (id, name, count); a null name
     * becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt()
    )

    /**
     * Equality and hashCode use only id, so Filter(1, "A", 3) equals Filter(1, "B", 9), and a set
     * keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is Filter && other.id == id
    }

    override fun toString(): String {
        return "id: $id, name: $name, count: $count"
    }

    override fun hashCode(): Int {
        return id
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Filter> {
        override fun createFromParcel(parcel: Parcel): Filter {
            return Filter(parcel)
        }

        override fun newArray(size: Int): Array<Filter?> {
            return arrayOfNulls(size)
        }
    }
}
