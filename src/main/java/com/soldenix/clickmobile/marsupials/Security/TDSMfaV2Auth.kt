/*
 * Authenticates a user against a login server with a password step and an optional SMS code step,
 * then checks and ends that session. signIn sends the credentials, plus any stored mfaIsVerified
 * value for that user, to authenticateUserMFAV2. A JSON reply carrying isMfa and sessionId means
 * the caller must next pass the SMS code to verifyMfa, while a tokenId cookie in CookiesStorage
 * means the user is signed in already. verifyMfa encrypts the server's mfaIsVerified cookie and
 * saves it in default shared preferences, keyed by user name, so the next signIn can send it back.
 * validateToken and isAuthorized both rest on the tokenId cookie, and signOut deletes the push
 * token before logging out and clearing all cookies.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.preference.PreferenceManager
import com.android.volley.NetworkResponse
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Fcm.Fcm
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

/**
 * TDS MFA v2 based authentication handler using /logout.html and /rest/internal/authenticateUserMFAV2
 *
 */

class TDSMfaV2Auth : MfaLoginProvider {


    /**
     * REALM and METHOD are sent as request parameters by signIn, and TOKEN_NAME is the cookie name
     * that hasTokenCookie and isTokenCookie look for.
     */
    companion object {
        const val TAG = "TDSMfaV2Auth"
        const val REALM = "cscloud"
        const val METHOD = "Basic"
        const val PREF_NAME = "BA"
        const val ALIAS = "tdstoken"
        const val KEY_TOKEN = "TK"
        const val TOKEN_NAME = "tokenId"
    }

    private val deviceInfo = DeviceInfo()
    private val communication = Communication()
    private val loginSettings = SettingsLogin()
    /**
     * getAuthenticationHeaders returns this very map, and this class only ever clears it, on a
     * failed validation and on sign-out.
     */
    private val headersMap = HashMap<String, String>()
    /**
     * Used in three roles: as a cookie name, as a request parameter name, and as the suffix of the
     * "userName_mfaIsVerified" string that is both the preference key and the encryption key.
     */
    private val MFA_IS_VERIFIED = "mfaIsVerified"
    private val XSRF_TOKEN = "XSRF-TOKEN"
    /**
     * Overwritten with the user name on every signIn call.
     */
    private var xsrfUserName=""


