/*
 * Covers sign-in with an SMS code as the second factor after the password. enterCode sets the
 * DigitsInputView text and taps verify. tap clicks the inner button of a LoadingButton and waits
 * for idle. The tests cover the correct code, a wrong code followed by two resends, and a blocked
 * account.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Intent;

import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginBlockedUser;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginSms;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginSmsIssue;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName;
import com.soldenix.clickmobile.marsupials.UI.custom_views.DigitsInputView;
import com.soldenix.clickmobile.stubs.server.Server;

import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with password and SMS code (MFA), and the server's SMS refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class SignInSmsTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void smsCodeFromTheServerSignsIn() throws Exception {
        device.signIn("bob@acme.example", "Bob#2024");
        assertTrue(device.shownFragment() instanceof FragmentLoginSms);

        // Server.lastSmsCode returns the code the server last sent, so entering it completes the
        // second factor and starts the main activity.
        enterCode(Server.lastSmsCode());

        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClickMobile.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheErrorAndTwoResendsOfferHelp() throws Exception {
        device.signIn("bob@acme.example", "Bob#2024");
        String first = Server.lastSmsCode();

        // Picks a code sure to differ from the one sent: "654321" if the sent code is "123456",
        // otherwise "123456".
        enterCode(first.equals("123456") ? "654321" : "123456");
        assertTrue(device.shownFragment() instanceof FragmentLoginSms);
        assertTrue(device.shows(R.id.error));

        // After one resend the not_getting_the_code link is still hidden. After the second it is
        // shown and leads to the SMS issue step.
        tap(R.id.resend_code);
        assertFalse(device.shows(R.id.not_getting_the_code));
        tap(R.id.resend_code);
        device.click(R.id.not_getting_the_code);
        assertTrue(device.shownFragment() instanceof FragmentLoginSmsIssue);
    }

    @Test
    public void blockedUserGetsItsStepWithTheWayBack() throws Exception {
        // This account is blocked, so the blocked-user step appears after the password, and its
        // back_to_login returns to the user-name step.
        device.signIn("dave@acme.example", "Dave#2024");
        assertTrue(device.shownFragment() instanceof FragmentLoginBlockedUser);

        device.click(R.id.back_to_login);
        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);
    }

    private void enterCode(String code) throws InterruptedException {
        ((DigitsInputView) device.controller.get().findViewById(R.id.digits_input_view)).setText(code);
        tap(R.id.verify);
    }

    /** LoadingButton takes its clicks on the button view inside it. */
    private void tap(int loadingButton) throws InterruptedException {
        // Looks up the LoadingButton by id and then its inner R.id.button view, whose click is the
        // one handled.
        device.controller.get().findViewById(loadingButton).findViewById(R.id.button).performClick();
        AppDevice.waitIdle();
    }
}
