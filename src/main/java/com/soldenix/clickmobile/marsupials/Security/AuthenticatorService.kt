/*
 * Creates one Authenticator when the service starts and returns its binder to every client that
 * binds.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AuthenticatorService : Service() {
    private lateinit var mAuthenticator: Authenticator

    override fun onCreate() {
        mAuthenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mAuthenticator.iBinder
    }

}
