/*
 * Sends the device's FCM token to the server once it arrives, using TokenUpdateCallback to log the
 * outcome.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Logs.LogManager

class SaveUserTokenCallback(private val parent: SaveUserCallback) : ICallback<String> {

    override fun onSuccess(result: String?) {
        // A null token is ignored without logging, so no update is sent.
        if (result != null) {
            LogManager.getLogManager().WriteLog("Extensions", LogManager.LogLevel.info, "Send token, user: " + parent.parent.parent.activity.getCurrentUserName())
            parent.parent.parent.network.updateToken(result, TokenUpdateCallback())
        }
    }

    override fun onError(error: Exception?) {
        // A token failure is only logged and does not stop sign-in.
        LogManager.getLogManager().WriteLog("SignInActivity", LogManager.LogLevel.error, "get token for updating the server failed: $error")
    }
}
