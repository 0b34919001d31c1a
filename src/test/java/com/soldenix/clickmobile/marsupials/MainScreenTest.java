/*
 * Drives the signed-in activity under Robolectric. Each test signs in and syncs through the
 * AppDevice rule, then reads the fragment in the activity's content container to see which screen
 * is shown. Navigation goes through openModule, which clicks a row of the home list and waits for
 * the list screen. Later steps find views by their text and wait on background work with waitIdle
 * or waitFor. Effects are checked where they land: started intents on the application shadow,
 * records on Server, and rows in the local store through SyncTest.local.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.HomeFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickStatusBottomSheet;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SingleCollectionFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TaskListFragment;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogSureDelete;
import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after sign-in, its modules and the lists they open, and the intents that open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseInstanceId.class)
public class MainScreenTest {

    /**
     * As a JUnit rule on an instance field, a new device is built for each test method.
     */
    @Rule
    public final AppDevice device = new AppDevice();

    /**
     * Reassigned after sign-in and after a recreate. shown() and rowOf() read from whichever
     * instance it holds, so a stale reference would point them at a destroyed activity.
     */
    private ClickMobile main;

    @Test
    public void theMainScreenListsTheVisibleModules() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");

        // The cast assumes sign-in leaves the home fragment in the content container; any other
        // screen fails here with a ClassCastException.
        HomeFragment home = (HomeFragment) shown();
        List<String> modules = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows not yet laid out still count.
        // Each item is a Settings whose display name is the module title.
        for (int i = 0; i < home.getListAdapter().getCount(); i++) {
            modules.add(((Settings) home.getListAdapter().getItem(i)).getPropertyDisplayName());
        }
        // List equality checks order too, so the module order is part of what is expected.
        assertEquals(List.of("Tasks", "Customers", "Assets"), modules);
    }

    @Test
    public void theTaskListShowsTodaysTasksAndTheirQuickActions() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        // Position 0 is Tasks, in the order the first test asserts.
        openModule(0);
        assertTrue(shown() instanceof TaskListFragment);
        assertTrue(device.showsText("T-1001 Northwind Bakery"));
        // Tomorrow's task and yesterday's are outside today's day filter.
        assertFalse(device.showsText("T-1010 Northwind Bakery"));
        assertFalse(device.showsText("T-0998 Northwind Bakery"));

        // The device's phone app takes tel: numbers to dial.
        ComponentName phone = new ComponentName("com.android.dialer", "com.android.dialer.Phone");
        // Registers a dialer activity for ACTION_DIAL with the default category and the tel
        // scheme, so an implicit dial intent resolves through Robolectric's package manager.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(phone);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(phone, dial);

        main.findViewById(R.id.moreActions).performClick();
        AppDevice.waitIdle();
        // The quick actions open as a dialog, and its decor view is searched for the Call label.
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Call");

        // Robolectric records started activities instead of launching them, so the next recorded
        // one must be the dial intent carrying the task's number.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+442079460101", call.getDataString());
    }

    @Test
    public void aQuickStatusChangeOffersTheAllowedStatusesAndReachesTheServer() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        openModule(0);

        main.findViewById(R.id.goStatus).performClick();
        AppDevice.waitIdle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // T-1001 is Assigned, which may go on to En Route or Cancelled only.
        assertTrue(AppDevice.shownText(sheet, "Cancelled") != null);
        assertNull(AppDevice.shownText(sheet, "Completed"));
        AppDevice.tapText(sheet, "En Route");
        // It goes up with the sync that the save starts, or with the next one if a sync was running.
        AppDevice.waitFor(() -> ((Number) SyncTest.local("Task", "Key = 601").get(0).GetPropertyValue("Status")).intValue() == 203);
        // pendingUpdates counts local changes not yet sent. A positive count means the save landed
        // behind a running sync, so one more sync run is forced before the server is read.
        if (SyncTest.pendingUpdates() > 0) {
            AppDevice.syncManager();
        }
        // The server holds Status as a reference map. Its Key 203 is the key the flow JSON in
        // SyncRulesTest gives En Route.
        assertEquals(203L, ((Map<?, ?>) Server.object("Task", 601).get("Status")).get("Key"));

        // The system recreates the screen under an open sheet (a rotation): the sheet, whose
        // statuses and listener are not kept, goes.
        main.findViewById(R.id.goStatus).performClick();
        AppDevice.waitIdle();
        // The sheet is a fragment that may sit in a child manager, hence the recursive search.
        assertTrue(shows(QuickStatusBottomSheet.class, main.getSupportFragmentManager()));
        // recreate destroys the activity and builds a new one, which is why main is re-read from
        // the controller before the next check.
        device.controller.recreate();
        AppDevice.waitIdle();
        main = (ClickMobile) device.controller.get();
        assertFalse(shows(QuickStatusBottomSheet.class, main.getSupportFragmentManager()));
    }

    /**
     * Depth-first search of the fragment tree. It returns true when this manager or any child
     * manager below it holds a fragment of the given type, and false for an empty manager.
     */
    private static boolean shows(Class<?> type, FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) || shows(type, fragment.getChildFragmentManager())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aBusinessViewDeletesTheSelectedObjectsAndOpensItsForms() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        openModule(1);
        assertTrue(shown() instanceof SingleCollectionFragment);

        // A long press starts selection mode, which puts the delete icon in the menu.
        rowOf("Maple Gym").performLongClick();
        AppDevice.waitIdle();
        main.findViewById(R.id.delete_icon_menu).performClick();
        AppDevice.waitIdle();
        // Deletion asks first: the latest dialog must be the confirm dialog before its Delete
        // button is tapped.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSureDelete);
        AppDevice.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        // Deletion runs asynchronously, so the test waits until the server no longer has customer
        // 406 before checking the row has left the list.
        AppDevice.waitFor(() -> Server.object("Customer", 406) == null);
        assertFalse(device.showsText("Maple Gym"));

        // A plain tap on a row opens its form, which receives the object's key as the ObjectKey
        // argument.
        rowOf("Harbour Dental").performClick();
        AppDevice.waitFor(() -> shown() instanceof FormFragment);
        assertEquals(402, shown().getArguments().getInt("ObjectKey"));
    }

    @Test
    public void aPushOpensItsObjectAndADeepLinkItsList() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");

        // The intent targets the activity with the sync-push action. SyncNotificationData writes
        // its type, key and other fields into the extras as a push message would.
        Intent push = new Intent(main, ClickMobile.class).setAction(FcmMessagingService.ACTION_HANDLE_SYNC_PUSH);
        new FcmMessagingService.SyncNotificationData("Task", 602, 2, false, "alice@acme.example").addExtras(push);
        // newIntent delivers to the running activity rather than creating another one.
        device.controller.newIntent(push);
        AppDevice.waitFor(() -> shown() instanceof FormFragment);
        assertEquals(602, shown().getArguments().getInt("ObjectKey"));

        // A custom-scheme view intent names a collection in its query. The activity opens that
        // collection's list with the name as its ObjectName argument.
        device.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sfmobilenative://open?collection=Customer")));
        AppDevice.waitFor(() -> shown() instanceof SingleCollectionFragment);
        assertEquals("Customer", shown().getArguments().getString("ObjectName"));
    }

    @Test
    public void theDayFilterFollowsTheDayPickedInTheCalendar() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        openModule(0);

        // Uses the default zone and the current time. Adding one day rolls over month ends, so the
        // 31st becomes the 1st of the next month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The calendar strip lives in the toolbar extension, and the tap goes to a view showing
        // tomorrow's day number.
        AppDevice.tapText(main.findViewById(R.id.toolBarExtension), String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));

        // The list reloads asynchronously after the pick, so the test waits for tomorrow's task
        // before checking that today's is gone.
        AppDevice.waitFor(() -> device.showsText("T-1010 Northwind Bakery"));
        assertFalse(device.showsText("T-1001 Northwind Bakery"));
    }

    @Test
    public void theSearchFindsTasksByTheirOwnText() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        openModule(0);

        // The search is started only once no sync is running.
        AppDevice.waitFor(() -> !Sync.getInstance().getSyncState().isRunning());
        main.findViewById(R.id.search).performClick();
        AppDevice.waitIdle();
        ((EditText) main.findViewById(androidx.appcompat.R.id.search_src_text)).setText("heating");

        // Results go to a separate search adapter of the same list fragment. It is polled for null
        // before its count is read.
        SingleCollectionFragment list = (SingleCollectionFragment) shown();
        AppDevice.waitFor(() -> list.getSearchAdapter() != null && list.getSearchAdapter().getItemCount() == 1);
        // Only task 603 has the query word in its own text.
        assertEquals(603, list.getSearchAdapter().getItem(0).getKey());
    }

    /**
     * The fragment in the main content container, or null when none has been added.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.activityContent);
    }

    /** Taps a module of the main screen and waits for its list's rows. */
    private void openModule(int position) throws Exception {
        // Clicks through performItemClick with the row's view, passing the position as the id as
        // well.
        ListView modules = ((HomeFragment) shown()).getListView();
        modules.performItemClick(modules.getChildAt(position), position, position);
        // Returns only once the container holds a list fragment and a goValueTitle view exists in
        // the activity.
        AppDevice.waitFor(() -> shown() instanceof SingleCollectionFragment && main.findViewById(R.id.goValueTitle) != null);
    }

    /** The list row that shows the text. */
    private View rowOf(String text) {
        // Walks up from the text's view to the first clickable ancestor, which is the row. If no
        // ancestor is clickable, the walk reaches a parent that is not a View and the cast fails.
        View view = AppDevice.shownText(main.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
