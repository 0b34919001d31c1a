/*
 * Drives FCM push messages through FcmMessagingService after a sign-in that runs before each test,
 * then checks the local store, the notification tray and where a tapped notification leads. Each
 * test changes an object with Server.setProperty, builds a payload with sync and hands it to push.
 * push runs onMessageReceived on its own thread and waits for the app to go idle. notification
 * then finds the result by its title. The server change comes before the push because the
 * assertions expect the fetch that the push starts to see it.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages that FCM delivers to FcmMessagingService while alice is signed in. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public final AppDevice device = new AppDevice();
    private ClickMobile main;

    @Before
    public void signedIn() throws Exception {
        device.signIn("alice@acme.example", "Alice#2024");
        // device.next() returns the activity started after sign-in. The cast expects the main
        // screen, and the field is later used to look up the shown fragment.
        main = (ClickMobile) device.next();
    }

    @Test
    public void changedObjectIsFetchedAndItsNotificationOpensItsForm() throws Exception {
        Server.setProperty("Task", 602, "Priority", "5");
        // Revision 2 for the signed-in user and not deleted, so the push is expected to fetch task
        // 602 and show a notification with the given title.
        push(sync(602, 2, false, "alice@acme.example", "T-1002 changed"));
        assertEquals(5, ((Number) SyncTest.stored("Task", 602).GetPropertyValue("Priority")).intValue());
        Notification shown = notification("T-1002 changed");
        assertEquals("Sync", shown.getChannelId());

        // The intent saved behind the notification's PendingIntent carries the revision.
        // Delivering it through newIntent and waiting idle should replace the content with a
        // FormFragment.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra(FcmMessagingService.KEY_REVISION, -1));
        device.controller.newIntent(tap);
        AppDevice.waitIdle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activityContent) instanceof FormFragment);
    }

    @Test
    public void onlyANewerRevisionForTheUserInTheWindowNotifies() throws Exception {
        Server.setProperty("Task", 603, "Priority", "4");
        // Revision 1 is not newer than what the store holds, so nothing is fetched and nothing is
        // shown. The stored Priority stays 1 rather than the server's 4.
        push(sync(603, 1, false, "alice@acme.example", "not newer"));
        // A push addressed to another user is ignored even with a higher revision.
        push(sync(603, 9, false, "bob@acme.example", "bob's"));
        assertEquals(1, ((Number) SyncTest.stored("Task", 603).GetPropertyValue("Priority")).intValue());
        assertNull(notification("not newer"));
        assertNull(notification("bob's"));

        // The start moves ten days out. The fetch still stores the new start, but the task now
        // falls outside the window, so no notification appears.
        Server.setProperty("Task", 601, "AssignmentStart", "+10d 08:30");
        push(sync(601, 2, false, "alice@acme.example", "moved away"));
        // The cast selects String.valueOf(Object) over the char[] overload for the generic
        // property value.
        assertTrue(String.valueOf((Object) SyncTest.stored("Task", 601).GetPropertyValue("AssignmentStart")).contains("T08:30"));
        assertNull(notification("moved away"));

        // A deleted push removes the task from the store and still notifies. The notification's
        // intent carries KEY_DELETED set to true.
        push(sync(604, 2, true, "alice@acme.example", "T-1004 deleted"));
        assertNull(SyncTest.stored("Task", 604));
        assertTrue(shadowOf(notification("T-1004 deleted").contentIntent).getSavedIntent().getBooleanExtra(FcmMessagingService.KEY_DELETED, false));

        // With the network off the push still notifies, but the stored Priority keeps its earlier
        // value because the fetch cannot reach the server.
        AppDevice.network(false);
        Object before = SyncTest.stored("Task", 605).GetPropertyValue("Priority");
        Server.setProperty("Task", 605, "Priority", "1");
        push(sync(605, 9, false, "alice@acme.example", "seen offline"));
        assertTrue(notification("seen offline") != null);
        assertEquals(before, SyncTest.stored("Task", 605).GetPropertyValue("Priority"));
    }

    /**
     * Builds the data map of a push. get_and_sync holds a JSON object with key, revision,
     * object_type and deleted, user names the recipient, and display holds the notification's
     * title and content. The title is inserted into the JSON unescaped, so it must contain no
     * double quote or backslash.
     */
    private static Map<String, String> sync(int key, int revision, boolean deleted, String user, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("get_and_sync", "{\"key\":" + key + ",\"revision\":" + revision + ",\"object_type\":\"Task\",\"deleted\":" + deleted + "}");
        data.put("user", user);
        data.put("display", "{\"title\":\"" + title + "\",\"content\":\"from the office\"}");
        return data;
    }

    /** FCM delivers the push to the app's messaging service, on a thread of its own. */
    static void push(Map<String, String> data) throws Exception {
        // Robolectric builds and creates a new service instance for each push.
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        // The message is handled on a separate thread. join waits for onMessageReceived to return,
        // and waitIdle then lets the work it posted finish before the assertions.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("device").setData(data).build()));
        fcm.start();
        fcm.join();
        AppDevice.waitIdle();
    }

    /** The notification in the tray with that title; null when there is none. */
    static Notification notification(String title) {
        // Reads every notification posted to the shadowed NotificationManager and returns the
        // first whose EXTRA_TITLE equals the title. String.valueOf turns a missing title into the
        // text "null".
        NotificationManager tray = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(tray).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }
}
