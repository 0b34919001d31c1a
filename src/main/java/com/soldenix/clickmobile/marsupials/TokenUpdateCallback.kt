/*
 * Logs the server's response to a token update, at info level on success and error level on
 * failure, with no other effect.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Logs.LogManager

class TokenUpdateCallback : ICallback<String> {
    override fun onSuccess(result: String) {
        LogManager.getLogManager().WriteLog("Extensions", LogManager.LogLevel.info, "Send token success, result: $result")
    }

    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog("Extensions", LogManager.LogLevel.error, "Send token failed, error: $error")
    }
}
