package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
        authObj = arguments?.getParcelable(ARG_AUTH_OBJ)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (24 * resources.displayMetrics.density).toInt()

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)

        val title = TextView(context)
        title.setText(R.string.change_password_dialog_title)
        layout.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        userNameText = TextView(context)
        userNameText.text = authObj?.userName
        layout.addView(userNameText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        newPasswordEdit = EditText(context)
        newPasswordEdit.id = R.id.login_password
        newPasswordEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        newPasswordEdit.isSingleLine = true
        layout.addView(newPasswordEdit, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        errorView = TextView(context)
        errorView.visibility = View.GONE
        layout.addView(errorView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        changeButton = Button(context)
        changeButton.id = R.id.login_next
        changeButton.setText(R.string.change_password_dialog_button_positive)
        layout.addView(changeButton, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeButton.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        val auth = authObj ?: return
        val newPassword = newPasswordEdit.text.toString()
        if (newPassword.isEmpty()) return

        errorView.visibility = View.GONE
        changeButton.isEnabled = false
        Network().changePassword(auth.userName, auth.password, newPassword, object : ICallback<Any> {
            override fun onSuccess(result: Any?) {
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
        changeButton.setOnClickListener(null)
    }

    interface OnPasswordChangeSuccess {
        fun onPwdChangeSuccess()
    }

    companion object {
        const val TAG = "FragmentChangePassword"
        const val ARG_AUTH_OBJ = "authObj"
    }
}
