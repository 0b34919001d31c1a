/*
 * Runnable that asks the sign-in activity to create the user instance, passing a
 * SaveCredentialsCallback that carries every sign-in value and the final callback. An exception
 * thrown while starting that call goes to SaveCredentialsFailure on the main thread.
 */
package com.soldenix.clickmobile.marsupials

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SaveCredentialsRunnable(
        val activity: SignInActivity,
        val userName: String,
        val userFullName: String,
        val password: String,
        val userPrincipalName: String,
        val analyticsProviders: HashMap<String, String>,
        val callback: ICallback<*>) : Runnable {


    override fun run() {
        try {
            activity.createUserInstance(userName, SignInActivity.SaveCredentialsCallback(activity, userName, userFullName, password, userPrincipalName, analyticsProviders, callback))
        } catch (e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                // The label points at the runnable, not the coroutine scope, so the failure
                // handler gets the values it was built with.
                SaveCredentialsFailure(this@SaveCredentialsRunnable, e)
            }
        }
    }
}
