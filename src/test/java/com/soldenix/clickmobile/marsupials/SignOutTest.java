/*
 * Starts each test with a sign-in typed step by step into the user-name and password fields. The
 * session is then left in three ways: the logout preference in settings, a request after the
 * server ended all sessions, and a posted ForbiddenNetworkRequest event.
 * assertSignedOutToTheUserNameStep checks that Authentication has no user, that the next started
 * activity is SignInActivity, and that it shows the user-name fragment.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.ForbiddenNetworkRequest;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName;
import com.soldenix.clickmobile.marsupials.UI.dialogs.ForbiddenNetworkRequestDialog;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-out from the screens of a signed-in user: settings' logout, a 401, and a 403's dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Rule
    public final AppDevice device = new AppDevice();
    private ClickMobile main;

    @Before
    public void signedIn() throws Exception {
        device.launch();
        device.type(R.id.login_user_name, "alice@acme.example");
        device.click(R.id.login_next);
        device.type(R.id.login_password, "Alice#2024");
        device.click(R.id.login_next);
        main = (ClickMobile) device.next();
    }

    @Test
    public void settingsLogoutReturnsToTheUserNameStep() throws Exception {
        AppDevice.notificationSound();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) device.next();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference("logout").performClick();
        // waitIdle lets the work posted by the logout run before the checks.
        AppDevice.waitIdle();
        assertSignedOutToTheUserNameStep();
        // Without a signed-in user the settings send the user to sign-in.
        device.open(new Intent(main, SettingsActivity.class));
        assertTrue(device.next() instanceof SignInActivity);
    }

    @Test
    public void unauthorizedRequestSignsOutToTheUserNameStep() throws Exception {
        // endSessions makes the server drop its sessions, so GetCurrentUser is expected to get a
        // 401. The callbacks are empty because the outcome is checked through the sign-out.
        Server.endSessions();
        new Network().GetCurrentUser(new ICallback<Object>() {
            public void onSuccess(Object result) {
            }

            public void onError(Exception error) {
            }
        });
        AppDevice.waitIdle();
        assertSignedOutToTheUserNameStep();
    }

    @Test
    public void forbiddenRequestShowsItsDialog() {
        // Posting the event alone, with no request, is expected to show
        // ForbiddenNetworkRequestDialog. The dialog must be the latest one and be showing.
        Events.getInstance().post(new ForbiddenNetworkRequest());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ForbiddenNetworkRequestDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertSignedOutToTheUserNameStep() throws Exception {
        assertFalse(Authentication.getInstance().hasCurrentUser());
        assertTrue(device.next() instanceof SignInActivity);
        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);
    }
}
