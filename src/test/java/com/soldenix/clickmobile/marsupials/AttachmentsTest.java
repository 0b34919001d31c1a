/*
 * Drives a task form's attachments and signature fields on an emulated device. Setup signs in and
 * syncs, then registers a camera activity and a content viewer so the app's chooser and opened
 * files find handlers. Each test opens a task form and works through shared helpers that add
 * files, tap views, sign, confirm dialogs and save. Results are then checked in the local store or
 * in the server's objects. The helpers share the activity held in main and look views up in
 * whichever fragment is current. Saves wait for any running sync to end, and a file counts as
 * uploaded once its server URL starts with the bucket prefix.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Files.FilesGateway;
import com.soldenix.clickmobile.marsupials.Settings.TenantInfoS3Attachments;
import com.soldenix.clickmobile.marsupials.UI.AttachmentsView;
import com.soldenix.clickmobile.marsupials.UI.Fragments.AttachmentImageFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;
import com.soldenix.clickmobile.marsupials.UI.SignatureDrawer;
import com.soldenix.clickmobile.marsupials.UI.SignatureView;
import com.soldenix.clickmobile.marsupials.UI.dialogs.SignatureDialog;
import com.soldenix.clickmobile.stubs.server.Server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A task's attachments field and its signature, as alice adds, uploads, opens and removes files
 * (the S3 stand-in of the server holds them) and signs. The device's camera and documents apps
 * answer the app's chooser as the start's steps "camera" and "document" do.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Bucket prefix that an uploaded attachment's ExternalURL_SO must start with; uploaded and the
     * camera test compare against it.
     */
    private static final String URL = "https://s3.eu-west-2.amazonaws.com/acme-attachments/acme.example/";

    @Rule
    public final AppDevice device = new AppDevice();
    /**
     * Signed-in main activity, used for its package manager, content resolver, fragment manager
     * and the intents it starts.
     */
    private ClickMobile main;

    @Before
    public void signedInAndSynced() throws Exception {
        // Sign-in and sync run first, so the tasks the tests open are already stored locally when
        // a form is built.
        main = device.signInAndSync("alice@acme.example", "Alice#2024");
        // The device's camera and files viewer take the app's picture requests and opened files.
        deviceApp("com.android.camera2.Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Matches only ACTION_VIEW intents whose data uses the content scheme.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("content");
        deviceApp("com.google.android.apps.docs.Viewer", view);
    }

    private void deviceApp(String activity, IntentFilter filter) {
        // The package is the class name cut at its last dot, for example
        // "com.android.camera2.Camera" gives package "com.android.camera2".
        ComponentName app = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        // Implicit intents resolve only to activities whose filter carries CATEGORY_DEFAULT, so
        // the category is added before the filter is registered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is added once, then the filter is attached, so the package manager resolves
        // matching intents to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Task 602 opens with no attachment rows (see open), so the picked document is the only one
     * the field gets.
     */
    @Test
    public void aPickedDocumentBecomesAnAttachmentOfTheTask() throws Exception {
        open(602);
        add(false, "report.pdf", 2000);
        AppDevice.waitFor(() -> attachment("report.pdf") != null);
        assertTrue(device.showsText("report.pdf"));
        save();
        // The key comes from the server's attachment object, and the task's Attachments value on
        // the server, read as a string, must then hold it as Key=<n>.
        int key = ((Number) attachment("report.pdf").get("Key")).intValue();
        AppDevice.waitFor(() -> String.valueOf(Server.object("Task", 602).get("Attachments")).contains("Key=" + key));
    }

    @Test
    public void aCameraPictureIsUploadedAndItsUrlWrittenBack() throws Exception {
        open(602);
        // Camera path: no document name is needed, and the 5000 bytes written come back as the
        // server's FileSize.
        add(true, null, 5000);
        // The URL is written back once S3 has the picture. Written while the sync that created the
        // object ends (after its check for new changes), it goes up with the next sync.
        AppDevice.waitFor(() -> SyncTest.local("Attachment", null).stream().anyMatch(a -> String.valueOf((Object) a.GetPropertyValue("FileName")).endsWith(".jpg")
                && String.valueOf((Object) a.GetPropertyValue("ExternalURL_SO")).startsWith(URL)));
        // A second sync carries the written-back URL to the server.
        AppDevice.syncManager();
        AppDevice.waitFor(() -> uploaded(".jpg"));
        Map<String, Object> picture = Server.objects("Attachment").stream().filter(a -> String.valueOf(a.get("FileName")).endsWith(".jpg")).findFirst().get();
        // The stored URL is the bucket prefix followed by the object's ExternalKey_SO.
        assertEquals(URL + picture.get("ExternalKey_SO"), picture.get("ExternalURL_SO"));
        assertEquals(5000L, ((Number) picture.get("FileSize")).longValue());
    }

    @Test
    public void aTappedRowDownloadsItsFileAndOpensIt() throws Exception {
        open(601);
        // Task 601 opens with attachment rows; this taps the first document row's thumbnail.
        tap("thumbnail:doc:0");
        // The download lands in the Attachments folder under the app's files dir, under a name
        // built from the S3 key and the file name.
        File manual = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Attachments/(S3)5f0c2a8e_4b1d_4a63_9a57_2c1e0d9b7f11(S3)_boiler-b200-manual.pdf");
        // Waiting for the full expected length means the file is completely written before the
        // chooser is looked for.
        AppDevice.waitFor(() -> manual.length() == 782);
        Intent chooser;
        // Other activities may have started before the chooser, so started intents are drained
        // until one with ACTION_CHOOSER comes up.
        do {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the VIEW intent it offers as its EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/attachments/" + manual.getName()));

        // Task 603 holds a picture, and tapping it opens the in-app image screen, titled with the
        // file name, not an external viewer.
        open(603);
        tap("thumbnail:pic:0");
        assertTrue(current() instanceof AttachmentImageFragment);
        assertEquals("hvac-wiring.png", main.getTitle().toString());
    }

    @Test
    public void aDrawnSignatureIsSavedShownAgainAndATooLargeOneRefused() throws Exception {
        open(602);
        // Eight numbers make four points: down at (30,60), moves through (50,20) and (70,80), and
        // up at (90,30).
        String signature = sign(30, 60, 50, 20, 70, 80, 90, 30);
        assertFalse(signature.isEmpty());
        save();
        AppDevice.waitFor(() -> signature.equals(Server.object("Task", 602).get("Signature")));

        open(602);
        assertEquals(signature, ((SignatureView) field("Signature")).getValue());
        // Fifty points zigzag across the pad: x = 10 + 2i runs 10, 14, 18 … 206 while y alternates
        // 15, 25, for example (10,15), (14,25), (18,15). This dense stroke is refused as too
        // large, so the field's value is left empty.
        int[] scribble = new int[100];
        for (int i = 0; i < scribble.length; i++) {
            scribble[i] = i % 2 == 0 ? 10 + i * 2 : 10 + (i % 4) * 5;
        }
        assertEquals("", sign(scribble));
        assertEquals("Signature is too large", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFieldRefusesABlockedOrUnsupportedTypeALargeFileAndAFourthFile() throws Exception {
        open(601);
        // An executable and a plain text file get the same type refusal.
        add(false, "setup.exe", 100);
        assertEquals("This file type is not allowed", ShadowToast.getTextOfLatestToast());
        add(false, "notes.txt", 100);
        assertEquals("This file type is not allowed", ShadowToast.getTextOfLatestToast());
        // 300 * 1024 = 307200 bytes, which the field refuses for its size.
        add(true, null, 300 * 1024);
        assertEquals("File is too large", ShadowToast.getTextOfLatestToast());
        // None of the refused files reached the server or the field: the server keeps its 2
        // attachment objects and the field its single starting row.
        assertEquals(2, Server.objects("Attachment").size());
        assertEquals(1, attachments().getDaoArray().size());

        // Two accepted PDFs bring the field to three rows, and the next add button tap runs into
        // the maximum.
        add(false, "a.pdf", 100);
        add(false, "b.pdf", 100);
        assertEquals(3, attachments().getDaoArray().size());
        tap("addAttachmentSmallPlus");
        assertEquals("Maximum number of files reached", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Every activity started for a result is drained and none may be a chooser, which proves
        // the refused fourth add never opened the picker.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        }
    }

    @Test
    public void anExpiredTokenIsRenewedOnlyFifteenMinutesAfterTheLastAndA403RenewsIt() throws Exception {
        open(602);
        // The server now rejects the current S3 credentials, so this first upload fails and the
        // toast reports it.
        Server.expireS3Credentials();
        add(true, null, 3000);
        AppDevice.waitFor(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(uploaded(".jpg"));

        // Sixteen minutes after the last renewal, credentials S3 does not know (403) are renewed.
        renewedSixteenMinutesAgo();
        // The unknown access key passes local checks but gets a 403 from S3, and only that answer
        // can start the renewal.
        FilesGateway.INSTANCE.setCredentials(new TenantInfoS3Attachments(new JSONObject().put("User", "alice@acme.example")
                .put("Bucket", "acme-attachments").put("AccessKeyId", "ASIAUNKNOWN").put("SecretAccessKey", "secret")
                .put("Token", "token").put("AWSRegion", "eu-west-2").put("Expiration", "2099-01-01T00:00:00")));
        // Tapping the row's transfer status starts the upload again.
        tap("upDownFileStatus:0");
        AppDevice.waitFor(() -> uploaded(".jpg"));
    }

    @Test
    public void aFailedUploadIsResumedByTheSyncAfterTheCredentialsAreDropped() throws Exception {
        open(602);
        Server.expireS3Credentials();
        add(true, null, 3000);
        AppDevice.waitFor(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
        // The task is saved while its picture is still not uploaded.
        save();
        // As a sign-out leaves them: no credentials, so the sync's resumeAllUploads renews them first.
        renewedSixteenMinutesAgo();
        // Null credentials make the sync renew them before it resumes the pending upload; the
        // renewal is allowed because the last one was sixteen minutes ago.
        FilesGateway.INSTANCE.setCredentials(null);
        AppDevice.syncManager();
        // The URL written back while that sync ran goes up with the next one.
        AppDevice.syncManager();
        AppDevice.waitFor(() -> uploaded(".jpg"));
    }

    @Test
    public void aTransferIsCancelledAndAFileRemovedEachAfterConfirmation() throws Exception {
        open(601);
        // While S3 is held the download stays pending, so there is a running transfer to cancel;
        // finally releases it even if an assertion fails.
        Server.holdS3(true);
        try {
            // Tapping row 0's status starts its download.
            tap("upDownFileStatus:0");
            tap("actionsContainer:0");
            // performIdentifierAction runs the menu item as if it were chosen; cancelling asks for
            // confirmation first.
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.cancel, 0);
            // Answered no, the download goes on, and its row still offers to cancel it.
            confirm(false);
            tap("actionsContainer:0");
            assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.cancel) != null);
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.cancel, 0);
            confirm(true);
            assertEquals("Transfer canceled", ShadowToast.getTextOfLatestToast());
        } finally {
            Server.holdS3(false);
        }

        // Removal goes through the same confirmation: no keeps the row, yes drops it.
        tap("actionsContainer:0");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        confirm(false);
        assertEquals(1, attachments().getDaoArray().size());
        tap("actionsContainer:0");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        confirm(true);
        assertEquals(0, attachments().getDaoArray().size());
        // Saving sends the emptied list, after which the server task's Attachments list is empty.
        save();
        AppDevice.waitFor(() -> ((List<?>) Server.object("Task", 601).get("Attachments")).isEmpty());
    }

    /**
     * Writes the static, private lastTimeRefresh through reflection, so the field is read with a
     * null target. The value is now minus 960000 ms (16 * 60 * 1000), which lies beyond the
     * fifteen-minute gap between renewals.
     */
    private static void renewedSixteenMinutesAgo() throws ReflectiveOperationException {
        Field last = FilesGateway.class.getDeclaredField("lastTimeRefresh");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 16 * 60 * 1000);
    }

    private void open(int task) throws Exception {
        UI.getInstance().initFormScreen(main.getSupportFragmentManager(), "Task", task, false);
        // Relational operators bind tighter than ==, so this reads (itemCount > 0) == (task !=
        // 602): task 602 must show no rows, and any other task at least one.
        AppDevice.waitFor(() -> current() instanceof FormFragment && field("Attachments") != null && attachments().getAdapter().getItemCount() > 0 == (task != 602));
    }

    /**
     * The add button, then the chooser answered: the camera writes a picture of that size where the
     * app asked, or the documents app hands back a content URI that reads a document of that size.
     */
    private void add(boolean camera, String document, int size) throws Exception {
        tap("addAttachmentSmallPlus");
        // The add button starts a chooser for a result; the camera requests travel in its
        // EXTRA_INITIAL_INTENTS.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent result = null;
        if (camera) {
            // Each offered intent that has an EXTRA_OUTPUT URI gets size zero bytes written there,
            // as a camera would, and the result stays null because a capture returns no data.
            for (Parcelable offered : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                Uri output = ((Intent) offered).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
                        out.write(new byte[size]);
                    }
                }
            }
        } else {
            Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + document);
            // The supplier hands the app a fresh stream of size zero bytes each time it opens this
            // URI.
            shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(new byte[size]));
            result = new Intent().setData(uri);
        }
        // Delivers RESULT_OK for the chooser request, then waits until the app has handled it.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        AppDevice.waitIdle();
    }

    /** Opens the signature dialog, draws a stroke through the points and saves: the field's value after. */
    private String sign(int... xy) throws InterruptedException {
        tap("tap_here_to_sign");
        SignatureDialog dialog = (SignatureDialog) ShadowDialog.getLatestDialog();
        View pad = drawer(dialog.getWindow().getDecorView());
        // All events share one down time, and event i is timed down + i*10 ms, so the third point
        // (i = 4) lands at down + 40.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE; a
            // single pair yields only a DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, xy[i], xy[i + 1], 0));
        }
        // The positive button stores the drawing in the Signature field, which is read back once
        // the app is idle.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDevice.waitIdle();
        return ((SignatureView) field("Signature")).getValue();
    }

    /**
     * Depth-first search for the first SignatureDrawer in the dialog's view tree; returns null
     * when there is none.
     */
    private static View drawer(View view) {
        if (view instanceof SignatureDrawer) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void confirm(boolean yes) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        AppDevice.waitIdle();
    }

    /** Saves between syncs: a save as a running sync ends (after its check for new changes) would wait for the next one. */
    private void save() throws InterruptedException {
        AppDevice.waitFor(() -> !Sync.getInstance().getSyncState().isRunning());
        // The form's save action is the options item with id Menu.FIRST.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        AppDevice.waitIdle();
    }

    /** Taps the view with that content description (or id name) in the form. */
    private void tap(String name) throws InterruptedException {
        // getIdentifier returns 0 when no id resource has that name, and the lookup then falls
        // back to a content-description search in the current fragment's view.
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        View view = id != 0 ? current().requireView().findViewById(id) : AppDevice.described(current().requireView(), name);
        view.performClick();
        AppDevice.waitIdle();
    }

    private static Map<String, Object> attachment(String fileName) {
        // Returns the first server attachment whose FileName equals the name exactly, or null, so
        // waitFor can poll it.
        return Server.objects("Attachment").stream().filter(a -> fileName.equals(a.get("FileName"))).findFirst().orElse(null);
    }

    /** A new attachment whose file name ends so has its ExternalURL_SO on the server. */
    private static boolean uploaded(String ending) {
        return Server.objects("Attachment").stream().anyMatch(a -> String.valueOf(a.get("FileName")).endsWith(ending)
                && String.valueOf(a.get("ExternalURL_SO")).startsWith(URL));
    }

    private AttachmentsView attachments() {
        return (AttachmentsView) field("Attachments");
    }

    private Fragment current() {
        return UI.getInstance().getCurrentFragment(main.getSupportFragmentManager());
    }

    private View field(String name) {
        // Returns null while there is no current fragment or its view is not built, so waitFor
        // conditions can poll it before the form appears.
        return current() == null || current().getView() == null ? null : AppDevice.described(current().getView(), name);
    }

}
