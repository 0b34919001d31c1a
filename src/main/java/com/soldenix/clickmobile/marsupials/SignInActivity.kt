/*
 * Drives sign-in as a series of fragment steps shown one at a time in a single container: user
 * name, an SSO check, then password or fingerprint, optional MFA, a forced password change and
 * fingerprint enrolment, ending by starting ClickMobile. Fragments report back through the
 * listener interfaces the activity implements. Each handler picks the next step number and passes
 * it with a Bundle to setFragment, which swaps the fragment and pushes it on the back stack. When
 * the flow must start over, the back stack is emptied, a flag or error extra is put on the intent
 * and the activity is recreated; onCreate reads and removes that extra. Background work runs off
 * the main thread and returns through Dispatchers.Main; mCurrentUser is filled by
 * createUserInstance and consumed by SaveCredentialsCallback.
 */
package com.soldenix.clickmobile.marsupials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.transition.Fade
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent
import com.soldenix.clickmobile.marsupials.Fcm.Fcm
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel.error
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel.info
import com.soldenix.clickmobile.marsupials.Networking.Communication
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject
import com.soldenix.clickmobile.marsupials.Security.IHardwareAuthentication
import com.soldenix.clickmobile.marsupials.Security.SSOInfo
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.ADD_FINGER_PRINT
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.BLOCK_SCREEN_USER
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.CHANGE_PASSWORD
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.IS_USER_SSO
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.LOADING
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.LOGIN_PASSWORD
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.LOGIN_USER_NAME
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.MFA
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.PHONE_NOT_REG
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.SMS_NOT_RECEIVED
import com.soldenix.clickmobile.marsupials.SignInActivity.FragmentStep.USE_FINGER_PRINT
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.Fragments.ChangePasswordSuccess
import com.soldenix.clickmobile.marsupials.UI.Fragments.FragmentLoading
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.AddFingerPrintFragment
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FingerPrintAuthFragment
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentChangePassword
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginBlockedUser
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginPassword
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginSms
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginSmsIssue
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentUserIsSso
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.OnUserAuthenticated
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.OnUserNameVerificationFinished
import com.soldenix.clickmobile.marsupials.UI.PasswordUpdateIntercept
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metric
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.deep_linking.copyDeepLinking
import com.soldenix.clickmobile.marsupials.deep_linking.isDeepLinking
import com.soldenix.clickmobile.marsupials.jobs.Job

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException


/**
 * Same string as the literal "step" that onCreate reads from the saved state.
 */
const val KEY_STEP = "step"

/**
 * The STEP_* values match the FragmentStep values one for one. For example, STEP_SMS_VERIFICATION
 * 6 is FragmentStep.MFA and STEP_USER_BLOCKED 9 is BLOCK_SCREEN_USER.
 */
const val STEP_USER_NAME = 1
const val STEP_PASSWORD = 2
const val STEP_ADD_FINGER_PRINT = 3
const val STEP_FINGER_PRINT_AUTH = 4
const val STEP_LOADING = 5
const val STEP_SMS_VERIFICATION = 6
const val STEP_PHONE_NOT_REGISTERED = 7

const val STEP_SMS_NOT_RECEIVED = 8
const val STEP_USER_BLOCKED = 9
const val STEP_USER_IS_SSO = 10
const val STEP_CHANGE_PASSWORD = 11
const val STEP_CHANGE_PASSWORD_SUCCESS = 12

/**
 * These hold the same strings that CreateLoginMetric and onUserAuthenticated write as literals, so
 * changing one side alone makes them differ.
 */
private const val LOGIN_METRIC_FEATURE = "MobileLoginDetails"
private const val LOGIN_METRIC_PLATFORM = "Android"
private const val USER_TYPE_SSO = "SSO"
private const val USER_TYPE_MFA = "MFA"
private const val USER_TYPE_BASIC = "Basic"
/**
 * File-level, so it outlives any single SignInActivity, including the instance replaced by
 * recreate(), and is shared by all of them in the process. onUserAuthenticated compares it with
 * the next user name to decide whether the stored type still applies.
 */
private var mixPanelUserName = ""
/**
 * Key under which doAfterAuthenticationSucceeded puts mixPanelUserType in the analytics user
 * details.
 */
private val authenticationMethod: String = "Authentication Method"
/**
 * Empty until onUserAuthenticated picks SSO, MFA or Basic, and reset to empty when a different
 * user name signs in.
 */
private var mixPanelUserType: String = ""

/**
 * Implements the fragment callbacks so each login fragment hands its result to this activity,
 * which alone decides the next step.
 */
