/*
 * Robolectric tests of the log-upload job that an upload_logs push schedules, of that job when no
 * session exists, and of the order in which the crash handler works. Each test has alice signed
 * in. uploadLogs sends the push, and alarms reads the scheduled UploadLogs alarms through the
 * AlarmManager shadow, sorted so that index 0 is the repeating upload and index 1 the end alarm.
 * run fires an alarm by starting the service its PendingIntent names, as the device would, then
 * waits for the app to go idle before the assertions. Server.logs() lists what has reached the
 * server.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.soldenix.clickmobile.marsupials.Logs.CenterLog;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.exceptions.ExceptionHandler;
import com.soldenix.clickmobile.marsupials.jobs.Job;
import com.soldenix.clickmobile.marsupials.jobs.JobCancellationService;
import com.soldenix.clickmobile.marsupials.jobs.UploadLogsService;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logs job that the office asks for by push, the alarms that run it, the app's log and its crash log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    /**
     * One minute in milliseconds, the unit for both the job's date window and the expected repeat
     * interval.
     */
    private static final long MINUTE = 60_000;

    @Rule
    public final AppDevice device = new AppDevice();

    @Before
    public void signedIn() throws Exception {
        // Every test starts with alice signed in, because the push names her as the job's user and
        // the restored job must carry her name.
        device.signIn("alice@acme.example", "Alice#2024");
        device.next();
    }

    @Test
    public void uploadRequestRunsByItsIntervalUntilItsEnd() throws Exception {
        // The window runs from an hour back to 12 minutes ahead, so the job is active now and its
        // end alarm falls at now + 12 minutes; the error logged on the next line lies inside the
        // window.
        long now = System.currentTimeMillis();
        LogManager.getLogManager().WriteLog("BackgroundJobTest", LogManager.LogLevel.error, "to the office");
        // intervalForSending is in minutes: 5 becomes 5 * 60000 = 300000 ms, the repeat interval
        // checked below.
        uploadLogs("\"fromDate\":\"" + utc(now - 60 * MINUTE) + "\",\"toDate\":\"" + utc(now + 12 * MINUTE) + "\",\"intervalForSending\":5,");
        ScheduledAlarm upload = alarms().get(0);
        assertEquals(5 * MINUTE, upload.interval);
        // Sorted by trigger time, the end alarm comes second because it fires at toDate, after the
        // first upload.
        ScheduledAlarm end = alarms().get(1);
        assertEquals(JobCancellationService.class.getName(), shadowOf(end.operation).getSavedIntent().getComponent().getClassName());
        // A one-second tolerance, since utc drops the milliseconds and some time passes between
        // now and scheduling.
        assertTrue(Math.abs(end.triggerAtTime - (now + 12 * MINUTE)) < 1000);

        // Only uploads made after this count are searched, so logs sent earlier cannot satisfy the
        // check.
        int sent = Server.logs().size();
        run(upload.operation);
        assertTrue(Server.logs().stream().skip(sent).anyMatch(log -> String.valueOf(log).contains("to the office")));
        // After the cancellation service runs, no repeating UploadLogs alarm may remain.
        run(end.operation);
        assertTrue(alarms().stream().noneMatch(alarm -> alarm.interval > 0));
    }

    @Test
    public void jobWithoutSessionWaitsForTheNextSignInWithItsValues() throws Exception {
        // The w6Key value 7 must come back as the serverKey extra once the job is restored.
        uploadLogs("\"w6Key\":7,");
        // With the sessions ended, the upload cannot run; the test expects a "Scheduled job
        // failed" notification on the Jobs channel and no alarm left.
        Server.endSessions();
        run(alarms().get(0).operation);
        assertEquals("Jobs", PushMessageTest.notification("Scheduled job failed").getChannelId());
        assertTrue(alarms().isEmpty());

        // startPendingJobs schedules the waiting job again, and its intent must keep the serverKey
        // and user it had.
        Job.Companion.startPendingJobs();
        Intent restored = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(7L, restored.getLongExtra("serverKey", -1));
        assertEquals("alice@acme.example", restored.getStringExtra("user"));
    }

    @Test
    public void crashIsLoggedBeforeItIsHandedOn() throws Exception {
        List<String> loggedFirst = new ArrayList<>();
        // The handler in place before the test is kept and put back in finally, so later tests are
        // not affected by the replacement.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // The replacement takes a snapshot of the error logs at the moment it is called, so the
        // test sees whether the crash entry was written before ExceptionHandler handed the crash
        // on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> loggedFirst.add(String.valueOf(logs())));
        try {
            new ExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        assertTrue(loggedFirst.get(0).contains("Uncaught Exception Handler"));
    }

    private static String logs() {
        List<CenterLog> found = new ArrayList<>();
        // The returned text holds only what the callback added by the time getLogs returns;
        // nothing is added on error.
        LogManager.getLogManager().getLogs("alice@acme.example", null, null, "error", new ICallback<ArrayList<CenterLog>>() {
            public void onSuccess(ArrayList<CenterLog> logs) {
                found.addAll(logs);
            }

            public void onError(Exception error) {
            }
        });
        StringBuilder text = new StringBuilder();
        for (CenterLog log : found) {
            text.append(log.getJson()).append('\n');
        }
        return text.toString();
    }

    /** The office asks by push for alice's error logs, with the dates and interval given. */
    private static void uploadLogs(String when) throws Exception {
        // when is spliced between the user field and logLevel, so it must end with a comma; each
        // test passes only the fields it needs.
        PushMessageTest.push(Collections.singletonMap("internal_action", "{\"internal_action_name\":\"upload_logs\",\"internal_action_data\":"
                + "{\"internal_Action_Data_Logs_Activation\":{\"user\":\"alice@acme.example\"," + when + "\"logLevel\":\"error\",\"active\":true}}}"));
    }

    private static String utc(long time) {
        // No milliseconds and no zone suffix; the UTC zone keeps the string independent of the
        // zone of the machine running the test.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The alarms of the logs job, the earliest first. */
    private static List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        // Alarms whose intent action is not "UploadLogs" belong to other parts of the app and are
        // dropped.
        alarms.removeIf(alarm -> !"UploadLogs".equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
        // Ascending trigger time: the earliest alarm is at index 0.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return alarms;
    }

    /** The alarm goes off: the service of its PendingIntent runs the intent, as the device starts it. */
    @SuppressWarnings("unchecked")
    private static void run(PendingIntent alarm) throws Exception {
        Intent intent = shadowOf(alarm).getSavedIntent();
        // The saved intent's component names the service class; an intent without a component
        // fails here.
        Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        // startCommand(0, 1): no flags and start id 1, as for the first start of the service.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Lets the work the service started finish before the caller asserts.
        AppDevice.waitIdle();
    }
}
