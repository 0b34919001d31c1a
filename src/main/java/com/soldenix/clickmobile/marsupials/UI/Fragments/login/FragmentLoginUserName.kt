package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.SsoLoginProvider
import com.soldenix.clickmobile.marsupials.UserNameTransition
import com.soldenix.clickmobile.marsupials.trimSpaces
import com.soldenix.clickmobile.marsupials.validateUserName

/**
 * First sign-in step: asks for the user name and hands a valid one to the activity. The last
 * signed-in name (key "2", written by SignInActivity when key "1" is set) is filled in.
 */
class FragmentLoginUserName : Fragment(), UserNameTransition {

    private lateinit var userNameEdit: EditText
    private lateinit var errorView: TextView
    private lateinit var nextButton: Button

    override val userNameView: View
        get() = userNameEdit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_user_name, container, false)
        userNameEdit = view.findViewById(R.id.login_user_name)
        errorView = view.findViewById(R.id.error)
        nextButton = view.findViewById(R.id.login_next)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills only on a fresh start; after recreation the EditText restores what the user
        // typed, and the stored name would overwrite it.
        if (savedInstanceState == null) {
            val sp = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            userNameEdit.setText(sp.getString(KEY_USER_NAME, ""))
        }

        // The error handed over by a failed SSO verification is shown under the user name.
        when (arguments?.getString(ARG_ERROR)) {
            SsoLoginProvider.ERROR_SERVER -> showError(getString(R.string.generic_server_error))
            SsoLoginProvider.ERROR_SSO_MISMATCH -> showError(getString(R.string.default_error_msg))
        }

        // Set once for the prefilled text, because the watcher fires only on later edits.
        nextButton.isEnabled = userNameEdit.text.toString().trimSpaces().validateUserName()
        userNameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                nextButton.isEnabled = s.toString().trimSpaces().validateUserName()
            }
        })
        // The keyboard's Next acts as the button. It reaches onNext even while the button is
        // disabled, so onNext repeats the check.
        userNameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onNext()
                true
            } else false
        }
        nextButton.setOnClickListener { onNext() }
    }

    private fun onNext() {
        val userName = userNameEdit.text.toString().trimSpaces()
        // A name the pattern refuses, an empty one included, stays on this step.
        if (!userName.validateUserName()) return

        // A shown SSO error is hidden once a valid name is submitted.
        errorView.visibility = View.GONE
        // Marks that the name came through this screen, so SignInActivity stores it back (key "2")
        // once sign-in succeeds.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DIRTY, true).apply()

        (activity as? OnUserNameVerificationFinished)?.onUserVerificationSucceeded(userName)
    }

    private fun showError(error: String) {
        errorView.text = error
        errorView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        nextButton.setOnClickListener(null)
    }

    companion object {
        const val TAG = "FragmentLoginUserName"
        /**
         * The file name and keys are shared with SignInActivity, which reads "1" and writes "2".
         * Renaming them loses the remembered name.
         */
        const val PREFS_NAME = "FragmentLoginUserName"
        const val KEY_DIRTY = "1"
        const val KEY_USER_NAME = "2"
        const val ARG_ERROR = "Error"
    }
}
