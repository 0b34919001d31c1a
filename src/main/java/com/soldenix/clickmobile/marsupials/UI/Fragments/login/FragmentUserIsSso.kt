/*
 * Shows an SSO login page in a WebView and watches each page load for a landing URL that carries a
 * clientId and a code. Once a code is captured, it starts an SSO sign-in for the user name passed
 * in the arguments. The result is handed back to the host activity on the main thread: an error
 * goes to SignInActivity's SSO error handler, and an authentication object goes to
 * OnUserAuthenticated. WebView cache, history and cookies are wiped before the "URL" argument is
 * loaded. The pending sign-in is kept in loginTask so that onDestroy can cancel it.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Security.SsoLoginProvider
import com.soldenix.clickmobile.marsupials.SignInActivity
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentUserIsSso : Fragment(), View.OnClickListener, BackPressedIntercept {
    private  lateinit var  back : ImageView
    lateinit var ssoLoginScreen : WebView
    var userName : String = ""
    /**
     * Set each time a sign-in starts and cancelled in onDestroy; null until a code has been
     * captured.
     */
    var loginTask : Deferred<Any>? = null

    companion object {
        const val TAG : String = "FragmentUserIsSso"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login_sso, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Resizes the window when the soft keyboard opens, so the page's input fields stay
        // visible.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        back = view.findViewById(R.id.back)
        ssoLoginScreen = view.findViewById(R.id.ssoLoginScreen)
        // Clears cache, history and cookies before loading, so the provider does not reuse a
        // session from an earlier login.
        ssoLoginScreen.clearCache(true);
        ssoLoginScreen.clearHistory();
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        // Reads the "userName" argument, defaulting to an empty string when the key is missing.
        userName = arguments?.getString("userName", "")!!

        back.setOnClickListener(this)

        //Enable Javascript
        val webSettings = ssoLoginScreen.getSettings()
        webSettings.setJavaScriptEnabled(true)

        // Both values are captured by the WebViewClient below and keep their values across page
        // loads.
        var clientId : String = ""
        var code : String = ""
        ssoLoginScreen.setWebViewClient(object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Get code from url
                if(url?.contains("/landing.html") == true){
                    // For example, "…/landing.html?clientId=abc&code=sso=xyz" splits into
                    // "clientId=abc" and "code=sso=xyz", which gives clientId "abc" and code
                    // "xyz".
                    url.split("?", "&").forEach {
                        if(it.contains("clientId")){
                            it.split("=").getOrNull(1)?.let { c -> clientId = c }
                        }
                        // Any part containing "code" matches here, and the value is the third
                        // "="-separated piece (the server sends code=sso=<value>); a part with
                        // fewer pieces is skipped.
                        if(it.contains("code")){
                            it.split("=").getOrNull(2)?.let { c -> code = c }
                        }
                    }
                }

                // Runs only once a code has been captured, on this page load or an earlier one.
                if(code.length > 0){
                    try {
                        // Authenticate in marsupials with clientId & code
                        val task = Authentication.getInstance().signInSso(userName, clientId, code)
                        loginTask = task
                        // A null cause means normal completion, so getCompleted is safe to call. A
                        // cancelled or failed task yields null, and nothing is dispatched. The
                        // handler may run off the main thread, which is why the UI work is
                        // launched on Dispatchers.Main.
                        task?.invokeOnCompletion { cause ->
                            ((if (cause == null) task?.getCompleted() else null) as SsoLoginProvider.VerifySsoResult?)?.let { verificationResult ->
                                GlobalScope.launch(Dispatchers.Main) {
                                    when {
                                        // Error is checked first, so a result that carries both an
                                        // error and an authentication object is treated as a
                                        // failure.
                                        verificationResult.error != null -> {
                                            (activity as? SignInActivity)?.onSSOVerificationError(verificationResult.errorType!!)
                                            LogManager.getLogManager().WriteLog(
                                                TAG,
                                                LogManager.LogLevel.error,"Error verifying SSO on verifySSOUserV2 end point"
                                            )
                                        }
                                        // Delivered only if the host activity implements
                                        // OnUserAuthenticated; otherwise the result is dropped.
                                        verificationResult.authenticationObj != null -> {
                                            (activity as? OnUserAuthenticated)?.onUserAuthenticated(verificationResult.authenticationObj)
                                        }
                                        else -> LogManager.getLogManager().WriteLog(
                                            TAG,
                                            LogManager.LogLevel.error,
                                            "Error is null and authentication object is null too !!!"
                                        )
                                    }
                                }
                            }
                        }
                    } catch (ex : Exception){
                        // Reached only when starting the sign-in throws, not when the Deferred
                        // fails. The page is left as is, and another page start with a code tries
                        // again.
                        ssoLoginScreen.clearCache(true);
                        ssoLoginScreen.clearHistory();
                        LogManager.getLogManager().WriteLog(
                            TAG,
                            LogManager.LogLevel.error,
                            "sign in as sso failed: $ex"
                        )
                    }
                }
            }
        })
        // Loaded after the client is installed, so the first page start is observed too.
        ssoLoginScreen.loadUrl(arguments?.getString("URL"))
    }

    override fun onClick(view: View?) {
        view?.let {
            when(it.id){
                R.id.back -> {
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled task completes with a non-null cause, so the completion handler above posts
        // nothing.
        loginTask?.cancel()
    }

    override fun allowBackPressed(): Boolean {
        return true;
    }
}
