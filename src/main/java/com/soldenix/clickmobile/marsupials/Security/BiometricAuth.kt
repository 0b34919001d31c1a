/*
 * Implements hardware authentication with the AndroidX biometric prompt and keeps a per-user
 * registration marker in the default shared preferences. authenticate stores the caller's callback
 * and shows the prompt. The prompt's results arrive on a background single-thread executor and are
 * posted to the main thread, where they reach the stored callback and the optional help listener.
 * register, unregister and isRegister only touch the preference entry and never show the prompt.
 * cancel stops the prompt and drops both the listener and the callback, so results posted
 * afterwards reach nobody.
 */
package com.soldenix.clickmobile.marsupials.Security

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import java.util.concurrent.Executors

class BiometricAuth(fragmentActivity: FragmentActivity, negativeButtonText:Int = R.string.cancel) : IHardwareAuthentication {

    private val sp = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
    private val deviceInfo = DeviceInfo()
    private var helpListener: HelpListener? = null
    /**
     * Set by authenticate and cleared by cancel; each posted result goes to whichever callback is
     * stored when the block runs.
     */
    private var callback: ICallback<*>? = null
    /**
     * Moves prompt results from the executor thread to the main thread before they touch the Toast
     * or the callbacks.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    val TAG: String = "BiometricAuth"

    private val biometricPrompt = BiometricPrompt(fragmentActivity, Executors.newSingleThreadExecutor(),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                LogManager.getLogManager()
                    .WriteLog(TAG, LogManager.LogLevel.error, "onAuthenticationError: $errString, $errorCode")

                mainHandler.post {

                    // The help listener gets every error text before the callback receives the
                    // mapped exception.
                    helpListener?.onHelpTipCreated(errString.toString())

                    when (errorCode) {
                        // no biometrics enrolled
                        11 -> callback?.onError(NoBiometricsEnrolled())

                        // negative button pressed
                        13 -> callback?.onError(NegativeButtonClicked())

                        // too many attempts, sensor locked out
                        7 -> {
                            Toast.makeText(ClickMobileApplication.getAppContext(), "Lockout error, please try again later", Toast.LENGTH_LONG).show()
                            callback?.onError(LockoutException())
                        }

                        else -> callback?.onError(Exception(errString.toString()))
                    }
                }
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()

                mainHandler.post {
                    // This runs on every rejected attempt, so one prompt can send several errors
                    // to the same callback.
                    callback?.onError(Exception("Failed"))
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                mainHandler.post {
                    // Success carries no payload, so the authentication result is not passed on.
                    callback?.onSuccess(null)
                }
            }
        })

    /**
     * Built once at construction, so the title and negative-button text stay fixed for this
     * instance.
     */
    private val promptInfo: BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setNegativeButtonText(getString(negativeButtonText))
            .build()

    private fun getString(id: Int): String {
        return ClickMobileApplication.getAppContext().getString(id)
    }

    /**
     * Builds one preference key per user; for example, "user1" becomes "user1FP".
     */
    private fun getUserKey(userName: String): String {
        return "${userName}FP"
    }

    override fun register(userName: String, callback: ICallback<*>) {

        // Stores the registration time, but isRegister only checks that the key exists. apply
        // writes asynchronously, and the callback succeeds at once.
        sp.edit().putLong(getUserKey(userName), System.currentTimeMillis()).apply()

        callback.onSuccess(null)
    }

    override fun unregister(userName: String, callback: ICallback<*>) {
        sp.edit().remove(getUserKey(userName)).apply()
        callback.onSuccess(null)
    }

    override fun isRegister(userName: String): Boolean {
        return sp.contains(getUserKey(userName))
    }

    override fun isSupportedDevice(): Boolean {
        return deviceInfo.hasFingerPrintSensor()
    }

    override fun getDeviceConfigurationsNeeds(): Pair<String, Intent>? {
        // The interface default is used only when the device has both a secured lock screen and
        // enrolled fingerprints. If either is missing, the result is a message plus an intent that
        // opens the system security settings.
        return if (deviceInfo.hasSecuredLockScreen() && deviceInfo.hasFingerPrintsEnrolled()) {
            super.getDeviceConfigurationsNeeds()
        } else {
            val pair: Pair<String, Intent>
            val intent = Intent()
            intent.action = Settings.ACTION_SECURITY_SETTINGS
            pair = Pair(ClickMobileApplication.getAppContext().getString(R.string.finger_print_missing_configuration_msg), intent)
            pair
        }
    }

    override fun setHelpTipsListener(listener: HelpListener?) {
        helpListener = listener
    }

    override fun authenticate(userName: String, callback: ICallback<*>) {
        // On unsupported hardware this fails synchronously and leaves any earlier stored callback
        // in place.
        if(!isSupportedDevice()){
            callback.onError(HardwareNotSupported())
            return
        }

        this.callback = callback
        biometricPrompt.authenticate(promptInfo)
    }

    override fun cancel() {
        biometricPrompt.cancelAuthentication()
        helpListener = null
        callback = null
    }

}

