/*
 * Exercises the local store and its sync. signInAndSync signs in and runs a first full sync, and
 * then each test changes the server through Server or the store through the helpers and checks
 * both sides. local and stored query through DataGateway and return what the callback left in a
 * one-element array, so they rely on the callback running before the call returns. save starts an
 * update and waits until Sync reports a newer last run time and no running sync. pendingUpdates
 * returns -1 when its callback never ran.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Events.SyncToServerFailed;
import com.soldenix.clickmobile.marsupials.Logs.CenterLog;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneHandler;
import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;
import com.soldenix.clickmobile.stubs.server.Server;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local store and its sync with the server stand-in: the first sync, deltas, uploads, and what follows a sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class SyncTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void firstSyncBringsTheSettingsTheSchemaAndTheObjects() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");

        // alice's tasks; bob's (606) stay on the server.
        assertEquals(5, local("Task", "Key IN (601, 602, 603, 604, 611)").size());
        assertTrue(local("Task", "Key = 606").isEmpty());
        // A null filter returns the whole Part collection.
        assertEquals(30, local("Part", null).size());
        // Customer 404 is not in alice's district: the task that names it brings it (ILC).
        assertEquals(1, local("Customer", "Key = 404").size());
        assertFalse(Server.metrics().isEmpty());
    }

    @Test
    public void aPeriodicSyncBringsTheOfficesChangesAndDeletions() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        Server.setProperty("Task", 602, "CallID", "T-1002B");
        Server.deleteObject("Task", 604);

        // syncManager runs the periodic sync, which should bring the changed CallID and remove the
        // deleted task locally.
        AppDevice.syncManager();

        assertEquals("T-1002B", local("Task", "Key = 602").get(0).GetPropertyValue("CallID"));
        assertTrue(local("Task", "Key = 604").isEmpty());
    }

    @Test
    public void aLocalEditGoesUpAndNothingIsLeftPending() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        DAOObject task = local("Task", "Key = 601").get(0);
        // The change stays local until save uploads it. Afterwards the server holds 5 and no
        // update is pending.
        task.SetPropertyValue("Priority", 5);

        save(task);

        assertEquals(5, ((Number) Server.object("Task", 601).get("Priority")).intValue());
        assertEquals(0, pendingUpdates());
    }

    @Test
    public void aNewObjectTakesTheServersKeyInTheStore() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // A new object has a negative temporary key before saving. After the sync the store holds
        // it under the positive key the server gave, and no row is left under the temporary key.
        DAOObject customer = DAOObject.create("Customer", "MobileKey");
        customer.SetPropertyValue("Name", "Oak Bistro");
        // In alice's district, so it stays in her list.
        customer.SetPropertyValue("District", 11);
        int tempKey = customer.getKey();
        assertTrue(tempKey < 0);

        save(customer);

        DAOArray stored = local("Customer", "Name = 'Oak Bistro'");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getKey() > 0);
        assertEquals("Oak Bistro", Server.object("Customer", stored.get(0).getKey()).get("Name"));
        assertTrue(local("Customer", "Key = " + tempKey).isEmpty());
    }

    @Test
    public void anUploadTheServerRefusesRaisesSyncToServerFailedAndIsDropped() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        List<Intent> failures = new ArrayList<>();
        // A receiver registered through Events for SYNC_TO_SERVER_FAILED captures the failure
        // broadcast. The task is deleted on the server first, so the upload of its change is
        // refused.
        Events.getInstance().register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, EventsActions.SYNC_TO_SERVER_FAILED);
        Server.deleteObject("Task", 602);
        DAOObject task = local("Task", "Key = 602").get(0);
        task.SetPropertyValue("Priority", 1);

        save(task);

        assertFalse(failures.isEmpty());
        SyncToServerFailed failed = new SyncToServerFailed();
        // fromIntent rebuilds the event from the captured intent, and its first object is the task
        // whose upload failed. A pending count of zero shows the refused update was dropped.
        failed.fromIntent(failures.get(0));
        assertEquals(602, failed.getDaoObjects().get(0).getKey());
        assertEquals(0, pendingUpdates());
    }

    @Test
    public void acknowledgmentMovesOpenTasksToAssignedOnTheServer() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // The tenant acknowledges from Open (201) to Assigned (202): task 603 was Open.
        AppDevice.waitFor(() -> ((Number) local("Task", "Key = 603").get(0).GetPropertyValue("Status")).intValue() == 202);

        AppDevice.syncManager();

        assertEquals(202L, ((Map<?, ?>) Server.object("Task", 603).get("Status")).get("Key"));
    }

    @Test
    public void logsDraftsAndTheEngineersTimeZoneAreKept() throws Exception {
        device.signInAndSync("alice@acme.example", "Alice#2024");
        // Writes an error log with a stack trace, and waitIdle lets the write finish. getLogs then
        // queries the user's logs from time 0 to one minute ahead.
        LogManager.getLogManager().WriteLog("SyncTest", LogManager.LogLevel.error, "disk full", new IllegalStateException("disk full").getStackTrace());
        AppDevice.waitIdle();
        List<CenterLog> logs = new ArrayList<>();
        LogManager.getLogManager().getLogs("alice@acme.example", new Date(0), new Date(System.currentTimeMillis() + 60000), null, new ICallback<ArrayList<CenterLog>>() {
            public void onSuccess(ArrayList<CenterLog> result) {
                logs.addAll(result);
            }

            public void onError(Exception e) {
            }
        });
        assertTrue(logs.stream().anyMatch(log -> log.getJson().toString().contains("disk full") && log.getJson().toString().contains("SyncTest")));

        Thread worker = new Thread(() -> {
            try {
                // saveDraft is called off the main thread. The checked exceptions from it and from
                // JSONObject.put are wrapped because a Runnable cannot throw them. The draft is
                // then read back from the USER database.
                DraftsManager.getInstance().saveDraft("form", "Task602", 602, new JSONObject().put("Priority", 4));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        worker.join();
        assertEquals(1, new DAL(DAL.DBType.USER).getDrafts().size());

        // The engineer's zone comes from the Setting, Engineer, district and TimeZones calls.
        Object[] synced = {null};
        // sync is a Kotlin suspend function called from Java with a Continuation, and its direct
        // return value goes into synced[0]. resumeWith discards any later result, so the TRUE
        // assertion needs sync to finish without suspending.
        Thread timeZone = new Thread(() -> synced[0] = new EngineerTimeZoneHandler().sync(new Continuation<Boolean>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
            }
        }));
        timeZone.start();
        AppDevice.waitFor(() -> !timeZone.isAlive());
        assertEquals(Boolean.TRUE, synced[0]);
        // A new handler reads the zone the sync stored.
        assertEquals("GMT Standard Time", new EngineerTimeZoneHandler().getEngineerTimeZone().getName());
    }

    /** The objects of a collection in the local store, with a filter or all. */
    static DAOArray local(String collection, String filter) {
        QueryObject query = new QueryObject();
        try {
            // The query setters declare checked exceptions, which are rethrown unchecked.
            query.set_ObjectType(collection);
            if (filter != null) {
                ArrayList<String> filters = new ArrayList<>();
                filters.add(filter);
                query.set_filterList(filters);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // result starts as an empty DAOArray, so if the callback never runs the caller gets an
        // empty list rather than null. onError rethrows the failure.
        DAOArray[] result = {new DAOArray()};
        DataGateway.getInstance().getBussinessObjectList(query, new ICallback<DAOArray>() {
            public void onSuccess(DAOArray objects) {
                result[0] = objects;
            }

            public void onError(Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result[0];
    }

    /** The object as the app stores it; null when it has none. */
    static DAOObject stored(String collection, int key) {
        QueryObject query = new QueryObject();
        try {
            query.set_ObjectType(collection);
            query.set_ObjectKey(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // found starts null and onError is empty, so both a missing object and a failed query
        // return null.
        DAOObject[] found = new DAOObject[1];
        DataGateway.getInstance().getBussinessObject(query, new ICallback<DAOObject>() {
            public void onSuccess(DAOObject result) {
                found[0] = result;
            }

            public void onError(Exception error) {
            }
        });
        return found[0];
    }

    /** Saves an object as the screens do; the save starts a sync of its collection, which is waited for. */
    static void save(DAOObject object) throws Exception {
        // The last run time before the save is the baseline. The wait ends only once a sync has
        // run after it and none is running.
        long before = Sync.getInstance().getLastRunSyncTime();
        DataGateway.getInstance().updateBussinessObject(object, new ICallback<DAOObject>() {
            public void onSuccess(DAOObject saved) {
            }

            public void onError(Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AppDevice.waitFor(() -> Sync.getInstance().getLastRunSyncTime() != before && !Sync.getInstance().getSyncState().isRunning());
    }

    static int pendingUpdates() {
        // -1 remains if the callback does not run, which keeps that case apart from zero pending
        // updates.
        int[] count = {-1};
        Sync.getInstance().getPendingUpdates(new ICallback<Integer>() {
            public void onSuccess(Integer n) {
                count[0] = n;
            }

            public void onError(Exception e) {
            }
        });
        return count[0];
    }
}
