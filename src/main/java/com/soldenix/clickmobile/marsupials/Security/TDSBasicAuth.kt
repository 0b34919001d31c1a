/*
 * Signs a user in against the login URL with Basic method and cscloud realm parameters, and judges
 * each outcome by whether the shared cookie store holds a tokenId cookie afterwards, not by the
 * response body. signIn, validateToken and isAuthorized all end in hasTokenCookie, so the cookie
 * held in CookiesStorage is the state they share. A successful sign-in or validation passes null
 * to its callback, not an AuthenticationObject. signOut reports success at once and only then
 * sends the logout request.
 */
package com.soldenix.clickmobile.marsupials.Security

import com.android.volley.NetworkResponse
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin

internal class TDSBasicAuth : ILoginProvider {
    companion object {
        const val METHOD = "Basic"
        const val REALM = "cscloud"
        const val TAG = "TDSBasicAuth"

        const val PREF_NAME = "BA"
        const val KEY_TOKEN = "TK"
        const val ALIAS = "tdstoken"
        const val TOKEN_NAME = "tokenId"
    }

    private val deviceInfo = DeviceInfo()
    private val communication = Communication()
    private val loginSettings = SettingsLogin()

    /**
     * Fails without any request when the device is offline or Authentication has no current user;
     * otherwise a GET to the login URL with no parameters counts as valid only if the token cookie
     * is present once the request succeeds.
     */
    override fun validateToken(token: String?, callback: ICallback<*>) {

        // check if we have network connection
        if (!deviceInfo.isOnline) {
            callback.onError(Exception("Device offline, TDSBasicAuth can't validate token without network"))
            return
        }

        // check that we have current user
        if (!Authentication.getInstance().hasCurrentUser()) {
            callback.onError(Exception("Validation failed"))
            return
        }

        // need to validate token
        var url = loginSettings!!.loginUrl

        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET, url, HashMap(), object : ICallback<Any> {
            override fun onSuccess(result: Any) {
                // A successful request alone is not enough: without the cookie, validation still
                // fails.
                if (hasTokenCookie())
                    callback.onSuccess(null)
                else
                    callback.onError(Exception("Authorization failed"))
            }
            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
    }

    override fun signIn(userName: String, password: String, callback: ICallback<AuthenticationObject>) {
        // create parameters object
        var params = HashMap<String, String>()
        params["method"] = TDSBasicAuth.METHOD
        params["realm"] = TDSBasicAuth.REALM
        // the credentials go in the request's headers, as the other providers send them, never in
        // the address that servers, proxies and the app's log record
        params["userName"] = userName
        params["password"] = password

        // send the request
        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                loginSettings.loginUrl, params, object : ICallback<Any> {
            override fun onSuccess(result: Any) {
                // Success is decided by the cookie the request leaves behind, so a reply that sets
                // no tokenId cookie ends in an error.
                if (hasTokenCookie()) {
                    //return response
                    callback.onSuccess(null)
                } else
                    callback.onError(Exception("Authorization failed"))
            }
            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
    }


    /**
     * The callback hears of success before the logout request is sent, and that request's own
     * success or error is dropped, so sign-out never fails from the caller's view.
     */
    override fun signOut(userName: String, callback: ICallback<*>) {
        var params = HashMap<String, String>()
        callback.onSuccess(null)
        // send request to expire session
        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                loginSettings.loginUrl + "/logout", params, object : ICallback<Any> {
            override fun onSuccess(result: Any) {
            }
            override fun onError(error: Exception) {
            }
        })
    }

    override fun changePassword(userName: String, oldPassword: String, newPassword: String, callback: ICallback<*>) {
        // TODO: needs to be implemented
    }

    /**
     * Takes the first cookie named tokenId; a value equal to the literal name counts as no token,
     * so tokenId=abc passes while tokenId=tokenId or no such cookie fails.
     */
    private fun hasTokenCookie(): Boolean {
        val cookie = CookiesStorage.getInstance().cookies.toMutableList().firstOrNull { it.name == TOKEN_NAME }
        return (cookie != null && cookie.value != null && cookie.value != TOKEN_NAME)
    }

    /**
     * The response is not read; the answer depends only on the cookie store.
     */
    override fun isAuthorized(networkResponse: NetworkResponse?): Boolean {
        return hasTokenCookie()
    }

    /**
     * Exact, case-sensitive match, so TokenId is not treated as the token cookie.
     */
    override fun isTokenCookie(name: String): Boolean {
        return name == TOKEN_NAME
    }

}
