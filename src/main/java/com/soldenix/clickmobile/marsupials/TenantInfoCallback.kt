/*
 * Handles the tenant info lookup during sign-in and always continues to saveUser. On success it
 * keeps the Mixpanel analytics key, if the tenant has one, and refreshes the FCM app key before
 * saving. On failure it clears the analytics providers and saves with no providers.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Fcm.Fcm
import com.soldenix.clickmobile.marsupials.Settings.TenantInfo
import com.soldenix.clickmobile.marsupials.analytics.Analytics

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TenantInfoCallback(
        private val parent: SaveUserFromAuthenticationCallback,
        private val userPrincipalName: String,
        private val userFullName: String) : ICallback<TenantInfo> {

    override fun onSuccess(result: TenantInfo) {
        val analyticsProviders = HashMap<String, String>(2)
        if (result.hasMixPanelAnalyticsKey())
            // If the tenant reports a key but getAnalyticsKey returns null, this throws on the
            // calling thread before any save starts.
            analyticsProviders["MP"] = result.getAnalyticsKey() ?: throw NullPointerException()
        // The coroutine runs on the default dispatcher, so refreshAppKey always completes before
        // saveUser.
        GlobalScope.launch {
            Fcm.refreshAppKey()
            val userName = parent.userName
            val password = parent.password
            val principal = userPrincipalName
            val fullName = userFullName
            parent.saveUser(userName, password, principal, fullName, analyticsProviders)
        }
    }

    override fun onError(error: Exception) {
        Analytics.clearProviders()
        val userName = parent.userName
        val password = parent.password
        val principal = userPrincipalName
        val fullName = userFullName
        val analyticsProviders = HashMap<String, String>(0)
        // Unlike the success path, this save runs on the calling thread.
        parent.saveUser(userName, password, principal, fullName, analyticsProviders)
    }
}
