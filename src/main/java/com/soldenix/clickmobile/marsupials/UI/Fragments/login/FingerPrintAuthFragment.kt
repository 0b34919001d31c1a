/*
 * Runs the hardware fingerprint prompt for the user named in the arguments and reports the outcome
 * to the host activity through FingerPrintAuthFragmentListener. The prompt starts on each resume
 * and is cancelled on each pause, and help tips and retry messages are written into helpText. The
 * button, the prompt's negative button and the no-biometrics dialog all end in leave, which picks
 * the password step or cancel from the button text.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Security.HelpListener
import com.soldenix.clickmobile.marsupials.Security.IHardwareAuthentication
import com.soldenix.clickmobile.marsupials.Security.NegativeButtonClicked
import com.soldenix.clickmobile.marsupials.Security.NoBiometricsEnrolled
import com.soldenix.clickmobile.marsupials.SignInActivity
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogNoBiometricDataAdded

/**
 * Asks for the fingerprint of argument "userName". The button (text from argument "bt") leaves
 * the prompt: with "use password" it goes to the password step, otherwise it cancels.
 */
class FingerPrintAuthFragment : Fragment(), HelpListener {

    private lateinit var helpText: TextView
    private lateinit var hardwareAuth: IHardwareAuthentication
    private var userName: String = ""
    /**
     * The button's text resource doubles as its mode. With use_password, leaving goes to the
     * password step; with any other resource, leaving cancels.
     */
    private var buttonTextResId: Int = R.string.use_password

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userName = arguments?.getString(ARG_USER_NAME, "") ?: ""
        buttonTextResId = arguments?.getInt(SignInActivity.BIOMETRIC_BUTTON_TEXT_RES_ID, R.string.use_password) ?: R.string.use_password
        // Fetched once per fragment instance from the Authentication singleton, bound to the
        // hosting activity.
        hardwareAuth = Authentication.getInstance().getHardwareAuthentication(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_finger_print_auth, container, false)
        layout.findViewById<TextView>(R.id.user_name).text = userName
        helpText = layout.findViewById(R.id.finger_print_help)
        val button = layout.findViewById<Button>(R.id.finger_print_button)
        button.setText(buttonTextResId)
        button.setOnClickListener { leave() }
        return layout
    }

    override fun onResume() {
        super.onResume()
        // Registered before authentication starts, so tips from this prompt reach
        // onHelpTipCreated.
        hardwareAuth.setHelpTipsListener(this)
        // The prompt adds its own fragment to the activity, which cannot happen while the
        // activity's fragment manager is still running the transaction that resumes this step.
        view?.post { if (isResumed) hardwareAuth.authenticate(userName, object : ICallback<Any?> {
            override fun onSuccess(result: Any?) {
                (activity as? FingerPrintAuthFragmentListener)?.onFingerPrintAuthFragmentSucceeded(userName)
            }

            override fun onError(error: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "fingerprint authentication failed: $error")
                // The prompt's own negative button acts like this fragment's button, and a device
                // with no fingerprint enrolled gets the settings dialog. Any other failure only
                // shows try_again, guarded by isAdded because the fragment may be gone by then.
                when (error) {
                    is NegativeButtonClicked -> leave()
                    is NoBiometricsEnrolled -> showNoBiometricDialog()
                    else -> if (isAdded) helpText.setText(R.string.try_again)
                }
            }
        }) }
    }

    override fun onPause() {
        super.onPause()
        // Stops the prompt when the step leaves the foreground; onResume starts a fresh one.
        hardwareAuth.cancel()
    }

    override fun onHelpTipCreated(help: String) {
        if (isAdded) helpText.text = help
    }

    private fun leave() {
        // Without a listener activity nothing happens.
        val listener = activity as? FingerPrintAuthFragmentListener ?: return
        if (buttonTextResId == R.string.use_password) listener.onFingerPrintAuthUsePsw()
        else listener.onFingerPrintAuthCanceled()
    }

    private fun showNoBiometricDialog() {
        val context = context ?: return
        // The boolean tells the dialog whether this step leads to the password. The dialog's
        // fingerprint choice falls back to leave, and its settings choice opens the system
        // security screen.
        DialogNoBiometricDataAdded(context, buttonTextResId == R.string.use_password,
            object : DialogNoBiometricDataAdded.DialogNoBiometricAddedListener {
                override fun onSettingsButtonclicked() {
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }

                override fun onUseFingerPrintClicked() {
                    leave()
                }
            }).show()
    }

    interface FingerPrintAuthFragmentListener {
        fun onFingerPrintAuthUsePsw()
        fun onFingerPrintAuthCanceled()
        fun onFingerPrintAuthFragmentSucceeded(userName: String?)
    }

    companion object {
        const val TAG = "FingerPrintAuthFragment"
        const val ARG_USER_NAME = "userName"
    }
}
