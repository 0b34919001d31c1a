package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Logs.LogManager

/**
 * A class that implements ICallback, and responsible for logging the result of the send FCM Token method.
 */
class SendFcmTokenCallback: ICallback<String> {
    /**
     * Only logs; the token send result triggers no further action.
     */
    override fun onSuccess(result: String) {
        LogManager.getLogManager().WriteLog(
            "Extensions", LogManager.LogLevel.info,
            "Send token success, result: $result")
    }

    /**
     * Failures are logged at error level and not retried.
     */
    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog(
            "Extensions", LogManager.LogLevel.error,
            "Send token failed, error: $error")
    }
}
