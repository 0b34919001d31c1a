/*
 * Exercises the tabs of the test screen. Setup signs in, opens settings from the main menu, clicks
 * the test_activity preference and keeps the TestActivity that starts. Each test pages the
 * ViewPager to a position, takes the view of the fragment of the expected class, then types,
 * clicks and reads that page's views by id, waiting for idle after each click. The checks read the
 * tab's text, app singletons such as the dispatch settings and version enforcement, live threads,
 * or whether the activity is finishing.
 */
package com.soldenix.clickmobile.marsupials;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DALFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.DBManagerTableListFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ErrorHandlingFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FragmentGeneralVariables;
import com.soldenix.clickmobile.marsupials.UI.Fragments.GpsFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestGeofenceFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TestUpgradeVersionEnforcement;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TimeFragment;
import com.soldenix.clickmobile.marsupials.enforcement.appversion.AppVersionEnforcement;
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementHandler;
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementType;
import com.soldenix.clickmobile.stubs.playservices.DeviceLocation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test screen, opened from the settings' test entry, and the test-object screens it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.ShadowLocationServices.class)
public class DebugScreensTest {

    @Rule
    public final AppDevice device = new AppDevice();
    /**
     * Test activity that every tab helper pages and searches.
     */
    private TestActivity test;

    @Before
    public void testScreenFromTheSettings() throws Exception {
        AppDevice.notificationSound();
        device.signIn("alice@acme.example", "Alice#2024");
        // Opens settings from the menu of the activity started by the sign-in.
        shadowOf(device.next()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) device.next();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference("test_activity").performClick();
        test = (TestActivity) device.next();
    }

    /** DAL: a task by key (its empty key references included) and all tasks reach the local store. */
    @Test
    public void dalStoresATaskAndAllTasks() throws Exception {
        View dal = tab(0, DALFragment.class);
        type(dal, R.id.editTextObjType, "@objectType");
        type(dal, R.id.editTextObjTypeValue, "Task");
        type(dal, R.id.editTextKey, "Key");
        type(dal, R.id.editTextKeyValue, "601");
        click(dal, R.id.checkboxSendByUI);
        click(dal, R.id.buttonGet);
        // With key 601 entered, Get answers with the stored task as JSON, starting with its object
        // type and key.
        assertTrue(text(dal, R.id.textViewREsult).startsWith("Data from DB: {\"@objectType\":\"Task\",\"Key\":601"));
        // An empty key value makes Get load every task, which reports inserting a list.
        type(dal, R.id.editTextKeyValue, "");
        click(dal, R.id.buttonGet);
        assertEquals("got to On Seccess for inserting a list of data", text(dal, R.id.textViewREsult));
    }

    /** ErrorHandling: delete waits for an object; a status the task cannot move to gets the server's refusal. */
    @Test
    public void errorHandlingShowsTheServersRefusal() throws Exception {
        View errors = tab(6, ErrorHandlingFragment.class);
        // Delete stays disabled until an object has been fetched by type and key.
        assertFalse(errors.findViewById(R.id.object_deleted_failed_btn).isEnabled());
        type(errors, R.id.objectType, "Task");
        type(errors, R.id.objectKey, "601");
        click(errors, R.id.getObject);
        assertTrue(errors.findViewById(R.id.object_deleted_failed_btn).isEnabled());
        Spinner to = errors.findViewById(R.id.status_transition_change_to);
        // Selects the item whose rendered text is Completed; the loop checks every item, so the
        // last match would win.
        for (int i = 0; i < to.getCount(); i++) {
            if (((TextView) to.getAdapter().getView(i, null, to)).getText().toString().equals("Completed")) {
                to.setSelection(i);
            }
        }
        click(errors, R.id.status_transition_change_btn);
        // A move from Assigned to Completed is not allowed, so the response ends with the server's
        // refusal.
        assertTrue(text(errors, R.id.status_transition_change_response).endsWith("Task 601: the Status cannot change from Assigned to Completed"));
    }

    /** Gps: both providers show the device's fix (Play services' fused one, and Android's location manager). */
    @Test
    public void gpsShowsTheFixOfBothProviders() throws Exception {
        // Location permission is granted before the tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View gps = tab(4, GpsFragment.class);
        click(gps, R.id.gpsl_get_location);
        // The fused request is answered through the DeviceLocation shadow, then the location
        // manager's GPS provider gets its own location.
        DeviceLocation.get().deliver(51.5237, -0.1585);
        AppDevice.waitIdle();
        click(gps, R.id.lm_get_location);
        fix(51.524, -0.158);
        // Each provider's own fields are checked: the fused latitude 51.5237 and the location
        // manager's longitude -0.158.
        assertEquals("lat: 51.5237", text(gps, R.id.gpsl_lat));
        assertEquals("lon: -0.158", text(gps, R.id.lm_lon));
    }

