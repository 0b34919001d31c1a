/*
 * Opens object forms through the UI singleton, reads and edits their property views, saves through
 * the options menu, and checks fields, dialogs, menus and the server's objects. Fields are found
 * by content description in the current fragment, and text fields as the first EditText inside a
 * field's view. Each edit or save waits for the app to go idle. After each test the activity is
 * paused, stopped and destroyed so views that load in the background finish first.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.UI.BooleanView;
import com.soldenix.clickmobile.marsupials.UI.DateView;
import com.soldenix.clickmobile.marsupials.UI.DoubleView;
import com.soldenix.clickmobile.marsupials.UI.DurationView;
import com.soldenix.clickmobile.marsupials.UI.FKView;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ActivityForm;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SingleSelectionFragment;
import com.soldenix.clickmobile.marsupials.UI.IPropertyView;
import com.soldenix.clickmobile.marsupials.UI.LabelView;
import com.soldenix.clickmobile.marsupials.UI.LargeDictionaryView;
import com.soldenix.clickmobile.marsupials.UI.LinkLabelView;
import com.soldenix.clickmobile.marsupials.UI.LongView;
import com.soldenix.clickmobile.marsupials.UI.MultiValueView;
import com.soldenix.clickmobile.marsupials.UI.MultilineView;
import com.soldenix.clickmobile.marsupials.UI.OneToOneView;
import com.soldenix.clickmobile.marsupials.UI.SignatureView;
import com.soldenix.clickmobile.marsupials.UI.SingleLineView;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogDiscardChanges;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogFormValidationError;
import com.soldenix.clickmobile.stubs.server.Server;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The object form, opened as the lists open it, as alice edits and saves her objects. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    @Rule
    public final AppDevice device = new AppDevice();
    private ClickMobile main;

    @Before
    public void signedInAndSynced() throws Exception {
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
    }

    @Test
    public void opensEachFieldAsTheViewOfItsTypeInIndexOrder() throws Exception {
        FormFragment form = open("Task", 602, false);
        List<String> order = new ArrayList<>();
        // collectFields gathers property names in view-tree order, which is the order the form
        // lays its fields out.
        collectFields(form.requireView(), order);
        assertEquals("CallID", order.get(0));
        assertEquals("Status", order.get(1));
        assertEquals("Signature", order.get(order.size() - 1));
        // The two arrays pair up by position: each name must be shown by the view class at the
        // same index, and the label and link rows are named by their text.
        Class<?>[] expected = {SingleLineView.class, FKView.class, OneToOneView.class, DateView.class, DurationView.class,
                LongView.class, BooleanView.class, MultilineView.class, LabelView.class, LinkLabelView.class, DoubleView.class,
                LargeDictionaryView.class, SignatureView.class};
        String[] names = {"CallID", "Status", "Customer", "AssignmentStart", "Duration", "Priority", "Critical",
                "Description", "Wear protective gear on site.", "Safety instructions", "EstimatedCost", "Part", "Signature"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], expected[i], field(names[i]).getClass());
        }
        assertEquals("T-1002", text("CallID"));
        // CallID is filled in but not editable.
        assertFalse(field("CallID").isEnabled());
        // A multiline field keeps to its number of rows.
        assertEquals(4, ((MultilineView) field("Description")).getTextField().getMaxLines());
        // The status lists itself and the statuses it may change to.
        assertEquals(List.of("Assigned", "En Route", "On Site", "Cancelled"), statuses((FKView) field("Status")));
    }

    @Test
    public void rulesFollowTheValuesAndTheLimits() throws Exception {
        open("Task", 602, false);
        assertFalse(field("CriticalReason").isShown());
        ((BooleanView) field("Critical")).getSwitch().performClick();
        assertTrue(field("CriticalReason").isShown());
        // 9 lies outside 1..5, so the field reports an invalid value and shows the range message.
        type("Priority", "9");
        assertFalse(((LongView) field("Priority")).hasValidValue());
        assertTrue(device.showsText("Value must be between 1 and 5"));
    }

    @Test
    public void aReadOnlyFormHasNoSave() throws Exception {
        open("Task", 602, true);
        assertFalse(field("ContactName").isEnabled());
        assertFalse(field("Critical").isEnabled());
        // A read-only form has no options items, so it offers no save.
        assertEquals(0, menuSize());
    }

    @Test
    public void aMissingMandatoryValueBlocksTheSaveAndAValidSaveReachesTheServer() throws Exception {
        open("Task", 602, false);
        // Clearing the mandatory ContactName makes save open the validation error dialog, and the
        // server's value stays as it was.
        type("ContactName", "");
        save();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogFormValidationError);
        assertTrue(device.showsText("Contact is required"));
        assertFalse("".equals(Server.object("Task", 602).get("ContactName")));
        // The dialog is dismissed before the retry.
        ShadowDialog.getLatestDialog().dismiss();

        type("ContactName", "Jane Roe");
        type("Notes", "Call first.");
        save();
        AppDevice.waitFor(() -> "Jane Roe".equals(Server.object("Task", 602).get("ContactName")));
        assertEquals("Call first.", Server.object("Task", 602).get("Notes"));
        // A successful save leaves the form.
        assertFalse(UI.getInstance().getCurrentFragment(main.getSupportFragmentManager()) instanceof FormFragment);
    }

    @Test
    public void aFormValidatorRefusesTheFinishBeforeTheStart() throws Exception {
        open("Task", 602, false);
        DateView finish = (DateView) field("AssignmentFinish");
        // The finish is set to the start's value, then the time-picker callback runs as a picker
        // would, so the form validator sees a finish that is not after the start.
        finish.setValue(((DateView) field("AssignmentStart")).getValue());
        finish.onTimeSet(null, 0, 0);
        save();
        assertEquals("The finish must come after the start.",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aNewObjectGetsATemporaryKeyThenTheServersKey() throws Exception {
        // Collects the Asset key replacements announced by objKeyChanged broadcasts during the
        // save.
        List<com.soldenix.clickmobile.marsupials.Events.Replacement> replaced = new ArrayList<>();
        com.soldenix.clickmobile.marsupials.Events.Events.getInstance().register(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent event = new com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent();
                event.fromIntent(intent);
                replaced.addAll(event.getReplacements("Asset"));
            }
        }, "objKeyChanged");
        // Key -1 opens a form for a new Asset.
        open("Asset", -1, false);
        type("Name", "Spare boiler");
        save();
        AppDevice.waitFor(() -> Server.objects("Asset").stream().anyMatch(a -> "Spare boiler".equals(a.get("Name"))));
        int serverKey = Server.objects("Asset").stream().filter(a -> "Spare boiler".equals(a.get("Name")))
                .mapToInt(a -> ((Number) a.get("Key")).intValue()).findFirst().getAsInt();
        AppDevice.waitFor(() -> SyncTest.stored("Asset", serverKey) != null);
        assertEquals("Spare boiler", SyncTest.stored("Asset", serverKey).GetPropertyValue("Name"));
        // The first replacement maps the negative temporary key to the key the server gave.
        assertTrue(replaced.get(0).getFromKey() < 0);
        assertEquals(serverKey, replaced.get(0).getToKey());
    }

    @Test
    public void aPickedValueIsWrittenBackAndLeavingAsksToDiscardIt() throws Exception {
        open("Task", 602, false);
        ((OneToOneView) field("Customer")).getEditButton().performClick();
        AppDevice.waitIdle();
        assertTrue(current() instanceof SingleSelectionFragment);
        // The "none" row has no arrow: there is no item to open.
        View none = AppDevice.shownText(main.getWindow().getDecorView(), "None");
        // The none row has no right arrow because there is no object behind it to open.
        assertFalse(((View) none.getParent()).findViewById(R.id.right_arrow).isShown());
        AppDevice.tapText(main.getWindow().getDecorView(), "Maple Gym");
        AppDevice.waitFor(() -> current() instanceof FormFragment && device.showsText("Maple Gym"));

        // Back with an unsaved pick raises the discard dialog; its negative button leaves without
        // saving.
        main.onBackPressed();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertTrue(discard instanceof DialogDiscardChanges);
        ((DialogDiscardChanges) discard).onClick(discard, Dialog.BUTTON_NEGATIVE);
        AppDevice.waitIdle();
        assertFalse(current() instanceof FormFragment);
        // The server's task still points at customer 402, so the pick was discarded.
        assertEquals(402, ((Number) ((java.util.Map<?, ?>) Server.object("Task", 602).get("Customer")).get("Key")).intValue());
    }

    @Test
    public void aNewObjectFromTheSelectionScreenComesBackToIt() throws Exception {
        open("Task", 602, false);
        ((OneToOneView) field("Customer")).getEditButton().performClick();
        AppDevice.waitIdle();
        Fragment selection = current();
        // add_item on the selection screen opens a form for a new object; once it is saved, the
        // same selection fragment comes back holding OBJECT_NEW and the new object's negative
        // temporary key in its arguments.
        main.findViewById(R.id.add_item).performClick();
        AppDevice.waitIdle();
        type("Name", "Baker Street Deli");
        save();
        AppDevice.waitFor(() -> current() == selection);
        assertEquals(FormFragment.FormObjectSavedState.OBJECT_NEW, selection.requireArguments().getSerializable("ObjectState"));
        assertTrue(selection.requireArguments().getInt("savedObject") < 0);
    }

    @Test
    public void anActivityOfASubmittedTimeSheetOpensReadOnly() throws Exception {
        // Activity 901 belongs to a submitted time sheet, so its ActivityForm is read-only with no
        // menu, while a new activity (-1) is editable and has one item, its save.
        FormFragment form = open("Activity_SO", 901, false);
        assertTrue(form instanceof ActivityForm);
        assertFalse(field("Comment_SO").isEnabled());
        assertEquals(0, menuSize());

        open("Activity_SO", -1, false);
        assertTrue(field("Comment_SO").isEnabled());
        assertEquals(1, menuSize());
    }

    @Test
    public void aMultiValueFieldWithNoKeysShowsNoRows() throws Exception {
        open("Customer", 402, false);
        MultiValueView assets = (MultiValueView) field("Assets");
        assertTrue(device.showsText("Dental chair DC-5"));
        // An empty key array leaves the field with no rows, so the asset's name disappears.
        assets.setValue(new JSONArray());
        AppDevice.waitIdle();
        assertFalse(device.showsText("Dental chair DC-5"));
    }

    @Test
    public void theOldObjectViewStartsByItsArgumentsAndPicksTimes() throws Exception {
        android.os.Bundle args = new android.os.Bundle();
        args.putString(UI.ARG_OBJECT_NAME, "Customer");
        args.putInt(UI.ARG_OBJECT_KEY, 401);
        com.soldenix.clickmobile.marsupials.UI.Fragments.GOViewFragment view = new com.soldenix.clickmobile.marsupials.UI.Fragments.GOViewFragment();
        // The older view fragment takes the object's name and key from its arguments, here
        // customer 401.
        view.setArguments(args);
        main.getFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
        AppDevice.waitIdle();
        // The rows are bound again when the object arrives after the settings.
        ((android.widget.ArrayAdapter<?>) view.getListAdapter()).notifyDataSetChanged();
        AppDevice.waitIdle();
        TextView street = AppDevice.shownText(view.getListView(), "12 Baker Street");
        // The street's row holds this single text view.
        assertEquals(1, ((ViewGroup) street.getParent()).getChildCount());
        // Clicking the approval date row opens a DateControlFragment under the tag timePicker.
        AppDevice.described(view.getListView(), "PreferenceApprovalDate:4").performClick();
        AppDevice.waitIdle();
        assertTrue(main.getFragmentManager().findFragmentByTag("timePicker") instanceof
                com.soldenix.clickmobile.marsupials.UI.Fragments.DateControlFragment);
    }

    /** Views that load their values in the background (a drop-down's dictionary) go before the app signs out. */
    @org.junit.After
    public void closed() throws InterruptedException {
        AppDevice.waitIdle();
        // The controller's lifecycle ends the activity in order once everything pending has run.
        device.controller.pause().stop().destroy();
    }

    private FormFragment open(String collection, int key, boolean forceDisabled) throws Exception {
        // The fragment shown before is kept so the wait needs a different one; reopening while a
        // form is shown would otherwise pass at once.
        Fragment before = current();
        UI.getInstance().initFormScreen(main.getSupportFragmentManager(), collection, key, forceDisabled);
        // The field that marks the form as built: CallID for Task, Comment_SO for Activity_SO,
        // Name for any other collection.
        String first = collection.equals("Task") ? "CallID" : collection.equals("Activity_SO") ? "Comment_SO" : "Name";
        AppDevice.waitFor(() -> current() != before && current() instanceof FormFragment && field(first) != null);
        return (FormFragment) current();
    }

    private Fragment current() {
        return UI.getInstance().getCurrentFragment(main.getSupportFragmentManager());
    }

    private void save() throws InterruptedException {
        shadowOf(main).clickMenuItem(Menu.FIRST);
        AppDevice.waitIdle();
    }

    private int menuSize() {
        // The current fragment fills a fresh MenuBuilder, so its items are counted without the
        // action bar.
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        current().onCreateOptionsMenu(menu, main.getMenuInflater());
        return menu.size();
    }

    /** A form's field is the view that its property names (its text, for a label). */
    private View field(String name) {
        return current() == null || current().getView() == null ? null : AppDevice.described(current().getView(), name);
    }


    private static void collectFields(View view, List<String> names) {
        // Only property views that carry a content description are named, and the walk does not go
        // into a property view, so its inner views are never counted.
        if (view instanceof IPropertyView && view.getContentDescription() != null) {
            names.add(view.getContentDescription().toString());
        }
        for (int i = 0; view instanceof ViewGroup && !(view instanceof IPropertyView) && i < ((ViewGroup) view).getChildCount(); i++) {
            collectFields(((ViewGroup) view).getChildAt(i), names);
        }
    }

    private EditText editText(View view) {
        // Depth-first search for the first EditText inside a field; returns null when there is
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void type(String name, String text) throws InterruptedException {
        editText(field(name)).setText(text);
        AppDevice.waitIdle();
    }

    private String text(String name) {
        return editText(field(name)).getText().toString();
    }

    private static List<String> statuses(FKView status) {
        List<String> names = new ArrayList<>();
        android.widget.Spinner spinner = (android.widget.Spinner) status.getValueView();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Spinner items are DAOObjects named by getName; null items are skipped.
            DAOObject item = (DAOObject) spinner.getItemAtPosition(i);
            if (item != null) {
                names.add(item.getName());
            }
        }
        return names;
    }
}
