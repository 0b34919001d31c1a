/*
 * Runs the password step of sign-in. onCreate reads the user name from the arguments, onCreateView
 * shows it, and signIn sends the name with the typed password to Authentication. Both callback
 * outcomes are posted through the activity's runOnUiThread and are dropped if the fragment has no
 * activity by then. Success may store the fingerprint choice and passes the result to an
 * OnUserAuthenticated host. Failure re-enables the button, then either sends SMS-verification
 * reasons to SignInActivity screens or shows an error on the password field.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject
import com.soldenix.clickmobile.marsupials.Security.SmsVerificationException
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin
import com.soldenix.clickmobile.marsupials.SignInActivity
import com.soldenix.clickmobile.marsupials.UserNameTransition

/**
 * Password step: signs the user in with the name from the previous step. Arguments: "un" the user
 * name, "de" show the wrong-credentials error at once, "ufp" (optional) the fingerprint choice
 * stored for this user after a successful sign-in.
 */
class FragmentLoginPassword : Fragment(), UserNameTransition {

    private lateinit var userNameText: TextView
    private lateinit var passwordEdit: EditText
    private lateinit var signInButton: Button
    /**
     * Falls back to an empty string rather than null when the argument is missing, so a sign-in
     * still runs with an empty name.
     */
    private var userName: String = ""

    /**
     * Reads a lateinit field, so it is only valid after onCreateView has run.
     */
    override val userNameView: View
        get() = userNameText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userName = arguments?.getString(ARG_USER_NAME, "") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_password, container, false)
        userNameText = view.findViewById(R.id.user_name)
        userNameText.text = userName
        passwordEdit = view.findViewById(R.id.login_password)
        signInButton = view.findViewById(R.id.login_next)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The "de" flag shows the incorrect-password error as soon as the view exists, before any
        // attempt on this screen.
        if (arguments?.getBoolean(ARG_DISPLAY_ERROR, false) == true) {
            showError()
        }

        // The keyboard's Go action signs in like the button. Returning true consumes Go; any other
        // action is left to the default handling.
        passwordEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                signIn()
                true
            } else false
        }
        signInButton.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val password = passwordEdit.text.toString()
        // An empty password sends nothing and shows no message.
        if (password.isEmpty()) return

        // Only onError enables the button again; after a success it stays disabled.
        signInButton.isEnabled = false
        Authentication.getInstance().resultFromLoginActivity(userName, password, object : ICallback<AuthenticationObject> {
            override fun onSuccess(result: AuthenticationObject?) {
                activity?.runOnUiThread {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "password sign in succeeded")
                    arguments?.let {
                        // containsKey tells a missing "ufp" apart from false, so without it the
                        // stored setting is left as it was.
                        if (it.containsKey(ARG_USE_FINGER_PRINT)) {
                            SettingsLogin().setUseFingerPrint(userName, it.getBoolean(ARG_USE_FINGER_PRINT))
                        }
                    }
                    (activity as? OnUserAuthenticated)?.onUserAuthenticated(result)
                }
            }

            override fun onError(error: Exception) {
                activity?.runOnUiThread {
                    signInButton.isEnabled = true
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "password sign in failed: $error")
                    val signInActivity = activity as? SignInActivity
                    // Only an SmsVerificationException with a SignInActivity host gets its own
                    // screen. Any other error goes to the else branch.
                    if (error is SmsVerificationException && signInActivity != null) {
                        when (error.reason) {
                            SmsVerificationException.Reason.PHONE_NOT_REGISTERED -> signInActivity.showPhoneNotRegisteredFragment()
                            SmsVerificationException.Reason.BLOCKED_USER -> signInActivity.showBlockedUserFragment()
                            SmsVerificationException.Reason.SMS_NOT_RECEIVED -> signInActivity.showNotGettingSMSFragment()
                            else -> showError()
                        }
                    } else {
                        // The login provider hands on the server's "Expired Password" as the message.
                        showError(if (error.message == EXPIRED_PASSWORD) error.message else null)
                    }
                }
            }
        })
    }

    /**
     * Clears the typed password and sets the error to the given message, or to the
     * incorrect-password string when it is null. For example, "Expired Password" is shown as it
     * is, while any other message is replaced.
     */
    private fun showError(message: String? = null) {
        passwordEdit.setText("")
        passwordEdit.error = message ?: getString(R.string.error_incorrect_password)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener, whose lambda refers to this fragment, when the view is destroyed.
        signInButton.setOnClickListener(null)
    }

    companion object {
        const val TAG = "FragmentLoginPassword"
        /**
         * Shares SignInActivity's key, so both read the same argument.
         */
        const val ARG_USER_NAME = SignInActivity.ARG_USER_NAME
        const val ARG_DISPLAY_ERROR = "de"
        const val ARG_USE_FINGER_PRINT = "ufp"
        const val EXPIRED_PASSWORD = "Expired Password"
    }
}
