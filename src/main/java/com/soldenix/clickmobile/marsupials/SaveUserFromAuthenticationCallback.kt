/*
 * Handles the authentication reply by parsing the user's principal name and full name from the
 * JSON result and requesting tenant info with them. Any error, including unparseable JSON, goes to
 * the wrapped callback. saveUser stores the credentials through the sign-in activity on a
 * coroutine.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject

import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class SaveUserFromAuthenticationCallback(
    val activity: SignInActivity,
    val callback: ICallback<AuthenticationObject?>,
    val network: Network,
    val userName: String,
    val password: String) : ICallback<Any>
{
    override fun onSuccess(result: Any)
    {
        try
        {
            val jsonObject = JSONObject(result.toString())

            // getString throws JSONException when a key is missing, which becomes the generic "Get
            // current user failed" error.
            val userPrincipalName = jsonObject.getString("UserPrincipalName")
            val userFullName = jsonObject.getString("FullName")

            network.getTenantInfo(false, TenantInfoCallback(this, userPrincipalName, userFullName))

        } catch (exception: JSONException) {
            callback.onError(Exception("Get current user failed"))
        }
    }

    override fun onError(error: Exception)
    {
        callback.onError(error)
    }

    fun saveUser(userName: String, password: String, userPrincipalName: String,
                 userFullName: String, analyticsProviders: HashMap<String, String>) {

        // Launched on GlobalScope, so saveUser returns before the credentials are saved.
        GlobalScope.launch {
            activity.saveCredentials(userName, password, userPrincipalName, userFullName,
                analyticsProviders, SaveUserCallback(SaveUserTask(this@SaveUserFromAuthenticationCallback, userName)))
        }
    }
}
