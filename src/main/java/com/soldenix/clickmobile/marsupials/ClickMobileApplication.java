/*
 * Sets up process-wide state when the app starts and offers static helpers that the rest of the
 * app reaches through the static fields filled in here. onCreate creates the DeviceInfo and State
 * objects, keeps the application context, restores the login provider from the private
 * ApplicationSettings preferences, and installs an uncaught-exception handler, a default cookie
 * handler, system broadcast receivers and a lifecycle observer. The static helpers then start or
 * stop LocationTrackingService according to GPS and synchronization business settings, and add or
 * remove a periodic sync on an account created on a background thread. Most helpers read the
 * context, mDeviceInfo or state, so onCreate must run before any of them is called.
 */
package com.soldenix.clickmobile.marsupials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldenix.clickmobile.marsupials.Application.ApplicationLifecycleHandler;
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.Application.State;
import com.soldenix.clickmobile.marsupials.Application.app_state.AppStateObserver;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Device.GPSProviderChangedReceiver;
import com.soldenix.clickmobile.marsupials.Device.NetworkChangeReceiver;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Events.TaskStatusChangedEvent;
import com.soldenix.clickmobile.marsupials.Events.TimeZoneChangedEvent;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.FormAuth;
import com.soldenix.clickmobile.marsupials.Security.SsoLoginProvider;
import com.soldenix.clickmobile.marsupials.Security.TDSMfaV2Auth;
import com.soldenix.clickmobile.marsupials.Settings.GPSSettings;
import com.soldenix.clickmobile.marsupials.Settings.SynchronizationSettings;
import com.soldenix.clickmobile.marsupials.activityreport.activity.auto.StatusChangeListener;
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler;
import com.soldenix.clickmobile.marsupials.exceptions.ExceptionHandler;
import com.soldenix.clickmobile.marsupials.location.LocationTrackingService;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

public class ClickMobileApplication extends android.app.Application{

    public static final String TAG = "ClickMobileApplication";

    public static final String SP_APPLICATION_SETTINGS = "ApplicationSettings";

    // key in the SP corresponding to the type of authentication method (Form, TDS, ...)
    public static final String KEY_AUTH_PROVIDER = "a_p";

    public static final String KEY_LAST_NETWORK_STATE = "LastNetworkState";

    public static final String AUTH_FORM = "F";
    public static final String AUTH_TDS_MFA = "TM";
    public static final String AUTH_TDS = "T";
    public static final String AUTH_SSO = "SSO";

    /**
     * Holds the application context, not an activity, so keeping it in a static field for the
     * process lifetime does not keep any screen alive; it is null until onCreate assigns it.
     */
    private static Context context;

    /**
     * Assigned only in the success callback of startPeriodicSync; stopPeriodicSync does nothing
     * while it is still null.
     */
    private static Account mAccount;

    private static DeviceInfo mDeviceInfo;

    /**
     * Created on every onCreate, but handed to Events only when the
     * TASK_STATUS_CHANGED_RECEIVER_ENABLED build flag is true.
     */
    private static BroadcastReceiver taskStatusChangedReceiver;

    private static State state;

    /**
     * Stored in the default shared preferences, not in the ApplicationSettings file used by the
     * other keys.
     */
    public static final String SHOW_AUTO_SYNC_OFF = "showAutSyncOff";

    private static TasksUpdatedReceiver mTasksUpdatedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        mDeviceInfo = new DeviceInfo();
        // Assigned before any step below that calls getAppContext or getApplicationSettingsSP,
        // including setAuthProvider, which would otherwise dereference a null context.
        ClickMobileApplication.context = getApplicationContext();

        state = new State();
        mTasksUpdatedReceiver = new TasksUpdatedReceiver();

