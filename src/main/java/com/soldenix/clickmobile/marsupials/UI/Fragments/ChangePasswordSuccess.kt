/*
 * Shows a progress bar after a successful password change, then signs the current user out after a
 * delay. A successful sign-out logs the result, posts a CookieExpiredEvent and shows a toast; a
 * failed one is only logged. While the screen is resumed it blocks back presses and locks
 * portrait, and pausing releases the orientation lock. It always reports itself as a
 * password-update intercept.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Events.CookieExpiredEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.PasswordUpdateIntercept

class ChangePasswordSuccess : Fragment(), PasswordUpdateIntercept, BackPressedIntercept {
    /**
     * The delay in milliseconds (3 seconds) before signOutProcess runs.
     */
    private val SPLASH_TIME_OUT:Long = 3000
    private lateinit var progressBar: ProgressBar


    private val TAG:String = "ChangePasswordSuccess"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.change_password_success, container, false)
        progressBar = v.findViewById(R.id.progressbar)
        return v
    }

    /**
     * Always false, so back presses are refused while this screen is shown.
     */
    override fun allowBackPressed(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // Locked here and released in onPause, so portrait applies only while this fragment is
            // resumed.
            this.activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // FULL_SENSOR lets the activity rotate freely again after this screen stops being in
            // front.
            this.activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar.visibility = View.VISIBLE
        // Handler() binds to the current thread's looper. Here that is the main thread, so
        // signOutProcess runs there after the delay.
        Handler().postDelayed({
            signOutProcess()
        }, SPLASH_TIME_OUT)
    }

    /**
     * With no current user name, nothing happens: no sign-out, no event and no toast, and the
     * progress bar stays visible.
     */
    fun signOutProcess(){
        // A forced change can come before the user is first saved on this device, so the sign-out
        // goes by the signed-in user name (what signOut uses) rather than by a saved user.
        if(Authentication.getInstance().currentUserName.isNotEmpty()){
            Authentication.getInstance().signOut(object : ICallback<Any?> {
                override fun onSuccess(obj: Any?) {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogManager.LogLevel.info,
                        "signing out completed after change password"
                    )
                    // Posted only after sign-out succeeds, so listeners see the session end only
                    // when it has really ended.
                    Events.getInstance().post(CookieExpiredEvent())
                    // Uses the application context, which does not depend on this fragment still
                    // being attached when the callback arrives.
                    Toast.makeText(ClickMobileApplication.getAppContext(),
                        R.string.psw_chg_success_toast_msg, Toast.LENGTH_LONG).show()
                }
                // On failure the error is only logged; the user gets no message, and the screen
                // stays on the progress bar.
                override fun onError(ex: Exception?) {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogManager.LogLevel.error,
                        "Error in signing out after change password"
                    )

                }
            })
        }
    }

    /**
     * Always true.
     */
    override fun isPasswordUpdateIntercept(): Boolean {
        return true
    }

}
