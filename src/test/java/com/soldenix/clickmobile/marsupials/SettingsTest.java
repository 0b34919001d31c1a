/*
 * Opens the settings screen from the main screen's menu after a sign-in, reads preference
 * summaries and clicks preferences. openSettings must run before screen is used, because it sets
 * that field from the SettingsActivity's content fragment. The second test changes the local store
 * directly through DAL and checks that a pending sync is reported. It then confirms the full sync
 * in its dialog and compares the server with the store.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Settings.AppSettings;
import com.soldenix.clickmobile.marsupials.Settings.DistanceUnit;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen of a signed-in user, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppDevice device = new AppDevice();
    private ClickMobile main;
    private PreferenceFragmentCompat screen;

    @Before
    public void signedIn() throws Exception {
        AppDevice.notificationSound();
        device.signIn("alice@acme.example", "Alice#2024");
        main = (ClickMobile) device.next();
    }

    @Test
    public void showsTheUserAndVersionKeepsTheDistanceUnitAndOpensTheTestScreen() throws Exception {
        openSettings();
        assertEquals("alice@acme.example", screen.findPreference("user_name").getSummary());
        assertEquals(BuildConfig.VERSION_NAME, screen.findPreference("version").getSummary());
        // The user picks km: it is stored where the map's distances read it.
        ListPreference unit = screen.findPreference("distance_unit");
        // callChangeListener runs the preference's listener as a user's pick would, and setValue
        // happens only if the listener accepts "0". The assertion then expects "0" to mean
        // kilometres in AppSettings.
        if (unit.callChangeListener("0")) {
            unit.setValue("0");
        }
        assertEquals(DistanceUnit.KM, AppSettings.INSTANCE.getDistanceUnit());
        // Clicking the test_activity preference should start TestActivity, which device.next
        // returns.
        screen.findPreference("test_activity").performClick();
        assertTrue(device.next() instanceof TestActivity);
    }

    /** A local change waits ("Yes") until "Sync now": the full sync sends it and, from reset watermarks, brings back a task the store lost. */
    @Test
    public void aLocalChangeWaitsUntilTheFullSyncThatStartsFromScratch() throws Exception {
        DAOObject task = SyncTest.stored("Task", 602);
        task.SetPropertyValue("CompletionNotes", "checked");
        // The task is updated and task 603 deleted through DAL directly, so the store differs from
        // the server and the sync_needed summary should read the "yes" string.
        new DAL().UpdateBussinessObject(task, true, false, false, AppDevice.ignore());
        new DAL().DeleteBusinessObject("Task", 603, AppDevice.ignore());
        AppDevice.waitIdle();
        openSettings();
        assertEquals(main.getString(R.string.yes), screen.findPreference("sync_needed").getSummary());

        screen.findPreference("sync").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDevice.waitIdle();
        assertEquals(main.getString(R.string.no), screen.findPreference("sync_needed").getSummary());
        // After the full sync, the local note has reached the server and the locally deleted task
        // 603 is back in the store.
        assertEquals("checked", Server.object("Task", 602).get("CompletionNotes"));
        assertNotNull(SyncTest.stored("Task", 603));
    }

    private void openSettings() throws Exception {
        // Clicks the settings menu item on the main activity, takes the SettingsActivity that
        // starts, and keeps its preference fragment from the R.id.content container.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) device.next();
        screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