    /** Time's history and horizon (days) stand in for the dispatch settings; the saved versions choose the mock provider. */
    @Test
    public void savedDebugValuesStandInForTheServers() throws Exception {
        View time = tab(5, TimeFragment.class);
        type(time, R.id.history, "7");
        type(time, R.id.horizon, "14");
        click(time, R.id.dispatchSave);
        // Seven and fourteen days are 604800 and 1209600 seconds; with an empty JSON object the
        // saved debug values supply the pair.
        assertEquals(new android.util.Pair<>(TimeUnit.DAYS.toSeconds(7), TimeUnit.DAYS.toSeconds(14)),
                BusinessSettings.getInstance().parseTaskDispatchSettings(new JSONObject()));

        View versions = tab(11, TestUpgradeVersionEnforcement.class);
        type(versions, R.id.latest, "3700");
        type(versions, R.id.minimum, "3700");
        click(versions, R.id.save);
        // A one-element array lets the anonymous callback hand out its result; it is asserted
        // right after the call, so the handler is expected to arrive synchronously.
        VersionEnforcementHandler[] handler = new VersionEnforcementHandler[1];
        AppVersionEnforcement.getProvider().getHandler(new ICallback<VersionEnforcementHandler>() {
            public void onSuccess(VersionEnforcementHandler result) {
                handler[0] = result;
            }

            public void onError(Exception error) {
            }
        });
        // With latest and minimum both saved as 3700, the provider's handler enforces FORCE.
        assertEquals(VersionEnforcementType.FORCE, handler[0].getEnforcementType());
    }

    /** A number that a field cannot hold (too large, or none) is refused where it is saved, and the screen stays. */
    @Test
    public void numbersTheFieldsCannotHoldAreRefused() throws Exception {
        View time = tab(5, TimeFragment.class);
        // 99999999999 is larger than an int can hold (2147483647).
        type(time, R.id.history, "99999999999");
        click(time, R.id.dispatchSave);
        View tables = tab(1, DBManagerTableListFragment.class);
        type(tables, R.id.push_rows_to_log_et, "99999999999");
        click(tables, R.id.push_rows_to_log_btn);
        View variables = tab(7, FragmentGeneralVariables.class);
        type(variables, R.id.sync_time, "");
        click(variables, R.id.sync_time_set);
        // The activity is not finishing, so none of the three refusals closed the screen.
        assertFalse(test.isFinishing());
    }

    /** TestTable from the DBManager tab: a new item is saved in the test store and listed by its name; saved again, it is updated, not added twice. */
    /** TestGeofence's worker thread ends with its tab, which the pager drops when the user pages far from it. */
    @Test
    public void theGeofenceTabsThreadEndsWithTheTab() throws Exception {
        // The geofence tab at position 9 starts its thread; paging to 0 is far enough for the
        // pager to drop that tab.
        tab(9, TestGeofenceFragment.class);
        tab(0, DALFragment.class);
        // Finds live threads by the name TestGeofenceFragment and waits up to 5 seconds for each
        // to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TestGeofenceFragment")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void testTableItemIsSavedAndListed() throws Exception {
        View tables = tab(1, DBManagerTableListFragment.class);
        type(tables, R.id.propValueName, "Name");
        click(tables, R.id.tableName);
        ItemsListActivity items = (ItemsListActivity) device.next();
        items.findViewById(R.id.newItem).performClick();
        ObjectDetailsActivity details = (ObjectDetailsActivity) device.next();
        ((EditText) details.findViewById(R.id.propValueName)).setText("Boiler");
        details.findViewById(R.id.SaveData).performClick();
        ((EditText) details.findViewById(R.id.propValueName)).setText("Boiler room");
        details.findViewById(R.id.SaveData).performClick();
        // The user opens the table's items again.
        items.startActivity(items.getIntent());
        device.next();
        // Only the updated name is listed, so the second save did not add another item.
        assertTrue(device.showsText("Boiler room"));
        assertFalse(device.showsText("Boiler"));
    }

    /**
     * Pages without animation and returns the view of the first fragment of the requested class;
     * the fragment list may also hold neighbouring pages, hence the class check. Throws
     * AssertionError when no such fragment is shown.
     */
    private View tab(int position, Class<? extends Fragment> type) throws InterruptedException {
        ((ViewPager) test.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        AppDevice.waitIdle();
        for (Fragment fragment : test.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void click(View page, int id) throws InterruptedException {
        View view = page.findViewById(id);
        (view.isClickable() ? view : (View) view.getParent()).performClick();
        AppDevice.waitIdle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Android's location manager (its GPS provider) gets a fix, as with the start's step 'location'. */
    private static void fix(double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the location to the manager's listeners; its time and elapsed
        // realtime are set to now.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        AppDevice.waitIdle();
    }
}
