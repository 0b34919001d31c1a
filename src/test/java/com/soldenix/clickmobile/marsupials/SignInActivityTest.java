/*
 * Checks the first sign-in step from a launch. The user-name fragment is shown and stays for an
 * empty name, Next is disabled for a name with no domain, and a full address moves on to the
 * password step.
 */
package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginPassword;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginUserName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void launcherShowsTheUserNameStepAndGoesOnOnlyWithAValidName() throws Exception {
        assertTrue(device.launch() instanceof SignInActivity);
        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);

        // An empty name followed by a click on Next leaves the same step in place.
        device.type(R.id.login_user_name, "");
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof FragmentLoginUserName);
        device.type(R.id.login_user_name, "alice");
        // With a name that has no "@", the login_next view itself is disabled.
        assertFalse(device.controller.get().findViewById(R.id.login_next).isEnabled());

        device.type(R.id.login_user_name, "alice@acme.example");
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof FragmentLoginPassword);
    }
}
