/*
 * Robolectric tests drive the activity report through the AppDevice rule and a test Server, which
 * holds the objects the app syncs and reads back whatever the app sends. Most tests call
 * openReport, which sets the debug clock, signs in, opens the report from the menu and waits for
 * its counts, so each test starts from the same seeded day. Some tests act on the screen and its
 * dialogs. Others call the rules directly through valid and split, which run the work on a
 * separate thread and poll for the result. shownDialog and the status helpers tell which submit
 * step is showing and what the server holds.
 */
package com.soldenix.clickmobile.marsupials;

import android.os.Parcel;

import androidx.fragment.app.DialogFragment;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.rules.ActivityRules;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.DayFilter;
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ActivityReportFragment;
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler;
import com.soldenix.clickmobile.marsupials.activityreport.activity.auto.StatusChangeListener;
import com.soldenix.clickmobile.marsupials.activityreport.dialog.CantSubmitOffline;
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitConfirmation;
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitValidationFailed;
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler;
import com.soldenix.clickmobile.marsupials.validations.ValidationResult;
import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;
import com.soldenix.clickmobile.stubs.server.Server;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity report: its screen, activities, time sheets' submit and unsubmit, the automation, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class ActivityReportTest {

    /**
     * The rule supplies sign-in, taps, text checks and waiting. As a JUnit field rule, it is set
     * up again for each test.
     */
    @Rule
    public final AppDevice device = new AppDevice();

    /**
     * Computed once when the class loads, in ISO form, so that appending "T15:00:00" gives the
     * local date-time strings the activity properties hold.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    /**
     * Set by openReport. shownDialog reads its fragment manager, so any test that looks at a
     * dialog must open the report first.
     */
    private ClickMobile main;

    @Test
    public void theMenuOpensTodaysReport() throws Exception {
        openReport();
        // The counts check the seeded data: four activities in all, split three working and one
        // not working.
        assertTrue(device.showsText("All (4)"));
        assertTrue(device.showsText("Working (3)"));
        assertTrue(device.showsText("Not working (1)"));
        assertTrue(device.showsText("Submit"));
    }

    @Test
    public void aNewActivityIsValidatedAndSaved() throws Exception {
        openReport();
        // Without a finish, a manual activity fails validation. Setting the finish on the same
        // object makes it pass, and then it is saved.
        DAOObject activity = activity(TODAY + "T15:00:00", null);
        assertFalse(valid(activity));
        activity.SetPropertyValue("FinishTime_SO", TODAY + "T16:00:00");
        assertTrue(valid(activity));
        // AppDevice.ignore() discards the save's result. Success is judged only by polling the
        // server for the new finish time.
        DataGateway.getInstance().updateBussinessObject(activity, AppDevice.ignore());
        AppDevice.waitFor(() -> Server.objects("Activity_SO").stream().anyMatch(a -> (TODAY + "T16:00:00").equals(a.get("FinishTime_SO"))));
    }

    @Test
    public void submitSendsTheDaysTimeSheet() throws Exception {
        submitToday();
        AppDevice.waitFor(() -> device.showsText("Unsubmit"));
        // The sheet's status is read from the server as a reference key and compared as a number,
        // not as a label.
        Map<String, Object> sheet = todaysSheet();
        assertEquals(852, status(sheet));
        // The running Work of 14:00 was closed with the submit.
        assertFalse("".equals(String.valueOf(Server.object("Activity_SO", 908).get("FinishTime_SO"))));
    }

    @Test
    public void unsubmitOpensTheTimeSheetAgain() throws Exception {
        submitToday();
        AppDevice.waitFor(() -> device.showsText("Unsubmit"));
        // After a submit, the same action button performs the unsubmit. The wait ends only when
        // both the server's status and the button label have changed back.
        device.click(R.id.action_button);
        AppDevice.waitFor(() -> status(todaysSheet()) == 851 && device.showsText("Submit"));
    }

    @Test
    public void aTaskStatusChangeStartsTheFlowsActivity() throws Exception {
        // Only sign-in and sync are needed here; the report screen is never opened.
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // This build's BuildConfig leaves the receiver off: its listener, called as the receiver calls it.
        JSONObject task = new JSONObject(new JSONObject(Server.object("Task", 601)).toString()).put("@objectType", "Task");
        // The listener is called directly with a Task DAOObject built from the server's copy and
        // given its object type, together with the old and new status keys.
        new StatusChangeListener().onTaskStatusChanged(new DAOObject(task), 202, 203);
        // Assigned to En Route: a Travel activity (the tenant's flows).
        AppDevice.waitFor(() -> Server.objects("Activity_SO").stream().anyMatch(a -> key(a.get("Type_SO")) == 802));
    }

    // ----- the rules

    @Test
    public void theActivityValidatorsRules() throws Exception {
        // Each check builds a fresh activity, so no property set for one case carries over to the
        // next.
        openReport();
        // Start required.
        assertFalse(valid(activity(null, TODAY + "T16:00:00")));
        // A manual activity needs its finish; an automatic one may run.
        assertFalse(valid(activity(TODAY + "T15:00:00", null)));
        // With AutoStartTime_SO set, the missing finish is accepted.
        DAOObject running = activity(TODAY + "T15:00:00", null);
        running.SetPropertyValue("AutoStartTime_SO", TODAY + "T15:00:00");
        assertTrue(valid(running));
        // The start not after the finish.
        assertFalse(valid(activity(TODAY + "T16:00:00", TODAY + "T15:00:00")));
        // Not into yesterday's submitted time sheet.
        assertFalse(valid(activity(YESTERDAY + "T18:00:00", YESTERDAY + "T19:00:00")));
        // The same one-hour span passes on today's sheet, so the earlier failure comes from the
        // date and not from the times.
        assertTrue(valid(activity(TODAY + "T15:00:00", TODAY + "T16:00:00")));
    }

    @Test
    public void anActivityIsSplitAtMidnight() throws Exception {
        openReport();
        // Trace: an activity from 23:00 yesterday to 01:00 today is cut in place to end at
        // 23:59:59. The returned list holds only the new part, from 00:00:00 to 01:00:00, not the
        // original object.
        DAOObject activity = activity(YESTERDAY + "T23:00:00", TODAY + "T01:00:00");
        List<DAOObject> parts = split(activity);
        assertEquals(YESTERDAY + "T23:59:59", activity.GetPropertyValue("FinishTime_SO"));
        assertEquals(1, parts.size());
        assertEquals(TODAY + "T00:00:00", parts.get(0).GetPropertyValue("StartTime_SO"));
        assertEquals(TODAY + "T01:00:00", parts.get(0).GetPropertyValue("FinishTime_SO"));
        // Within one day nothing is cut.
        assertTrue(split(activity(TODAY + "T08:00:00", TODAY + "T09:00:00")).isEmpty());
    }

    @Test
    public void theTimeSheetValidatorWarnsOfOverlapsAndSubmitsAnyway() throws Exception {
        // Activity 907's start is changed on the server before openReport syncs, so the changed
        // start is already in the data when validation runs.
        Server.setProperty("Activity_SO", 907, "StartTime_SO", "+0d 09:30");
        openReport();
        // The action button opens the confirmation. Its Submit leads to SubmitValidationFailed,
        // and that dialog's Submit report goes ahead despite the warning.
        device.click(R.id.action_button);
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Submit");
        assertTrue(shownDialog() instanceof SubmitValidationFailed);
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Submit report");
        AppDevice.waitFor(() -> device.showsText("Unsubmit"));
    }

    /** The submit dialogs' state can be saved as Android saves it when the app leaves the screen. */
    @Test
    public void theSubmitDialogsStateCanBeSaved() throws Exception {
        // The same change as in the previous test is made, so both the confirmation and the
        // validation failure dialog appear and each one can be saved.
        Server.setProperty("Activity_SO", 907, "StartTime_SO", "+0d 09:30");
        openReport();
        device.click(R.id.action_button);
        // saved is called while each dialog is showing. The test fails only if writing that
        // dialog's arguments throws.
        saved(shownDialog());
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Submit");
        assertTrue(shownDialog() instanceof SubmitValidationFailed);
        saved(shownDialog());
    }

    @Test
    public void theSubmitBarFollowsTheTimeSheetsStatus() throws Exception {
        ActivityReportFragment report = openReport();
        // Each pair is a status name and the text the bar must show for it. The last state,
        // Approved, also hides the action button, which is checked after the loop.
        String[][] states = {{"Open", "Submit"}, {"Submitted", "Unsubmit"}, {"Rejected", "Submit"}, {"Approved", "Approved"}};
        for (String[] state : states) {
            report.getPresenter().setButtonState(state[0]);
            AppDevice.waitIdle();
            assertTrue(state[0], device.showsText(state[1]));
        }
        assertFalse(device.shows(R.id.action_button));
        // Offline the submit is refused before anything is sent.
        report.getPresenter().setButtonState("Open");
        AppDevice.waitIdle();
        AppDevice.network(false);
        device.click(R.id.action_button);
        assertTrue(shownDialog() instanceof CantSubmitOffline);
    }

    @Test
    public void aDaysTimeSheetRunsFromMidnightToItsLastSecond() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // The DayFilter names the start and finish properties and gives the day's start. The sheet
        // built from it spans that whole day.
        DAOObject sheet = TimeSheetHandler.INSTANCE.createBaseTimeSheetDao(new DayFilter("StartTime_SO", "FinishTime_SO", TODAY + "T00:00:00"), null);
        assertEquals(TODAY + "T00:00:00", sheet.GetPropertyValue("StartTime_SO"));
        assertEquals(TODAY + "T23:59:59", sheet.GetPropertyValue("FinishTime_SO"));
        // A DST change day (last Sunday of March) still ends at its own last second.
        String dst = LocalDate.of(2027, 3, 28).toString();
        sheet = TimeSheetHandler.INSTANCE.createBaseTimeSheetDao(new DayFilter("StartTime_SO", "FinishTime_SO", dst + "T00:00:00"), null);
        assertEquals(dst + "T23:59:59", sheet.GetPropertyValue("FinishTime_SO"));
    }

    /** The time sheet settings: a horizon that is not a whole number keeps its default, and the settings after it are still read. */
    @Test
    public void aHorizonThatIsNotAWholeNumberKeepsItsDefault() throws Exception {
        // The horizon is a string holding a decimal, so it is not taken as a whole number and 35
        // is kept. ValidationType, which follows it, is still read as Warn.
        ActivityReportSettings settings = new ActivityReportSettings(new JSONObject("{\"DisplayHorizonDays\": \"28.0\", \"ValidationType\": \"Warn\"}"));
        assertEquals(Integer.valueOf(35), settings.getDisplayHorizonDays());
        assertEquals("Warn", settings.getValidationType());
    }

    // ----- helpers

    private ActivityReportFragment openReport() throws Exception {
        // The debug clock: 17:00 today, while the Work of 14:00 runs.
        Server.setProperty("Setting", 1103, "Body", TODAY + " 17:00:00");
        // The clock setting is written to the server before sign-in and sync, so it is already
        // there when the app syncs.
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        shadowOf(main).clickMenuItem(R.id.action_activity_report);
        // The wait ends only when the report fragment is in place and its counts are shown, so
        // callers can read the screen at once.
        AppDevice.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activityContent) instanceof ActivityReportFragment
                && device.showsText("All (4)"));
        return (ActivityReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.activityContent);
    }

    /**
     * Ends with the confirmation's Submit tapped. Callers wait for Unsubmit before checking the
     * result.
     */
    private void submitToday() throws Exception {
        openReport();
        device.click(R.id.action_button);
        assertTrue(shownDialog() instanceof SubmitConfirmation);
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Submit");
    }

    /** Writes the dialog's arguments to a parcel, as Android does with a stopped screen's saved state. */
    private static void saved(Object dialog) {
        // The parcel is recycled right after writing. All that matters is whether writeBundle
        // throws on an argument value that cannot be parcelled.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(((DialogFragment) dialog).getArguments());
        parcel.recycle();
    }

    private Object shownDialog() {
        // Takes the last dialog fragment in the manager's list, so the newest one wins when
        // several are attached. Returns null when there is none.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof androidx.fragment.app.DialogFragment).reduce((a, b) -> b).orElse(null);
    }

    private static Map<String, Object> todaysSheet() {
        // Matches the first sheet whose start begins with TODAY. With no match, a map with status
        // 0 is returned, so status() gives 0 and polling goes on without an exception.
        return Server.objects("Timesheet_SO").stream().filter(s -> String.valueOf(s.get("StartTime_SO")).startsWith(TODAY)).findFirst().orElse(Map.of("Status_SO", 0));
    }

    private static int status(Map<String, Object> sheet) {
        return key(sheet.get("Status_SO"));
    }

    /** A reference's key, as the server stores it ({Key: n}) or plain. */
    private static int key(Object reference) {
        // Example: {Key: 852} and a plain 852 both give 852. A null or non-numeric value gives -1.
        Object key = reference instanceof Map ? ((Map<?, ?>) reference).get("Key") : reference;
        return key instanceof Number ? ((Number) key).intValue() : -1;
    }

    /** A manual activity of alice's (the form's presets), Work. */
    private static DAOObject activity(String start, String finish) throws Exception {
        // Start and finish are left unset when passed as null, which the validator cases rely on.
        DAOObject activity = DAOObject.create("Activity_SO", "Mobile_Key_SO");
        activity.SetPropertyValue("Type_SO", 801);
        activity.SetPropertyValue("Engineer_SO", 101);
        activity.SetPropertyValue("ReportingEngineer_SO", 101);
        if (start != null) activity.SetPropertyValue("StartTime_SO", start);
        if (finish != null) activity.SetPropertyValue("FinishTime_SO", finish);
        return activity;
    }

    /** The rules and the validator run off the main thread, as in the app: they wait for settings that it delivers. */
    private static List<DAOObject> split(DAOObject activity) throws Exception {
        // An AtomicReference carries the result across threads, and the poll waits until the
        // worker thread has set it.
        AtomicReference<List<DAOObject>> parts = new AtomicReference<>();
        // The lambda returning kotlin.Unit.INSTANCE fills the parameter where the rules expect a
        // Kotlin function returning Unit.
        new Thread(() -> parts.set(new ActivityRules().splitActivitiesAtMidnight(activity, () -> kotlin.Unit.INSTANCE))).start();
        AppDevice.waitFor(() -> parts.get() != null);
        return parts.get();
    }

    private static boolean valid(DAOObject activity) throws Exception {
        AtomicReference<ValidationResult> result = new AtomicReference<>();
        // Only onSuccess stores a result. onError leaves the reference null, so a failing
        // validation never ends the wait through this callback.
        new Thread(() -> ActivityHandler.INSTANCE.getActivityValidator().validate(activity, new ICallback<ValidationResult>() {
            public void onSuccess(ValidationResult validation) {
                result.set(validation);
            }

            public void onError(Exception error) {
            }
        })).start();
        AppDevice.waitFor(() -> result.get() != null);
        return result.get().isValid();
    }
}
