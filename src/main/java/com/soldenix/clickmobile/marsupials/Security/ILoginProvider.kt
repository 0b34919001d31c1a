package com.soldenix.clickmobile.marsupials.Security

import com.android.volley.NetworkResponse
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage

/**
 * ILoginProvider
 * Interface for different security mechanism
 */
internal interface ILoginProvider {
    fun validateToken(token: String?, callback: ICallback<*>)
    fun signIn(userName: String, password: String, callback: ICallback<AuthenticationObject>)
    fun signOut(userName: String, callback: ICallback<*>)
    fun changePassword(userName: String, oldPassword: String, newPassword: String, callback: ICallback<*>)
    fun isAuthorized(networkResponse: NetworkResponse?): Boolean

    /**
     * Reads the "tokenId" cookie from the shared cookie store. Returns null when it is absent; the
     * first match wins.
     */
    fun getTokenId(): String? {
        val cookie = CookiesStorage.getInstance().cookies
        return cookie.toMutableList().firstOrNull{it.name == "tokenId"}?.value
    }

    // Is the cookie name equals the token's name
    fun isTokenCookie(name: String): Boolean

    // allow LoginProviders to add more headers to their requests
    fun getAuthenticationHeaders(): HashMap<String, String> {
        // Returns a new empty map on each call, so callers may add entries without affecting other
        // requests.
        return hashMapOf()
    }

    /**
     * By default no extra parameters are added to requests.
     */
    fun getAuthenticationParameters(): HashMap<String, String> {
        return hashMapOf()
    }
}
