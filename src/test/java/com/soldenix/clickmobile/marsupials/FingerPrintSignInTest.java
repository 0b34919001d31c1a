/*
 * Tests fingerprint sign-in on a device that reports a sensor. The first test signs in with the
 * password, accepts enrolment, and passes the biometric prompt. It then closes the activity,
 * launches again and signs in with only the name and the finger. The second test registers alice
 * through Authentication directly and taps the prompt's negative button, which must lead to the
 * password fragment. Prompts are completed through ShadowBiometricPrompt, and UI work settles
 * through AppDevice.waitIdle before each check.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.AddFingerPrintFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FingerPrintAuthFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.login.FragmentLoginPassword;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprint: offered after the first online sign-in, then used to sign in; its prompt's button leads to the password. */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintSignInTest {

    /**
     * The user who enrols in the first test and is registered directly in the second.
     */
    private static final String ALICE = "alice@acme.example";

    @Rule
    public final AppDevice device = new AppDevice();

    /** The device has a fingerprint sensor. */
    @Before
    public void sensor() {
        // Hardware is reported as present before each test launches the app.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
    }

    @Test
    public void userEnrolsAfterThePasswordSignInAndThenSignsInWithTheFinger() throws Exception {
        device.launch();
        device.type(R.id.login_user_name, ALICE);
        device.click(R.id.login_next);
        device.type(R.id.login_password, "Alice#2024");
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof AddFingerPrintFragment);
        // Accepting enrolment moves to the prompt fragment; "Yes" is matched by the button's shown
        // text.
        clickButton("Yes");
        assertTrue(device.shownFragment() instanceof FingerPrintAuthFragment);
        // Completes the current prompt as a successful scan.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDevice.waitIdle();
        assertMainScreenOpened();
        // The activity is torn down so the relaunch shows that the enrolment was kept.
        device.controller.pause().stop().destroy();

        device.launch();
        // No password this time: after the name, alice gets the prompt straight away.
        goToTheFingerprintStep();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDevice.waitIdle();
        assertMainScreenOpened();
    }

    @Test
    public void thePromptsButtonLeadsToThePasswordStep() throws Exception {
        device.launch();
        // Registers alice's finger without the enrolment screens, so this test starts at the
        // prompt.
        Authentication.getInstance().getHardwareAuthentication((SignInActivity) device.controller.get())
                .register(ALICE, new SignInActivity.FingerPrintAuthCallback());
        goToTheFingerprintStep();
        // BiometricPrompt keeps the negative button's listener and executor in private fields;
        // they are read by reflection, and the listener is run on that executor as a tap would run
        // it.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        ReflectionHelpers.<Executor>getField(button, "executor").execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        AppDevice.waitIdle();

        assertTrue(device.shownFragment() instanceof FragmentLoginPassword);
    }

    /** alice, enrolled, gets the fingerprint step after her name. */
    private void goToTheFingerprintStep() throws Exception {
        device.type(R.id.login_user_name, ALICE);
        device.click(R.id.login_next);
        assertTrue(device.shownFragment() instanceof FingerPrintAuthFragment);
    }

    private void clickButton(String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the current fragment's view by shown text; get(0) throws if nothing
        // matches.
        device.shownFragment().getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppDevice.waitIdle();
    }

    private static void assertMainScreenOpened() {
        // The main screen is started by intent, so it appears as the application's next started
        // activity.
        assertEquals(ClickMobile.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
