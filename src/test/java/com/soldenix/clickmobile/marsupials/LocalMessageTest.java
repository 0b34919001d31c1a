/*
 * Tests local messages with alice signed in on the main screen. A FillFormMsg from fillForm is
 * sent through LocalPush and must show both as an in-app banner and as a notification on the
 * "local" channel. Its second action opens a FormFragment that carries the message's status.
 * Saving and restoring keep the status fields, and removeMessage deletes the stored message only
 * for its own number. The last test starts NotificationProgressService with a message dated 20
 * seconds back and reads the progress as the main looper's clock moves on;
 * PushMessageTest.notification finds a posted notification by title, or gives null.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.Notification;
import android.content.Intent;

import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState;
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush;
import com.soldenix.clickmobile.marsupials.Notifications.NotificationProgressService;
import com.soldenix.clickmobile.marsupials.Notifications.messages.ExampleLocalMessage;
import com.soldenix.clickmobile.marsupials.Notifications.messages.location_based.FillFormMsg;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local messages: the tray, the main screen's in-app banner, their actions and their stored state. */
@RunWith(RobolectricTestRunner.class)
public class LocalMessageTest {

    private static final String TITLE = "Fill in the form for T-1002";

    @Rule
    public final AppDevice device = new AppDevice();

    @Before
    public void signedIn() throws Exception {
        device.signIn("alice@acme.example", "Alice#2024");
        device.next();
    }

    @Test
    public void fillFormMessageShowsAsBannerAndInTheTrayAndItsActionOpensTheForm() throws Exception {
        LocalPush.INSTANCE.sendNotification(fillForm(), false);
        AppDevice.waitIdle();
        assertTrue(device.showsText(TITLE));
        Notification shown = PushMessageTest.notification(TITLE);
        assertEquals("local", shown.getChannelId());
        // The form action is the second one in the notification.
        assertEquals("Go to form", String.valueOf(shown.actions[1].title));

        // Sends the action's intent as a tap would; afterwards both the banner and the tray entry
        // must be gone.
        shown.actions[1].actionIntent.send();
        AppDevice.waitIdle();
        assertFalse(device.showsText(TITLE));
        assertNull(PushMessageTest.notification(TITLE));
        ClickMobile form = (ClickMobile) device.next();
        FormFragment shownForm = (FormFragment) form.getSupportFragmentManager().findFragmentById(R.id.activityContent);
        assertTrue(device.showsText("T-1002"));
        // The status 203 passed to init reaches the form as the Status entry of its extraData
        // bundle.
        assertEquals(203, shownForm.getArguments().getBundle("extraData").getInt("Status"));
    }

    @Test
    public void storedMessageKeepsItsStatusAndGoesOnlyWithItsOwnNotification() throws Exception {
        FillFormMsg restored = new FillFormMsg();
        // A round trip through saveState and restoreState: "sk" must still hold 203 and "spn" the
        // property name.
        restored.restoreState(fillForm().saveState());
        assertEquals(203, restored.saveState().getData().getLong("sk"));
        assertEquals("Status", restored.saveState().getData().getString("spn"));

        LocalPush.INSTANCE.sendNotification(fillForm(), false);
        AppDevice.waitIdle();
        // 10000 is not this message's number, so the stored row stays; 1002 removes it.
        LocalPush.INSTANCE.removeMessage(10000);
        AppDevice.waitIdle();
        // Stored local messages are read from the user database.
        assertEquals(1, new DAL(DAL.DBType.USER).getLocalMessages().size());
        LocalPush.INSTANCE.removeMessage(1002);
        AppDevice.waitIdle();
        assertEquals(0, new DAL(DAL.DBType.USER).getLocalMessages().size());
    }

    @Test
    public void countdownBarFillsAsTheTimeLimitRunsOut() throws Exception {
        // A message shown 20 s ago: half of its 40 s are gone.
        LocalMessageState state = new ExampleLocalMessage().saveState();
        // Backdating creation by 20 s: progress must read 20 now and at least 29 after 10 more
        // seconds, leaving room for one tick of lag.
        state.getData().put("LocalMessage_created_at", System.currentTimeMillis() - 20_000);
        Intent start = new Intent().putExtra(NotificationProgressService.EXTRA_MSG, state);
        Robolectric.buildService(NotificationProgressService.class, start).create().startCommand(0, 1);
        assertEquals(20, progress());
        // Runs the main looper's delayed work for 10 s of simulated time, which is what advances
        // the bar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(progress() >= 29);
    }

    private static int progress() {
        return PushMessageTest.notification("This is the example in app notification title").extras.getInt(Notification.EXTRA_PROGRESS);
    }

    /**
     * The message used by the first two tests; 203 is its status and "Status" that status's
     * property name, as the saved "sk" and "spn" show.
     */
    private static FillFormMsg fillForm() {
        FillFormMsg message = new FillFormMsg();
        message.init("T-1002", "Task", 602, 203, "Status");
        return message;
    }
}
