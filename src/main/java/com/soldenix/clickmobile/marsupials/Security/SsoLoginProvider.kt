/*
 * Handles single sign-on login, session checks and sign-out against the configured login server,
 * mostly through callbacks from Communication. validateToken and isAuthorized judge a session only
 * by whether CookiesStorage holds a usable tokenId cookie. verifySso chains two GET requests,
 * verifySSOUserV2 and then the DATA URL from its JSON reply, into a Deferred VerifySsoResult.
 * signOut runs in a fixed order: fetch the FCM token, ask Network to delete it, then log out on
 * the server and clear stored cookies. headersMap is shared state handed out by
 * getAuthenticationHeaders, and this class itself only ever clears it.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.webkit.CookieManager
import com.android.volley.NetworkResponse
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Fcm.Fcm
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements ISsoLoginProvider with VerifySsoResult as the result type of verifySso.
 */
class SsoLoginProvider : ISsoLoginProvider<SsoLoginProvider.VerifySsoResult> {



    /**
     * Each provider instance builds its own helpers, so two instances do not share these objects.
     */
    internal val deviceInfo = DeviceInfo()
    internal val communication = Communication()
    internal val loginSettings = SettingsLogin()

    /**
     * The same map object is returned by getAuthenticationHeaders, so clear() here also empties it
     * for any caller holding that reference.
     */
    private val headersMap = HashMap<String, String>()

    /**
     * Fails at once when offline or when Authentication has no current user, and only then calls
     * the login URL; the reply body is ignored.
     */
    override fun validateToken(token: String?, callback: ICallback<*>) {
        if (!deviceInfo.isOnline) {
            callback.onError(Exception("Device offline, TDSMfaV2Auth can't validate token without network"))
            return
        }

        if (!Authentication.getInstance().hasCurrentUser()) {
            callback.onError(java.lang.Exception("Validation failed"))
            return
        }
        val params = HashMap<String, String>()

        communication.sendRestStringRequest(
            Communication.HttpRequestMethod.GET,
            loginSettings.getLoginUrl(),
            params, object : ICallback<Any> {
                override fun onSuccess(result: Any) {
                    // Success depends on the cookie store after the request, not on the response,
                    // so a reply that sets no usable tokenId cookie ends in "Authorization
                    // failed".
                    if (hasTokenCookie()) {
                        callback.onSuccess(null)
                    } else {
                        headersMap.clear()
                        callback.onError(java.lang.Exception("Authorization failed"))
                    }
                }

                override fun onError(error: Exception) {
                    headersMap.clear()
                    callback.onError(error)
                }
            })


    }

    /**
     * This provider does not support credential sign-in, so every call reports an error through
     * the callback.
     */
    override fun signIn(userName: String, password: String, callback: ICallback<AuthenticationObject>) {
        callback.onError(java.lang.Exception("This provider not support with sign in function, call to the match funuction"))



    }

    /**
     * The work runs in GlobalScope, so it is not cancelled with any caller's scope; callers await
     * the Deferred for the outcome.
     */
    override fun verifySso(userName: String, clientId: String, code: String): Deferred<VerifySsoResult> {

        return GlobalScope.async {
            // The four values go as the request params of the verifySSOUserV2 call, with the
            // service name always set to mobileV2.
            val params = HashMap<String, String>()
            params[HEADER_USER] = userName
            params[HEADER_SERVICE] = SERVICE_NAME
            params[HEADER_CLIENT] = clientId
            params[HEADER_CODE] = code


            // Turns the callback chain into a suspending call; each path below resumes exactly
            // once, since a second resume throws and a missing one would leave the Deferred
            // waiting forever.
            val verifySsoResult = suspendCoroutine<VerifySsoResult> { continuation ->


                communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                    loginSettings.getLoginUrl() + "/rest/verifySSOUserV2", params, object : ICallback<Any> {
                        override fun onSuccess(result: Any?) {
                            //handles mobileV2 results; an answer without that JSON or a numeric status
                            // resumes as a server error below
                            val verifyV2Res = try { JSONObject(result.toString()) } catch (e: JSONException) { JSONObject() }
                            // optString returns an empty string when a key is absent, so an empty
                            // JSON object gives status "" and DATA "".
                            val status = verifyV2Res.optString("status")
                            val dataUrl = verifyV2Res.optString("DATA")

                            // A status of "200" parses to 200 and proceeds; "404", "abc" or ""
                            // give another number or null and take the else branch.
                            if (status.toIntOrNull() == 200) {

                                // The follow-up request to the DATA URL is sent with no params.
                                val headers = HashMap<String, String>()

                                communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                    dataUrl, headers, object : ICallback<Any> {
                                        override fun onSuccess(result: Any?) {
                                            // The body of the DATA reply is not read; reaching
                                            // this URL without error is enough to build a result
                                            // for userName.
                                            continuation.resume(
                                                VerifySsoResult(
                                                    AuthenticationObject(userName, " ", false, null,null)
                                                    ,null,null)
                                            )

                                        }

                                        override fun onError(error: Exception?) {
                                            LogManager.getLogManager()
                                                .WriteLog(
                                                    "FragmentUserIsSso",
                                                    LogManager.LogLevel.error,
                                                    "Error verifying SSO on resulted end point"
                                                )
                                            continuation.resume(
                                                VerifySsoResult(
                                                    null,
                                                    error,
                                                    ERROR_SERVER
                                                )
                                            )

                                        }
                                    })
                            } else {
                                continuation.resume(VerifySsoResult(null,
                                    Exception("status code is not 200")
                                    , ERROR_SERVER
                                ))
                            }
                        }

                        override fun onError(error: Exception) {
                            // A message of exactly "401" marks an SSO mismatch; any other message,
                            // including a null one, counts as a server error.
                            val errorType = if (error.message.equals("401")) ERROR_SSO_MISMATCH else ERROR_SERVER
                            // Clears the WebView cookie store, which is separate from
                            // CookiesStorage; the null callback means completion is not awaited.
                            CookieManager.getInstance().removeAllCookies(null)
                            LogManager.getLogManager()
                                .WriteLog(
                                    "FragmentUserIsSso",
                                    LogManager.LogLevel.error,
                                    "Error verifying SSO on verifySSOUserV2 end point"
                                )


                            continuation.resume(VerifySsoResult(null,error,errorType))
                        }
                    })

            }