        //receive task status changed events
        taskStatusChangedReceiver  = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent is ignored, with no log entry.
                if(intent != null) {
                    TaskStatusChangedEvent taskStatusChangedEvent = new TaskStatusChangedEvent(intent);
                    // The list is rebuilt on each broadcast and holds just one
                    // StatusChangeListener, so the log line below always reports one listener.
                    ArrayList<ITaskStatusChanged> listeners = new ArrayList<>();

                    listeners.add(new StatusChangeListener());

                    // When the event carries no task the listeners are skipped and only a warning
                    // is logged.
                    if (taskStatusChangedEvent.getTask() != null) {

                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "task status changed event received, invoke onTaskStatusChanged on " + listeners.size() + " listeners");
                        for (ITaskStatusChanged itsc : listeners) {
                            itsc.onTaskStatusChanged(taskStatusChangedEvent.getTask(), taskStatusChangedEvent.getFromStatus(), taskStatusChangedEvent.getToStatus());
                        }

                    } else {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "task status changed event received, but the task dao object is null");
                    }
                }
            }

            
            
        };
        if (BuildConfig.TASK_STATUS_CHANGED_RECEIVER_ENABLED) {
            Events.getInstance().register(taskStatusChangedReceiver, EventsActions.TASK_STATUS_CHANGED);
        }

        // load DB encryption libraries
        SQLiteDatabase.loadLibs(this);

        // set authentication method
        SharedPreferences sharedPref = getApplicationSettingsSP();
        // Falls back to AUTH_TDS_MFA when nothing is stored; setAuthProvider writes the value
        // back, so from then on the key is present.
        String authProvider = sharedPref.getString(KEY_AUTH_PROVIDER, AUTH_TDS_MFA);
            setAuthProvider(authProvider);

        // Installed for every thread in the process, so any exception not caught elsewhere reaches
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Cookies go to the CookiesStorage singleton and are all accepted; setting it as the JVM
        // default makes HttpURLConnection-based requests in the process share it.
        CookieManager cm = new CookieManager(CookiesStorage.getInstance(), CookiePolicy.ACCEPT_ALL);
        java.net.CookieHandler.setDefault(cm);

        // Registered on the application context and never unregistered, so it listens for the
        // whole life of the process.
        getApplicationContext().registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        getApplicationContext().registerReceiver(new GPSProviderChangedReceiver(), new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // APP_LIFECYCLE_OWNER picks the foreground/background tracking path: the
        // ProcessLifecycleOwner observer, or ApplicationLifecycleHandler registered for both
        // activity and component callbacks.
        if(BuildConfig.APP_LIFECYCLE_OWNER){
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppStateObserver());
        }
        else {
            ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
            registerActivityLifecycleCallbacks(lifecycleHandler);
            registerComponentCallbacks(lifecycleHandler);
        }

        getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The time-zone ID is read from TimeZone.getDefault() inside the handler, after
                // the system change, so the posted event carries the new zone.
                String newTimeZoneName = TimeZone.getDefault().getID();
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Time zone changed: " + newTimeZoneName);

                Events.getInstance().post(new TimeZoneChangedEvent(newTimeZoneName));
            }
        },  new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        String userName = Authentication.getInstance().getCurrentUserName();
        // An empty user name means no one is logged in; otherwise that user's timesheet entries
        // are cleared on every process start.
        if (!userName.isEmpty()) {
            TimeSheetHandler.INSTANCE.clearAllEntries(userName);
        }
    }

    // create a sync account to register our periodic sync
    public static void createSyncAccount(final Context context, final ICallback<Pair<Account, Boolean>> callback) {
        // Account creation runs on a new thread, and the callback is invoked on that thread, not
        // on the main thread; if AccountManager is null no callback is made at all.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accountType = context.getString(R.string.sync_account_type);

                // Create the account type and default account
                Account newAccount = new Account(
                        getAppContext().getString(R.string.app_name), accountType);

                // Get an instance of the Android account manager
                AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);

                if (accountManager != null) {
                    // addAccountExplicitly returns false when the account could not be added, for
                    // example when it already exists; both cases go to onSuccess, with the Boolean
                    // telling whether the account was newly added.
                    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                        callback.onSuccess(new Pair<>(newAccount, true));
                    } else {
                        callback.onSuccess(new Pair<>(newAccount, false));
                    }
                }
            }
        }).start();
    }

    public static void setAuthProvider(String authProvider) {
        // AUTH_TDS is treated like AUTH_TDS_MFA and stored as "TM", so a stored "T" is rewritten
        // on the next start; any other string leaves the current provider unchanged and stores
        // nothing, and a null argument makes the string switch throw a NullPointerException.
        switch (authProvider) {
            case AUTH_FORM:
                Authentication.getInstance().setLoginProvider(new FormAuth());
                getApplicationSettingsSP().edit().putString(KEY_AUTH_PROVIDER, AUTH_FORM).apply();
                break;
            case AUTH_TDS_MFA:
            case AUTH_TDS:
                Authentication.getInstance().setLoginProvider(new TDSMfaV2Auth());
                getApplicationSettingsSP().edit().putString(KEY_AUTH_PROVIDER, AUTH_TDS_MFA).apply();
                break;
            case AUTH_SSO:
                Authentication.getInstance().setLoginProvider(new SsoLoginProvider());
                getApplicationSettingsSP().edit().putString(KEY_AUTH_PROVIDER, AUTH_SSO).apply();
                break;
        }
    }

    public static Context getAppContext() {
        return ClickMobileApplication.context;
    }

    public static SharedPreferences getApplicationSettingsSP() {
        return getAppContext().getSharedPreferences(SP_APPLICATION_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when no state has been saved yet, so a fresh install is treated as having been
     * online.
     */
    public static boolean getLastNetworkOnlineState(){
        return getApplicationSettingsSP().getBoolean(KEY_LAST_NETWORK_STATE, true);
    }
    public static void setLastNetworkOnlineState(boolean lastNetworkState) {
        getApplicationSettingsSP().edit().putBoolean(KEY_LAST_NETWORK_STATE, lastNetworkState).apply();
    }


    public static State getStateInstance() {
        return state;
    }

    public static void startLocationTracking() {

        if (getAppContext() != null) {
            // Without location permission or with GPS disabled, the service is not started and
            // only a warning is logged.
            if (mDeviceInfo.hasLocationAccess() && mDeviceInfo.isGpsEnabled()) {
                BusinessSettings.getInstance().getGPSSettings(new ICallback<GPSSettings>() {
                    @Override
                    public void onSuccess(final GPSSettings gpsSettings) {
                        // When business settings turn GPS off, nothing is started and nothing is
                        // logged.
                        if (gpsSettings.isGPSOn()) {
                            // startForegroundService exists only from API 26, so older devices
                            // always use startService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                BusinessSettings.getInstance().getSynchronizationSettings(new ICallback<SynchronizationSettings>() {
                                    @Override
                                    public void onSuccess(SynchronizationSettings syncSettings) {

                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "run in bg: " + syncSettings.getRunInBg());

                                        // Each call to startForegroundService(Intent) results in a call to the service's
                                        // onStartCommand, even if it is already running, so no need to check here
                                        // whether the service is already started
                                        if(syncSettings.getRunInBg() )
                                        {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "start LocationTrackingService as for ground service");
                                            // on API 26+ the service is started as foreground so it can keep running in the background

                                           Intent intent = new Intent(getAppContext(), LocationTrackingService.class);
                                           // The extra tells LocationTrackingService that it was
                                           // started through startForegroundService.
                                           intent.putExtra("isForeground", true);
                                           getAppContext().startForegroundService(intent);

                                        }
                                        else {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "start LocationTrackingService as service");
                                            getAppContext().startService(new Intent(getAppContext(), LocationTrackingService.class));
                                        }
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        // If the synchronization settings cannot be loaded,
                                        // tracking still starts, as an ordinary service.
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getSynchronizationSettings failed, start LocationTrackingService as service, error: " + ex.getMessage());

                                        getAppContext().startService(new Intent(getAppContext(), LocationTrackingService.class));
                                    }
                                });
                            }
                            else
                            {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "start LocationTrackingService as service");
                                getAppContext().startService(new Intent(getAppContext(), LocationTrackingService.class));
                            }

                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // A failure to load GPS settings leaves tracking stopped.
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getGPSSettings failed, error:" + ex.getMessage());

                    }
                });
            } else {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "startLocationTracking method called but we don't have location access");
            }
        }
    }

    public static void restartLocationTracking() {
        // The stop happens at once, but the start waits on asynchronous settings callbacks, so for
        // a moment the service is not running.
        stopLocationTracking();
        startLocationTracking();
    }

    public static void stopLocationTracking() {
        if (getAppContext() != null) {
            getAppContext().stopService(new Intent(getAppContext(), LocationTrackingService.class));
        }
    }

    public static String getAllRightsReservedStatement() {
        // The current year from the device clock fills the placeholder in the
        // all_rights_reserved_statement format string.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return String.format(context.getString(R.string.all_rights_reserved_statement),
                year
        );
    }

    public static void startPeriodicSync() {
        // Removes any periodic sync on the known account first, so repeated calls leave just one
        // schedule.
        stopPeriodicSync(); // Just to make sure periodic sync removed and we have only one behavior setting it on.
        // Periodic sync is only set up for a logged-in user; otherwise a warning is logged and
        // nothing is scheduled.
        if (Authentication.getInstance().hasCurrentUser()) {
            createSyncAccount(getAppContext(), new ICallback<Pair<Account,Boolean>>()
            {

                @Override
                public void onSuccess(Pair<Account,Boolean> result)
                {
                    mAccount = result.first;
                    // account created (or updated)
                    String authority = getAppContext().getString(R.string.sync_adapter_authority);
                    // set sync for this account
                    ContentResolver.setSyncAutomatically(mAccount, authority, true);
                    // A value of 1 marks the account as syncable for this authority; together with
                    // setSyncAutomatically this lets the system run the sync adapter.
                    ContentResolver.setIsSyncable(mAccount, authority, 1);
                    // run the sync adapter every Sync.MAX_IDLE_MINUTES minutes

                    ContentResolver.addPeriodicSync(
                            mAccount,
                            authority,
                            Bundle.EMPTY,
                            TimeUnit.MINUTES.toSeconds(Sync.MAX_IDLE_MINUTES));
                    // The interval is passed in seconds; for example, if Sync.MAX_IDLE_MINUTES
                    // were 15, the sync would be requested every 900 seconds.
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "createSyncAccount onSuccess, add periodic sync");
                }

                @Override
                public void onError(Exception ex)
                {
                    LogManager.getLogManager().WriteLog(ClickMobileApplication.TAG, LogManager.LogLevel.error, "createSyncAccount error: " + ex.getMessage(), ex.getStackTrace());
                }

            });
        }
        else{
            LogManager.getLogManager().WriteLog(ClickMobileApplication.TAG, LogManager.LogLevel.warning, "startPeriodicSync when we don't have an user");
        }
    }

    public static void stopPeriodicSync() {

        if (mAccount != null) {
            // Removal must use the same account, authority and empty extras Bundle as
            // addPeriodicSync, or the system will not match the entry.
            String authority = getAppContext().getString(R.string.sync_adapter_authority);
            ContentResolver.removePeriodicSync(mAccount, authority, Bundle.EMPTY);
        }
    }

    public static boolean showAutoSyncOffDialog(){
        // Defaults to true, so the dialog shows until setShowAutoSyncOffDialog(false) is stored.
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(SHOW_AUTO_SYNC_OFF, true);
    }

    public static void setShowAutoSyncOffDialog(boolean doShow){
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean(SHOW_AUTO_SYNC_OFF, doShow).apply();
    }

    public static void registerObjectsUpdatesListeners(){
        // Unregistering first keeps repeated calls from registering the same receiver twice for
        // the local Task database update action.
        Events.getInstance().unregister(mTasksUpdatedReceiver);
        Events.getInstance().register(mTasksUpdatedReceiver, EventsActions.localDbUpdate("Task"));
    }
}
