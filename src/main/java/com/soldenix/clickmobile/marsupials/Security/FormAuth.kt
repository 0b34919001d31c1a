package com.soldenix.clickmobile.marsupials.Security

import com.android.volley.NetworkResponse
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin

import java.net.HttpCookie
import java.net.URLEncoder
import java.util.Date

/**
 * FormAuth
 * Original Server authentication mechanism
 */
internal class FormAuth : ILoginProvider {
    private var loginUrl: String? = null
    private var mDeviceInfo = DeviceInfo()
    private val loginSettings: SettingsLogin = SettingsLogin()

    /**
     * validate current token is valid against server
     */
    override fun validateToken(token: String?, callback: ICallback<*>) {
        // The online check comes first, so an offline device gets an error at once and no request
        // is sent.
        if (mDeviceInfo.isOnline) {
            if (Authentication.getInstance().hasCurrentUser()) {
                val cookie = CookiesStorage.getInstance()
                // The server is only queried when stored cookies exist. A successful server-time
                // request is taken as proof that those cookies are still accepted.
                if (!cookie.cookies.isEmpty()) {
                    Network().getServerTime(object : ICallback<Date> {
                        override fun onSuccess(result: Date) {
                            callback.onSuccess(null)
                        }

                        override fun onError(error: Exception) {
                            callback.onError(error)
                        }
                    })
                    return
                }
            }
            // Reached when there is no current user or no stored cookies. Both cases count as a
            // failed validation.
            callback.onError(Exception("Validation failed"))
        } else
            callback.onError(Exception("Device offline, ${Companion.TAG} can't validate token without network"))
    }

    /**
     * authenticate
     * authenticate with server
     * @param userName
     * @param password
     * @param callback - will be called on completion
     */
    override fun signIn(userName: String, password: String, callback: ICallback<AuthenticationObject>) {
        // The URL is rebuilt from the login settings on every sign-in, so a changed server address
        // takes effect on the next attempt.
        loginUrl = "${loginSettings.loginUrl}$LOGIN_SUFIX"
        // Credentials go as a form-style body, for example "login=bob&passwd=x".
        val params = "login=${URLEncoder.encode(userName, "UTF-8")}&passwd=${URLEncoder.encode(password, "UTF-8")}"

        val mCommunication = Communication()
        mCommunication.sendRestStringRequest(Communication.HttpRequestMethod.POST, loginUrl!!, params, null, object : ICallback<Any> {
            override fun onSuccess(result: Any) {
                // A successful HTTP response is not enough. Sign-in only succeeds if the cookie
                // store now holds an unexpired authentication cookie.
                val cookie = CookiesStorage.getInstance()
                //Validate that result cookies returned with valid authentication cookie
                cookie.cookies.forEach { entry ->
                    if (entry.name == AUTH_COOKIE && !entry.hasExpired()) {
                        callback.onSuccess(null)
                        // Returns from onSuccess at the first matching cookie, so the callback
                        // fires once and the failure below is skipped.
                        return
                    }
                }
                callback.onError(Exception("Authentication failed"))
            }

            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
    }

    /**
     * signOut
     * Notify the server of the logout when online, then report success
     * @param userName
     * @param callback - will be called on completion
     */
    override fun signOut(userName: String, callback: ICallback<*>) {
        //Try to notify server of user logout
        if (mDeviceInfo.isOnline)
            // The logout request is not awaited. Success is reported whether or not the server is
            // reached.
            logOutFromServer()
        callback.onSuccess(null)
    }

    /**
     * changePassword
     * Not implemented in FormAuth
     * @param userName - not used
     * @param oldPassword - not used
     * @param newPassword - not used
     * @param callback - not used
     */
    override fun changePassword(userName: String, oldPassword: String, newPassword: String, callback: ICallback<*>) {
        //Not implemented in FormAuth
    }

    /**
     * This provider has no token cookie, so no cookie name ever matches.
     */
    override fun isTokenCookie(name: String): Boolean {
        return false
    }

    /**
     * isAuthorized
     * Validate that user has a cookie TM
     * @param networkResponse
     * @returns true if cookie TM exist in Set-Cookie header
     */
    override fun isAuthorized(networkResponse: NetworkResponse?): Boolean {
        // A null response or missing headers means not authorized.
        val headers = networkResponse?.headers ?: return false
        val cookiesString = headers["Set-Cookie"]
        if (!cookiesString.isNullOrEmpty()) {
            // HttpCookie.parse throws IllegalArgumentException on a malformed header, and the
            // exception is not caught here.
            val cookies: List<HttpCookie> = HttpCookie.parse(cookiesString)
            for (cookie in cookies) {
                if (cookie.name == AUTHORIZED_COOKIE)
                    return true
            }
        }
        return false
    }

    /**
     * logOutFromServer
     * Notify server that client is logged out
     * Does not wait for the network result
     */
    private fun logOutFromServer() {
        val network = Network()
        network.LogoutUser()
    }

    companion object {
        private var TAG = "FormAuth"
        private var LOGIN_SUFIX = "/cgi/login"
        /**
         * Internal rather than private so other classes in the module can recognise the
         * authentication cookie.
         */
        internal var AUTH_COOKIE = "NSC_TMAA"
        private var AUTHORIZED_COOKIE = "TM"
    }

}
