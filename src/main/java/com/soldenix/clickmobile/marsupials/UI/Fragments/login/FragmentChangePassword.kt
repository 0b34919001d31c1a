/*
 * Lets the signed-in user set a new password. The user name and current password come from the
 * AuthenticationObject in the arguments, and the new password from the text field. A click on the
 * change button sends all three to Network.changePassword, then either reports success to the
 * activity or shows the error under the form.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject
import com.soldenix.clickmobile.marsupials.UI.PasswordUpdateIntercept
import com.soldenix.clickmobile.marsupials.exceptions.PasswordChangeException

/**
 * Forced password change for the user of argument "authObj", whose password is the current one.
 * On success the activity is told through OnPasswordChangeSuccess.
 */
class FragmentChangePassword : Fragment(), PasswordUpdateIntercept {

    private var authObj: AuthenticationObject? = null
    private lateinit var userNameText: TextView
    private lateinit var newPasswordEdit: EditText
    private lateinit var errorView: TextView
    private lateinit var changeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the argument is absent, and changePassword then does nothing.
        authObj = arguments?.getParcelable(ARG_AUTH_OBJ)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_change_password, container, false)
        userNameText = view.findViewById(R.id.user_name)
        userNameText.text = authObj?.userName
        newPasswordEdit = view.findViewById(R.id.login_password)
        errorView = view.findViewById(R.id.error)
        changeButton = view.findViewById(R.id.login_next)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wired here, after onCreateView has looked up all views, and cleared in onDestroyView.
        changeButton.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        val auth = authObj ?: return
        val newPassword = newPasswordEdit.text.toString()
        // An empty new password sends no request and shows no error.
        if (newPassword.isEmpty()) return

        errorView.visibility = View.GONE
        // The button stays disabled until a callback re-enables it on the UI thread, so one click
        // yields one request.
        changeButton.isEnabled = false
        Network().changePassword(auth.userName, auth.password, newPassword, object : ICallback<Any> {
            override fun onSuccess(result: Any?) {
                // Posted to the UI thread because it touches views. If the fragment has lost its
                // activity, activity is null and the result is dropped.
                activity?.runOnUiThread {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "password changed")
                    changeButton.isEnabled = true
                    (activity as? OnPasswordChangeSuccess)?.onPwdChangeSuccess()
                }
            }

            override fun onError(error: Exception) {
                activity?.runOnUiThread {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "change password failed: $error")
                    changeButton.isEnabled = true
                    // A PasswordChangeException carries its own message in error; any other
                    // failure shows the generic psw_error_password_exception text.
                    errorView.text = if (error is PasswordChangeException) error.error
                    else getString(R.string.psw_error_password_exception)
                    errorView.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Back leaves the sign-in flow instead of returning to the step before the change.
     */
    override fun isPasswordUpdateIntercept(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the click listener, which holds this fragment, when the view goes away.
        changeButton.setOnClickListener(null)
    }

    /**
     * Implemented by the host activity and called after each successful change.
     */
    interface OnPasswordChangeSuccess {
        fun onPwdChangeSuccess()
    }

    companion object {
        const val TAG = "FragmentChangePassword"
        const val ARG_AUTH_OBJ = "authObj"
    }
}
