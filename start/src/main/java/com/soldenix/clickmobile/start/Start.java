/*
 * The start: runs the app inside Robolectric, the app's host on these machines. The Application is
 * created from the manifest, the launcher activity is launched and resumed, and then a user's steps
 * are read from a steps file (or standard input) and the screen is printed after each one. This
 * class plays the device and its user only; all app logic stays in the app.
 *
 * Steps, one a line ('#' starts a comment):
 *   type <id> <text>        sets the text of the view with that id name
 *   click <id or text>      clicks the view with that id name, or the visible view showing that text
 *   back                    presses the back button (a dialog shown takes it, and the clicks too)
 *   wait [seconds]          runs the main looper and background work until idle (time-out 15 s)
 *   screen                  prints the screen
 *   shot <file.png>         saves a picture of the window
 *   network off|on          the device loses or gets back its network (connectivity broadcast)
 *   menu <id or title>      opens the options menu and picks the item with that id name or title
 *   scroll <id>             swipes the view with that id name (a list or scroll view) up by its height
 *   expire                  the server ends every live session, as its idle time-out does (next call: 401)
 */
package com.soldenix.clickmobile.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.soldenix.clickmobile.stubs.keystore.AndroidKeyStoreProvider;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    /**
     * The app's own settings point it at the server stand-in on this machine: the host name is
     * mapped to 127.0.0.1 by the hosts file that the start command gives the JVM (start/hosts).
     */
    static final int SERVER_PORT = Integer.getInteger("server.port", Server.DEFAULT_PORT);
    static final String SERVER_URL = "http://tenant.cloud.fieldservice.example:" + SERVER_PORT + "/";

    public static void main(String[] args) throws Exception {
        System.setProperty("start.steps", args.length > 0 ? args[0] : "-");
        AndroidKeyStoreProvider.install();
        Result result = new JUnitCore().run(Request.method(Device.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @LooperMode(LooperMode.Mode.PAUSED)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {

        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        @Test
        public void run() throws Exception {
            // Started here, inside Robolectric's class loader, so that the steps see the stand-in's SMS.
            Server.start(SERVER_PORT);
            Context app = ApplicationProvider.getApplicationContext();
            SharedPreferences.Editor server = app.getSharedPreferences("SOServerDetails", Context.MODE_PRIVATE).edit();
            server.putString("custom_server_url", SERVER_URL).putString("custom_login_server_url", SERVER_URL).commit();
            deviceSounds(app);

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(Robolectric.buildActivity(activityClass(launcher), launcher));
            waitIdle(15);
            printScreen("start");

            String stepsFile = System.getProperty("start.steps");
            BufferedReader in = stepsFile.equals("-") ? new BufferedReader(new InputStreamReader(System.in))
                    : new BufferedReader(new FileReader(stepsFile));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split("\\s+", 3);
                try {
                    step(words);
                } catch (RuntimeException e) {
                    System.out.println("! step failed: " + e);
                }
                waitIdle(words[0].equals("wait") && words.length > 1 ? Integer.parseInt(words[1]) : 15);
                printScreen(line);
            }
        }

        private void step(String[] words) throws Exception {
            switch (words[0]) {
                case "type":
                    View field = find(words[1]);
                    ((EditText) field).setText(words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    String target = words.length > 2 ? words[1] + " " + words[2] : words[1];
                    View view = find(target);
                    if (!view.isEnabled()) {
                        System.out.println("! '" + target + "' is disabled");
                    } else if (!view.performClick() && view instanceof CompoundButton) {
                        ((CompoundButton) view).toggle();
                    }
                    break;
                case "back":
                    if (shownDialog() != null) {
                        shownDialog().onBackPressed();
                        break;
                    }
                    current().onBackPressed();
                    break;
                case "shot":
                    View root = current().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(words[1])) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                case "network":
                    network(words[1].equals("on"));
                    break;
                case "menu":
                    menu(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                    break;
                case "scroll":
                    View list = find(words[1]);
                    list.scrollBy(0, list.getHeight());
                    break;
                case "expire":
                    Server.endSessions();
                    break;
                case "wait":
                case "screen":
                    break;
                default:
                    System.out.println("! unknown step: " + words[0]);
            }
        }

        /**
         * The device's connectivity changes as Android reports it: offline there is no active
         * network, online the active network is a connected Wi-Fi, and CONNECTIVITY_ACTION goes out.
         */
        private void network(boolean on) {
            Context app = ApplicationProvider.getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
            Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcast.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
            app.sendBroadcast(broadcast);
        }

        /**
         * The device's default notification sound, which the settings screen names: Robolectric's
         * media player plays no file unless it is told about it.
         */
        static void deviceSounds(Context app) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        /** The dialog shown last that is still showing, in a window of its own over the activity; null if none. */
        private static Dialog shownDialog() {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) {
                    return dialogs.get(i);
                }
            }
            return null;
        }

        /** The user opens the options menu (menu key or overflow) and picks an item. */
        private void menu(String idOrTitle) {
            Activity activity = current();
            Menu menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            int id = activity.getResources().getIdentifier(idOrTitle, "id", activity.getPackageName());
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && (item.getItemId() == id || idOrTitle.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
                    activity.onOptionsItemSelected(item);
                    return;
                }
            }
            throw new IllegalArgumentException("no menu item '" + idOrTitle + "'");
        }

        private void launch(ActivityController<? extends Activity> controller) {
            controller.setup();
            stack.add(controller);
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }

        private Activity current() {
            return stack.get(stack.size() - 1).get();
        }

        /** Runs the main looper and lets background work finish, as a device would between two touches. */
        private void waitIdle(int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                // Work is pending while the main looper has a task now or due within 5 s.
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                        || (next > 0 && next - SystemClock.uptimeMillis() < 5000);
                // The device's clock moves on with the time waited, so delayed posts come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                busy |= followActivities();
                if (busy) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > 1500) {
                    return;
                }
                Thread.sleep(50);
            }
        }

        /** Starts the activities that the app asked for and drops the ones that finished. */
        private boolean followActivities() {
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("> the app asked the device for: " + next);
                    continue;
                }
                try {
                    Class<? extends Activity> type = activityClass(next);
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        clearTask();
                    }
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).pause().stop();
                    }
                    launch(Robolectric.buildActivity(type, next));
                    changed = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("! no activity " + next.getComponent().getClassName());
                }
            }
            while (stack.size() > 1 && current().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
                changed = true;
            }
            return changed;
        }

        /** FLAG_ACTIVITY_CLEAR_TASK: the task's activities end before the new one starts. */
        private void clearTask() {
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                if (!top.get().isDestroyed()) {
                    top.get().finish();
                    top.pause().stop().destroy();
                }
            }
        }

        private View find(String idOrText) {
            // A dialog shown over the activity takes the touches.
            View root = (shownDialog() != null ? shownDialog().getWindow() : current().getWindow()).getDecorView();
            int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
            View byId = id == 0 ? null : findShown(root, id);
            if (byId != null) {
                return byId;
            }
            View byText = findText(root, idOrText);
            if (byText == null) {
                throw new IllegalArgumentException("nothing shown with the id or text '" + idOrText + "'");
            }
            return byText;
        }

        private View findShown(View view, int id) {
            if (!view.isShown()) {
                return null;
            }
            if (view.getId() == id) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findShown(((ViewGroup) view).getChildAt(i), id);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private View findText(View view, String text) {
            if (!view.isShown()) {
                return null;
            }
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                View clickable = view;
                while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                    clickable = (View) clickable.getParent();
                }
                return clickable.isClickable() ? clickable : view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private void printScreen(String step) {
            Activity activity = current();
            StringBuilder out = new StringBuilder();
            out.append("=== after: ").append(step).append('\n');
            out.append("activity: ").append(activity.getClass().getName()).append('\n');
            if (activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    appendFragment(out, fragment, "  ");
                }
            }
            appendView(out, activity.getWindow().getDecorView(), "  ");
            if (shownDialog() != null) {
                out.append("  dialog: ").append(shownDialog().getClass().getName()).append('\n');
                appendView(out, shownDialog().getWindow().getDecorView(), "    ");
            }
            System.out.print(out);
            System.out.flush();
        }

        private void appendFragment(StringBuilder out, Fragment fragment, String indent) {
            if (!fragment.isAdded() || fragment.isHidden()) {
                return;
            }
            out.append(indent).append("fragment: ").append(fragment.getClass().getName()).append('\n');
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                appendFragment(out, child, indent + "  ");
            }
        }

        private void appendView(StringBuilder out, View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String name = idName(view);
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            if (name != null || (text != null && text.length() > 0)) {
                out.append(indent).append(name == null ? "-" : name).append(" ").append(view.getClass().getSimpleName());
                if (text != null) {
                    out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                }
                if (view instanceof CompoundButton) {
                    out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
                }
                if (!view.isEnabled()) {
                    out.append(" [disabled]");
                }
                out.append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    appendView(out, ((ViewGroup) view).getChildAt(i), name != null ? indent + "  " : indent);
                }
            }
        }

        private String idName(View view) {
            if (view.getId() == View.NO_ID) {
                return null;
            }
            try {
                Resources resources = view.getResources();
                String pkg = resources.getResourcePackageName(view.getId());
                return pkg.equals("android") ? null : resources.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }
}
