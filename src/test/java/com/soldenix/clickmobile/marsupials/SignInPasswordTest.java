/*
 * Signs in through the password step with the Firebase instance-id shadow installed and checks
 * three outcomes. A correct password starts the main screen with fromLogin set, a wrong one puts
 * an error on the password field, and a third account is forced to change its password. During the
 * change, each new password goes into the same login_password field and is sent with login_next. A
 * refused password keeps the change step and shows the server's message, and an accepted one signs
 * out to the user-name step.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.Intent;
import android.widget.EditText;

import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentChangePassword;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginPassword;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName;

import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with user name and password (TDSMfaV2Auth), and the forced password change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class SignInPasswordTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void passwordSignInOpensTheMainScreenFromLogin() throws Exception {
        device.signIn("alice@acme.example", "Alice#2024");

        // getNextStartedActivity returns the intent the sign-in started. Its component must be
        // ClickMobile and its fromLogin extra must be true.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClickMobile.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromLogin", false));
        // Authentication now holds the signed-in user with the full name the server returned.
        assertEquals("Alice Adams", Authentication.getInstance().getCurrentUser().getUserFullName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheStep() throws Exception {
        device.signIn("alice@acme.example", "Alice#2023");

        assertTrue(device.shownFragment() instanceof FragmentLoginPassword);
        // The server's message is set as the EditText's error while the password step stays shown.
        assertEquals("Incorrect password", ((EditText) device.controller.get().findViewById(R.id.login_password)).getError());
    }

    @Test
    public void forcedPasswordChangeShowsRefusalsThenSignsOutToTheUserNameStep() throws Exception {
        device.signIn("frank@acme.example", "Frank#2024");
        assertTrue(device.shownFragment() instanceof FragmentChangePassword);

        // A password used before is refused: the change step stays and the refusal text is on
        // screen.
        device.type(R.id.login_password, "Frank#2023");
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof FragmentChangePassword);
        assertTrue(device.showsText("This password was used before"));

        device.type(R.id.login_password, "Frank#2026");
        device.click(R.id.login_next);
        // ChangePasswordSuccess signs out after 3 s, and the sign-out leads back to the user-name step.
        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);
        // After sign-out the current user name is the empty string, not null.
        assertEquals("", Authentication.getInstance().getCurrentUserName());
    }
}
