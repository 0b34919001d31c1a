/*
 * Tests offline sign-in. The setup signs alice in online so her credentials are stored, then signs
 * out, turns the network off and stops at the password step. The right password reaches
 * ClickMobile with no further activity started and alice as the current user. A wrong password
 * stays on the password fragment and leaves no current user name.
 */
package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginPassword;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline sign-in with the credentials stored at an earlier online sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSignInTest {

    @Rule
    public final AppDevice device = new AppDevice();

    /** alice signs in online once (her credentials are stored), signs out, goes offline and gives her name again. */
    @Before
    public void signedInOnceThenOffline() throws Exception {
        device.launch();
        device.type(R.id.login_user_name, "alice@acme.example");
        device.click(R.id.login_next);
        password("Alice#2024");
        // This online sign-in stores the credentials the offline attempts are checked against.
        assertTrue(device.next() instanceof ClickMobile);
        AppDevice.signOut();
        // From here on, the password can only be checked against what was stored.
        AppDevice.network(false);
        device.launch();
        device.type(R.id.login_user_name, "alice@acme.example");
        device.click(R.id.login_next);
    }

    @Test
    public void signsInOfflineWithTheStoredPassword() throws Exception {
        password("Alice#2024");
        assertTrue(device.next() instanceof ClickMobile);
        // Nothing else is started after the main screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("alice@acme.example", Authentication.getInstance().getCurrentUser().getUserName());
    }

    @Test
    public void offlineWrongPasswordIsRefused() throws Exception {
        password("Wrong#2024");
        assertTrue(device.shownFragment() instanceof FragmentLoginPassword);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // An empty name means nobody is signed in after the refusal.
        assertEquals("", Authentication.getInstance().getCurrentUserName());
    }

    private void password(String password) throws InterruptedException {
        device.type(R.id.login_password, password);
        // The same button advances from the name step and submits the password.
        device.click(R.id.login_next);
    }
}