class SignInActivity : AppCompatActivity(),
    OnUserNameVerificationFinished,
    OnUserAuthenticated, AddFingerPrintFragment.AddFingerPrintFragmentListener,
    FingerPrintAuthFragment.FingerPrintAuthFragmentListener,
    FragmentChangePassword.OnPasswordChangeSuccess {

    /**
     * Dialog button listener whose click does nothing beyond the dialog's own default handling.
     */
    internal object OnCreateClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // nothing needed here
        }
    }

        /**
         * Runs in a GlobalScope coroutine. The callback always receives null on the main thread,
         * so callers read the outcome from mCurrentUser, which is null on any failure. The
         * declared JSONException never escapes, because every Exception inside the coroutine is
         * caught.
         */
        @Throws(JSONException::class)
        internal fun createUserInstance(userName: String, callback: ICallback<*>?) {
            GlobalScope.launch {
                try {
                   // Providers are cleared before loading, so a failed load leaves no providers
                   // from a previous user.
                   com.soldenix.clickmobile.marsupials.analytics.Analytics.clearProviders()

                    // Load the data
                    val settings = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
                    // The stored record is keyed by the lowercased user name, so "Alice" and
                    // "alice" read the same entry. A missing entry yields "", which is passed to
                    // ClickUser as is.
                    val data = settings.getString(userName.lowercase(Locale.getDefault()), "")

                    // SaveCredentialsCallback later reads this member, copies its settings name
                    // and engineer key, and then clears it.
                    mCurrentUser = ClickUser(data)

                    // Each provider key/value pair of the loaded user is registered with
                    // Analytics.
                    for (entry in mCurrentUser!!.analyticsProviders.entries) {
                        Analytics.addProvider(entry.key, entry.value)
                    }
                } catch (e: java.lang.Exception) {
                    // a user that fails to load is skipped; the callback still runs
                    mCurrentUser = null
                }
                // Launched from inside the background coroutine, so the callback runs on the main
                // thread after both the success path and the failure path.
                GlobalScope.launch(Dispatchers.Main) {
                    callback?.onSuccess(null)
                }
            }
        }


    /**
     * Builds a new Metric on each call, with feature and context fixed; only the operation and
     * message vary, e.g. invoke("MobileAppPlatform", "Android").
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
    /**
     * Completion handler attached to isSsoUserTask. Coroutines call it with null when the Deferred
     * completes normally and with the cause when it fails or is cancelled, so only the null case
     * leads to a next step. It can run on any thread, which is why it switches to Dispatchers.Main
     * before touching fragments.
     */
    class OnUserVerificationSucceeded(val activity: SignInActivity, val args: Bundle, val userName: String) :
        Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?) {
            if (e == null) {
                // Reads the activity's current task, not necessarily the one this handler was
                // attached to; the identity check inside the launch skips the work if a newer
                // lookup replaced it.
                activity.isSsoUserTask?.let {
                    if (!it.isCancelled) {
                        GlobalScope.launch(Dispatchers.Main) {
                            // Runs only when the error is null and the task was not cancelled;
                            // a task that is unfinished or no longer the current lookup is skipped.
                            if (!it.isCompleted || it.isCancelled || activity.isSsoUserTask !== it) return@launch
                            // getCompleted throws on an unfinished Deferred, which is why
                            // isCompleted is checked just above.
                            val result = it.getCompleted()
                            if (result.isSso) {
                                // The SSO screen receives the name under "userName", not
                                // ARG_USER_NAME, and the sign-in address under "URL".
                                args.putString(
                                    "userName", userName
                                )
                                args.putString(
                                    "URL",
                                    result.url
                                )
                                ClickMobileApplication.setAuthProvider("SSO")
                                // 10 is FragmentStep.IS_USER_SSO. currentStep then equals it, and
                                // onUserAuthenticated uses that to record the SSO type and to skip
                                // fingerprint enrolment.
                                activity.setFragment(
                                    10,
                                    args
                                )
                            } else {
                                // A user who is not SSO signs in with the TDS provider again, also
                                // after an SSO user signed in on this device.
                                ClickMobileApplication.setAuthProvider(ClickMobileApplication.AUTH_TDS_MFA)
                                // Fingerprint sign-in is offered only when the user opted in and a
                                // hardware registration exists for this name; if either is
                                // missing, the password step is shown.
                                if (activity.loginSettings.useFingerPrint(userName)
                                    && activity.hardwareAuth.isRegister(userName)
                                ) {
                                    // "bt" is the same key as BIOMETRIC_BUTTON_TEXT_RES_ID; here
                                    // the alternate button offers the password instead.
                                    args.putInt(
                                        "bt", R.string.use_password
                                    )
                                    args.putString(
                                        "userName", userName
                                    )
                                    // 4 is FragmentStep.USE_FINGER_PRINT.
                                    activity.setFragment(
                                        4,
                                        args
                                    )
                                } else {
                                    // 2 is FragmentStep.LOGIN_PASSWORD; on this path args hold
                                    // only ARG_USER_NAME.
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


    /**
     * Ignores both outcomes, so a fingerprint registration never changes the flow, and sign-in
     * continues without waiting for it.
     */
    class FingerPrintAuthCallback internal constructor(): ICallback<Any?> {
        override fun onSuccess(result: Any?) {}

        override fun onError(error: Exception) {}
    }

    /**
     * Persists the authenticated user once the step it wraps succeeds, then reports to the wrapped
     * callback on the main thread. Values from a user loaded by createUserInstance, if there is
     * one, are carried into the new record.
     */
    class SaveCredentialsCallback(
        private val activity: SignInActivity,
        private val userName: String,
        private val userFullName: String,
        private val password: String,
        private val userPrincipalName: String,
        private val analyticsProviders: HashMap<String, String>,
        private val callback: ICallback<*>,
    ) : ICallback<Any?> {
        override fun onSuccess(result: Any?) {
                try {
                    var mobileSettingsName = ""
                    // Defaults used when no user was loaded: an empty settings name and engineer
                    // key -1.
                    var engineerKey = -1

                    if (activity.mCurrentUser != null) {
                        mobileSettingsName = activity.mCurrentUser!!.mobileSettingsName
                        engineerKey = activity.mCurrentUser!!.engineerKey
                        // Authentication briefly holds the loaded user; the newly built user
                        // replaces it a few lines below.
                        com.soldenix.clickmobile.marsupials.Security.Authentication.getInstance().setmCurrentUser(
                            activity.mCurrentUser)
                    }

                    // Example: userName "Alice" with no loaded user gives a record named "alice",
                    // with mobileSettingsName "" and engineerKey -1.
                    var user = ClickUser(
                        userName.lowercase(Locale.getDefault()),
                        userFullName,
                        password,
                        userPrincipalName,
                        analyticsProviders,
                        mobileSettingsName,
                        engineerKey
                    )

                    // If save throws, the catch below reports the error, and Authentication keeps
                    // whichever user it was given last.
                    user.save()

                    com.soldenix.clickmobile.marsupials.Security.Authentication.getInstance().setmCurrentUser(
                        user)

                    // Cleared so the loaded user is consumed by a single save.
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
         * Errors from the wrapped step are forwarded unchanged, on the main thread like the
         * success path.
         */
        override fun onError(e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                callback.onError(e)
            }
        }
    }



    /**
     * Holds the user loaded by createUserInstance until SaveCredentialsCallback consumes it. It is
     * null when nothing was loaded or loading failed, and it is written from background
     * coroutines.
     */
    internal var mCurrentUser: ClickUser? = null

    /**
     * Consulted for the online state when the indicator is refreshed, and at each point where
     * online and offline sign-in differ.
     */
    private val deviceInfo = DeviceInfo()

    /**
     * Per-user login preferences; useFingerPrint(userName) decides whether fingerprint sign-in is
     * offered.
     */
    internal val loginSettings = SettingsLogin()

    // Lazy: the biometric prompt needs the activity attached, which it is not while fields are
    // initialised.
    internal val hardwareAuth: IHardwareAuthentication by lazy {
        Authentication.getInstance().getHardwareAuthentication(this) }

    /**
     * The last step passed to setFragment that produced a fragment, or 0 before the first. Back
     * navigation does not change it, so it names the last step shown going forward;
     * onUserAuthenticated compares it with IS_USER_SSO.
     */
    private var currentStep = 0

    /**
     * Assigned in onCreate after setContentView; updateOfflineIndicatorVisibility needs that to
     * have happened.
     */
    private lateinit var offlineIndicator: View

    private lateinit var mNetworkChangeListener: BroadcastReceiver

    private lateinit var mCookieExpiredListener: BroadcastReceiver

    /**
     * Shown when offline, and removed from the layout (GONE) when online.
     */
    fun updateOfflineIndicatorVisibility(online: Boolean) {
        offlineIndicator.visibility = if (online) View.GONE else View.VISIBLE
    }

    /**
     * Registers the two event receivers, then picks the first step. A fresh start opens the
     * user-name step, and any one-shot extra set by backToUserNameFragment, onSSOVerificationError
     * or the launcher may push a further step. After recreate(), savedInstanceState is not null,
     * so the default step is skipped and only the extra decides what is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)

        offlineIndicator = findViewById(R.id.offlineIndicator)

        mNetworkChangeListener = object : BroadcastReceiver() {
            // Each networkState event is parsed into a NetworkChangedEvent, and its online flag
            // toggles the indicator.
            override fun onReceive(context: Context?, intent: Intent?) {
                val event = NetworkChangedEvent()
                event.fromIntent(intent)
                updateOfflineIndicatorVisibility(event.isOnline)
            }
        }
        Events.getInstance().register(mNetworkChangeListener, "networkState")

        // The session ends (ChangePasswordSuccess after a password change, or a 401): back to the user-name step.
        mCookieExpiredListener = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Empties the back stack and recreates the activity with the back-to-user-name
                // flag, so the user starts over at the user-name step.
                backToUserNameFragment(EXTRA_BACK_TO_USERNAME_FRAGMANT, true)
            }
        }
        Events.getInstance().register(mCookieExpiredListener, EventsActions.COOKIE_EXPIRED)

        // Only on a fresh start; after recreation, the extras below choose the step.
        if (savedInstanceState == null) {
            setFragment(LOGIN_USER_NAME)
        }

        // Each flag is removed as soon as it is read, so a later recreation does not show the same
        // step or dialog again.
        if (intent.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false)) {
            intent.removeExtra(EXTRA_CHANGE_PASSWORD)

            // The step comes from the saved "step" value when present, otherwise CHANGE_PASSWORD
            // (11). All remaining intent extras become the fragment's arguments, and the !!
            // requires extras to be present.
            setFragment(
                savedInstanceState?.getInt("step", FragmentStep.CHANGE_PASSWORD) ?: FragmentStep.CHANGE_PASSWORD,
                intent.extras!!
            )
        }

        if (intent.getBooleanExtra(EXTRA_GET_USER_FAILED, false)) {
            intent.removeExtra(EXTRA_GET_USER_FAILED)
            // Returns to the user-name step and shows a dialog that cannot be cancelled and whose
            // only button closes it.
            setFragment((savedInstanceState?.getInt("step", FragmentStep.LOGIN_USER_NAME) ?: FragmentStep.LOGIN_USER_NAME))
            AlertDialog.Builder(this)
                .setTitle(R.string.get_user_failed_dialog_title)
                .setMessage(R.string.get_user_failed_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }

        if (intent.getBooleanExtra(EXTRA_BACK_TO_USERNAME_FRAGMANT, false)) {
            intent.removeExtra(EXTRA_BACK_TO_USERNAME_FRAGMANT)
            // Set by backToUserNameFragment. By the time recreate() runs the back stack is already
            // empty, so this puts the user-name step back.
            setFragment((savedInstanceState?.getInt("step", FragmentStep.LOGIN_USER_NAME) ?: FragmentStep.LOGIN_USER_NAME))
        }

        // The raw error text is passed to the user-name step under key "Error". Like the flag
        // extras, this extra is removed once read.
        if (intent.hasExtra(SSO_VERIFICATION_ERROR)) {
            val ssoVerficationFailedBundle = Bundle()
            ssoVerficationFailedBundle.putString(
                "Error", intent.getStringExtra(
                    SSO_VERIFICATION_ERROR
                )
            )
            intent.removeExtra(SSO_VERIFICATION_ERROR)
            setFragment(LOGIN_USER_NAME, ssoVerficationFailedBundle)
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see the newest launch, such as
        // the notification and deep-link checks in doAfterAuthenticationSucceeded.
        setIntent(intent)
    }
    

    override fun onResume() {
        super.onResume()
        // Re-reads the device state on every resume instead of relying only on networkState
        // events.
        updateOfflineIndicatorVisibility(deviceInfo.isOnline)
    }

    /**
     * Each setFragment adds one back-stack entry, so a count of 1 means the first step is showing.
     * Back then closes the activity instead of leaving an empty container.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            val currentFragment: Fragment? = currentFragment
            // A fragment that reports a password-update intercept leaves the sign-in flow
            // entirely. If its own back veto allows it, the activity does the default back when it
            // is the task root and otherwise finishes.
            if (currentFragment != null && currentFragment is PasswordUpdateIntercept && (currentFragment as PasswordUpdateIntercept).isPasswordUpdateIntercept()
            ) {
                if (currentFragment is BackPressedIntercept) {
                    val allowBackPressed = currentFragment.allowBackPressed()
                    if (!allowBackPressed) return
                }
                if (isTaskRoot) super.onBackPressed() else finish()
            } else {
                // Otherwise a BackPressedIntercept fragment can veto back; if it allows it, the
                // previous step is popped.
                if (currentFragment != null && currentFragment is BackPressedIntercept) {
                    val allowBackPressed = currentFragment.allowBackPressed()
                    if (!allowBackPressed) return
                }
                super.onBackPressed()
            }
        } else {
            finish()
        }
    }

    /**
     * Unregisters both receivers and cancels any SSO lookup still running, so its completion
     * handler finds the task cancelled and does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()

        Events.getInstance().unregister(mNetworkChangeListener)
        Events.getInstance().unregister(mCookieExpiredListener)
        isSsoUserTask?.cancel()

    }

    /**
     * Maps a step number to a new fragment and a soft-keyboard mode: resize for steps with text
     * entry, pan for MFA, and nothing for the rest. An unknown step leaves f null, so nothing is
     * shown and currentStep keeps its value.
     */
    internal fun setFragment(step: Int, args: Bundle = Bundle()) {
        var f: Fragment? = null
        val currentFragment = currentFragment
        when (step) {
            FragmentStep.LOGIN_USER_NAME -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                f = FragmentLoginUserName()
            }
            FragmentStep.LOGIN_PASSWORD -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                f = FragmentLoginPassword()
            }
            FragmentStep.ADD_FINGER_PRINT -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = AddFingerPrintFragment()
            }
            FragmentStep.USE_FINGER_PRINT -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = FingerPrintAuthFragment()
            }
            FragmentStep.LOADING -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = FragmentLoading()
            }
            FragmentStep.MFA -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                f = FragmentLoginSms()
            }
            FragmentStep.PHONE_NOT_REG -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                // newInstance may already have set arguments; the code below merges them with
                // args.
                f = FragmentLoginSmsIssue.newInstance(FragmentLoginSmsIssue.SmsIssue.PHONE_NOT_REGISTERED)
            }
            FragmentStep.SMS_NOT_RECEIVED -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = FragmentLoginSmsIssue.newInstance(FragmentLoginSmsIssue.SmsIssue.SMS_NOT_RECEIVED)
            }
            FragmentStep.BLOCK_SCREEN_USER -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = FragmentLoginBlockedUser()
            }
            FragmentStep.IS_USER_SSO -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = FragmentUserIsSso()
            }
            FragmentStep.CHANGE_PASSWORD -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                f = FragmentChangePassword()
            }
            FragmentStep.CHANGE_PASSWORD_SUCCESS -> {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                f = ChangePasswordSuccess()
            }
        }

        if (f != null) {

            // With putAll, caller keys overwrite keys of the same name that newInstance set.
            if (f.arguments == null) {
                f.arguments = args
            } else {
                f.arguments?.putAll(args)
            }

            val transaction = supportFragmentManager.beginTransaction()
            // A shared-element move is set up only when the outgoing fragment has a user-name
            // view. The old fragment fades out, the view moves into the new fragment and the new
            // one fades in, each over 300 ms. The new fragment must give its matching view the
            // same transitionName.
            if (currentFragment != null && currentFragment is UserNameTransition) {
                val currentFragment1 = currentFragment as UserNameTransition?
                if (currentFragment1!!.userNameView != null) {
                    val exitTransition = Fade()
                    exitTransition.duration = EXIT_TRANSITION_DURATION
                    currentFragment.exitTransition = exitTransition

                    val moveTransitionSet = TransitionSet()
                    moveTransitionSet.addTransition(
                        TransitionInflater.from(
                            this@SignInActivity
                        ).inflateTransition(android.R.transition.move)
                    )
                    moveTransitionSet.duration = MOVE_TRANSITION_DURATION
                    f.sharedElementEnterTransition = moveTransitionSet
                    // A separate set for the return direction, used when back pops to the previous
                    // fragment.
                    val sharedElementReturnTransition = TransitionSet()
                    sharedElementReturnTransition.addTransition(
                        TransitionInflater.from(
                            this@SignInActivity
                        ).inflateTransition(android.R.transition.move)
                    )
                    sharedElementReturnTransition.duration = MOVE_TRANSITION_DURATION
                    f.sharedElementReturnTransition = sharedElementReturnTransition

                    val enterTransition = Fade()
                    enterTransition.duration = ENTER_TRANSITION_DURATION
                    f.enterTransition = enterTransition

                    transaction.addSharedElement(
                        currentFragment1.userNameView!!,
                        currentFragment1.userNameView!!.transitionName
                    )
                }
            }
            transaction.replace(R.id.fragments_container, f)
            transaction.addToBackStack(null)
            // Allows committing after the state was saved, for example from callbacks that arrive
            // while the activity is stopped. Such a transaction may be lost if the activity is
            // then restored from saved state.
            transaction.commitAllowingStateLoss()
            // Recorded only after a fragment was committed.
            currentStep = step
        }
    }

    /**
     * The fragment currently in the container, or null before the first commit. It is used to read
     * arguments and to decide transitions and back handling.
     */
    private val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragments_container)

    /**
     * The most recent SSO lookup; it is replaced on each online user-name verification and
     * cancelled on destroy.
     */
    internal var isSsoUserTask: Deferred<SSOInfo.IsSsoResult>? = null

    /**
     * Online, the next step depends on an SSO lookup, whose completion handler chooses between the
     * SSO, fingerprint and password steps. Offline, no lookup happens, so the same
     * fingerprint-or-password rule is applied immediately.
     */
    override fun onUserVerificationSucceeded(userName: String) {
        val onSuccessBundle = Bundle()
        onSuccessBundle.putString(ARG_USER_NAME, userName)
        if (deviceInfo.isOnline) {
            // Cancelled first so that a lookup started for an earlier name cannot drive the flow.
            isSsoUserTask?.cancel()
            isSsoUserTask = SSOInfo().isSsoUser(userName, loginSettings)
            isSsoUserTask!!.invokeOnCompletion(OnUserVerificationSucceeded(this, onSuccessBundle, userName))
        } else {
            if (!loginSettings.useFingerPrint(userName) || !hardwareAuth.isRegister(userName)) {
                setFragment(LOGIN_PASSWORD, onSuccessBundle)
            } else {
                onSuccessBundle.putString("userName", userName)
                onSuccessBundle.putInt(BIOMETRIC_BUTTON_TEXT_RES_ID, R.string.use_password)
                setFragment(USE_FINGER_PRINT, onSuccessBundle)
            }
        }
    }

    /**
     * Called once credentials are accepted. Tears down the data singletons and records the
     * analytics user type. Online, it then checks in this order: forced password change, MFA, then
     * saving the user and offering fingerprint. Offline, it goes straight to the main screen.
     */
    override fun onUserAuthenticated(authenticationObject: AuthenticationObject?) {
        Sync.destroy()
        Cache.destroy()
        DataGateway.destroy()
        BusinessSettings.destroy()

        val userName = authenticationObject?.userName
        val password = authenticationObject?.password

        if (userName != null) {
            // Example: a first sign-in as "a" stores "a". A later sign-in as "b" clears the type
            // and stores "b", so the type below is chosen afresh.
            if (mixPanelUserName.isEmpty() || mixPanelUserName == "")
                mixPanelUserName = userName
            else if (mixPanelUserName != userName) {
                mixPanelUserType = ""
                mixPanelUserName = userName
            }
            // Precedence: the SSO step wins, then the MFA flag, otherwise Basic. Once set, the
            // type stays until a different user signs in.
            if (mixPanelUserType.isEmpty() || mixPanelUserType == "") {
                if (currentStep == FragmentStep.IS_USER_SSO)
                    mixPanelUserType = "SSO"
                else if (authenticationObject!!.additionalAuthentication)
                    mixPanelUserType = "MFA"
                else
                    mixPanelUserType = "Basic"
            }
        }

        LogManager.getLogManager().WriteLog(TAG, info, "Crashlytics: save user name $userName")

        if (deviceInfo.isOnline) {
            // A forced password change takes priority over MFA; both pass the authentication
            // object under "authObj".
            val updatPassword = Authentication.getInstance().forceUserToUpdatePwd()
            if (updatPassword) {
                val pwdUpdateBundle = Bundle()
                pwdUpdateBundle.putParcelable("authObj", authenticationObject)
                setFragment(CHANGE_PASSWORD, pwdUpdateBundle)
            } else if (authenticationObject != null && authenticationObject.additionalAuthentication) {
                val mfaBundle = Bundle()
                mfaBundle.putParcelable("authObj", authenticationObject)
                setFragment(MFA, mfaBundle)
            } else if (userName != null && password != null) {
                saveUserFromAuthentication(userName, password, object : ICallback<AuthenticationObject?> {
                    override fun onSuccess(t: AuthenticationObject?) {
                        // SSO users never get the fingerprint steps. Other users who opted in on a
                        // supported device continue if already registered, and are otherwise asked
                        // to register.
                        if (currentStep != IS_USER_SSO && hardwareAuth.isSupportedDevice() && loginSettings.useFingerPrint(
                                userName
                            )
                        ) {
                            if (hardwareAuth.isRegister(userName))
                                doAfterAuthenticationSucceeded()
                            else {
                                val fingerprint = Bundle()
                                setFragment(ADD_FINGER_PRINT, fingerprint)
                            }
                        } else {
                            doAfterAuthenticationSucceeded()
                        }
                    }

                    override fun onError(error: Exception?) {
                        // Recreates at the user-name step with the get-user-failed flag, which
                        // makes onCreate show the failure dialog.
                        backToUserNameFragment(EXTRA_GET_USER_FAILED, true)
                    }

                })
            }
        } else {
            // Offline there is nothing to save or check, so sign-in finishes with what is stored.
            doAfterAuthenticationSucceeded()
        }
    }

    override fun onPwdChangeSuccess() {
        setFragment(FragmentStep.CHANGE_PASSWORD_SUCCESS)
    }

    /**
     * Stores the name and installs the cookie handler before the request is made.
     * SaveUserFromAuthenticationCallback is given the caller's callback, the Network instance and
     * the credentials.
     */
    private fun saveUserFromAuthentication(userName: String, password: String, callback: ICallback<AuthenticationObject?>) {
        setCurrentUserName(userName)
        val network = Network()
        network.GetCurrentUser(SaveUserFromAuthenticationCallback(this, callback, network, userName, password))
    }

    private fun setCurrentUserName(userName: String) {
        val context = ClickMobileApplication.getAppContext()
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // Lowercased with the default locale, matching the lowercased keys used for stored users.
        settings.edit().putString(CURRENT_USER_NAME, userName.toLowerCase()).apply()
        // CookieHandler.setDefault applies process-wide. Afterwards, HttpURLConnection requests
        // made anywhere in the process use this manager, which accepts every cookie and keeps
        // cookies in CookiesStorage.
        CookieHandler.setDefault(
            CookieManager(
                CookiesStorage.getInstance(),
                CookiePolicy.ACCEPT_ALL
            )
        )
    }

    /**
     * Duration is the elapsed time in seconds as text; for example, a startTime 1500 ms before now
     * gives "1.5s".
     */
    private fun sendLoginEvent(startTime: Long) {
        val bundle = Bundle()
        bundle.putString("Network_state", if (mDeviceInfo!!.isOnline) "Online" else "Offline")
        bundle.putString(
            "Duration",
            (((System.currentTimeMillis() - startTime).toFloat() / 1000).toString() + "s")
        )
        Analytics.send("Login", "Login", bundle)
    }

    /**
     * Preference key shared by setCurrentUserName and getCurrentUserName.
     */
    private val CURRENT_USER_NAME = "login_user_name"

    /**
     * A second DeviceInfo, separate from deviceInfo, read by sendLoginEvent.
     */
    private var mDeviceInfo: DeviceInfo? = DeviceInfo()

    private val communication = Communication()

    fun getCurrentUserName(): String {
        val context: Context? = ClickMobileApplication.getAppContext()
        val settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns "" when no name was stored; that default is what lets the !! hold.
        return settings.getString(CURRENT_USER_NAME, "")!!
    }

    // Stores the credentials on a background thread
    internal fun saveCredentials(
        userName: String,
        password: String,
        userPrincipalName: String,
        userFullName: String,
        analyticsProviders: HashMap<String, String>,
        callback: ICallback<*>
    ) {
        // The work runs on a new plain thread, and the catch only covers building and starting it.
        // The runnable takes userFullName before password, unlike this method's parameter order.
        try {
            Thread(
                SaveCredentialsRunnable(
                    this, userName, userFullName, password,
                    userPrincipalName, analyticsProviders, callback
                )
            ).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Yes leads to the fingerprint screen for registration, with the name from Authentication and
     * a cancel button. No finishes sign-in without a fingerprint.
     */
    override fun onAddFingerPrintAction(add: Boolean) {
        if (add) {
            val fingerprintBundle = Bundle()
            val auth = Authentication.getInstance()
            fingerprintBundle.putString("userName", auth.currentUserName)
            fingerprintBundle.putInt(BIOMETRIC_BUTTON_TEXT_RES_ID, R.string.cancel)
            setFragment(USE_FINGER_PRINT, fingerprintBundle)
        } else {
            doAfterAuthenticationSucceeded()
        }

    }

    /**
     * Reads the name from the current fragment's ARG_USER_NAME; without it the flow restarts at
     * the user-name step. "de" asks for a credentials error to be shown, and "ufp" is added only
     * when useFingerPrint is given; onFingerPrintAuthUsePsw passes false for both.
     */
    fun goToPasswordScreen(
        displayCredentialsError: Boolean = false,
        useFingerPrint: Boolean? = null
    ) {
        val f = currentFragment
        val userName = f?.arguments?.getString(ARG_USER_NAME, null)
        if (userName == null) {
            setFragment(LOGIN_USER_NAME)
        } else {
            val passwordBundle = Bundle()
            passwordBundle.putString(ARG_USER_NAME, userName)
            passwordBundle.putBoolean("de", displayCredentialsError)
            if (useFingerPrint != null) {
                passwordBundle.putBoolean("ufp", useFingerPrint)
            }
            setFragment(LOGIN_PASSWORD, passwordBundle)
        }
    }

    override fun onFingerPrintAuthUsePsw() {
        goToPasswordScreen(false, false)
    }

    /**
     * In the enrolment path the user is already signed in, so cancelling simply finishes sign-in.
     */
    override fun onFingerPrintAuthCanceled() {
        doAfterAuthenticationSucceeded()
    }

    /**
     * A registered user is signing in with a fingerprint. An unregistered one has just enrolled
     * after a password sign-in, so the fingerprint is registered and sign-in finishes. A null name
     * does nothing.
     */
    override fun onFingerPrintAuthFragmentSucceeded(userName: String?) {
        if (userName != null) {
            if (hardwareAuth.isRegister(userName)) {
                val loadingBundle = Bundle()
                // Carries ARG_USER_NAME so that, if sign-in fails, goToPasswordScreen can read the
                // name from the loading fragment.
                loadingBundle.putString(ARG_USER_NAME, userName)
                // The steps live in supportFragmentManager; the pop before LOADING drops the
                // fingerprint screen.
                val fragmentManager = supportFragmentManager
                fragmentManager?.popBackStack()
                setFragment(LOADING, loadingBundle)
                val auth = Authentication.getInstance()
                auth.signInWithFingerPrint(userName, object : ICallback<AuthenticationObject?> {
                    override fun onSuccess(authenticationObject: AuthenticationObject?) {
                        // A null result is handled like success without MFA.
                        if (authenticationObject != null) {
                            if (authenticationObject.additionalAuthentication) {
                                val mfaBundle = Bundle()
                                mfaBundle.putParcelable("authObj", authenticationObject)
                                setFragment(MFA, mfaBundle)
                            } else {
                                doAfterAuthenticationSucceeded()
                            }
                        } else {
                            doAfterAuthenticationSucceeded()
                        }
                    }

                    override fun onError(e: Exception?) {
                        val fragmentManager =
                            supportFragmentManager
                        // Drops the loading screen before showing the password step with a
                        // credentials error.
                        fragmentManager?.popBackStack()
                        goToPasswordScreen(true)
                    }
                })
            } else {
                // The registration result is ignored, and sign-in continues at once.
                hardwareAuth.register(userName, FingerPrintAuthCallback())
                doAfterAuthenticationSucceeded()
            }
        }
    }


    /**
     * popBackStackImmediate with a null name and INCLUSIVE removes every entry right away. The
     * onCreate of the recreated activity reads and removes the extra.
     */
    fun backToUserNameFragment(extra: String, arg: Boolean) {
        supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
        intent.putExtra(extra, arg)
        recreate()
    }

    /**
     * Same restart as backToUserNameFragment, but carries the error text, which onCreate passes to
     * the user-name step.
     */
    fun onSSOVerificationError(error: String) {
        supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
        intent.putExtra(SSO_VERIFICATION_ERROR, error)
        recreate()
    }

    fun showPhoneNotRegisteredFragment() {
        setFragment(PHONE_NOT_REG)
    }

    fun showNotGettingSMSFragment() {
        setFragment(SMS_NOT_RECEIVED)
    }

    fun showBlockedUserFragment() {
        setFragment(BLOCK_SCREEN_USER)
    }

    /**
     * Final step of every successful path. Sends the push token, builds the intent for ClickMobile
     * and sends analytics, plus login metrics when online. It then starts the main screen and
     * finishes with the exit transition.
     */
    private fun doAfterAuthenticationSucceeded() {
        val auth = Authentication.getInstance()
        val TAG = "SignInActivity"
        val userName = auth.currentUserName
        sendFCMToken()
        val loginUserNameSP =
            getSharedPreferences("FragmentLoginUserName", MODE_PRIVATE)
        // When the boolean under "1" in the FragmentLoginUserName preferences is true, the
        // signed-in name is stored under "2".
        val loginUserNameDirty = loginUserNameSP.getBoolean("1", false)
        if (loginUserNameDirty) {
            loginUserNameSP.edit().putString("2", userName).apply()
        }

        val clickMobileActivity =
            Intent(this@SignInActivity, ClickMobile::class.java)
        clickMobileActivity.putExtra("fromLogin", true)
        // Only one kind of launch data is forwarded: a sync notification, otherwise a job
        // notification, otherwise a deep link.
        if (FcmMessagingService.isSyncNotificationIntent(intent)) {
            try {
                val notificationData = FcmMessagingService.SyncNotificationData(intent)
                // The push data is forwarded only if it is for the user who just signed in,
                // compared ignoring case. A parse failure is printed and sign-in continues.
                if (notificationData.user.toString()
                        .equals(userName, ignoreCase = true)
                ) {
                    notificationData.addExtras(clickMobileActivity)
                    clickMobileActivity.action = "handlePush"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (Job.isJobNotificationIntent(intent)) {
            Job.copyJobNotificationData(intent, clickMobileActivity)
        } else if (intent.isDeepLinking()) {
            clickMobileActivity.copyDeepLinking(intent)
        }

        val params = Bundle()
        val mixPanelParam = Bundle()
        val userDetailsBundle = Bundle()
        val userDetailsStrings = Bundle()
        val authBundle = Bundle()
        authBundle.putString("Module", "Native") //always Native in Login
        // Tenant may be null when no current user is set; putString accepts null.
        val currentUser = Authentication.getInstance().currentUser
        authBundle.putString("Tenant", currentUser?.tenantName)
        userDetailsStrings.putBundle("Strings", authBundle)
        mixPanelParam.putString(authenticationMethod, mixPanelUserType)
        userDetailsBundle.putBundle("Strings", mixPanelParam)
        // Sends one Login event carrying the tenant strings and the authentication method recorded
        // in mixPanelUserType.
        Analytics.send("Login", "", Bundle(), userDetailsBundle, userDetailsStrings, params)


        // save login metrics
        if (deviceInfo.isOnline) {
            // Metrics are saved only when online; offline sign-ins record none.
            val createLoginMetric = CreateLoginMetric

            Metrics.getInstance().save(
                createLoginMetric("MobileAppPlatform", "Android"),
                createLoginMetric("MobileAppVersion", "1.7.1.9"),
                createLoginMetric("MobileBuildVersion", 3635.toString()),
                createLoginMetric("MobilePlatformAndAppVersion", "Android - 1.7.1.9"))
        }

        Authentication.getInstance().stopMetrics()
        LogManager.getLogManager().WriteLog(TAG, info, userName)
        startActivity(clickMobileActivity)
        // Runs the exit transition, then finishes, so sign-in does not stay on the back stack
        // behind ClickMobile.
        finishAfterTransition()
    }

    /**
     * Fetches the push token asynchronously and sends it to the server when it is not null. A null
     * token is skipped, and a failure is only logged.
     */
    private fun sendFCMToken() {
        val network = Network()
        Fcm.getToken(object : ICallback<String?> {
            override fun onSuccess(s: String?) {
                if (s != null) {
                    LogManager.getLogManager().WriteLog(
                        "Extensions", info,
                        "Send token, user: " + getCurrentUserName()
                    )
                    network.updateToken(s, TokenUpdateCallback())
                }
            }

            override fun onError(e: Exception) {
                LogManager.getLogManager().WriteLog(
                    TAG, error,
                    "get token for updating the server failed: $e"
                )
            }
        })
    }

    /**
     * Step numbers from 1 to 12, each one higher than the previous: LOGIN_USER_NAME 1,
     * LOGIN_PASSWORD 2, USE_FINGER_PRINT 4, IS_USER_SSO 10, CHANGE_PASSWORD_SUCCESS 12.
     * OnUserVerificationSucceeded uses 2, 4 and 10 as literals, so reordering these changes what
     * it shows.
     */
    object FragmentStep {
        const val LOGIN_USER_NAME = 1
        const val LOGIN_PASSWORD = LOGIN_USER_NAME + 1
        const val ADD_FINGER_PRINT = LOGIN_PASSWORD + 1
        const val USE_FINGER_PRINT = ADD_FINGER_PRINT + 1
        const val LOADING = USE_FINGER_PRINT + 1
        const val MFA = LOADING + 1
        const val PHONE_NOT_REG = MFA + 1
        const val SMS_NOT_RECEIVED = PHONE_NOT_REG + 1
        const val BLOCK_SCREEN_USER = SMS_NOT_RECEIVED + 1
        const val IS_USER_SSO = BLOCK_SCREEN_USER + 1
        const val CHANGE_PASSWORD = IS_USER_SSO + 1
        const val CHANGE_PASSWORD_SUCCESS = CHANGE_PASSWORD + 1
    }

    /**
     * ARG_USER_NAME ("un") is a different key from the "userName" key that the SSO and fingerprint
     * screens receive, and both can be present in one bundle.
     */
    companion object {
        //keys and finals for bundle
        const val ARG_USER_NAME = "un"
        /**
         * Matches the literal "bt" in OnUserVerificationSucceeded; fingerprint screens read their
         * alternate button text resource from it.
         */
        const val BIOMETRIC_BUTTON_TEXT_RES_ID = "bt"
        const val EXTRA_CHANGE_PASSWORD = "showChangePassword"
        const val EXTRA_GET_USER_FAILED = "GetUserFailed"
        const val TAG = "SignInActivity"
        const val PERMISSION_RC = 1
        /**
         * Durations in milliseconds for the shared-element move, the enter fade and the exit fade
         * in setFragment.
         */
        const val MOVE_TRANSITION_DURATION: Long = 300
        const val ENTER_TRANSITION_DURATION: Long = 300
        const val EXIT_TRANSITION_DURATION: Long = 300
        /**
         * Also the key of the flag that backToUserNameFragment puts on the intent.
         */
        const val EXTRA_BACK_TO_USERNAME_FRAGMANT = "backToUserNameFragment"
        const val SSO_VERIFICATION_ERROR = "SsoVerificationError"
    }
}
