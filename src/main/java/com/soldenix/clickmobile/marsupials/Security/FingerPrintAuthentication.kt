/*
 * Provides fingerprint-based hardware authentication through the platform FingerprintManager.
 * Registration is only a per-user timestamp in the default SharedPreferences, and isRegister
 * checks that the key exists. Callers can use getDeviceConfigurationsNeeds to direct the user to
 * security settings before calling authenticate. authenticate starts a scan whose outcomes go to
 * the given ICallback, and help tips also go to the listener set through setHelpTipsListener. The
 * scan's CancellationSignal is kept in a field so that cancel() can stop it.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.preference.PreferenceManager
import android.provider.Settings
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.R

class FingerPrintAuthentication : IHardwareAuthentication {
    private var helpListener: HelpListener? = null
    private val deviceInfo = DeviceInfo()
    /**
     * Looked up once, when the object is constructed, through the application context.
     */
    private val fingerprintManager = ClickMobileApplication.getAppContext()
        .getSystemService(FingerprintManager::class.java)


    private val sp = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())

    /**
     * Example: "user1" becomes "user1FP", so each user gets a separate preference key.
     */
    private fun getUserKey(userName: String): String {
        return userName + "FP"
    }

    /**
     *  Check if user has registered for fingerprint
     */
    override fun isRegister(userName: String): Boolean {
        return sp.contains(getUserKey(userName))
    }

    /**
     * Register user for fingerprint authentication
     */
    override fun register(userName: String, callback: ICallback<*>) {
        // The stored value is the registration time, but only the key's presence is ever checked;
        // apply writes in the background, and the callback fires right away.
        sp.edit().putLong(getUserKey(userName), System.currentTimeMillis()).apply()
        callback.onSuccess(null)
    }

    /**
     * Unregister user from fingerprint authentication
     */
    override fun unregister(userName: String, callback: ICallback<*>) {
        sp.edit().remove(getUserKey(userName)).apply()
        callback.onSuccess(null)
    }


    override fun isSupportedDevice(): Boolean {
        return deviceInfo.hasFingerPrintSensor()
    }

    /**
     * Return Pair<String,Intent>?
     * First string  - error message
     * Second Intent - If needed, intent which required to enter to open the needed screen
     */
    override fun getDeviceConfigurationsNeeds(): Pair<String, Intent>? {
        // A missing secure lock screen and missing enrolled fingerprints give the same message and
        // the same security-settings intent.
        if (!deviceInfo.hasSecuredLockScreen() || !deviceInfo.hasFingerPrintsEnrolled()) {
            val intent = Intent()
            intent.action = Settings.ACTION_SECURITY_SETTINGS
            return Pair(
                ClickMobileApplication
                    .getAppContext()
                    .getString(R.string.finger_print_missing_configuration_msg),
                intent
            )
        }
        // When the device is fully configured, the interface's default is used.
        return super.getDeviceConfigurationsNeeds()
    }

    override fun authenticate(userName: String, callback: ICallback<*>) {
        if (!isSupportedDevice()) {
            callback.onError(HardwareNotSupported())
            return
        }
        // Each call stores a new signal, so cancel() reaches only the most recent scan.
        cancellationSignal = CancellationSignal()
        // The null crypto object means the scan is not bound to any key; the null handler means
        // callbacks arrive on the main looper.
        fingerprintManager.authenticate(null, cancellationSignal, 0,
            object : FingerprintManager.AuthenticationCallback() {
                // A finger that is not recognized does not end the scan, so onError can fire
                // several times during one authenticate call.
                override fun onAuthenticationFailed() {
                    callback.onError(
                        Exception(
                            ClickMobileApplication
                                .getAppContext()
                                .getString(R.string.try_again)
                        )
                    )
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // A null errString becomes an empty message.
                    callback.onError(Exception(errString?.toString() ?: ""))
                }

                override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                    // Help is also reported as an error with no message before the tip is passed
                    // on, and a null helpString reaches the listener as the text "null".
                    callback.onError(Exception())
                    helpListener?.onHelpTipCreated(helpString.toString())
                }

                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    callback.onSuccess(null)
                }

            }, null)
    }


    override fun setHelpTipsListener(helpListener: HelpListener?) {
        this.helpListener = helpListener
    }

    private var cancellationSignal: CancellationSignal? = null

    /**
     * Does nothing if authenticate never started a scan.
     */
    override fun cancel() {
        cancellationSignal?.cancel()
    }

}
