package com.soldenix.clickmobile.marsupials

import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.Security.SSOInfo
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metric
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignInActivity {
    private var isSsoUserTask: Deferred<SSOInfo.IsSsoResult>? = null

    internal object OnCreateClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // nothing needed here
        }
    }

        private  fun createUserInstance(userName: String, callback: ICallback<Any?>?) {
            GlobalScope.launch {
                try {
                   // Providers are cleared first so that a failed load leaves none from a previous
                   // user registered.
                   com.soldenix.clickmobile.marsupials.analytics.Analytics.clearProviders()

                    // Load the data
                    val settings = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
                    // Stored users are keyed by the lower-cased name, matching the key that
                    // SaveCredentialsCallback lowercases with the same default locale; a missing
                    // entry yields an empty string.
                    val data = settings.getString(userName.lowercase(Locale.getDefault()), "")

                    mCurrentUser = ClickUser(data)

                    for (entry in mCurrentUser!!.analyticsProviders.entries) {
                        Analytics.addProvider(entry.key, entry.value)
                    }
                } catch (e: java.lang.Exception) {
                    // a user that fails to load is skipped; the callback still runs
                }
                // Runs after the try/catch, so the callback fires on the main thread whether or
                // not the user loaded, always with a null result.
                GlobalScope.launch(Dispatchers.Main) {
                    callback?.onSuccess(null)
                }
            }
        }


    /**
     * Builds a login metric; feature and context are fixed and only the operation and message
     * vary.
     */
    object CreateLoginMetric : Function2<String, String, Metric> {
        override fun invoke(_operation: String, _msg: String): Metric {
            val metric = Metric()

            metric.feature = "MobileLoginDetails"
            metric.context = "Authentication"
            metric.operation = _operation
            metric.msg = _msg

            return metric
        }

    }
    class OnUserVerificationSucceeded(val activity: SignInActivity, val args: Bundle, val userName: String) :
        Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?) {
            if (e == null) {
                activity.isSsoUserTask?.let {
                    if (!it.isCancelled) {
                        GlobalScope.launch(Dispatchers.Main) {
                            // Runs only when the error is null and the task was not cancelled;
                            // getCompleted throws if the deferred has not finished, so this relies
                            // on the task being complete when verification reports success.
                            val result = activity.isSsoUserTask!!.getCompleted()
                            // SSO users go to fragment 10 with the name and SSO URL, and the auth
                            // provider is set to "SSO".
                            if (result.isSso) {
                                args.putString(
                                    "userName", userName
                                )
                                args.putString(
                                    "URL",
                                    result.url
                                )
                                ClickMobileApplication.setAuthProvider("SSO")
                                activity.setFragment(
                                    10,
                                    args
                                )
                            } else {
                                // Fingerprint is offered only when it is both enabled for this
                                // user and registered in hardware; the button text then offers
                                // password as the alternative.
                                if (activity.loginSettings.useFingerPrint(userName)
                                    && activity.hardwareAuth.isRegister(userName)
                                ) {
                                    args.putInt(
                                        "bt", R.string.use_password
                                    )
                                    args.putString(
                                        "userName", userName
                                    )
                                    activity.setFragment(
                                        4,
                                        args
                                    )
                                } else {
                                    // Otherwise fragment 2 is shown with the args unchanged, so no
                                    // user name is added.
                                    activity.setFragment(
                                        2,
                                        args
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    class FingerPrintAuthCallback internal constructor(): ICallback<Any?> {
        override fun onSuccess(result: Any?) {}

        override fun onError(error: Exception) {}
    }

    class SaveCredentialsCallback(
        private val activity: SignInActivity,
        private val userName: String,
        private val userFullName: String,
        private val password: String,
        private val userPrincipalName: String,
        private val analyticsProviders: HashMap<String, String>,
        private val callback: ICallback<Any?>,
    ) : ICallback<Any?> {
        override fun onSuccess(result: Any?) {
                try {
                    var mobileSettingsName = ""
                    var engineerKey = -1

                    // Without a pending user, the new user gets an empty settings name and
                    // engineer key -1.
                    if (activity.mCurrentUser != null) {
                        mobileSettingsName = activity.mCurrentUser!!.mobileSettingsName
                        engineerKey = activity.mCurrentUser!!.engineerKey
                        com.soldenix.clickmobile.marsupials.Security.Authentication.getInstance().setmCurrentUser(
                            activity.mCurrentUser)
                    }

                    var user = ClickUser(
                        userName.lowercase(Locale.getDefault()),
                        userFullName,
                        password,
                        userPrincipalName,
                        analyticsProviders,
                        mobileSettingsName,
                        engineerKey
                    )

                    // If save throws, the catch reports the error and Authentication keeps
                    // whatever user was set before.
                    user.save()

                    com.soldenix.clickmobile.marsupials.Security.Authentication.getInstance().setmCurrentUser(
                        user)

                    // The pending user is dropped once the new user is saved and set on
                    // Authentication, so a later save cannot reuse its settings name or engineer
                    // key.
                    activity.mCurrentUser = null
                    GlobalScope.launch(Dispatchers.Main) {
                        callback.onSuccess(null)
                    }
                } catch (e: Exception) {
                    GlobalScope.launch(Dispatchers.Main) {
                        callback.onError(e)
                    }
                }

        }

        /**
         * Errors are forwarded unchanged, but always delivered on the main thread.
         */
        override fun onError(e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                callback.onError(e)
            }
        }
    }

}