            // The async block yields the resumed result as the Deferred's value.
            verifySsoResult
        }
    }

    override fun signOut(userName: String, callback: ICallback<*>) {
        // Headers are dropped first, before any network step, so they are gone even if later steps
        // fail.
        headersMap.clear()

        // Final step, run after the token handling; online it logs out on the server, offline it
        // only clears stored cookies.
        val signOut: () -> Unit = {
            if (deviceInfo.isOnline) {
                // In case that its online log off from server to delete token too
                communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                    loginSettings.getLoginUrl() + "/logout.html", HashMap(), object : ICallback<Any> {
                        override fun onSuccess(result: Any) {
                            LogManager.getLogManager().WriteLog("TDSMfaV2Auth", LogManager.LogLevel.info, "logout succeeded")
                            CookiesStorage.getInstance().removeAll()
                            callback.onSuccess(null)
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog("TDSMfaV2Auth", LogManager.LogLevel.error, "logout failed: " + error)
                            // Stored cookies are cleared on both outcomes; on error this happens
                            // after the callback has run.
                            callback.onError(error)
                            CookiesStorage.getInstance().removeAll()
                        }
                    })
            } else {
                // Remove all cookies (in case device is offline) and call success.
                CookiesStorage.getInstance().removeAll()
                callback.onSuccess(null)
            }
        }

        // Both outcomes of deleteToken go on to signOut, so a failed token delete never blocks
        // logout.
        val doAfterGettingToken: (String?) -> Unit = { token: String? ->
            if (token != null) {
                Network().deleteToken(token, object : ICallback<Any> {
                    override fun onSuccess(result: Any?) {
                        LogManager.getLogManager().WriteLog("TDSMfaV2Auth", LogManager.LogLevel.info, "Delete token succeeded")
                        signOut()
                    }

                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog("TDSMfaV2Auth", LogManager.LogLevel.error, "Delete token failed: " + error)
                        signOut()
                    }
                })
            } else {
                signOut()
            }
        }

        // A synchronous throw from Fcm.getToken is caught and treated like a missing token, so
        // sign-out still continues.
        try {
            Fcm.getToken(object : ICallback<String?> {

                override fun onSuccess(result: String?) {
                    doAfterGettingToken(result)
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog("TDSMfaV2Auth", LogManager.LogLevel.error, "Get token to delete from server failed: " + error)
                    doAfterGettingToken(null)
                }
            })
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(
                "TDSMfaV2Auth", LogManager.LogLevel.error, "error in Firebase instance id " + e.message
            )
            doAfterGettingToken(null)
        }
    }

    override fun changePassword(userName: String, oldPassword: String, newPassword: String, callback: ICallback<*>) {


    }

    /**
     * The network response is not consulted; authorization comes only from the cookie store.
     */
    override fun isAuthorized(networkResponse: NetworkResponse?): Boolean {
        return hasTokenCookie()
    }

    override fun isTokenCookie(name: String): Boolean {
        // Only a cookie named exactly tokenId counts as the token cookie.
        return name == "tokenId"
    }

    private fun hasTokenCookie(): Boolean {
        val cookiesStorage = CookiesStorage.getInstance()
        val cookies = cookiesStorage.cookies
        val cookie = cookies.find { x -> x.name == "tokenId" }

        // A cookie whose value equals its own name is treated as absent: tokenId=tokenId gives
        // false, tokenId=abc gives true.
        return (cookie != null && cookie.value != null && cookie.value != "tokenId")
    }


    /**
     * Returns the live map rather than a copy, so later clears in this class are seen by the
     * caller.
     */
    override fun getAuthenticationHeaders(): HashMap<String, String> {
        return headersMap
    }

    /**
     * Param keys for verifySSOUserV2, the service name sent with them, and the errorType strings
     * placed in VerifySsoResult.
     */
    companion object {
        const val HEADER_USER = "userName"
        const val HEADER_SERVICE = "serviceName"
        const val HEADER_CLIENT = "clientId"
        const val HEADER_CODE = "code"
        const val SERVICE_NAME = "mobileV2"
        const val ERROR_SERVER = "Server_Error"
        const val ERROR_SSO_MISMATCH = "SSO_Mismatch"
    }

    /**
     * In the paths of verifySso, success sets only authenticationObj, and failure sets error plus
     * ERROR_SERVER or ERROR_SSO_MISMATCH.
     */
    data class VerifySsoResult(val authenticationObj: AuthenticationObject?, val error: Exception?, val errorType: String?)
}
