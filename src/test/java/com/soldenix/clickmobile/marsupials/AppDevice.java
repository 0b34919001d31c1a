package com.soldenix.clickmobile.marsupials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.DataGateway.SyncService;
import com.soldenix.clickmobile.marsupials.Files.FilesGateway;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Fragments.HomeFragment;
import com.soldenix.clickmobile.stubs.keystore.AndroidKeyStoreProvider;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that plays the device: the server stand-in on a free port of this machine, the app's
 * settings pointed at it, the launcher activity started through the manifest, and the main looper
 * run until the app's background work is done. As a test's rule it leaves the app signed out, its
 * activities ended, so that no later test gets their events or the signed-in user.
 */
final class AppDevice extends ExternalResource {

    private Server server;

    ActivityController<? extends Activity> controller;

    /** The activities this device started; the app's events reach them until they are destroyed. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Each test's server starts from the tenant's data file, so no test sees another's changes. */
    @Override
    protected void before() throws IOException {
        // Port 0 picks a free port for each test. launch builds the app's URLs from server.port(),
        // so the port is never fixed.
        server = Server.start(0);
    }

    Server server() {
        return server;
    }

    /** Starts the launcher activity as the device's launcher does. */
    @SuppressWarnings("unchecked")
    Activity launch() throws Exception {
        // Installed before any activity is built, so the app finds the key store from its first
        // use.
        AndroidKeyStoreProvider.install();
        Context app = RuntimeEnvironment.getApplication();
        // The tenant's host name (start/hosts maps it to 127.0.0.1): Network.changePassword builds its host from it.
        String url = "http://tenant.cloud.fieldservice.example:" + server.port() + "/";
        // commit() writes before returning, so both server URLs are stored before the launcher
        // activity is set up.
        app.getSharedPreferences("SOServerDetails", Context.MODE_PRIVATE).edit()
                .putString("custom_server_url", url).putString("custom_login_server_url", url).commit();
        // Each test's app is a process of its own: ProcessLifecycleOwner, a process singleton, has
        // seen no activity yet. Android creates the app's content providers at process start
        // (Robolectric creates none): ProcessLifecycleOwner's initializer tells the app when it is in front.
        Object process = ProcessLifecycleOwner.get();
        // Back to a fresh process's state: no started or resumed activity, pause and stop already
        // sent, lifecycle CREATED. The first activity start then moves the process lifecycle to
        // STARTED and RESUMED, as on a device.
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        // The app's files live in this test's app's folder: the files gateway and FileProvider's
        // roots, process singletons, keep the folder and the context of the app they first met.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(FilesGateway.class, "localStorage"), "rootDir", app.getFilesDir());
        ReflectionHelpers.setField(FilesGateway.INSTANCE.getOnlineStorageProvider$app(), "ctx", app);
        // Every provider the manifest declares is created, as Android does at process start.
        // GET_META_DATA keeps each provider's meta-data, which a provider may read when it is
        // created.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked.
        controller = Robolectric.buildActivity(type, launcher).setup();
        opened.add(controller);
        waitIdle();
        return controller.get();
    }

    /** Runs the main looper, moving the clock on, until no work is due within 5 s (at most 15 s). */
    static void waitIdle() throws InterruptedException {
        // busy means the looper has work queued now, or has a task due within 5 s of the looper's
        // clock. Each pass moves that clock 50 ms, so a task 3 s ahead is reached after about 60
        // passes, while a task 10 s ahead does not hold the wait. The method returns after 1 s of
        // wall time with nothing busy. After 15 s it returns without failing.
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || (next > 0 && next - SystemClock.uptimeMillis() < 5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            // The short real sleep lets background threads finish and post their results back to
            // the main looper.
            Thread.sleep(20);
        }
    }

