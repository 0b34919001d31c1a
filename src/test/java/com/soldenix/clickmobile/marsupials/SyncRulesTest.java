/*
 * Checks the storage and sync rules against the user-database DAL, TimeUtils and the settings
 * classes. Some tests run after a full sign-in and sync, others with no device setup. Each writes
 * drafts, fixes or server properties, runs one operation, and reads the store back. DAL results
 * come through anonymous ICallback objects that collect into local lists; the lists are asserted
 * right after the call, so each callback must have run by then.
 */
package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings;
import com.soldenix.clickmobile.marsupials.Settings.TaskAcknowledgmentSettings;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;
import com.soldenix.clickmobile.stubs.server.Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.soldenix.clickmobile.marsupials.SyncTest.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules the sync rests on: temp keys, purge, the settings rebuild, and the store's date strings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class SyncRulesTest {

    /**
     * A new device per test; the last two tests do not use it.
     */
    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void aTempKeyIsReplacedOnlyWhereItStandsAlone() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // DAL over the user database, which holds drafts and location fixes.
        DAL dal = new DAL(DAL.DBType.USER);
        // Two drafts: key -3, and key -31, whose text starts with -3 but is a different key.
        dal.saveDrafts(Arrays.asList(
                new DraftsManager.Draft("-3Customer", "form", -3, new JSONObject().put("Key", -3)),
                new DraftsManager.Draft("-31Customer", "form", -31, new JSONObject().put("Visit", "2024-12-31T10:00:00"))));

        // Replaces temp key -3 with 900. Errors are rethrown so that a failure fails the test
        // instead of passing unseen.
        dal.replaceTempKey(-3, 900, new ICallback<Object>() {
            public void onSuccess(Object result) {
            }

            public void onError(Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // Flattens each draft into identifier, key and JSON, which also makes the failure message
        // readable.
        List<String> drafts = new ArrayList<>();
        for (DraftsManager.Draft draft : dal.getDrafts()) {
            drafts.add(draft.getIdentifier() + " " + draft.getObjectKey() + " " + draft.getData());
        }
        // The identifier, the key and the Key field in the data all move from -3 to 900.
        assertTrue(drafts.toString(), drafts.contains("900Customer 900 {\"Key\":900}"));
        // Draft -31 is untouched: neither its identifier nor the "-3" inside its date text is
        // replaced.
        assertTrue(drafts.toString(), drafts.contains("-31Customer -31 {\"Visit\":\"2024-12-31T10:00:00\"}"));
    }

    @Test
    public void objectsPastTheirModulesPurgeHorizonLeaveTheStore() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");

        // Task 612 finished ten days ago; the Task module purges after 7 days. The server keeps it.
        AppDevice.waitFor(() -> local("Task", "Key = 612").isEmpty());
        // Task 605 is still within the horizon and stays.
        assertFalse(local("Task", "Key = 605").isEmpty());
        assertNotNull(Server.object("Task", 612));
    }

    @Test
    public void aSettingsRebuildKeepsTheLocalStateOnce() throws Exception {
        ClickMobile main = device.signInAndSync("alice@acme.example", "Alice#2024");
        DAL dal = new DAL(DAL.DBType.USER);
        // A fix stored before the rebuild, to show whether it survives.
        LocationUnit fix = new LocationUnit(51.5, -0.12, 0.0, 0f, 0f, 0f, System.currentTimeMillis());
        dal.setLocations(Arrays.asList(fix), new ICallback<Boolean>() {
            public void onSuccess(Boolean result) {
            }

            public void onError(Exception e) {
            }
        });
        String body = (String) Server.object("UserSetting", 1005).get("Body");
        // Renaming the Customers module in the server's user setting makes the next sync rebuild
        // the settings.
        Server.setProperty("UserSetting", 1005, "Body", body.replace("\"Customers\"", "\"Clients\""));

        AppDevice.syncManager();
        // The new label on screen shows that the rebuild has finished.
        AppDevice.waitFor(() -> device.showsText("Clients"));

        List<LocationUnit> fixes = new ArrayList<>();
        new DAL(DAL.DBType.USER).getLocations(new ICallback<List<LocationUnit>>() {
            public void onSuccess(List<LocationUnit> result) {
                fixes.addAll(result);
            }

            public void onError(Exception e) {
            }
        });
        // Exactly one: the fix was kept, and the rebuild did not duplicate it.
        assertEquals(1, fixes.size());
    }

    @Test
    public void anAcknowledgmentFollowsTheStatusFlowOfItsOwnRun() throws Exception {
        TaskAcknowledgment acknowledgment = new TaskAcknowledgment();
        TaskAcknowledgmentSettings settings = new TaskAcknowledgmentSettings(true, "Assigned", "En Route");
        // Assigned (202) may go to 203; En Route (203) has no targets.
        String assigned = "{\"StatusTransitionType\":\"AllowStatusChange\",\"SourceStatus\":{\"Name\":\"Assigned\",\"Key\":202},\"TargetStatuses\":[{\"Key\":203}]}";
        String enRoute = "{\"StatusTransitionType\":\"AllowStatusChange\",\"SourceStatus\":{\"Name\":\"En Route\",\"Key\":203},\"TargetStatuses\":[]}";
        // Allowed because the flow lists Assigned with a target key matching En Route's key.
        assertTrue(acknowledgment.canChangeFromTo(settings, new StatusTransitionSettings(new JSONArray("[" + assigned + "," + enRoute + "]"))));
        // The flow no longer knows En Route: the next run refuses the change.
        assertFalse(acknowledgment.canChangeFromTo(settings, new StatusTransitionSettings(new JSONArray("[" + assigned + "]"))));
    }

    @Test
    public void storeDatesAreReadBackAndBoundTheirDay() throws Exception {
        // Fixes the default zone so the expected wall-clock strings do not depend on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        Calendar noon = Calendar.getInstance();
        noon.set(2026, Calendar.JULY, 3, 12, 30, 15);
        // Milliseconds are cleared because the stored string keeps whole seconds only, and the
        // round trip must match exactly.
        noon.set(Calendar.MILLISECOND, 0);

        String stored = TimeUtils.convertToDAOObjectDateString(RuntimeEnvironment.getApplication(), noon.getTimeInMillis());

        // Local wall time, with no zone or offset.
        assertEquals("2026-07-03T12:30:15", stored);
        // Read back in the same default zone, the string gives the same instant.
        assertEquals(noon.getTimeInMillis(), TimeUtils.convertDAOObjectDateString(RuntimeEnvironment.getApplication(), stored));
        // Start of day is midnight. End of day shows as the last whole second, since the string
        // drops any milliseconds.
        assertEquals("2026-07-03T00:00:00", TimeUtils.convertToDAOObjectDateString(TimeUtils.getStartOfDay(noon.getTimeInMillis())));
        assertEquals("2026-07-03T23:59:59", TimeUtils.convertToDAOObjectDateString(TimeUtils.getEndOfDay(noon.getTimeInMillis())));
    }
}
