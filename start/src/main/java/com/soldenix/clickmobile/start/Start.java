/*
 * The start: runs the app inside Robolectric, the app's host on these machines. The Application is
 * created from the manifest, the launcher activity is launched and resumed, and then a user's steps
 * are read from a steps file (or standard input) and the screen is printed after each one. This
 * class plays the device and its user only; all app logic stays in the app.
 * The device's Firebase instance ID (Google Play services) is ShadowFirebaseInstanceId.
 *
 * Steps, one a line ('#' starts a comment):
 *   type <id> <text>        sets the text of the view with that id name (or content description, as a
 *                           form's field names its property); on a row of one-character fields (e.g. the
 *                           SMS code's digits) types one character into each field;
 *                           {sms} stands for the code of the last SMS the server stand-in sent
 *   click <id or text>      clicks the view with that id name or content description, or the visible view
 *                           showing that text (a view that takes no clicks passes the tap to the clickable
 *                           view inside it)
 *   pick <id> <item>        opens the drop-down list (Spinner) of the view with that id name or content
 *                           description and picks the item showing that text
 *   pick date <yyyy-MM-dd>, pick time <HH:mm>   sets the date or time of the date or time picker shown, as
 *                           the user's taps on its calendar or clock would (its OK button then sets it)
 *   longclick <id or text>  presses and holds the view, as click finds it
 *   pull <id>               drags the view down from its top, as a user pulls a list to refresh it
 *   back                    presses the back button (a dialog shown takes it, and the clicks too)
 *   wait [seconds]          runs the main looper and background work until idle (time-out 15 s)
 *   screen                  prints the screen
 *   shot <file.png>         saves a picture of the window
 *   web [<name>=<value> ...] the browser engine of the shown WebView: loads the page the app asked it
 *                           for (loadUrl) from the server, then fills the page's form with the values
 *                           given and submits it, following redirects; each address is handed to the
 *                           app's WebViewClient as a browser engine does (shouldOverrideUrlLoading,
 *                           onPageStarted, onPageFinished); cookies live in the WebView's CookieManager
 *   launch                  the user leaves the app (its open activities finish, as with back) and taps its
 *                           icon again: the launcher activity starts anew in the same process, which
 *                           Android keeps cached
 *   finger on               the device gets a fingerprint sensor with an enrolled finger and a secure lock
 *                           screen (a device capability; without it the device has no sensor)
 *   finger success|fail|cancel  the sensor's answer to the biometric prompt shown: a known finger, an
 *                           unknown finger (the prompt stays), or the user presses the prompt's button
 *   network off|on          the device loses or gets back its network (connectivity broadcast)
 *   menu <id or title>      opens the options menu and picks the item with that id name or title
 *   scroll <id>             swipes the view with that id name (a list or scroll view) up by its height
 *   expire                  the server ends every live session, as its idle time-out does (next call: 401)
 *   expire s3               the S3 credentials the server handed out expire (S3's next answer: 400 ExpiredToken)
 *   camera <file>           the user picks the camera in the chooser the app showed and takes a picture: the
 *                           camera app writes the file's bytes where the app asked (EXTRA_OUTPUT) and returns
 *   document <file>         the user picks a document in the chooser the app showed: the documents app returns
 *                           a content URI that reads the file
 *   draw <id> x,y x,y ..    a finger draws a stroke on the view (pixels from its top left corner); each step draws
 *                           one stroke
 *   server set <collection> <key> <property>=<value>   the office changes an object on the server
 *   server delete <collection> <key>   the office deletes an object on the server
 *   server versions <must> <should>   the office publishes the supported-versions file (Android MUST and SHOULD)
 *   server tenant <key>=<value>   the office changes a setting of the tenant (users.properties' tenant.<key>)
 *   server s3 hold|release  S3's answers to downloads wait (a slow network) or go
 *   sync                    Android's sync manager runs the app's sync adapter for its sync account, as when its
 *                           periodic sync comes due or a sync is requested
 *   open <activity> [<name>=<value> ...]  another app or the launcher starts the app's activity (class name
 *                           under the app's package, e.g. LoginActivity, UI.FragmentActivity) by its explicit
 *                           intent, with those string extras
 *   select <id> <text>      picks the item showing that text in the drop-down of the spinner with that id name
 *   permission allow|deny   the user's answer to the system's permission dialog that the app showed last; the
 *                           app gets the result (onRequestPermissionsResult)
 *   location <lat> <lng>    the device gets a location fix: Play services' fused provider hands it to the app, and
 *                           Android's LocationManager (GPS provider) to its listeners
 *   geofence enter|exit <task key>  the device enters or leaves the place of that task (as the server has it):
 *                           Play services fires the PendingIntent of each registered geofence around it
 *   permission location on|off  the device's location permission is granted or taken back; a permission
 *                           request the app shows is answered so
 *   gps on|off              the device's GPS (location) is switched on or off (PROVIDERS_CHANGED broadcast)
 *   map tap [<n>]           taps the shown map, or its marker number n as the screen lists them
 *   push <name>=<value> ... Firebase Cloud Messaging delivers a push whose data holds those values (a value runs
 *                           to the next ' name='; JSON as the server sends it) to the app's messaging service;
 *                           {now+N} / {now-N} stand for the time N minutes from now as the server writes it (UTC)
 *   alarm [minutes]         the device's alarm clock fires the app's alarms that are due now, or within that many
 *                           minutes (each alarm once, earliest first; a repeating one is set again by its interval)
 *   link <uri>              another app opens the link (a VIEW intent); Android starts the app's activity whose
 *                           intent filter takes it
 *   tray <title or label>   the user taps, in the notification tray, the notification with that title or the
 *                           action button with that label
 *   analytics               Mixpanel's collector: prints the events that the Mixpanel library queued for it
 * In every step {today} stands for today's date (yyyy-MM-dd), {today-1}, {today+1} for the days around it,
 * and {today-1:dd/MM/yy} for that day in that pattern (a calendar's day: click date:{today-1:dd/MM/yy}).
 * The device's Google Play services (fused location, geofencing, map renderer) are DeviceLocation and DeviceMaps;
 * the services the app starts are created and started as Android does, and stopped when the app stops them.
 * The screen also shows each toast since the step before; after each step the notifications in the tray are
 * printed too: channel, title, text, progress and actions.
 */