    /**
     * Fails at once when offline or with no current user. Otherwise it sends a parameterless GET
     * to the login URL and then checks the cookie store for tokenId. A reachable server without
     * that cookie still counts as a failure, and success passes null to the callback.
     */
    override fun validateToken(token : String?, callback: ICallback<*>) {
        if (!deviceInfo.isOnline) {
            callback.onError(Exception("Device offline, TDSMfaV2Auth can't validate token without network"))
            return
        }

        if (!Authentication.getInstance().hasCurrentUser()) {
            callback.onError(Exception("Validation failed"))
            return
        }

        val map = hashMapOf<String, String>()


        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
            loginSettings.getLoginUrl(), map, object : ICallback<Any> {
                override fun onSuccess(result: Any) {
                    if(hasTokenCookie())
                    {
                        callback.onSuccess(null)
                    }
                    else
                    {
                        // Headers are dropped whenever validation fails, so a stale session leaves
                        // nothing in getAuthenticationHeaders.
                        headersMap.clear()
                        callback.onError(Exception("Authorization failed"))
                    }
                }

                override fun onError(error: Exception) {
                    headersMap.clear()
                    callback.onError(error)
                }
            })
    }

    override fun signIn(userName: String, password: String, callback : ICallback<AuthenticationObject>) {
        val map = hashMapOf<String, String>().apply {
            put("method", METHOD)
            put("realm", REALM)
            put("userName", userName)
            put("password", password)
        }

        var value : String
        var key : String

        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())

        // The stored value is the Arrays.toString text written by verifyMfa, such as "[12, -5,
        // 33]". It is parsed back to bytes, decrypted with the same user-specific key and sent as
        // the mfaIsVerified parameter. Without a stored entry the parameter is simply left out.
        if(sharedPref.contains(userName+"_"+MFA_IS_VERIFIED))
        {
            value =  sharedPref.getString(userName+"_"+MFA_IS_VERIFIED, "") as String
            val encryption = Encryption()
            key = userName+"_"+MFA_IS_VERIFIED
            var decryptedToken = encryption.decrypt(key, decryptMfaCookie(value))
            map.put(MFA_IS_VERIFIED, decryptedToken)
        }

        xsrfUserName=userName

        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
            loginSettings.getLoginUrl()+"/rest/internal/authenticateUserMFAV2", map, object : ICallback<Any> {
                override fun onSuccess(result: Any) {
                    var responce = result.toString()
                    // Branch order matters: any reply whose text contains "isMfa" takes the MFA
                    // path first, even if a tokenId cookie exists. On that path the object gets
                    // true and the sessionId that verifyMfa needs. A reply without a sessionId key
                    // makes JSONObject.get throw JSONException, which reaches the callback as an
                    // error.
                    if (responce.contains("isMfa"))
                    {
                        try {
                            var json = JSONObject(responce)
                            if (json.get("isMfa") != null && json.get("sessionId") != null) {
                                var sessionId = json.getString("sessionId")
                                val authObject = AuthenticationObject(userName, password, true , sessionId,null)
                                callback.onSuccess(authObject)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            callback.onError(e)
                        }
                    }
                        else if(hasTokenCookie())
                        {
                            // Reached when the reply has no isMfa but a tokenId cookie is present,
                            // meaning sign-in finished without an SMS step, so the flag is false
                            // and there is no session id.
                            val authObject = AuthenticationObject(userName, password, false , null,null)
                            callback.onSuccess(authObject)
                        }
                        else if(responce.equals("Expired Password")){
                            callback.onError(Exception(responce))
                        }
                        else
                        {
                            callback.onError(Exception("Authorization failed"))
                        }
                }
                // The error message is searched case-insensitively for three server codes, and the
                // first match wins in this order: phone missing, then blocked user, then SMS
                // sending failed. Each match becomes a SmsVerificationException with its reason,
                // so a message holding "user_is_blocked" gives BLOCKED_USER. Anything else passes
                // the original error through.
                override fun onError(error: Exception) {

                    var error_msg = error.message
                    if(!error_msg.isNullOrBlank()) {
                        if(error_msg!!.contains("USER_PHONE_MISSING",ignoreCase = true))
                        {
                            callback.onError(SmsVerificationException(SmsVerificationException.Reason.PHONE_NOT_REGISTERED))
                            return
                        }
                    }
                    if(!error_msg.isNullOrBlank()) {
                        if(error_msg!!.contains("USER_IS_BLOCKED",ignoreCase = true))
                        {
                            callback.onError(SmsVerificationException(SmsVerificationException.Reason.BLOCKED_USER))
                            return
                        }
                    }
                    if(!error_msg.isNullOrBlank()) {
                        if(error_msg!!.contains("SENDING_SMS_FAILED",ignoreCase = true))
                        {
                            callback.onError(SmsVerificationException(SmsVerificationException.Reason.SMS_NOT_RECEIVED))
                            return
                        }
                    }
                    callback.onError(error)
                }
            })
    }


    /**
     * Needs the sessionId set by signIn's MFA branch; without one it reports UNKNOWN and sends no
     * request. Every request failure is reported as INCORRECT_CODE, whatever its real cause.
     */
    override fun verifyMfa(authObj: AuthenticationObject, token: String, callback: ICallback<Any>) {
        if(authObj.sessionId != null) {
            val map = hashMapOf<String, String>().apply {
                put("userName", authObj.userName!!)
                put("smsToken", token)
                put("sessionId", authObj.sessionId!!)
            }

            communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                loginSettings.getLoginUrl()+"/rest/mfa/verifyMFA", map, object : ICallback<Any> {
                    override fun onSuccess(result: Any) {

                        val encryption = Encryption()
                        // After a successful check, an mfaIsVerified cookie is encrypted and
                        // stored as Arrays.toString text, so bytes {1, -2} become "[1, -2]", the
                        // form decryptMfaCookie parses. When the cookie is absent, nothing is
                        // written and any earlier entry stays. The callback receives the raw
                        // result either way.
                        val mfaIsVerified = hasMfaIsVerifiedCookie()
                        if (mfaIsVerified.isNotEmpty()) {
                            val sharedPref =
                                PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
                            var encMfaIsVerifiedArr_str = Arrays.toString(
                                encryption.encrypt(
                                    authObj.userName + "_" + MFA_IS_VERIFIED,
                                    mfaIsVerified
                                )
                            )
                            sharedPref.edit()
                                .putString(
                                    authObj.userName + "_" + MFA_IS_VERIFIED,
                                    encMfaIsVerifiedArr_str
                                )
                                .apply()
                        }
                        callback.onSuccess(result)
                    }

                    override fun onError(error: Exception) {
                        callback.onError(SmsVerificationException(SmsVerificationException.Reason.INCORRECT_CODE))
                    }
                })
        }
        else
        {
            callback.onError(SmsVerificationException(SmsVerificationException.Reason.UNKNOWN))
        }
    }


    // Parses the stored "[b0, b1, ...]" string back into the encrypted byte array
    private fun decryptMfaCookie(value: String): ByteArray {
        // JSONArray reads "[1, -2]" as the ints 1 and -2. Each int goes through its decimal text
        // to a Byte, so -2 becomes "-2" and then -2, and values outside -128..127 would throw
        // NumberFormatException. Filling the array from the end gives the same positions as a
        // forward loop.
        val json = JSONArray(value)
        val myBytes = ByteArray(json.length())
        for (i in (json.length() - 1) downTo 0)
            myBytes[i] = json.getInt(i).toString().toByte()
        return myBytes
    }

    /**
     * Clears headers, tries to fetch the push token, asks the server to delete it if one was
     * obtained, and then logs out. Every path reaches performSignOut, including a failed token
     * fetch, a thrown exception and a failed deletion.
     */
    override fun signOut(userName: String, callback: ICallback<*>)
    {
        headersMap.clear()

        val map = hashMapOf<String, String>()

        // When online, it sends a GET to logout.html, and cookies are cleared only if that
        // succeeds; on failure they stay and the error is passed on. When offline, cookies are
        // cleared locally and success is reported without any server call.
        val performSignOut = {
            if (deviceInfo.isOnline) {
                communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                    loginSettings.getLoginUrl()+"/logout.html", map, object : ICallback<Any> {
                        override fun onSuccess(result: Any) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "logout succeeded")
                            CookiesStorage.getInstance().removeAll()
                            callback.onSuccess(null)
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "logout failed: $error")
                            callback.onError(error)
                        }


                    })
            } else {
                CookiesStorage.getInstance().removeAll()
                callback.onSuccess(null)
            }
        }

        // A null token, from a failed or throwing Fcm.getToken, skips the deletion request and
        // goes straight to logout.
        val doAfterGettingToken = { token: String? ->
            if (token != null) {
                Network().deleteToken(token, object : ICallback<Any> {
                    override fun onSuccess(result: Any) {
                        LogManager.getLogManager()
                            .WriteLog(TAG, LogManager.LogLevel.info, "Delete token succeeded")
                        performSignOut()
                    }

                    override fun onError(error: Exception) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Delete token failed: $error")
                        performSignOut()
                    }
                })
            } else {
                performSignOut()
            }
        }

        try {
            Fcm.getToken(object : ICallback<String> {
                override fun onSuccess(result: String) {
                    doAfterGettingToken(result)
                }

                override fun onError(error: Exception) {
                    LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.error, "Get token to delete from server failed: $error")
                    doAfterGettingToken(null)
                }
            })
        } catch (e: Exception) {
            LogManager.getLogManager()
                .WriteLog(
                    TAG,
                    LogManager.LogLevel.error,
                    "error in Firebase instance id " + e.message
                )
            doAfterGettingToken(null)
        }
    }


    private fun hasTokenCookie(): Boolean {
        // Takes the first cookie named tokenId. It counts as present only when it has a value that
        // is not the literal text "tokenId", so a cookie whose value is "tokenId" gives false.
        val cookie = CookiesStorage.getInstance().cookies.toMutableList().firstOrNull{ it.name == TOKEN_NAME }

        return cookie?.value != null && cookie.value != TOKEN_NAME
    }

    private fun hasMfaIsVerifiedCookie(): String {
        val cookie = CookiesStorage.getInstance().cookies.toMutableList().firstOrNull{ it.name == MFA_IS_VERIFIED }

        // An empty string stands for "no cookie", and verifyMfa tests for exactly that to decide
        // whether to store anything.
        return if(cookie?.value != null) {cookie.value} else{""}
    }

    override fun isAuthorized(networkResponse: NetworkResponse?) : Boolean {
        // The response argument is ignored; the answer comes only from the cookie store.
        return hasTokenCookie()
    }
    override fun isTokenCookie(name: String) : Boolean {
        return TOKEN_NAME == name
    }

    override fun getAuthenticationHeaders(): HashMap<String, String> {
        return headersMap
    }

    /**
     * Sends no request and calls neither callback method.
     */
    override fun changePassword(userName: String, oldPassword: String, newPassword: String, callback: ICallback<*>) {
        //Do Nothing
    }
}
