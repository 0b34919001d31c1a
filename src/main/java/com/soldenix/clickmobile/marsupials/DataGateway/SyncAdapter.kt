/*
 * Handles the platform's sync callback by logging it, then running the app's sync when a user is
 * signed in and stopping periodic sync when none is. The sync goes through the Sync singleton with
 * a callback that only logs the outcome, so the syncResult passed in is never updated by this
 * method.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.Authentication

class SyncAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

    public companion object {
        const val TAG = "SyncAdapter"
    }

    override fun onPerformSync(
        account: Account?,
        extras: Bundle?,
        authority: String?,
        provider: ContentProviderClient?,
        syncResult: SyncResult?
    ) {
        LogManager.getLogManager().
            WriteLog(TAG, LogManager.LogLevel.debug, "Periodic sync performed")

        // Only a signed-in user leads to a sync; otherwise periodic sync is stopped through the
        // application class.
        if (Authentication.getInstance().hasCurrentUser()) {
            Sync.getInstance().runSync(object : ICallback<Any> {
                override fun onSuccess(result: Any?) {
                    LogManager.getLogManager().WriteLog(TAG,
                                            LogManager.LogLevel.debug,
                                            "Sync finished successfully")
                }

                // error may be null, so its message and stack trace are read with safe calls and
                // can be logged as null.
                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(TAG,
                                            LogManager.LogLevel.error,
                                            "Sync error: ${error?.message}",
                                            error?.stackTrace)
                }
            })
        }
        else{
            LogManager.getLogManager().
                WriteLog(TAG, LogManager.LogLevel.warning, "We don't have current user, stopping the periodic sync")
            ClickMobileApplication.stopPeriodicSync()
        }
    }
}
