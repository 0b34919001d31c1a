/*
 * Runs the SMS step of a two-factor login: the user types the code, or a received code is filled
 * in, and the verify button sends it to the MFA login provider. On success the updated
 * AuthenticationObject is handed to the hosting activity. The resend button repeats the username
 * and password login to get a new code and swaps in the returned object. A network broadcast
 * receiver turns the buttons off and on as connectivity changes. The call order is onCreate (reads
 * the object from arguments), onCreateView (binds views and restores error state), onViewCreated
 * (wires listeners and registers the receiver) and onDestroy (unregisters it).
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject
import com.soldenix.clickmobile.marsupials.Security.MfaLoginProvider
import com.soldenix.clickmobile.marsupials.Security.SmsVerificationException
import com.soldenix.clickmobile.marsupials.SignInActivity
import com.soldenix.clickmobile.marsupials.UI.custom_views.DigitsInputView
import com.soldenix.clickmobile.marsupials.UI.custom_views.LoadingButton

/**
 * Implements the digits listener so the verify button follows how many digits are filled, and the
 * SMS listener so a received code is submitted without a tap.
 */
class FragmentLoginSms : Fragment(), DigitsInputView.OnDigitsValueChangedListener,
    SmsBroadcastReceiver.SmsReceivedListener {

    private var digitsInputView: DigitsInputView? = null
    private var smsBroadcastReceiver: SmsBroadcastReceiver? = null

    private lateinit var verifyButton: LoadingButton
    private lateinit var resendButton: LoadingButton
    private lateinit var notGettingSmsBtn: Button
    /**
     * Comes from the ARG_AUTH_OBJ argument and is replaced after a successful resend. It is passed
     * to verifyMfa and, on success, to the activity.
     */
    private lateinit var authObj: AuthenticationObject
    private val deviceInfo = DeviceInfo()
    /**
     * Starts true and is cleared by either offline check. While it is false, digit changes never
     * enable the verify button.
     */
    private var isOnline: Boolean = true

    /**
     * Saved under "errorShown" so the digits error survives recreation. It is cleared on
     * successful verification.
     */
    private var errorShown = false
    /**
     * Counts verify taps only and is not saved, so recreation resets it to 0.
     */
    private var sendCount = 0
    /**
     * Counts finished resend attempts, whether they failed or succeeded. It is saved so the "not
     * getting the code" button stays visible after recreation.
     */
    private var resendCount = 0

    private lateinit var mNetworkChangeListener: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing or null parcelable throws here, so callers must supply the object under
            // ARG_AUTH_OBJ.
            authObj = it.getParcelable(ARG_AUTH_OBJ)!!
        }

        // Restores the resend count, or 0 on first creation.
        resendCount = savedInstanceState?.getInt(STATE_RESEND_COUNT) ?: 0
    }

    override fun onDestroy() {
        super.onDestroy()
        //Unregister the network change receiver
        if (::mNetworkChangeListener.isInitialized) Events.getInstance().unregister(mNetworkChangeListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login_sms, container, false)

        digitsInputView = view.findViewById(R.id.digits_input_view)
        digitsInputView?.findViewById<AppCompatTextView>(R.id.error)?.contentDescription =
            "mfaSms_error_text"

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("errorShown")) {
                if (savedInstanceState.getBoolean("errorShown")) {
                    errorShown = true
                    // Queued with post so showError runs after the view is attached.
                    digitsInputView?.post {
                        digitsInputView?.showError()
                    }
                }
            }
        }

        resendButton = view.findViewById(R.id.resend_code)
        resendButton.setText(R.string.resend_code, R.string.resending)
        resendButton.setButtonBorderless()

        verifyButton = view.findViewById(R.id.verify)
        verifyButton.setText(R.string.verify, R.string.verifying)
        // Enabled only when no digit is empty; it stays disabled if the digits view was not found.
        verifyButton.isEnabled = digitsInputView != null && digitsInputView!!.getEmptyDigits() == 0

        notGettingSmsBtn = view.findViewById(R.id.not_getting_the_code)

        updateNotGettingSmsButton()

        return view
    }

    private fun updateNotGettingSmsButton() {
        // For example, a resendCount of 0 or 1 hides the button, and 2 or more shows it.
        notGettingSmsBtn.visibility = if (resendCount >= 2) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The method gets call after the view has been created
        resendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                resendButton.startLoading()
                // A resend is a full login again with the stored credentials; the new code comes
                // as a side effect of that call.
                Authentication.getInstance().resultFromLoginActivity(
                    authObj.userName, authObj.password,
                    object : ICallback<AuthenticationObject> {
                        // Runs on both success and error, so failed resends also count toward
                        // showing the "not getting the code" button.
                        private fun doAfter() {
                            resendButton.stopLoading()
                            resendCount++
                            updateNotGettingSmsButton()
                        }

                        override fun onSuccess(result: AuthenticationObject?) {
                            if (result != null) {
                                // The new object replaces the old one, so the next verify uses the
                                // object from this resend.
                                authObj = result
                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogManager.LogLevel.info, "resending sms succeeded"
                                )
                            } else
                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogManager.LogLevel.error,
                                    "error while resending the sms code: authObject is null"
                                )
                            doAfter()
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog(
                                TAG,
                                LogManager.LogLevel.error,
                                "error while resending the sms code: $error"
                            )
                            doAfter()
                        }
                    })
            }
        })

        verifyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Counted before sending. With an incorrect code, the third tap (sendCount 3)
                // returns the user to the username step.
                sendCount++
                sendSmsCode()
            }
        })

        //Set to listen the digits changed as well
        digitsInputView?.listener = this

        notGettingSmsBtn.setOnClickListener {
            if (activity is SignInActivity) {
                (activity as SignInActivity).showNotGettingSMSFragment()
            }
        }

        // The first offline check disables only resend. Verify stays in its digits-based state,
        // but setting isOnline to false stops later digit changes from enabling it.
        if (!deviceInfo.isOnline) {
            Toast.makeText(
                context,
                context?.getString(R.string.sms_verify_offline_toast),
                Toast.LENGTH_LONG
            ).show()
            isOnline = false
            resendButton.isEnabled = false
        }

        //Initialize the new network change listener
        mNetworkChangeListener = object : BroadcastReceiver() {
            //Receiver for network status change notifications
            override fun onReceive(context: Context?, intent: Intent?) {
                //Get the event properties
                val networkEvent = NetworkChangedEvent()
                networkEvent.fromIntent(intent)
                // Offline disables both buttons; back online enables both without checking how
                // many digits are filled.
                if (!networkEvent.isOnline()) {
                    Toast.makeText(
                        context,
                        context?.getString(R.string.sms_verify_offline_toast),
                        Toast.LENGTH_LONG
                    ).show()

                    isOnline = false
                    verifyButton.isEnabled = false
                    resendButton.isEnabled = false
                } else {
                    isOnline = true

                    verifyButton.isEnabled     = true
                    resendButton.isEnabled = true

                }
            }
        }

        //Register to receive network change event
        Events.getInstance().register(mNetworkChangeListener, "networkState")

    }

    private fun sendSmsCode() {

        // Resend stays disabled while verifying. Only the error path turns it back on, because on
        // success the activity takes over.
        resendButton.isEnabled = false
        verifyButton.startLoading()
        val number = digitsInputView!!.getNumber()
        // Only an MfaLoginProvider can verify the code; any other provider just logs an error
        // here.
        val mfaProvider = Authentication.getInstance().getLoginProvider()
        if (mfaProvider is MfaLoginProvider) {
            mfaProvider.verifyMfa(
                authObj, number.toString(),
                object : ICallback<Any> {
                    override fun onSuccess(result: Any?) {
                        // Results are moved to the UI thread because they touch views. If the
                        // fragment has no activity, the result is dropped.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogManager.LogLevel.info, "verify mfa succeeded"
                                )
                                errorShown = false
                                // Clears additionalAuthentication on the shared object before it
                                // is given to the activity.
                                authObj.additionalAuthentication = false

                                if (activity is OnUserAuthenticated) {
                                    (activity as OnUserAuthenticated).onUserAuthenticated(authObj)
                                }
                            }
                        })
                    }

                    override fun onError(error: Exception) {

                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                verifyButton.stopLoading()

                                LogManager.getLogManager().WriteLog(
                                    TAG,
                                    LogManager.LogLevel.info, "verify mfa failed: $error"
                                )

                                resendButton.isEnabled = true

                                // Only an SmsVerificationException with INCORRECT_CODE shows the
                                // error. Every other failure just stops loading and re-enables
                                // resend.
                                when (error) {
                                    is SmsVerificationException -> {
                                        when (error.reason) {
                                            SmsVerificationException.Reason.INCORRECT_CODE -> {
                                                digitsInputView?.showError()
                                                errorShown = true

                                                // The cast assumes the host is a SignInActivity,
                                                // unlike the instanceof checks elsewhere.
                                                if (sendCount > 2 )
                                                    (activity as SignInActivity).backToUserNameFragment(
                                                        "backToUserNameFragment",
                                                        true
                                                    )
                                            }
                                            else -> {}
                                        }
                                    }
                                    else -> {
                                    }
                                }

                            }
                        })
                    }
                })
        } else {
            LogManager.getLogManager().WriteLog(
                TAG,
                LogManager.LogLevel.error,
                "login provider is not mfa!"
            )
        }
    }

    override fun onDigitsValueChanged(emptyDigitsCount: Int, value: Long) {
        // While offline, changes to the digits leave the verify button alone.
        if (isOnline) {
            //Set the submit button disabled state according to digits input view value
            verifyButton.isEnabled = 0 == emptyDigitsCount
        }
    }

    override fun onCodeReceived(code: String) {
        // Auto-submits the received code without incrementing sendCount, so these attempts do not
        // count toward the three-failure return to the username step.
        digitsInputView?.setText(code)
        sendSmsCode()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are detached so late callbacks do not reach views from the destroyed
        // hierarchy. The network receiver stays registered until onDestroy.
        digitsInputView?.listener = null
        smsBroadcastReceiver?.listener = null
        verifyButton.setOnClickListener(null)
        resendButton.setOnClickListener(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys match the reads in onCreateView ("errorShown") and onCreate
        // (STATE_RESEND_COUNT).
        outState.putBoolean("errorShown", errorShown)
        outState.putInt(STATE_RESEND_COUNT, resendCount)
    }

    override fun onResume() {
        if (activity != null) {
            // Locks the screen to portrait while this step is resumed; onPause releases it back to
            // full sensor.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
    }

    override fun onPause() {
        if (activity != null) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        super.onPause()
    }

    companion object {
        /**
         * The key under which the creator must put the AuthenticationObject parcelable.
         */
        const val ARG_AUTH_OBJ = "authObj"
        const val TAG = "FragmentLoginSms"
        const val STATE_RESEND_COUNT = "resendCount"
    }
}
