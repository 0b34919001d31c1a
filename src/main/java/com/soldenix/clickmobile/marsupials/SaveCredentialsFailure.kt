package com.soldenix.clickmobile.marsupials

/**
 * Reports a failed credentials save to the runnable's callback; created on the main thread.
 */
class SaveCredentialsFailure(runnable: SaveCredentialsRunnable, e: Exception) {
    init {
        // The error is reported by the constructor itself; the instance keeps nothing afterwards.
        runnable.callback.onError(e)
    }
}