    Fragment shownFragment() {
        return ((FragmentActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    void type(int id, String text) {
        ((EditText) controller.get().findViewById(id)).setText(text);
    }

    /** Launches the app and goes through the user-name and password steps. */
    void signIn(String userName, String password) throws Exception {
        launch();
        type(R.id.login_user_name, userName);
        click(R.id.login_next);
        type(R.id.login_password, password);
        click(R.id.login_next);
    }

    boolean showsText(String text) {
        return shownText(controller.get().getWindow().getDecorView(), text) != null;
    }

    /** The shown view with that text in the view's tree, or null. */
    static TextView shownText(View view, String text) {
        // contentEquals compares characters only, so styled text matches its plain string. The
        // search is depth-first and returns the first shown match in child order.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view in the view's tree whose content description is that text (a form field's property), or null. */
    static View described(View view, String description) {
        // A view with no description gives "null" here, so only a search for that literal word can
        // match it.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text, or the clickable view it sits in (a list's row, a sheet's item). */
    static void tapText(View root, String text) throws InterruptedException {
        View view = shownText(root, text);
        // The text must be shown: a null from shownText fails here. The search climbs to the
        // nearest clickable ancestor. If there is none, the top view gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitIdle();
    }

    boolean shows(int id) {
        View view = controller.get().findViewById(id);
        return view != null && view.isShown();
    }

    void click(int id) throws InterruptedException {
        View view = controller.get().findViewById(id);
        // A disabled view is not clicked, but the looper still runs. The test then sees the screen
        // unchanged rather than an error.
        if (view.isEnabled()) {
            view.performClick();
        }
        waitIdle();
    }

    /** Starts the next activity the app asked for, as the device does, and makes it the current one. */
    Activity next() throws Exception {
        // Takes the oldest started activity not yet consumed. The app must have started one, or
        // open fails on the null intent.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the activity of an explicit intent (the app's, another app's or the launcher's) and makes it the current one. */
    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws Exception {
        // The intent must name its component: the activity class is loaded from it.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(controller);
        waitIdle();
        return controller.get();
    }

    /** The device loses or gets back its network, as Android reports it (see the start's network step). */
    private static final ProxySelector DEVICE_NETWORK = ProxySelector.getDefault();

    static void network(boolean on) throws InterruptedException {
        // Without a network every connection fails: it goes to a port where nothing listens.
        ProxySelector.setDefault(on ? DEVICE_NETWORK : ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is how ConnectivityManager reports no connection. The broadcast
        // tells the app's connectivity receivers the state changed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        waitIdle();
    }

    /** The device's default notification sound, which the settings screen names. */
    static void notificationSound() {
        // ShadowMediaPlayer refuses a data source it has no info for. The default sound gets a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A callback for a call whose result the test reads elsewhere. */
    static <T> ICallback<T> ignore() {
        return new ICallback<T>() {
            public void onSuccess(T result) {
            }

            public void onError(Exception error) {
            }
        };
    }

    /** Signs the user out, so the next test starts from a signed-out app. */
    static void signOut() throws InterruptedException {
        Authentication.getInstance().signOut(ignore());
        waitIdle();
    }

    /** Signs in from the launcher, opens the main screen and waits until the first sync has brought the settings and the objects. */
    ClickMobile signInAndSync(String userName, String password) throws Exception {
        signIn(userName, password);
        ClickMobile main = (ClickMobile) next();
        // Ready means three things: the home fragment is shown, the Task collection has synced at
        // least once, and no sync is still running.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activityContent) instanceof HomeFragment
                && Sync.getInstance().getLastCollectionSyncTime("Task") > 0 && !Sync.getInstance().getSyncState().isRunning());
        return main;
    }

    /** Runs the main looper, as waitIdle does, until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // A condition already true skips the polling and only runs waitIdle. Unlike waitIdle, this
        // wait fails with an AssertionError after 30 s of wall time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // waitIdle then lets the work that followed the condition settle.
        waitIdle();
    }

    /**
     * Android's sync manager runs the app's sync adapter for its sync account, as when its periodic
     * sync comes due (the start's step "sync"), and the sync is waited for.
     */
    static void syncManager() throws Exception {
        // Any running sync ends first, so before holds the time of a finished run. A later change
        // of that time then marks the new run.
        waitFor(() -> !Sync.getInstance().getSyncState().isRunning());
        long before = Sync.getInstance().getLastRunSyncTime();
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        IBinder binder = Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind);
        // Needs at least one account of the app's sync type; with none, the index throws.
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type))[0];
        // The adapter's binder serves startSync only for the system's uid. The reset in finally
        // keeps later binder calls from running as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            // With no sync context, no result comes back through the binder. The end of the sync
            // is seen through Sync's run time and state.
            ISyncAdapter.Stub.asInterface(binder).startSync(null, app.getString(R.string.sync_adapter_authority), account, new Bundle());
        } finally {
            ShadowBinder.reset();
        }
        waitFor(() -> Sync.getInstance().getLastRunSyncTime() != before && !Sync.getInstance().getSyncState().isRunning());
    }

    @Override
    protected void after() {
        try {
            // The sign-out runs before the server stops, so any call it makes still gets an
            // answer.
            signOut();
            server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (ActivityController<? extends Activity> c : opened) {
            // Activities already destroyed are skipped. The rest are paused and stopped before
            // destroy, as Android does, so the app's events stop reaching them.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // The next test's device starts with its network, as Robolectric's connectivity does.
        ProxySelector.setDefault(DEVICE_NETWORK);
    }
}
