/*
 * Carries a user name, password, session and token identifiers and an additional-authentication
 * flag, so Android can pass them between components as a Parcel. writeToParcel and the Parcel
 * constructor must handle the same five fields in the same order.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.os.Parcel
import android.os.Parcelable

class AuthenticationObject: Parcelable {
    var userName: String? = null
    var password: String? = null
    var additionalAuthentication: Boolean = false
    var sessionId: String? = null
    var tokenId: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing only one side
     * shifts every later field.
     */
    constructor(parcel: Parcel) {
        userName = parcel.readString()
        password = parcel.readString()
        // Any non-zero byte counts as true, which matches the 1 or 0 that writeToParcel writes.
        additionalAuthentication = parcel.readByte() != 0.toByte()
        sessionId = parcel.readString()
        tokenId = parcel.readString()
    }

    constructor(_userName: String?,_password: String?, _additionalAuthentication: Boolean, _sessionId: String?, _tokenId: String?)
    {
        userName = _userName
        password = _password
        additionalAuthentication = _additionalAuthentication
        sessionId = _sessionId
        tokenId = _tokenId
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userName)
        parcel.writeString(password)
        parcel.writeByte((if (additionalAuthentication) 1 else 0).toByte())
        parcel.writeString(sessionId)
        parcel.writeString(tokenId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR lets the Android framework find this factory when it rebuilds objects from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AuthenticationObject> {
        override fun createFromParcel(parcel: Parcel): AuthenticationObject {
            return AuthenticationObject(parcel)
        }

        override fun newArray(size: Int): Array<AuthenticationObject?> {
            return arrayOfNulls(size)
        }
    }


}
