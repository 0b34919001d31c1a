/*
 * Asks the login server whether a user name uses single sign-on, and keeps the answer in the
 * default shared preferences. isSsoUser sends a GET request with the user and service headers and
 * parses the JSON reply. On status 200 it adds the name to a stored string set; otherwise it
 * removes the name. isUserLoggedInAsSso later reads that same set without any network call. The
 * callback-based request is bridged to a coroutine, so the caller awaits a Deferred that yields an
 * IsSsoResult or fails with the callback's exception.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SSOInfo {
    companion object {
        /**
         * Preference key of the string set that holds every user name last confirmed as single
         * sign-on.
         */
        const val USERS_LIST = "ssoUserList"
        const val SERVICE_NAME = "mobileV2"

        /**
         * Header names sent with the authorize request; their values are the user name and
         * SERVICE_NAME.
         */
        const val HEADER_USER = "userName"
        const val HEADER_SERVICE = "serviceName"
    }
    private val communication = Communication()
    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
        ClickMobileApplication.getAppContext()
    )

    /**
     * Runs in GlobalScope, so the request is not tied to the caller's scope; calling await gives
     * either the IsSsoResult or the exception passed to resumeWithException.
     */
    fun isSsoUser(userName: String, loginSettings: SettingsLogin): Deferred<IsSsoResult> =
        GlobalScope.async {
            // Suspends until exactly one of the callback paths below calls resume or
            // resumeWithException.
            suspendCoroutine<IsSsoResult> { continuation ->
                communication.sendRestStringRequest(
                    Communication.HttpRequestMethod.GET,
                    "${loginSettings.loginUrl}/rest/authorizeSSOUserV2",
                    hashMapOf(HEADER_USER to userName, HEADER_SERVICE to SERVICE_NAME),
                    object : ICallback<Any> {
                        override fun onSuccess(result: Any?) {
                            if (result != null) {
                                try {
                                    val json = result.toString()
                                    val fromJson = JSONObject(json)
                                    val statusValue = fromJson.getString("status");
                                    // DATA is read before the status check, so the reply must
                                    // contain it even when the status is not 200; a missing key
                                    // throws JSONException.
                                    val url = fromJson.getString("DATA")
                                    // For example, status "200" yields IsSsoResult(true, url) and
                                    // stores the name, while "401" yields IsSsoResult(false, "")
                                    // and removes it.
                                    if (Integer.parseInt(statusValue) == 200) {
                                        saveSsoUser(userName)
                                        continuation.resume(
                                            IsSsoResult(
                                                true,
                                                url
                                            )
                                        )
                                    } else {
                                        removeSsoUser(userName)
                                        continuation.resume(
                                            IsSsoResult(
                                                false,
                                                ""
                                            )
                                        )
                                    }


                                } catch (e: JSONException) {
                                    LogManager.getLogManager().WriteLog(
                                        "SignInActivity",
                                        LogManager.LogLevel.error,
                                        "Error on getting IS SSO USER From network"
                                    )
                                    // The caught JSONException is not attached, so the awaiting
                                    // caller sees only this message.
                                    continuation.resumeWithException(Exception("Error on getting IS SSO USER From network"))
                                }
                            } else {
                                // A null result fails the Deferred rather than counting as
                                // non-SSO, and the stored set is left unchanged.
                                continuation.resumeWithException(Exception("Result is empty"))
                            }
                        }

                        override fun onError(error: Exception) {
                            continuation.resumeWithException(error)
                        }
                    }
                )
            }
        }

    /**
     * Uses only the locally stored set, so it reflects the last isSsoUser answer for this name and
     * is false for a name never checked.
     */
    fun isUserLoggedInAsSso(userName: String): Boolean {
        return getSsoUsers().contains(userName)
    }

    data class IsSsoResult(val isSso: Boolean, val url: String)

    private fun getSsoUsers(): MutableSet<String> {
        // Work on a copy: the set returned by SharedPreferences must not be modified
        return HashSet(sp.getStringSet(USERS_LIST, HashSet<String>()) ?: HashSet())
    }

    /**
     * Reads a copy of the whole set, changes it and writes it back; apply stores it
     * asynchronously. Adding a name already present leaves the set as it was.
     */
    private fun saveSsoUser(userName: String) {
        val edit = sp.edit()
        val ssoUsers = getSsoUsers()
        ssoUsers.add(userName)
        edit.putStringSet(USERS_LIST, ssoUsers).apply()
    }

    /**
     * Removing a name that is not in the set changes nothing, but the set is still written back.
     */
    private fun removeSsoUser(userName: String) {
        val edit = sp.edit()
        val ssoUsers = getSsoUsers()
        ssoUsers.remove(userName)
        edit.putStringSet(USERS_LIST, ssoUsers).apply()
    }
}
