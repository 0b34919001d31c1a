package com.soldenix.clickmobile.marsupials;

import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens that nothing in the app opens, started by their explicit intents as another app or the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class OpenedByIntentTest {

    @Rule
    public final AppDevice device = new AppDevice();

    /** alice, known on the device from an earlier sign-in, signs in on the form sign-in screen (provider F); its settings show the version. */
    @Test
    public void formSignInOpensTheMainScreen() throws Exception {
        // The earlier password sign-in makes alice known on the device. Signing out then leaves
        // only that stored state for the form screen to use.
        device.signIn("alice@acme.example", "Alice#2024");
        assertTrue(device.next() instanceof ClickMobile);
        AppDevice.signOut();
        // Opened by an explicit intent, as the launcher or another app would, since nothing in the
        // app navigates here.
        LoginActivity login = (LoginActivity) device.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // Settings are checked before signing in, because the sign-in moves on to the main screen.
        shadowOf(login).clickMenuItem(R.id.action_settings);
        LoginSettingsActivity settings = (LoginSettingsActivity) device.next();
        assertEquals(BuildConfig.VERSION_NAME, ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content)).findPreference("version").getSummary());

        ((EditText) login.findViewById(R.id.email)).setText("alice@acme.example");
        ((EditText) login.findViewById(R.id.password)).setText("Alice#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // waitIdle lets the sign-in's queued work finish before the started activity is read.
        AppDevice.waitIdle();
        assertTrue(device.next() instanceof ClickMobile);
        assertEquals("alice@acme.example", Authentication.getInstance().getCurrentUser().getUserName());
        // The provider used must be persisted as AUTH_FORM in the application settings.
        assertEquals(ClickMobileApplication.AUTH_FORM, ClickMobileApplication.getApplicationSettingsSP()
                .getString(ClickMobileApplication.KEY_AUTH_PROVIDER, ""));
    }

    /** UI.FragmentActivity with an engineer: its form tab shows the engineer's name and district and the Engineer form's fields. */
    @Test
    public void engineerFormTabShowsTheEngineerAndTheFormsFields() throws Exception {
        // The object arrives as JSON in the "genericObject" extra, and "@objectType" selects the
        // Engineer form.
        device.open(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class).putExtra("genericObject",
                "{\"@objectType\":\"Engineer\",\"Key\":101,\"Name\":\"Alice Adams\",\"District\":\"North\"}"));
        assertTrue(device.showsText("Alice Adams"));
        assertTrue(device.showsText("North"));
        // TravelSpeed is not in the JSON, so its text can only come from the Engineer form's field
        // list.
        assertTrue(device.showsText("TravelSpeed"));
    }
}
