/*
 * Resolves a user's tenant environment through Network and stores its login, SO and reset URLs in
 * SettingsLogin as a non-custom environment, while createCustomEnv stores URLs the caller gives as
 * a custom one.
 */
package com.soldenix.clickmobile.marsupials.Security

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin

class TenantVerification {
    val network = Network()
    val loginSettings = SettingsLogin()

    fun getTenantInfo(userName: String, internalTDS: Boolean = false, callback: ICallback<TenantEnvironmentInfo>) {
        network.getTenantEnvironmentInfo(userName, internalTDS, object : ICallback<TenantEnvironmentInfo> {
            override fun onSuccess(result: TenantEnvironmentInfo) {
                // The settings are written before the caller's onSuccess runs, so the callback
                // already sees the new URLs; an error stores nothing.
                loginSettings.setCustomUrls(result.loginUrl, result.soUrl, result.resetPWD)
                loginSettings.setCustomEnv(false)

                callback.onSuccess(result)
            }

            override fun onError(error: Exception) {
                callback.onError(error)
            }
        })
    }

    /**
     * resetUrl defaults to empty when it is omitted.
     */
    fun createCustomEnv(loginUrl: String, soUrl: String, resetUrl: String = "") {
        val tei = TenantEnvironmentInfo(loginUrl, soUrl, false, resetUrl)
        loginSettings.setCustomUrls(tei.loginUrl, tei.soUrl, tei.resetPWD)
        loginSettings.setCustomEnv(true)
    }
}
