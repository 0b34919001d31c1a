/*
 * Tests analytics end to end. With the tenant's analytics id set on the test server, the test
 * signs in, opens the next activity, sends an event and times a metric. It then runs a sync and
 * reads what Mixpanel queued in its local database and what metrics the server received.
 */
package com.soldenix.clickmobile.marsupials;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.analytics.Metrics;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Analytics events go to the tenant's Mixpanel provider; metrics go to the server after a sync. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void tenantKeyAddsMixpanelWhichQueuesTheEventsAndMetricsGoAfterSync() throws Exception {
        Server.setTenant("analyticsId", "0123456789abcdef0123456789abcdef");
        device.signIn("alice@acme.example", "Alice#2024");
        // Opens the activity that the sign-in asked to start, so the event and metric come from
        // the signed-in app.
        device.next();
        Analytics.INSTANCE.send("Test Event", "", new Bundle());
        int metric = Metrics.getInstance().start("Test", "Test Metric");
        Metrics.getInstance().stop(metric);
        // The outcome is ignored; waitIdle below runs the main looper until the sync's work
        // settles.
        Sync.getInstance().runSync(new ICallback<Object>() {
            public void onSuccess(Object result) {
            }

            public void onError(Exception error) {
            }
        });
        AppDevice.waitIdle();
        String queued = queuedForMixpanel();
        assertTrue(queued.contains("\"event\":\"Test Event\""));
        assertTrue(Server.metrics().stream().anyMatch(m -> String.valueOf(m).contains("Test Metric")));
    }

    /** The events that the Mixpanel library queued for its collector (its database "mixpanel"). */
    private static String queuedForMixpanel() throws InterruptedException {
        // Polls up to 50 times, 200 ms apart (about 10 s), for the database file. If it never
        // appears, openDatabase throws and the test fails with an error.
        for (int i = 0; i < 50 && !RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").exists(); i++) {
            Thread.sleep(200);
        }
        StringBuilder events = new StringBuilder();
        // Try-with-resources closes the cursor and the database. Each row's data is concatenated,
        // so the assertion searches all queued events at once.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath(),
                null, SQLiteDatabase.OPEN_READONLY); Cursor queued = db.rawQuery("SELECT data FROM events", null)) {
            while (queued.moveToNext()) {
                events.append(queued.getString(0));
            }
        }
        return events.toString();
    }
}
