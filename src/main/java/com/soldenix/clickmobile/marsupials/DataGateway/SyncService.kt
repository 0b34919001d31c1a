package com.soldenix.clickmobile.marsupials.DataGateway

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hosts one SyncAdapter shared by every instance of the service and hands its binder to the system
 * on bind.
 */
class SyncService : Service() {

    companion object {
        private var sSyncAdapter: SyncAdapter? = null
        private val sSyncAdapterLock = Any()
    }

    override fun onCreate() {
        // The lock and null check ensure only one adapter is created even if onCreate runs more
        // than once or concurrently.
        synchronized(sSyncAdapterLock) {
            sSyncAdapter = sSyncAdapter ?: SyncAdapter(applicationContext, true)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Throws if onBind is reached before onCreate has set the adapter.
        return sSyncAdapter?.syncAdapterBinder ?: throw IllegalStateException()
    }
}