package com.soldenix.clickmobile.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.soldenix.clickmobile.stubs.keystore.AndroidKeyStoreProvider;
import com.soldenix.clickmobile.stubs.server.Server;

import com.soldenix.clickmobile.stubs.firebase.ShadowFirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soldenix.clickmobile.stubs.playservices.DeviceLocation;
import com.soldenix.clickmobile.stubs.playservices.DeviceMaps;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    @Config(sdk = 35, shadows = {ShadowFirebaseInstanceId.class, DeviceLocation.ShadowLocationServices.class,
            DeviceMaps.ShadowSupportMapFragment.class, DeviceMaps.ShadowGoogleMap.class, DeviceMaps.ShadowMarker.class,
            DeviceMaps.ShadowPolyline.class, DeviceMaps.ShadowProjection.class, DeviceMaps.ShadowCameraUpdateFactory.class,
            DeviceMaps.ShadowBitmapDescriptorFactory.class})
    @LooperMode(LooperMode.Mode.PAUSED)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {

        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        @Test
        public void run() throws Exception {
            // Started here, inside Robolectric's class loader, so that the steps see the stand-in's SMS.
            Server standIn = Server.start(SERVER_PORT);
            try {
                // The app's fixed https host (the supported-versions file), mapped by start/hosts.
                standIn.serveHttps("static.cloud.fieldservice.example");
            } catch (Exception e) {
                System.out.println("! no https stand-in: " + e);
            }
            Context app = ApplicationProvider.getApplicationContext();
            SharedPreferences.Editor server = app.getSharedPreferences("SOServerDetails", Context.MODE_PRIVATE).edit();
            server.putString("custom_server_url", SERVER_URL).putString("custom_login_server_url", SERVER_URL).commit();
            deviceSounds(app);
            deviceApps(app);
            deviceProviders(app);
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-android-id");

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
                String[] words = days(line).split("\\s+", 3);
                try {
                    step(words);
                } catch (RuntimeException e) {
                    System.out.println("! step failed: " + e);
                }
                waitIdle(words[0].equals("wait") && words.length > 1 ? Integer.parseInt(words[1]) : 15);
                printScreen(line);
            }
        }

        /** The step with its {today}, {today-1}, {today+1:pattern} days written out. */
        private static String days(String step) {
            return java.util.regex.Pattern.compile("\\{today([+-]\\d+)?(?::([^}]+))?\\}").matcher(step).replaceAll(m -> {
                java.time.LocalDate day = java.time.LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
                return m.group(2) == null ? day.toString() : day.format(java.time.format.DateTimeFormatter.ofPattern(m.group(2)));
            });
        }

        private void step(String[] words) throws Exception {
            switch (words[0]) {
                case "type":
                    View field = find(words[1]);
                    String text = words.length > 2 ? words[2].replace("{sms}", String.valueOf(Server.lastSmsCode())) : "";
                    List<EditText> fields = new ArrayList<>();
                    collectFields(field, fields);
                    if (fields.size() == 1) {
                        fields.get(0).setText(text);
                    } else {
                        for (int i = 0; i < fields.size() && i < text.length(); i++) {
                            fields.get(i).setText(text.substring(i, i + 1));
                        }
                    }
                    break;
                case "click":
                    String target = words.length > 2 ? words[1] + " " + words[2] : words[1];
                    View view = tapped(find(target));
                    // A switch or check box toggles on its own click; one whose click did nothing is toggled.
                    boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
                    AdapterView<?> rows = listOf(view);
                    if (!view.isEnabled()) {
                        System.out.println("! '" + target + "' is disabled");
                    } else if (rows != null) {
                        // A tap on a row of a list goes to the list, which tells its item-click listener.
                        int position = rows.getPositionForView(view);
                        rows.performItemClick(view, position, rows.getItemIdAtPosition(position));
                    } else if (!view.performClick() && view instanceof CompoundButton && ((CompoundButton) view).isChecked() == checked) {
                        ((CompoundButton) view).toggle();
                    }
                    break;
                case "pick":
                    if (shownDialog() instanceof android.app.DatePickerDialog && words[1].equals("date")) {
                        java.time.LocalDate date = java.time.LocalDate.parse(words[2]);
                        ((android.app.DatePickerDialog) shownDialog()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                    } else if (shownDialog() instanceof android.app.TimePickerDialog && words[1].equals("time")) {
                        java.time.LocalTime time = java.time.LocalTime.parse(words[2]);
                        ((android.app.TimePickerDialog) shownDialog()).updateTime(time.getHour(), time.getMinute());
                    } else {
                        pick(find(words[1]), words.length > 2 ? words[2] : "");
                    }
                    break;
                case "pull":
                    // The finger goes down in the view's middle and drags down by the view's height, as to
                    // refresh a list.
                    View pulled = find(words[1]);
                    long down = SystemClock.uptimeMillis();
                    float x = pulled.getWidth() / 2f;
                    float y = pulled.getHeight() / 2f;
                    pulled.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                    for (int i = 1; i <= 10; i++) {
                        pulled.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + i * pulled.getHeight() / 10f, 0));
                    }
                    pulled.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y + pulled.getHeight(), 0));
                    // A device ends the spinner's move with its last drawn frame (View.onAnimationEnd), which starts the
                    // refresh; Robolectric runs view animations without drawing, so the start ends it so.
                    if (pulled instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout && ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) pulled).isRefreshing()) {
                        View spinner = ReflectionHelpers.getField(pulled, "mCircleView");
                        while (spinner.getAnimation() != null && !spinner.getAnimation().hasEnded()) {
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                        }
                        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
                    }
                    break;
                case "longclick":
                    String pressed = words.length > 2 ? words[1] + " " + words[2] : words[1];
                    tapped(find(pressed)).performLongClick();
                    break;
                case "back":
                    if (shownPopup() != null) {
                        shownPopup().dismiss();
                        break;
                    }
                    if (shownDialog() != null) {
                        shownDialog().onBackPressed();
                        break;
                    }
                    // The back key, as the device sends it: an expanded search in the toolbar closes first.
                    current().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
                case "web":
                    web(words.length > 1 ? String.join(" ", words).substring(4).trim().split("\\s+") : new String[0]);
                    break;
                case "launch":
                    relaunch();
                    break;
                case "finger":
                    finger(words[1]);
                    break;
                case "network":
                    network(words[1].equals("on"));
                    break;
                case "menu":
                    menu(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                    break;
                case "scroll":
                    View list = find(words[1]);
                    if (list instanceof AbsListView) {
                        ((AbsListView) list).scrollListBy(list.getHeight());
                    } else {
                        list.scrollBy(0, list.getHeight());
                    }
                    break;
                case "expire":
                    if (words.length > 1 && words[1].equals("s3")) {
                        Server.expireS3Credentials();
                    } else {
                        Server.endSessions();
                    }
                    break;
                case "camera":
                case "document":
                    chooserAnswer(words[0].equals("camera"), words[1]);
                    break;
                case "draw":
                    View pad = find(words[1]);
                    String[] points = words[2].trim().split("\\s+");
                    long touched = SystemClock.uptimeMillis();
                    for (int i = 0; i < points.length; i++) {
                        String[] xy = points[i].split(",");
                        int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                        pad.dispatchTouchEvent(MotionEvent.obtain(touched, touched + i * 20L, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                    break;
                case "open":
                    open(words.length > 2 ? (words[1] + " " + words[2]).split("\\s+(?=[\\w.]+=)") : new String[] {words[1]});
                    break;
                case "select":
                    select((AdapterView<?>) find(words[1]), words[2]);
                    break;
                case "server":
                    // The office changes the server's data: server set <collection> <key> <property>=<value>,
                    // server delete <collection> <key>; S3's answers wait or go: server s3 hold|release.
                    if (words[1].equals("s3")) {
                        Server.holdS3(words[2].equals("hold"));
                        break;
                    }
                    String[] office = words[2].split("\\s+", 3);
                    if (words[1].equals("set")) {
                        int eq = office[2].indexOf('=');
                        Server.setProperty(office[0], Integer.parseInt(office[1]), office[2].substring(0, eq), office[2].substring(eq + 1));
                    } else if (words[1].equals("delete")) {
                        Server.deleteObject(office[0], Integer.parseInt(office[1]));
                    } else if (words[1].equals("versions")) {
                        Server.setSupportedVersions(Integer.parseInt(office[0]), Integer.parseInt(office[1]));
                    } else if (words[1].equals("tenant")) {
                        Server.setTenant(words[2].substring(0, words[2].indexOf('=')), words[2].substring(words[2].indexOf('=') + 1));
                    } else {
                        throw new IllegalArgumentException("server set|delete|versions|tenant, not " + words[1]);
                    }
                    break;
                case "sync":
                    if (!syncManager()) {
                        System.out.println("! no sync account with a periodic sync");
                    }
                    break;
                case "location":
                    DeviceLocation.get().deliver(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    // Android's own location manager (its GPS provider) gets the same fix.
                    android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(words[1]));
                    fix.setLongitude(Double.parseDouble(words[2]));
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
                    break;
                case "geofence":
                    // The device is at the task's place, as the office has it (micro-degrees).
                    Map<String, Object> task = Server.object("Task", Integer.parseInt(words[2]));
                    double lat = ((Number) task.get("Latitude")).doubleValue() / 1e6;
                    double lng = ((Number) task.get("Longitude")).doubleValue() / 1e6;
                    System.out.println("> geofence: registered " + DeviceLocation.get().fences());
                    System.out.println("> geofence: fired " + DeviceLocation.get().transition(words[1].equals("enter")
                            ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, lat, lng));
                    break;
                case "permission":
                    if (words[1].equals("location")) {
                        permission(words[2].startsWith("on"));
                    } else {
                        answerPermission(words[1].equals("allow"));
                    }
                    break;
                case "gps":
                    // Robolectric's location manager sends the PROVIDERS_CHANGED broadcast itself.
                    shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, words[1].equals("on"));
                    break;
                case "map":
                    GoogleMap map = shownMap();
                    if (words.length > 2) {
                        Marker marker = DeviceMaps.shadow(map).markers.get(Integer.parseInt(words[2]) - 1);
                        System.out.println("> map: marker " + words[2] + (DeviceMaps.shadow(map).tap(marker) ? " tapped" : " tapped, not taken"));
                    } else {
                        DeviceMaps.shadow(map).tapMap();
                    }
                    break;
                case "push":
                    push(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                    break;
                case "alarm":
                    alarm(words.length > 1 ? Integer.parseInt(words[1]) : 0);
                    break;
                case "link":
                    link(words[1]);
                    break;
                case "tray":
                    tray(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                    break;
                case "analytics":
                    analytics();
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
        private static final ProxySelector DEVICE_NETWORK = ProxySelector.getDefault();

        /**
         * The user opens a drop-down list and taps the item showing the text: its popup is a window
         * that the steps do not reach, so the list selects the item as the tap would.
         */
        private static void pick(View view, String item) {
            List<AdapterView<?>> lists = new ArrayList<>();
            collectLists(view, lists);
            for (AdapterView<?> list : lists) {
                for (int i = 0; i < list.getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (row instanceof TextView && item.equalsIgnoreCase(((TextView) row).getText().toString().trim())) {
                        list.setSelection(i);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no drop-down item '" + item + "'");
        }

        private static void collectLists(View view, List<AdapterView<?>> lists) {
            if (view instanceof AdapterView) {
                lists.add((AdapterView<?>) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectLists(((ViewGroup) view).getChildAt(i), lists);
                }
            }
        }

        private void network(boolean on) {
            // Without a network every connection fails: it goes to a port where nothing listens.
            ProxySelector.setDefault(on ? DEVICE_NETWORK : ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
            Context app = ApplicationProvider.getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
            Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcast.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
            app.sendBroadcast(broadcast);
        }

        /**
         * Firebase Cloud Messaging, a host Robolectric lacks: a push of the app's server reaches the
         * app's messaging service (the service of the MESSAGING_EVENT filter), on a thread of its own.
         */
        private void push(String data) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Map<String, String> values = new LinkedHashMap<>();
            Matcher now = Pattern.compile("\\{now([+-]\\d+)?\\}").matcher(data);
            StringBuffer dated = new StringBuffer();
            while (now.find()) {
                long at = System.currentTimeMillis() + (now.group(1) == null ? 0 : Long.parseLong(now.group(1)) * 60_000L);
                now.appendReplacement(dated, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                        .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(at)));
            }
            data = now.appendTail(dated).toString();
            for (String pair : data.split("\\s+(?=[\\w.]+=)")) {
                values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends FirebaseMessagingService> type = (Class<? extends FirebaseMessagingService>)
                    Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name);
            FirebaseMessagingService service = Robolectric.buildService(type, event).create().get();
            RemoteMessage message = new RemoteMessage.Builder(ShadowFirebaseInstanceId.TOKEN).setData(values).build();
            System.out.println("> push: FCM delivers " + values + " to " + type.getSimpleName());
            Thread delivery = new Thread(() -> service.onMessageReceived(message), "fcm");
            delivery.start();
            delivery.join();
        }

        /**
         * The device's alarm clock, a host Robolectric lacks: the app's alarms whose time has come
         * (wall clock for RTC alarms, time since boot for ELAPSED ones), or comes within the minutes
         * given, go off earliest first, each once; each sends its PendingIntent as the alarm manager
         * does (with EXTRA_ALARM_COUNT), and a repeating alarm is set again one interval later.
         */
        private void alarm(int minutes) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            List<Intent> fired = new ArrayList<>();
            while (true) {
                ShadowAlarmManager.ScheduledAlarm due = null;
                long dueAt = System.currentTimeMillis() + minutes * 60_000L;
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    if (alarm.operation == null || shadowOf(alarm.operation).isCanceled()) {
                        // An alarm whose PendingIntent the app cancelled is gone, as Android drops it.
                        alarms.cancel(alarm.operation);
                        continue;
                    }
                    // When it goes off, on the wall clock.
                    long at = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP ? alarm.triggerAtTime
                            : alarm.triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis();
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    if (at <= dueAt && fired.stream().noneMatch(intent::filterEquals)) {
                        due = alarm;
                        dueAt = at;
                    }
                }
                if (due == null) {
                    break;
                }
                fired.add(shadowOf(due.operation).getSavedIntent());
                alarms.cancel(due.operation);
                if (due.interval > 0) {
                    alarms.setRepeating(due.type, due.triggerAtTime + due.interval, due.interval, due.operation);
                }
                Intent sent = shadowOf(due.operation).getSavedIntent();
                System.out.println("> alarm: goes off for " + sent.getAction() + " (" + sent.getComponent().getShortClassName() + ")"
                        + (due.interval > 0 ? ", again in " + due.interval / 60_000 + " min" : ""));
                due.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
                waitIdle(15);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent set = shadowOf(alarm.operation).getSavedIntent();
                long in = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP ? alarm.triggerAtTime - System.currentTimeMillis()
                        : alarm.triggerAtTime - SystemClock.elapsedRealtime();
                System.out.println("> alarm: set for " + set.getAction() + " (" + set.getComponent().getShortClassName() + ") in "
                        + Math.max(0, in / 60_000) + " min" + (alarm.interval > 0 ? ", every " + alarm.interval / 60_000 + " min" : ""));
            }
        }

        /** Another app opens a link: Android starts the activity whose intent filter takes it (see the step "link"). */
        private void link(String uri) throws ClassNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo taker = app.getPackageManager().resolveActivity(view, 0);
            if (taker == null) {
                throw new IllegalStateException("no activity takes " + uri);
            }
            System.out.println("> link: " + uri + " -> " + taker.activityInfo.name);
            view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            launch(Robolectric.buildActivity(activityClass(view), view));
        }

        /** The user taps a notification in the tray, or one of its action buttons (see the step "tray"). */
        private void tray(String text) throws PendingIntent.CanceledException {
            Context app = RuntimeEnvironment.getApplication();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification n = posted.getNotification();
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    System.out.println("> tray: the user taps \"" + text + "\"");
                    if (n.contentIntent != null) {
                        n.contentIntent.send();
                    }
                    if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        notifications.cancel(posted.getTag(), posted.getId());
                    }
                    return;
                }
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    if (text.equalsIgnoreCase(String.valueOf(n.actions[i].title))) {
                        System.out.println("> tray: the user taps \"" + text + "\" on \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
                        n.actions[i].actionIntent.send();
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no notification or action '" + text + "' in the tray");
        }

        /**
         * Mixpanel's collector, a host: the events the Mixpanel library queued for it (its database
         * "mixpanel", table "events", which it sends in batches), each printed once.
         */
        private void analytics() {
            java.io.File queue = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
            if (!queue.exists()) {
                System.out.println("> analytics: Mixpanel has queued nothing");
                return;
            }
            try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(queue.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                 android.database.Cursor events = db.rawQuery("SELECT _id, data FROM events WHERE _id > ?", new String[] {String.valueOf(analyticsSeen)})) {
                while (events.moveToNext()) {
                    analyticsSeen = events.getLong(0);
                    org.json.JSONObject event = new org.json.JSONObject(events.getString(1));
                    org.json.JSONObject properties = event.getJSONObject("properties");
                    StringBuilder own = new StringBuilder();
                    for (java.util.Iterator<String> names = properties.keys(); names.hasNext(); ) {
                        String name = names.next();
                        if (!name.startsWith("$") && !name.startsWith("mp_") && !name.equals("token") && !name.equals("time") && !name.equals("distinct_id")) {
                            own.append(own.length() == 0 ? "" : ", ").append(name).append('=').append(properties.get(name));
                        }
                    }
                    System.out.println("> analytics: Mixpanel has queued \"" + event.getString("event") + "\" {" + own + "}");
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The last Mixpanel event printed. */
        private long analyticsSeen;

        /** The notification tray: each notification posted, with its channel, title, text, progress and actions. */
        private static void appendTray(StringBuilder out) {
            Context app = RuntimeEnvironment.getApplication();
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification n = posted.getNotification();
                out.append("  tray: [").append(n.getChannelId()).append("] \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('"');
                if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    out.append(" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
                }
                if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                    out.append(" progress ").append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                            .append(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    out.append(i == 0 ? " actions: " : ", ").append(n.actions[i].title);
                }
                out.append('\n');
            }
        }

        /**
         * Android creates the app's content providers when its process starts; Robolectric creates
         * none. Among them, ProcessLifecycleOwner's initializer follows the activities, so that the
         * app knows when it is in front.
         */
        @SuppressWarnings("unchecked")
        static void deviceProviders(Context app) throws Exception {
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        }

        /**
         * The device's default notification sound, which the settings screen names: Robolectric's
         * media player plays no file unless it is told about it.
         */
        static void deviceSounds(Context app) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        /**
         * The device's other apps, which Robolectric lacks: each takes the intents it would take on a
         * phone (package, activity, action, URI scheme). The app finds them with resolveActivity, and
         * the intent it sends them is printed as the result.
         */
        private static final String[][] DEVICE_APPS = {
                {"com.android.dialer", "Phone", Intent.ACTION_DIAL, "tel"},
                {"com.android.messaging", "Messages", Intent.ACTION_VIEW, "sms"},
                {"com.android.email", "Email", Intent.ACTION_VIEW, "mailto"},
                {"com.google.android.apps.maps", "Maps", Intent.ACTION_VIEW, "geo"},
                {"com.android.chrome", "Browser", Intent.ACTION_VIEW, "http"},
                {"com.android.camera2", "Camera", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null},
                {"com.google.android.apps.docs", "Viewer", Intent.ACTION_VIEW, "content"},
        };

        static void deviceApps(Context app) {
            for (String[] deviceApp : DEVICE_APPS) {
                ComponentName activity = new ComponentName(deviceApp[0], deviceApp[0] + "." + deviceApp[1]);
                IntentFilter filter = new IntentFilter(deviceApp[2]);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (deviceApp[3] != null) {
                    filter.addDataScheme(deviceApp[3]);
                }
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
            }
        }

        /** " -> <app>" for the device app that takes the intent, or "" when none does. */
        private static String appFor(Intent intent) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            return info == null ? "" : " -> " + info.activityInfo.packageName;
        }

        /** The popup window shown last, if it still shows (a drop-down of its own over the activity); null if none. */
        private static android.widget.PopupWindow shownPopup() {
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() ? popup : null;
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

        /** Another app or the launcher starts one of the app's activities by its explicit intent: see the step "open". */
        private void open(String[] words) throws ClassNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + words[0]);
            for (int i = 1; i < words.length; i++) {
                intent.putExtra(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
            }
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            launch(Robolectric.buildActivity(activityClass(intent), intent));
        }

        /** The user opens a spinner's drop-down and picks the item showing that text. */
        private static void select(AdapterView<?> spinner, String text) {
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                View item = spinner.getAdapter().getView(i, null, spinner);
                if (item instanceof TextView && text.equals(((TextView) item).getText().toString())) {
                    spinner.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("the drop-down has no item '" + text + "'");
        }

        /** The system's permission dialog (a host Robolectric lacks): see the step "permission". */
        private void answerPermission(boolean allow) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            if (request == null || request == answered) {
                throw new IllegalStateException("no permission dialog shown");
            }
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            System.out.println("> permission dialog: the user " + (allow ? "allows " : "denies ") + String.join(", ", request.requestedPermissions));
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
                drawFrame();
                busy |= followActivities();
                busy |= followServices();
                followSnackbar();
                if (busy) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > 1500) {
                    return;
                }
                Thread.sleep(50);
            }
        }

        private Bitmap frame;

        /**
         * The device draws the window for each frame, as its display does: what moves while it is
         * drawn (a pager or list that scrolls to its page) goes on moving.
         */
        private void drawFrame() {
            View root = current().getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }

        /**
         * The user answers the device's location permission (and a request the app shows for it, as the
         * system's dialog would): see the step "permission".
         */
        private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

        private void permission(boolean granted) {
            String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
            }
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                System.out.println("> permission: the user answers the request for " + java.util.Arrays.toString(request.requestedPermissions));
                // The system's permission dialog covers the activity, which resumes once it is answered.
                stack.get(stack.size() - 1).pause();
                current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                stack.get(stack.size() - 1).resume();
            }
        }

        /** Android's part for the app's services: the ones it started are created and started, the stopped ones destroyed. */
        private final Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        @SuppressWarnings("unchecked")
        private boolean followServices() {
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                changed |= stopService(intent.getComponent().getClassName());
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    System.out.println("> device: starts service " + name);
                    try {
                        services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                    } catch (ClassNotFoundException e) {
                        System.out.println("! no service " + name);
                        continue;
                    }
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
                changed = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= stopService(name);
                }
            }
            return changed;
        }

        private boolean stopService(String name) {
            org.robolectric.android.controller.ServiceController<? extends Service> service = services.remove(name);
            if (service == null) {
                return false;
            }
            System.out.println("> device: service " + name + " stopped");
            service.destroy();
            return true;
        }

        /** The map the shown screen holds. */
        private GoogleMap shownMap() {
            for (Fragment fragment : allFragments(((FragmentActivity) current()).getSupportFragmentManager().getFragments())) {
                if (fragment instanceof SupportMapFragment && fragment.isAdded() && DeviceMaps.map((SupportMapFragment) fragment) != null) {
                    return DeviceMaps.map((SupportMapFragment) fragment);
                }
            }
            throw new IllegalStateException("no map shown");
        }

        private static List<Fragment> allFragments(List<Fragment> fragments) {
            List<Fragment> all = new ArrayList<>();
            for (Fragment fragment : fragments) {
                all.add(fragment);
                all.addAll(allFragments(fragment.getChildFragmentManager().getFragments()));
            }
            return all;
        }

        /**
         * What the map shows, as its renderer would draw it: the camera, each shown marker (a cluster as the
         * clustering library's renderer tells it, with its size) and each route line.
         */
        private static void appendMap(StringBuilder out, SupportMapFragment fragment, String indent) {
            GoogleMap map = DeviceMaps.map(fragment);
            if (map == null) {
                return;
            }
            DeviceMaps.ShadowGoogleMap shown = DeviceMaps.shadow(map);
            DefaultClusterRenderer<?> clusters = null;
            for (Class<?> c = fragment.getClass(); c != null && clusters == null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                    if (ClusterManager.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        ClusterManager<?> manager = (ClusterManager<?>) ReflectionHelpers.getField(fragment, field.getName());
                        if (manager != null && manager.getRenderer() instanceof DefaultClusterRenderer) {
                            clusters = (DefaultClusterRenderer<?>) manager.getRenderer();
                        }
                    }
                }
            }
            out.append(indent).append(String.format("map: type %d, camera (%.4f, %.4f) zoom %.1f, my location %s%n", shown.mapType(),
                    map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, map.getCameraPosition().zoom,
                    shown.myLocationShown() ? "shown" : "off"));
            int n = 0;
            for (Marker marker : shown.markers) {
                n++;
                DeviceMaps.ShadowMarker m = DeviceMaps.shadow(marker);
                if (!m.visible) {
                    continue;
                }
                Cluster<?> cluster = clusters != null ? clusters.getCluster(marker) : null;
                out.append(indent).append(String.format("  marker %d (%.4f, %.4f)", n, m.position.latitude, m.position.longitude))
                        .append(cluster != null ? " cluster of " + cluster.getSize() : clusters != null && clusters.getClusterItem(marker) != null ? " item" : "")
                        .append(m.title != null ? " \"" + m.title + "\"" : "").append(marker.getTag() instanceof String ? " tag \"" + marker.getTag() + "\"" : "").append(m.snippet != null ? " snippet \"" + m.snippet + "\"" : "")
                        .append(m.icon != null ? " icon " + m.icon.getWidth() + "x" + m.icon.getHeight() : "").append('\n');
            }
            for (Polyline line : shown.polylines) {
                DeviceMaps.ShadowPolyline p = DeviceMaps.shadow(line);
                out.append(indent).append("  route line of ").append(p.points.size()).append(" points").append(p.points.isEmpty() ? "\n"
                        : String.format(", (%.4f, %.4f) to (%.4f, %.4f)%n", p.points.get(0).latitude, p.points.get(0).longitude,
                        p.points.get(p.points.size() - 1).latitude, p.points.get(p.points.size() - 1).longitude));
            }
        }

        /**
         * Android's sync manager, a host Robolectric lacks: for each of the app's sync accounts that is
         * syncable with automatic sync and a periodic sync, it binds the app's sync service and starts a
         * sync (ISyncAdapter.startSync, whose thread calls onPerformSync). Returns whether one started.
         */
        private boolean syncManager() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Resources res = app.getResources();
            String authority = res.getString(res.getIdentifier("sync_adapter_authority", "string", app.getPackageName()));
            String type = res.getString(res.getIdentifier("sync_account_type", "string", app.getPackageName()));
            boolean started = false;
            for (Account account : AccountManager.get(app).getAccountsByType(type)) {
                boolean periodic = ContentResolver.getIsSyncable(account, authority) > 0
                        && ContentResolver.getSyncAutomatically(account, authority)
                        && !ContentResolver.getPeriodicSyncs(account, authority).isEmpty();
                if (periodic) {
                    System.out.println("> sync manager: sync of " + account.name + " for " + authority);
                    Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
                    ResolveInfo service = app.getPackageManager().resolveService(bind, 0);
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
                    IBinder binder = Robolectric.buildService(serviceClass, bind).create().get().onBind(bind);
                    // The call comes from the system (the adapter refuses any other caller).
                    ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
                    try {
                        ISyncAdapter.Stub.asInterface(binder).startSync(null, authority, account, new Bundle());
                    } finally {
                        ShadowBinder.reset();
                    }
                    started = true;
                }
            }
            return started;
        }

        /** The chooser the app showed last (startActivityForResult), which the steps "camera" and "document" answer. */
        private Intent chooser;

        /**
         * The camera or the documents app, hosts Robolectric lacks, picked in the app's chooser: the camera writes
         * the file's bytes to the app's EXTRA_OUTPUT URI (the app's FileProvider); the documents app hands back a
         * content URI of the downloads' documents provider that reads the file. The activity, paused under the
         * other app, gets the result and resumes.
         */
        private void chooserAnswer(boolean camera, String path) throws Exception {
            if (chooser == null) {
                throw new IllegalStateException("no chooser shown");
            }
            Context app = RuntimeEnvironment.getApplication();
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            Intent result = null;
            if (camera) {
                for (android.os.Parcelable offered : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                    android.net.Uri output = ((Intent) offered).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                    if (output != null) {
                        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                            out.write(bytes);
                        }
                        System.out.println("> camera: the picture " + path + " (" + bytes.length + " bytes) written to " + output);
                    }
                }
            } else {
                android.net.Uri document = android.net.Uri.parse("content://com.android.providers.downloads.documents/document/"
                        + android.net.Uri.encode(new java.io.File(path).getName()));
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> new java.io.ByteArrayInputStream(bytes));
                result = new Intent().setData(document);
                System.out.println("> documents: the user picks " + document + " (" + bytes.length + " bytes)");
            }
            Intent asked = chooser;
            chooser = null;
            stack.get(stack.size() - 1).pause();
            shadowOf(current()).receiveResult(asked, Activity.RESULT_OK, result);
            stack.get(stack.size() - 1).resume();
        }

        /** Starts the activities that the app asked for and drops the ones that finished. */
        private boolean followActivities() {
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    // A chooser shows the apps that take its intent, and those of the intents it offers first.
                    Intent shown = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
                    System.out.println("> the app asked the device for: " + (shown != next ? "a chooser \"" + next.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" of " : "")
                            + "action=" + shown.getAction() + " data=" + shown.getDataString() + (shown.getType() != null ? " type=" + shown.getType() : "")
                            + (shown.getExtras() != null && shown == next ? " extras=" + shown.getExtras() : "") + appFor(shown));
                    if (shown != next) {
                        chooser = next;
                        for (android.os.Parcelable offered : next.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS) != null
                                ? next.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS) : new android.os.Parcelable[0]) {
                            Intent also = (Intent) offered;
                            System.out.println(">   also offered: action=" + also.getAction() + (also.getType() != null ? " type=" + also.getType() : "") + appFor(also));
                        }
                    }
                    continue;
                }
                try {
                    Class<? extends Activity> type = activityClass(next);
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        clearTask();
                    }
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(type, next)) {
                        changed = true;
                        continue;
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
            // An activity that finished under another one is destroyed too, as Android does.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                    changed = true;
                }
            }
            return changed;
        }

        /** A tap on a view that takes no clicks itself lands on the topmost clickable view inside it (e.g. LoadingButton's button). */
        private static View tapped(View view) {
            if (!view.isClickable() && view instanceof ViewGroup) {
                for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                    View inner = tapped(((ViewGroup) view).getChildAt(i));
                    if (inner.isClickable() && inner.isShown()) {
                        return inner;
                    }
                }
            }
            return view;
        }

        /** The list (ListView, GridView) whose row holds the view when the view takes no clicks itself; null otherwise. */
        private static AdapterView<?> listOf(View view) {
            if (view.isClickable()) {
                return null;
            }
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    return (AdapterView<?>) v.getParent();
                }
            }
            return null;
        }

        private static void collectFields(View view, List<EditText> fields) {
            if (view instanceof EditText) {
                fields.add((EditText) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectFields(((ViewGroup) view).getChildAt(i), fields);
                }
            }
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP: when the task holds the activity, the ones above it finish; with
         * FLAG_ACTIVITY_SINGLE_TOP it gets the intent (onNewIntent) and comes to the front, else it
         * finishes too, to start anew. Returns whether the intent was delivered.
         */
        private boolean clearTop(Class<? extends Activity> type, Intent intent) {
            int at = stack.size() - 1;
            while (at >= 0 && (stack.get(at).get().getClass() != type || stack.get(at).get().isFinishing())) {
                at--;
            }
            if (at < 0) {
                return false;
            }
            boolean front = at == stack.size() - 1;
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            while (stack.size() > (singleTop ? at + 1 : at)) {
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                top.get().finish();
                top.pause().stop().destroy();
            }
            if (singleTop) {
                stack.get(at).newIntent(intent);
                if (!front) {
                    stack.get(at).restart().resume();
                }
            }
            return singleTop;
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
            // A popup window or a dialog shown over the activity takes the touches.
            View root = shownPopup() != null ? shownPopup().getContentView()
                    : (shownDialog() != null ? shownDialog().getWindow() : current().getWindow()).getDecorView();
            int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
            // A list screen's list has Android's own id ("list").
            int androidId;
            try {
                androidId = android.R.id.class.getField(idOrText).getInt(null);
            } catch (ReflectiveOperationException e) {
                androidId = 0;
            }
            View byId = id != 0 ? findShown(root, id) : null;
            if (byId == null && androidId != 0) {
                byId = findShown(root, androidId);
            }
            if (byId == null) {
                byId = findDescription(root, idOrText);
            }
            if (byId != null) {
                return byId;
            }
            View byText = findText(root, idOrText);
            if (byText == null) {
                throw new IllegalArgumentException("nothing shown with the id or text '" + idOrText + "'");
            }
            return byText;
        }

        /** A page of a pager laid out beside the one shown (ViewPager keeps its neighbours ready) is off screen. */
        private static boolean offScreen(View view) {
            if (!(view.getParent() instanceof androidx.viewpager.widget.ViewPager)) {
                return false;
            }
            View pager = (View) view.getParent();
            return view.getRight() <= pager.getScrollX() || view.getLeft() >= pager.getScrollX() + pager.getWidth();
        }

        /** The first shown view of the tree (and on screen, if asked) that matches, in the order the tree is drawn. */
        private View findShown(View view, boolean onScreen, java.util.function.Predicate<View> match) {
            if (!view.isShown() || (onScreen && offScreen(view))) {
                return null;
            }
            if (match.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findShown(((ViewGroup) view).getChildAt(i), onScreen, match);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private View findShown(View view, int id) {
            return findShown(view, true, shown -> shown.getId() == id);
        }

        private View findDescription(View view, String description) {
            return findShown(view, false, shown -> description.equals(String.valueOf(shown.getContentDescription())));
        }

        private View findText(View view, String text) {
            View shown = findShown(view, true, candidate -> candidate instanceof TextView
                    && text.equalsIgnoreCase(((TextView) candidate).getText().toString().trim()));
            if (shown == null) {
                return null;
            }
            View clickable = shown;
            while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : shown;
        }

        /** The user leaves the app and starts it again from the launcher: see the step "launch". */
        private void relaunch() throws ClassNotFoundException {
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                if (!top.get().isDestroyed()) {
                    top.get().finish();
                    top.pause().stop().destroy();
                }
            }
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(Robolectric.buildActivity(activityClass(launcher), launcher));
        }

        /** The fingerprint sensor and the system's biometric prompt: see the step "finger". */
        private void finger(String what) {
            Context app = RuntimeEnvironment.getApplication();
            switch (what) {
                case "on":
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
                    ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
                    sensor.setIsHardwareDetected(true);
                    sensor.setDefaultFingerprints(1);
                    shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
                    shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
                    ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
                    break;
                case "success":
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    break;
                case "fail":
                    ShadowBiometricPrompt.failCurrentSessionOnce();
                    break;
                case "cancel":
                    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
                    if (prompt == null) {
                        throw new IllegalStateException("no biometric prompt shown");
                    }
                    System.out.println("> finger: the user presses '" + prompt.getNegativeButtonText() + "'");
                    Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                    Executor executor = ReflectionHelpers.getField(button, "executor");
                    DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                    executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
                    break;
                default:
                    throw new IllegalArgumentException("finger on|success|fail|cancel, not " + what);
            }
        }

        /** The page each WebView shows (address and HTML), as its browser engine loaded it. */
        private final Map<WebView, String[]> webPages = new HashMap<>();
        /** The address each WebView was last asked to load by the app (loadUrl), once loaded. */
        private final Map<WebView, String> webLoaded = new HashMap<>();
        private final HttpClient webHttp = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

        /** The browser engine of the shown WebView (the host Robolectric lacks): see the step "web". */
        private void web(String[] fields) throws Exception {
            WebView view = findWebView(current().getWindow().getDecorView());
            if (view == null) {
                throw new IllegalStateException("no WebView shown");
            }
            String asked = shadowOf(view).getLastLoadedUrl();
            if (asked != null && !asked.equals(webLoaded.get(view))) {
                webLoaded.put(view, asked);
                webNavigate(view, "GET", asked, null, false);
            }
            String[] page = webPages.get(view);
            if (fields.length == 0 || page == null) {
                return;
            }
            Matcher form = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(page[1]);
            if (!form.find()) {
                throw new IllegalStateException("the page has no form");
            }
            Map<String, String> values = new LinkedHashMap<>();
            Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(form.group(2));
            while (input.find()) {
                String name = webAttribute(input.group(1), "name");
                if (name != null) {
                    String value = webAttribute(input.group(1), "value");
                    values.put(name, value == null ? "" : value);
                }
            }
            for (String field : fields) {
                int eq = field.indexOf('=');
                if (eq < 0 || !values.containsKey(field.substring(0, eq))) {
                    throw new IllegalArgumentException("the form has no field '" + field + "', it has " + values.keySet());
                }
                values.put(field.substring(0, eq), field.substring(eq + 1));
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            String method = webAttribute(form.group(1), "method");
            String action = webAttribute(form.group(1), "action");
            String target = URI.create(page[0]).resolve(action == null ? page[0] : action).toString();
            if (method != null && method.equalsIgnoreCase("post")) {
                webNavigate(view, "POST", target, body.toString(), false);
            } else {
                webNavigate(view, "GET", target.replaceAll("\\?.*", "") + "?" + body, null, true);
            }
        }

        /**
         * Loads an address into the WebView as its browser engine: asks the app's client first for
         * navigations the page starts (GET) and for each redirect, keeps cookies in the WebView's
         * CookieManager, and tells the client the page started and finished.
         */
        private void webNavigate(WebView view, String method, String url, String body, boolean ask) throws Exception {
            WebViewClient client = shadowOf(view).getWebViewClient();
            android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
            boolean redirect = false;
            while (true) {
                if ((ask || redirect) && client != null && client.shouldOverrideUrlLoading(view, webRequest(url, redirect))) {
                    System.out.println("> web: the app took over " + url);
                    return;
                }
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
                String cookie = cookies.getCookie(url);
                if (cookie != null && !cookie.isEmpty()) {
                    request.header("Cookie", cookie);
                }
                if (body != null) {
                    request.header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(body));
                }
                HttpResponse<String> response = webHttp.send(request.build(), HttpResponse.BodyHandlers.ofString());
                for (String setCookie : response.headers().allValues("Set-Cookie")) {
                    cookies.setCookie(url, setCookie);
                }
                System.out.println("> web: " + method + " " + url + " -> " + response.statusCode());
                String location = response.headers().firstValue("Location").orElse(null);
                if (response.statusCode() / 100 == 3 && location != null) {
                    url = URI.create(url).resolve(location).toString();
                    method = "GET";
                    body = null;
                    redirect = true;
                    continue;
                }
                webPages.put(view, new String[] {url, response.body()});
                if (client != null) {
                    client.onPageStarted(view, url, null);
                    client.onPageFinished(view, url);
                }
                webPrintPage(response.body());
                return;
            }
        }

        private static WebResourceRequest webRequest(String url, boolean redirect) {
            return new WebResourceRequest() {
                public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return redirect; }
                public boolean hasGesture() { return !redirect; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            };
        }

        /** Prints the page's text and its form fields, as the user would see them. */
        private static void webPrintPage(String html) {
            String text = html.replaceAll("(?is)<title>.*?</title>", " ").replaceAll("(?s)<[^>]*>", " ")
                    .replace("&hellip;", "...").replaceAll("\\s+", " ").trim();
            StringBuilder fields = new StringBuilder();
            Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(html);
            while (input.find()) {
                String type = webAttribute(input.group(1), "type");
                if (!"hidden".equalsIgnoreCase(type)) {
                    fields.append(' ').append(webAttribute(input.group(1), "name")).append('=');
                    fields.append("password".equalsIgnoreCase(type) ? "" : webAttribute(input.group(1), "value"));
                }
            }
            System.out.println("> web page: \"" + text + "\"" + (fields.length() > 0 ? "; fields:" + fields : ""));
        }

        private static String webAttribute(String tag, String name) {
            Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
            return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&#39;", "'").replace("&amp;", "&") : null;
        }

        private WebView findWebView(View view) {
            if (!view.isShown()) {
                return null;
            }
            if (view instanceof WebView) {
                return (WebView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The text of the snackbar shown when last looked at: each one shown is printed once. */
        private String snackbar;

        private void followSnackbar() {
            View text = current().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            String shown = text instanceof TextView && text.isShown() ? ((TextView) text).getText().toString() : null;
            if (shown != null && !shown.equals(snackbar)) {
                System.out.println("> snackbar: \"" + shown + "\"");
            }
            snackbar = shown;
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
            appendTray(out);
            List<android.widget.Toast> toastsShown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < toastsShown.size(); toasts++) {
                out.append("  toast: \"").append((String) ReflectionHelpers.getField(Shadow.extract(toastsShown.get(toasts)), "text")).append("\"\n");
            }
            if (shownPopup() != null) {
                out.append("  popup:\n");
                appendView(out, shownPopup().getContentView(), "    ");
            }
            System.out.print(out);
            System.out.flush();
        }

        /** The toasts shown so far: each is printed once. */
        private int toasts;

        private void appendFragment(StringBuilder out, Fragment fragment, String indent) {
            if (!fragment.isAdded() || fragment.isHidden() || (fragment.getView() != null && offScreen(fragment.getView()))) {
                return;
            }
            out.append(indent).append("fragment: ").append(fragment.getClass().getName()).append('\n');
            if (fragment instanceof SupportMapFragment) {
                appendMap(out, (SupportMapFragment) fragment, indent + "  ");
            }
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                appendFragment(out, child, indent + "  ");
            }
        }

        private void appendView(StringBuilder out, View view, String indent) {
            if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
                return;
            }
            String name = idName(view);
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            if (name != null || (text != null && text.length() > 0)) {
                out.append(indent).append(name == null ? "-" : name).append(" ").append(view.getClass().getSimpleName());
                if (text != null) {
                    out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                }
                if (view instanceof TextView && ((TextView) view).getError() != null) {
                    out.append(" error \"").append(((TextView) view).getError()).append('"');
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
            // Ids outside any package (a ListFragment's own 0x00ff000n) name no resource.
            if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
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

