/*
 * Tests SSO sign-in without a browser engine. The user-name step switches to FragmentUserIsSso,
 * whose WebView loads the SSO page. The helper posts the login form to that host with
 * java.net.http and hands the reply's Location address to the WebView's client as a started page.
 * The app then checks the code in that address and either starts the main screen or returns to the
 * user-name step with ERROR_SSO_MISMATCH. A third test signs out and then signs in a password user
 * on the same device.
 */
package com.soldenix.clickmobile.marsupials;

import android.net.Uri;
import android.webkit.WebView;

import com.soldenix.clickmobile.marsupials.Security.SsoLoginProvider;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentUserIsSso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SSO sign-in: the user-name step, the SSO page in the WebView, landing.html with the code, verifySso. */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void ssoUserSignsInOnTheSsoPageAndReachesTheMainScreen() throws Exception {
        signInOnTheSsoPageOfCarol("carol@acme.example", "Carol#2024");

        assertEquals(ClickMobile.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeOfAnotherSsoUserReturnsToTheUserNameStepWithSsoMismatch() throws Exception {
        // The SSO page is signed in with a different SSO account from the one typed, so the code
        // belongs to another user. The fragment's "Error" argument then holds ERROR_SSO_MISMATCH.
        signInOnTheSsoPageOfCarol("ivan@acme.example", "Ivan#2024");

        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);
        assertEquals(SsoLoginProvider.ERROR_SSO_MISMATCH, device.shownFragment().getArguments().getString("Error"));
    }

    @Test
    public void aPasswordUserSignsInAfterAnSsoUserOnTheSameDevice() throws Exception {
        signInOnTheSsoPageOfCarol("carol@acme.example", "Carol#2024");
        // Consumes the intent from the SSO sign-in, so the later getNextStartedActivity returns
        // the one from the password sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AppDevice.signOut();

        device.signIn("alice@acme.example", "Alice#2024");

        assertEquals(ClickMobile.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * carol goes to the SSO step; the page the app loads is filled in and sent as a browser engine
     * would, and the address it leads to (landing.html with the code) is handed to the app's client.
     */
    private void signInOnTheSsoPageOfCarol(String userName, String password) throws Exception {
        device.launch();
        // The user name typed is always the same SSO account; userName and password only fill the
        // form on the SSO page.
        device.type(R.id.login_user_name, "carol@acme.example");
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof FragmentUserIsSso);

        WebView webView = device.controller.get().findViewById(R.id.ssoLoginScreen);
        // The last URL the WebView loaded is the SSO page, and its clientId query parameter is
        // copied into the form as read.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        String form = "clientId=" + page.getQueryParameter("clientId") + "&userName=" + URLEncoder.encode(userName, UTF_8)
                + "&password=" + URLEncoder.encode(password, UTF_8);
        // The form is posted to /sso/login on the page's scheme and authority, and the reply body
        // is discarded. A java.net.http client does not follow redirects by default, so the
        // redirect's Location header stays readable.
        HttpResponse<Void> sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page.getScheme() + "://"
                        + page.getAuthority() + "/sso/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
        // firstValue("Location").get() throws if the reply has no Location header. Passing the
        // address to onPageStarted acts as the WebView starting to load landing.html, where the
        // client reads the code.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, sent.headers().firstValue("Location").get(), null);
        AppDevice.waitIdle();
    }
}
