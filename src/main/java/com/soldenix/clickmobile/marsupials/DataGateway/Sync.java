/*
 * Keeps the signed-in user's local database in step with the server through one shared instance
 * reached by getInstance. A full sync runs in stages: first settings (colour settings, the debug
 * clock, then user settings), then status-flow transitions for main-screen settings, then the data
 * stage. The data stage uploads local creations and updates, then pulls each collection
 * incrementally, or wholesale when the server says ReturnAllData. Work moves between a private
 * HandlerThread, AsyncTask pool threads and the main looper, and each stage reports through chains
 * of ICallback calls rather than return values. syncState is broadcast on every change; its
 * SETTINGS, DATA and UPLOAD values refuse new runs, and entering IDLE from another state sends
 * stored metrics, triggers a pending schedule update and runs a purge.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DirtyPropertySet;
import com.soldenix.clickmobile.marsupials.DAO.ScheduleUpdateData;
import com.soldenix.clickmobile.marsupials.DataGateway.data_sync_responders.IDataSyncResponder;
import com.soldenix.clickmobile.marsupials.DataGateway.data_sync_responders.RemoveUnNecessaryObjects;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent;
import com.soldenix.clickmobile.marsupials.Events.DBRebuiltEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent;
import com.soldenix.clickmobile.marsupials.Events.Replacement;
import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent;
import com.soldenix.clickmobile.marsupials.Events.SettingsReceivedEvent;
import com.soldenix.clickmobile.marsupials.Events.SyncStateChanged;
import com.soldenix.clickmobile.marsupials.Events.SyncToServerFailed;
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService;
import com.soldenix.clickmobile.marsupials.Files.FilesGateway;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.Purge;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Settings.ScheduleUpdateSettings;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.analytics.Metric;
import com.soldenix.clickmobile.marsupials.analytics.Metrics;
import com.soldenix.clickmobile.marsupials.exceptions.SOException;
import com.soldenix.clickmobile.marsupials.exceptions.SyncLockedException;
import com.soldenix.clickmobile.marsupials.exceptions.UserLoggedOutException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Deferred;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is responsible to sync between the server with the user Database
 */
@SuppressWarnings({"NonAtomicOperationOnVolatileField", "FieldCanBeLocal"})
public class Sync {

    //sync methods for analytics
    public static final String ANALYTICS_OPERATION_BV_RELOAD = "BV Reload";
    // Analytics reload-method labels held in syncMethod until sendSyncAnalytics runs: runSync sets
    // the Auto label, syncFromScratch the Manual label, and the public syncData the BV Reload
    // label.
    public static final String ANALYTICS_OPERATION_FULL_SYNC_AUTO = "Full Sync - Auto";
    public static final String ANALYTICS_OPERATION_FULL_SYNC_MANUAL = "Full Sync - Manual";

    //reload data event analytics
    public static final String ANALYTICS_EVENT_RELOAD_DATA = "Reload Data";
    // Property names inside the Reload Data event built by sendSyncAnalytics; the method and
    // loaded-object names go into the "Strings" bundle and the duration goes into the "Numeric"
    // bundle.
    public static final String ANALYTICS_PROPERTY_RELOAD_METHOD = "Reload Method";
    public static final String ANALYTICS_PROPERTY_LOAD_DURATION = "Load Duration";
    public static final String ANALYTICS_PROPERTY_OBJECT_LOADED = "Object Loaded";

    // The start of the Unix epoch. It is the from-time whenever no last-update time is stored or a
    // sync must fetch everything, and syncFromScratch writes it back as the settings and
    // collection last-modified time to force a complete reload.
    public static final String defaultLastUpdateTime = "1970-01-01T00:00:00.00Z";
    // getIsFullSyncNeeded returns true only when this preference and the is_full_login_needed flag
    // are both true; the default keeps the workaround off.
    public static final String PREF_FULL_SYNC_WORKAROUND_ENABLED = "isWorkAroundEnabled";
    public static final boolean FULL_SYNC_WORKAROUND_ENABLED_DEFAULT = false;
    // These values are read once from the default shared preferences when the class loads, so
    // later edits to MIN_OFFLINE or syncTime apply only in a new process, and the application
    // context must already exist at load time. With the defaults, SYNC_MIN_OFFLINE_TIME is 5
    // minutes = 300000 ms and MAX_IDLE is 10 minutes = 600000 ms.
    public static final int MIN_OFFLINE_MINUTES = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getInt("MIN_OFFLINE", 5);
    public static final Long SYNC_MIN_OFFLINE_TIME = TimeUnit.MINUTES.toMillis(MIN_OFFLINE_MINUTES);
    // Fixed at one minute, 60 * 1000 = 60000 ms, whatever the preferences hold.
    public static final Long SYNC_MIN_LIST_TIME = TimeUnit.SECONDS.toMillis(60);
    public static final int MAX_IDLE_MINUTES = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getInt("syncTime", 10); // minutes
    private static final Long MAX_IDLE = TimeUnit.MINUTES.toMillis(MAX_IDLE_MINUTES);
    // Message carried by each SyncLockedException raised when a new run is refused because
    // syncState holds a locking value.
    public static final String  SYNC_LOCKED_CAN_T_SYNC = "Sync locked, can't sync";


    // Analytics context for the current run. syncMethod and syncObjectLoaded are set when a run
    // starts, and syncDuration is set when its metric stops. sendSyncAnalytics resets the last two
    // but leaves syncMethod as it was.
    public String syncMethod = null;
    public Double syncDuration = 0.0;
    public String syncObjectLoaded = null;

        // Phases of a sync. lock decides whether isSyncLocked refuses a new run, and isRunning is
        // filled from the constructor argument named rebuildInstance. Both are true for SETTINGS,
        // DATA and UPLOAD and false for IDLE and FAILED, so a FAILED run does not block the next
        // one.
        public enum SyncStateType {
        IDLE(false, false),
        SETTINGS(true, true),
        DATA(true, true),
        UPLOAD(true, true),
        FAILED(false, false);
        boolean lock;
        boolean isRunning;

        SyncStateType(boolean lock, boolean rebuildInstance) {
            this.lock = lock;
            this.isRunning = rebuildInstance;
        }

        public boolean isRunning() {
            return isRunning;
        }
    }

    // Monitor that guards mSyncingCollections and mSyncingCollectionsListeners. It is static, so
    // every instance created in turn by getInstance after destroy shares it.
    private static final Object syncObj_SyncingCollections = new Object();

    // Changed only through setState, which can run on the main looper, the worker thread or
    // AsyncTask pool threads, depending on which callback finishes a stage.
    private SyncStateType syncState = SyncStateType.IDLE;
    // Wall-clock milliseconds at which the private syncData last began. The same value stamps the
    // status-transition settings saved by syncAllowedStatusFlowTransitions.
    private long lastRunSyncTime;

    // Singleton slot, assigned both by getInstance and inside the constructor. destroy clears it,
    // so the next getInstance builds a fresh instance with a new worker thread and a new DAL.
    private static Sync sync = null;
    // Receiver for the "change_settings_failed" and "database_rebuilt" broadcasts, kept in a field
    // so destroy can unregister it.
    private BroadcastReceiver mSettingsEventReceiver;

    // Field initializers run before this body, including mHandlerThread, TAG, logManager and
    // syncIlc declared further down, so the worker thread already exists and can be started here.
    // The worker Handler is built only after start, because getLooper waits until the thread's
    // looper is ready.
    private Sync() {
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        this.network = new Network();

        // The DAL for the user database is opened at once, but getDal still refuses to hand it out
        // while no user is signed in.
        mDal = new DAL(DAL.DBType.USER);

        sync = this;

        deviceInfo = new DeviceInfo();

        // Used-property lists keyed by collection name, filled in the background by
        // initSettingsForUsedProperties. A collection that has not been filled yet yields null
        // when its list is passed to the network fetches.
        UsedProperties = new HashMap<>();
        this.UsedProperties = new HashMap<>();

        //Collection Sync Listeners
        mSyncingCollections = new HashSet<>(0);
        // Both maps start empty. They are read and written from several threads as collections
        // start and finish syncing.
        mSyncingCollectionsListeners = new HashMap<>(0);
        lastSyncedCollectionsMap = new HashMap<>();

        // Used properties load in the background, so a sync started right after construction may
        // run before the map is filled.
        initSettingsForUsedProperties();

        // A "change_settings_failed" broadcast only marks the sync FAILED. Any other registered
        // action, which can only be "database_rebuilt", reopens the DAL on the worker thread,
        // announces the changed collections on the main thread and then runs a full data sync.
        // That sync follows the same chain runFullSync uses after its settings stage.
        mSettingsEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("change_settings_failed")) {
                    setState(SyncStateType.FAILED);
                } else {

                    // Reopening the DAL on the worker thread keeps it in order with other DAL work
                    // posted there, such as uploads and dirty-property checks.
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDal.close();
                            mDal = new DAL(DAL.DBType.USER);

                            // DBRebuiltEvent reads the rebuilt, removed and new collection lists
                            // from the broadcast intent and hands them unchanged to
                            // SettingsChangedEvent, which subscribers receive on the main thread.
                            DBRebuiltEvent event = new DBRebuiltEvent(intent);
                            final SettingsChangedEvent settingsChangedEvent = new SettingsChangedEvent(event.getRebuiltCollections(), event.getRemovedCollections(), event.getNewCollections());
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Events.getInstance().post(settingsChangedEvent);
                                }
                            });

                            // Posted as a separate worker task so it runs only after the DAL swap
                            // above has finished, because both tasks share the same
                            // single-threaded looper.
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each main-screen setting that has a status-transition
                                        // property contributes one pair of its property name and
                                        // status property. For example, two such settings give two
                                        // pairs and therefore two network fetches in
                                        // syncAllowedStatusFlowTransitions.
                                        getBusinessSettings().getModuleSettings("mainScreen", new ICallback<SettingsGroup>() {
                                            @Override
                                            public void onSuccess(SettingsGroup result) {
                                                List<Settings> settings = new ArrayList<>(result.getSettingsGroup().values());
                                                final ArrayList<Pair<String, String>> idToStatusList = new ArrayList<>();
                                                for (Settings setting : settings)
                                                    if (setting.hasStatusTransitionProperty())
                                                        idToStatusList.add(new Pair<>(setting.getPropertyName(), setting.getPropertyStatusProperty()));

                                                syncAllowedStatusFlowTransitions(idToStatusList, new ICallback() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        try {
                                                            // The data sync covers every object type the
                                                            // reopened database knows. isFullSync is true, so
                                                            // completion runs the whole-database ILC sync and
                                                            // clears the full-sync-needed flag.
                                                            getDal().getObjectTypesList(new ICallback<ArrayList<String>>() {
                                                                @Override
                                                                public void onSuccess(ArrayList<String> result) {
                                                                    syncData(result, true, new ICallback() {
                                                                        @Override
                                                                        public void onSuccess(Object result) {
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync after rebuild succeed");
                                                                        }

                                                                        @Override
                                                                        public void onError(Exception e) {
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync after rebuild failed, error: " + e);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onError(Exception e) {
                                                                    // If listing the object types fails, or the DAL can
                                                                    // no longer be reached, the sync is marked FAILED.
                                                                    // The settings-lookup and transition error handlers
                                                                    // here only print a stack trace.
                                                                    setState(SyncStateType.FAILED);
                                                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync after rebuild failed while getting object type list, error: " + e);
                                                                }
                                                            });
                                                        } catch (UserLoggedOutException e) {
                                                            setState(SyncStateType.FAILED);
                                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    } catch (UserLoggedOutException e) {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "settings event called but user logged out");
                                    }
                                }
                            });

                        }
                    });

                }
            }
        };

        Events.getInstance().register(mSettingsEventReceiver, "change_settings_failed", "database_rebuilt");
    }

    // A snapshot of the current phase; another thread may change it right after it is read.
    public SyncStateType getSyncState() {
        return syncState;
    }

    // Manual full reload. It refuses to start while locked. Otherwise it resets the settings
    // last-modified time and every collection's last-modified time to the epoch in the background,
    // then starts runFullSync on the main thread so the following fetches ask for everything.
    // callback receives the first error from either reset, or whatever runFullSync reports.
    public void syncFromScratch(final ICallback callback) {

        // set the sync method for analytics
        syncMethod = ANALYTICS_OPERATION_FULL_SYNC_MANUAL;
        // The Manual label is written before this lock check, so a refused call still overwrites
        // syncMethod.
        if (isSyncLocked()) {
            callback.onError(new SyncLockedException(SYNC_LOCKED_CAN_T_SYNC));
            return;
        }

        new AsyncTask<ICallback, Void, Void>() {
            // This field shadows the outer callback. It is taken from the execute arguments in
            // doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
            // after the background step.
            ICallback<Boolean> callback;
            Exception exception;

            @Override
            protected Void doInBackground(ICallback... voids) {
                callback = voids[0];
                try {
                    // exception is checked right after this call returns, so only an error
                    // reported before setSettingsLastModified returns stops the collections reset.
                    getDal().setSettingsLastModified(defaultLastUpdateTime, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {

                        }

                        @Override
                        public void onError(Exception e) {
                            exception = e;
                        }
                    });
                } catch (UserLoggedOutException e) {
                    exception = e;
                    return null;
                }

                // A failed settings reset skips the collections reset, and the error is delivered
                // later in onPostExecute.
                if (exception != null) {
                    return null;
                }

                try {
                    getDal().setCollectionsLastModified(defaultLastUpdateTime, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {

                        }

                        @Override
                        public void onError(Exception e) {
                            exception = e;
                        }
                    });
                } catch (UserLoggedOutException e) {

                    exception = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Exactly one of error delivery or runFullSync happens. callback is cleared once
                // the error has been reported.
                if (callback != null) {
                    if (exception != null) {
                        callback.onError(exception);
                        callback = null;
                    } else {
                        runFullSync(callback);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback);
    }

    // The single place where the phase changes. Only a move into IDLE from a different state sends
    // stored metrics, triggers a pending schedule update and runs Purge; setting IDLE while
    // already IDLE skips all three. Every call posts a SyncStateChanged event with the new value,
    // even one that repeats the current state.
    private void setState(SyncStateType state) {
        if (syncState != state && state == SyncStateType.IDLE) {
            syncMetrics();
            syncScheduleUpdate();
            new Purge().run();
        }
        this.syncState = state;
        Events.getInstance().postAsync(new SyncStateChanged(getSyncState()));
    }

    private DAL mDal;

    // Every DAL use goes through this method. It throws UserLoggedOutException when no user is
    // signed in or when destroy has closed the DAL, so callers handle a closed DAL the same way as
    // a signed-out user.
    private synchronized DAL getDal() throws UserLoggedOutException {
        if (!hasUser() || mDal == null)
            throw new UserLoggedOutException();
        return mDal;
    }

    // Applies the same signed-in check as getDal, then returns the shared BusinessSettings
    // instance.
    private synchronized BusinessSettings getBusinessSettings() throws UserLoggedOutException {
        if (!hasUser())
            throw new UserLoggedOutException();
        return BusinessSettings.getInstance();
    }

    // True only while syncState is SETTINGS, DATA or UPLOAD.
    private boolean isSyncLocked() {
        return ((syncState != null) && (syncState.lock));
    }


    // For every object type that DataGateway lists, looks up the module settings to record that
    // type's used-property list. Nothing happens without a signed-in user, and an error while
    // listing the types is dropped without any log.
    private void initSettingsForUsedProperties() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (hasUser()) {
                    DataGateway.getInstance().getObjectTypesList(new ICallback<ArrayList<String>>() {
                        @Override
                        public void onSuccess(ArrayList<String> collectionsList) {
                            if (collectionsList != null)
                                for (String stringItem : collectionsList) {
                                    getModuleSettingForUsedProperties(stringItem);
                                }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private HashMap<String, List<String>> UsedProperties;
    private Network network;

    // Creates the single instance on first use, under the class lock. The constructor also assigns
    // sync, and the field is read again after the lock is released to return it.
    public static Sync getInstance() {
        synchronized (Sync.class) {
            if (sync == null) {
                sync = new Sync();
            }
        }
        return sync;
    }

    // Supplies connectivity state and diagnostics. runSync refreshes it with recordDeviceInfo
    // before it checks whether the device is online.
    private final DeviceInfo deviceInfo;
    // Identifier of the running Metrics timer, where 0 means none. Error paths reset it to 0, and
    // the completion block stops the timer only when the id is not 0, so a reset id means no timer
    // is stopped.
    private int mMetricId;
    // Runs the ILC pass after data syncs, over the whole database, a list of collections, or a
    // single object.
    private SyncILC syncIlc = new SyncILC();


    // Automatic sync entry point. Before touching any state, it fails fast with
    // UserLoggedOutException, SyncLockedException or a NetworkErrorException; otherwise it labels
    // the run as automatic and starts runFullSync. runFullSync reports success as soon as settings
    // are synced, so callback.onSuccess arrives before the data stage ends.
    public void runSync(final ICallback callback) {
        if (hasUser()) {
            deviceInfo.recordDeviceInfo();
            if (isSyncLocked()) {
                callback.onError(new SyncLockedException(SYNC_LOCKED_CAN_T_SYNC));
            } else if (!deviceInfo.isOnline()) {
                callback.onError(new NetworkErrorException("Offline mode can't sync."));
            } else {
                syncMethod = ANALYTICS_OPERATION_FULL_SYNC_AUTO;
                runFullSync(new ICallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }
        } else {
            callback.onError(new UserLoggedOutException());
            return;
        }
    }

    // Runs a full sync in stages: it starts the metric, enters SETTINGS and calls syncSettings. On
    // settings success, callback.onSuccess fires at once. The worker thread then loads main-screen
    // settings, syncs status transitions and runs syncData over all object types with isFullSync
    // true. That data stage only logs and sets state and does not call callback again. On settings
    // failure, the state becomes FAILED and callback gets the error.
    private void runFullSync(final ICallback callback) {
        // start metrics
        mMetricId = Metrics.getInstance().start("Data loading", "Sync");
        setState(SyncStateType.SETTINGS);
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync settings started");

        syncSettings(new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync settings succeeded");
                callback.onSuccess(result);
                // The rest of the chain continues on the worker thread, queued behind any DAL work
                // already posted there.
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        BusinessSettings businessSettings;
                        try {
                            businessSettings = getBusinessSettings();
                        } catch (UserLoggedOutException e) {
                            // A sign-out detected at this point is delivered to callback on the
                            // main thread.
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                            return;
                        }

                        businessSettings.getModuleSettings("mainScreen", new ICallback<SettingsGroup>() {
                            @Override
                            public void onSuccess(SettingsGroup result) {
                                // Uses the same pairing as the rebuild path: one pair of property
                                // name and status property for each main-screen setting that has a
                                // status-transition property.
                                List<Settings> settings = new ArrayList<>(result.getSettingsGroup().values());
                                final ArrayList<Pair<String, String>> idToStatusList = new ArrayList<>();
                                for (Settings setting : settings)
                                    if (setting.hasStatusTransitionProperty())
                                        idToStatusList.add(new Pair<>(setting.getPropertyName(), setting.getPropertyStatusProperty()));

                                syncAllowedStatusFlowTransitions(idToStatusList, new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        try {
                                            getDal().getObjectTypesList(new ICallback<ArrayList<String>>() {
                                                @Override
                                                public void onSuccess(ArrayList<String> result) {
                                                    // isFullSync is true, so completion runs the
                                                    // whole-database ILC sync. The outcome of this data
                                                    // stage is only logged.
                                                    syncData(result, true, new ICallback() {
                                                        @Override
                                                        public void onSuccess(Object result) {
                                                            logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync after rebuild succeed");
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {
                                                            mMetricId = 0;
                                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync after rebuild failed, error: " + e);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    mMetricId = 0;
                                                    setState(SyncStateType.FAILED);
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync after rebuild failed while getting object type list, error: " + e);
                                                }
                                            });
                                        } catch (UserLoggedOutException e) {
                                            mMetricId = 0;
                                            setState(SyncStateType.FAILED);
                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        e.printStackTrace();
                                        mMetricId = 0;
                                    }
                                });

                            }

                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                                mMetricId = 0;
                                setState(SyncStateType.FAILED);
                            }
                        });


                    }
                });
            }

            @Override
            public void onError(Exception e) {
                mMetricId = 0;
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Can't sync settings: " + e);
                setState(SyncStateType.FAILED);
                callback.onError(e);
            }
        });
    }


    // Settings stage. The background step reads the user settings last-update time, using the
    // epoch when none is stored. On the main thread the colour and debug-clock syncs then start
    // together. When both have reported, whether they succeeded or failed, the user-settings delta
    // since that time is fetched. An empty delta reports success. A non-empty delta is posted as
    // SettingsReceivedEvent, and callback is not called on that path. Without a signed-in user,
    // callback gets UserLoggedOutException.
    private void syncSettings(final ICallback<Boolean> callback) {
        new AsyncTask<Void, Void, Void>() {
            Exception exception;
            String userSettings_lu;
            // Number of sub-syncs still running. It is set to 2 before either one starts, so an
            // early reply cannot bring it to 0 while the other is still being launched.
            int callbacksCounter;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (hasUser()) {
                        String lu = getBusinessSettings().getUserSettingsLastUpdate();

                        if (lu == null || lu.isEmpty())
                            lu = defaultLastUpdateTime;

                        userSettings_lu = lu;
                    } else {
                        throw new UserLoggedOutException();
                    }
                } catch (UserLoggedOutException userLoggedOutException) {
                    exception = userLoggedOutException;
                }
                return null;
            }

            // Synchronized on this task because the two sub-sync replies can arrive on their own
            // threads. Only the reply that brings the count to 0 fetches user settings, so the
            // fetch runs once per settings stage, even when a sub-sync failed.
            private synchronized void handleCounter() {
                callbacksCounter--;
                if (callbacksCounter == 0) {
                    network.getSettingsLastUpdatedFrom(userSettings_lu, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            JSONArray listOfSettings;
                            String lastUpdateTime;

                            // A malformed response falls back to an empty list and the epoch time,
                            // so it is reported as success rather than as an error.
                            try {
                                listOfSettings = result.getJSONArray("ListOfObject");
                                lastUpdateTime = result.getString("ServerLastRefreshTime");
                            } catch (JSONException e) {
                                listOfSettings = new JSONArray();
                                lastUpdateTime = defaultLastUpdateTime;
                            }

                            // For example, a response with 3 settings posts one
                            // SettingsReceivedEvent that carries all 3 plus the server refresh
                            // time, while a response with 0 settings completes the stage at once.
                            if (listOfSettings.length() > 0) {
                                Events.getInstance().postAsync(new SettingsReceivedEvent(listOfSettings, lastUpdateTime));
                            } else {
                                callback.onSuccess(true);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (exception == null) {
                    ICallback<Boolean> settingsSyncedCallback = new ICallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            handleCounter();
                        }

                        @Override
                        public void onError(Exception e) {
                            handleCounter();
                        }
                    };

                    callbacksCounter = 2;
                    syncColorSettings(settingsSyncedCallback);
                    syncTimeForDebugSettings(settingsSyncedCallback);
                } else {
                    callback.onError(exception);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Asks Authentication whether a current user exists. It is checked at many steps because the
    // user can sign out between asynchronous callbacks.
    private boolean hasUser() {
        return Authentication.getInstance().hasCurrentUser();
    }

    // Fetches the server's debug-clock setting changed since the stored last-update time, using
    // the epoch when none is stored, and applies it on a new thread. A non-empty ListOfObject sets
    // TimeUtils' debug time from the first entry's Body; an empty list or a null response clears
    // it. The raw response is stored as the CurrentTimeForDebug setting, stamped with the time
    // that was sent rather than a server time.
    private void syncTimeForDebugSettings(final ICallback<Boolean> callback) {
        BusinessSettings businessSettings;
        try {
            businessSettings = getBusinessSettings();
        } catch (UserLoggedOutException e) {
            callback.onError(e);
            return;
        }

        String lastUpdatedTime = businessSettings.getCurrentTimeForDebugLastUpdate();
        if (lastUpdatedTime == null || lastUpdatedTime.isEmpty())
            lastUpdatedTime = defaultLastUpdateTime;

        final String finalLastUpdatedTime = lastUpdatedTime;
        network.getCurrentTimeForDebugSettings(lastUpdatedTime, new ICallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {
                Thread handlingResponseThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (result != null) {
                                JSONArray settingsArray = result.getJSONArray("ListOfObject");
                                if (settingsArray.length() > 0) {
                                    String currentTimeInStringFormat = settingsArray.getJSONObject(0).getString("Body");
                                    Long currentTimeForDebug = TimeUtils.convertCurrentTimeForDebugToLong(currentTimeInStringFormat);
                                    TimeUtils.setCurrentTimeForDebug(currentTimeForDebug);
                                } else {
                                    TimeUtils.clearCurrentTimeForDebug();
                                }

                                getDal().setSetting("CurrentTimeForDebug", result, finalLastUpdatedTime, new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {

                                    }

                                    @Override
                                    public void onError(Exception e) {

                                    }
                                });
                            } else {
                                TimeUtils.clearCurrentTimeForDebug();
                            }

                            // Success is reported right after setSetting is called, so a storage
                            // failure, which that call's empty onError ignores, still counts as
                            // success.
                            callback.onSuccess(true);
                        } catch (Exception e) {
                            // A parse or DAL failure is reported first, and then the debug time is
                            // cleared, so a value set just before a later failure does not stay in
                            // effect.
                            callback.onError(e);
                            TimeUtils.clearCurrentTimeForDebug();
                        }
                    }
                });
                handlingResponseThread.start();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Sync for setting current time for debug failed: " + e);
            }
        });
    }

    // Fetches the allowed status-flow transitions for each pair of property name and status
    // property. Each result is cached in two places: in the DAL, as a JSON object holding the
    // array under jsonSettingsArray, and in Cache under the per-property settings name.
    // callback.onSuccess fires after the last pair finishes, carrying that pair's result or null,
    // and an empty list succeeds immediately. Network and storage failures are logged and still
    // count toward completion. Any exception thrown while starting the fetches becomes
    // onSuccess(null).
    private void syncAllowedStatusFlowTransitions(final ArrayList<Pair<String, String>> idToStatusList, final ICallback callback) {
        try {
            if (idToStatusList.size() == 0) {
                callback.onSuccess(null);
            } else {
                // A one-element array so the anonymous callbacks can decrement a shared count. For
                // example, three pairs start the count at 3, and the third completion, whichever
                // pair it belongs to, fires the callback.
                final int[] callbackCounter = new int[]{idToStatusList.size()};
                for (final Pair entry : idToStatusList) {
                    network.getStatusFlowTransition((String) entry.first, (String) entry.second, new ICallback<JSONArray>() {
                        @Override
                        public void onSuccess(final JSONArray arrayForCache) {
                            final JSONObject object = new JSONObject();
                            try {
                                object.putOpt("jsonSettingsArray", arrayForCache);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            try {
                                // The setting is stamped with lastRunSyncTime, converted into the
                                // DAO date-string format.
                                getDal().setSetting(BusinessSettings.getStatusTransitionSettingsName((String) entry.first), object, TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), getLastRunSyncTime()), new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        // The in-memory Cache is written only after the DAL write
                                        // has succeeded, so the two hold the same transitions.
                                        StatusTransitionSettings settings = new StatusTransitionSettings(arrayForCache);
                                        Cache.getInstance().put(BusinessSettings.getStatusTransitionSettingsName((String) entry.first), settings);
                                        handleCounter(result);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        handleCounter(null);
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncAllowedStatusFlowTransitions error: " + e.getMessage(), e.getStackTrace());
                                    }
                                });
                            } catch (ParseException e) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncAllowedStatusFlowTransitions error: " + e.getMessage(), e.getStackTrace());
                            } catch (UserLoggedOutException e) {
                                handleCounter(null);
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error network get status flow transition", e.getStackTrace(), e);
                            handleCounter(null);
                        }

                        private synchronized void handleCounter(Object result) {
                            callbackCounter[0]--;
                            if (callbackCounter[0] == 0) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncAllowedStatusFlowTransitions error: " + e.getMessage(), e.getStackTrace());
            callback.onSuccess(null);
        }
    }

    // Fetches colour settings changed since the stored task-status colour last-update time, using
    // the epoch when none is stored, and parses the reply on a new thread. A JSON-null
    // ListOfObject becomes an empty array. An empty array succeeds without storing anything, so
    // the stored time does not advance. Otherwise the first entry's Body is parsed into an object
    // and saved as GanttSetting, stamped with the server's ServerLastRefreshTime.
    private void syncColorSettings(final ICallback<Boolean> callback) {
        BusinessSettings businessSettings;
        try {
            businessSettings = getBusinessSettings();
        } catch (UserLoggedOutException e) {
            callback.onError(e);
            return;
        }

        String lastUpdatedTime = businessSettings.getTaskStatusColorLastUpdate();
        if (lastUpdatedTime == null || lastUpdatedTime.isEmpty())
            lastUpdatedTime = defaultLastUpdateTime;

        final String finalLastUpdatedTime = lastUpdatedTime;

        network.getColorSettings(finalLastUpdatedTime, new ICallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {

                Thread parseResponse = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            JSONArray settingsArray;
                            // A JSON null in ListOfObject turns into the text "null" and is
                            // treated as an empty array. A missing key makes get throw, and the
                            // catch below reports that as an error.
                            if (String.valueOf(result.get("ListOfObject")).equals("null")) {
                                settingsArray = new JSONArray();
                            } else {
                                settingsArray = result.getJSONArray("ListOfObject");
                            }

                            String lastUpdateTime = result.getString("ServerLastRefreshTime");

                            if (settingsArray.length() > 0) {

                                JSONObject entityBody = settingsArray.getJSONObject(0);
                                // Body may arrive as a nested object or as JSON text. Converting
                                // it to a string and parsing it again yields a JSONObject in both
                                // cases.
                                JSONObject entityBodyJSON = new JSONObject(entityBody.get("Body").toString());
                                getDal().setSetting("GanttSetting", entityBodyJSON, lastUpdateTime, new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        callback.onSuccess(true);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        callback.onError(e);
                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, String.format("Sync for setting task color failed: " + e));
                                    }
                                });
                            } else {
                                callback.onSuccess(true);
                            }

                        } catch (Exception e) {
                            callback.onError(e);
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, String.format("Sync for setting task color failed: " + e));
                        }
                    }
                });
                parseResponse.start();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync for setting task color failed: " + e);
            }
        });

    }

    // Writes each named settings object through the given DAL with one shared last-update time, in
    // the background, then reports on the main thread whether there was anything to write. The
    // caller's map is emptied afterwards. exception catches only errors delivered before each
    // setSetting returns, and the last such error is the one reported.
    public void setSettings(final DAL dal, final HashMap<String, JSONObject> objectNameWithSettings, final String lastUpdateTime, final ICallback<Boolean> callback) {
        new AsyncTask<Void, Object, Void>() {
            boolean hasChanges = false;
            Exception exception;

            @Override
            protected Void doInBackground(Void... voids) {

                for (Map.Entry<String, JSONObject> entry : objectNameWithSettings.entrySet()) {
                    // hasChanges only means the map was not empty; it does not mean any stored
                    // value differed.
                    hasChanges = true;
                    dal.setSetting(entry.getKey(),
                            entry.getValue(),
                            lastUpdateTime,
                            new ICallback<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                }

                                @Override
                                public void onError(Exception e) {
                                    exception = e;
                                }
                            }
                    );
                }
                // Clearing here changes the caller's map, so that map cannot be used again to
                // retry a failed write.
                objectNameWithSettings.clear();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (exception == null) {
                    callback.onSuccess(hasChanges);
                } else {
                    callback.onError(exception);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Loads one collection's module settings and records, under the group's name, the
    // used-property list of the setting keyed by that collection name. If the lookup fails or the
    // user has signed out, the map entry stays unset, and later fetches for that collection pass
    // null.
    private void getModuleSettingForUsedProperties(final String stringItem) {
        try {
            getBusinessSettings().getModuleSettings(stringItem, new ICallback<SettingsGroup>() {
                @Override
                public void onSuccess(SettingsGroup result) {
                    // settingsList must contain an entry keyed by stringItem; otherwise get
                    // returns null and this line throws.
                    UsedProperties.put(result.name, result.settingsList.get(stringItem).getPropertyUsedProperty());
                }

                @Override
                public void onError(Exception e) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getModuleSettingForUsedProperties failed: " + e);
                }
            });
        } catch (UserLoggedOutException e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getModuleSettingForUsedProperties called by user logged out: " + e);
        }
    }

    // Wraps one collection name in a list and forwards it to the public list variant, which
    // applies all the checks.
    public void syncData(final String collectionName, final ICallback callback) {
        List<String> collectionsNames = new ArrayList<>(1);
        collectionsNames.add(collectionName);
        syncData(collectionsNames, callback);
    }

    // Reloads specific collections on demand. It refuses while locked or offline. Otherwise it
    // labels the run BV Reload with the names joined by commas (for example "X, Y"), starts a
    // metric, and runs the private syncData with isFullSync false, so only these collections get
    // the partial ILC sync.
    public void syncData(final List<String> collectionsNames, final ICallback callback) {
        if (isSyncLocked()) {
            callback.onError(new SyncLockedException(SYNC_LOCKED_CAN_T_SYNC));
        } else if (!deviceInfo.isOnline()) {
            callback.onError(new NetworkErrorException("Offline mode can't sync."));
        } else {
            // start metrics for BV reload
            syncMethod = ANALYTICS_OPERATION_BV_RELOAD;
            syncObjectLoaded = TextUtils.join(", ", collectionsNames);
            mMetricId = Metrics.getInstance().start("Data loading", "Sync - BV reload");
            syncData(collectionsNames, false, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                    mMetricId = 0;
                }
            });
        }
    }

    // Core data stage. It uploads dirty local changes first, then pulls in parallel through
    // syncFromServer every requested collection plus every collection the uploads touched. Once
    // all pulls have finished without error, it checks for dirty properties written in the
    // meantime and, if there are any, runs again for their collections. Otherwise it runs the ILC
    // sync, and only then goes IDLE, stops the metric, sends analytics and calls
    // callback.onSuccess(null). A pull error sets FAILED, and callback gets the last error
    // recorded.
    private void syncData(final List<String> collectionsNames, final boolean isFullSync, final ICallback callback) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data started");
        // The sign-out and offline checks are repeated here because the rebuild receiver and
        // runFullSync call this method without going through the public entry points. Both checks
        // set FAILED.
        if (!hasUser()) {
            setState(SyncStateType.FAILED);
            UserLoggedOutException error = new UserLoggedOutException();
            callback.onError(error);
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data error: " + error);
            return;
        }

        if (!deviceInfo.isOnline()) {
            setState(SyncStateType.FAILED);
            NetworkErrorException error = new NetworkErrorException("Offline mode can't sync.");
            callback.onError(error);
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data error: " + error);
            return;
        }

        // Recorded before the empty-list return below, so even an empty request updates
        // lastRunSyncTime.
        setLastRunSyncTime(System.currentTimeMillis());
        final Exception[] exception = new Exception[1];

        // An empty request skips uploads entirely and goes straight to IDLE, which also sends
        // metrics, triggers the schedule update and runs the purge inside setState.
        if (collectionsNames.size() == 0) {
            setState(SyncStateType.IDLE);
            callback.onSuccess(null);
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data completed, 0 collections for sync");

        } else {
            setState(SyncStateType.UPLOAD);
            syncToServer(new ICallback<List<String>>() {
                @Override
                public void onSuccess(List<String> result) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data to server completed");

                    // The set union drops duplicates. For example, a request for [A] with uploads
                    // touching [B, A] gives {A, B}, so two pulls run and the counter starts at 2.
                    final Set<String> collectionsForSync = new HashSet<>();
                    collectionsForSync.addAll(collectionsNames);
                    collectionsForSync.addAll(result);

                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Sync data start for collections: " + collectionsForSync);

                    // DATA is set before the empty check, so an empty union still passes through
                    // DATA on its way to IDLE and posts two state events.
                    setState(SyncStateType.DATA);
                    if (collectionsForSync.size() == 0) {
                        setState(SyncStateType.IDLE);
                        callback.onSuccess(null);
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data from server completed, 0 collections for sync");
                    } else {
                        // Shared countdown of the pulls still running. exception[0] holds the most
                        // recent failure and is looked at only when the count reaches 0.
                        final int[] counter = new int[]{collectionsForSync.size()};

                        for (final String objectName : collectionsForSync) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Sync " + objectName + " data");
                            syncFromServer(objectName, new ICallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    handleCounter();
                                }

                                @Override
                                public void onError(Exception e) {
                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync " + objectName + " failed, error: " + e.getMessage(), e.getStackTrace());
                                    exception[0] = e;
                                    handleCounter();
                                }

                                private synchronized void handleCounter() {
                                    counter[0]--;
                                    // The pull that brings the count to 0 decides the outcome for
                                    // the whole batch.
                                    if (counter[0] == 0) {
                                        if (exception[0] == null) {
                                            // The dirty-property recheck runs on the worker
                                            // thread, after any uploads already posted there.
                                            // Edits found here start another round limited to
                                            // their collections, instead of waiting for the next
                                            // sync.
                                            mWorkerHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Sync data completed, checking if we have new dirty properties to upload");
                                                    try {
                                                        getDal().getDirtyPropertiesSets(new ICallback<List<DirtyPropertySet>>() {
                                                            @Override
                                                            public void onSuccess(List<DirtyPropertySet> result) {
                                                                if (result == null || result.isEmpty()) {
                                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "don't have new dirty properties so continue with the finish data sync logic");
                                                                    onDataSyncCompleted(isFullSync, collectionsNames);
                                                                } else {
                                                                    Set<String> collectionsToSync = new HashSet<>(4);
                                                                    for (DirtyPropertySet set : result) {
                                                                        collectionsToSync.add(set.getDaoObject().GetCollectionName());
                                                                    }
                                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "have new dirty properties for " + collectionsToSync.size() + "collections, restart syncData again with empty collections array");
                                                                    // The recursive call keeps the same callback and
                                                                    // isFullSync, so the caller hears only the outcome
                                                                    // of the final round.
                                                                    syncData(new ArrayList<>(collectionsToSync), isFullSync, callback);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                                                                        "error while checking if we have new dirty properties: " + e.getMessage(), e.getStackTrace());
                                                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "continue with the finish data sync logic");
                                                                // A failed recheck does not fail the run; it
                                                                // finishes as if no new edits existed.
                                                                onDataSyncCompleted(isFullSync, collectionsNames);
                                                            }
                                                        });
                                                    } catch (UserLoggedOutException e) {
                                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                                                                "error while checking if we have new dirty properties: " + e.getMessage(), e.getStackTrace());
                                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "continue with the finish data sync logic");
                                                        // A sign-out during the recheck also finishes the
                                                        // run the normal way.
                                                        onDataSyncCompleted(isFullSync, collectionsNames);
                                                    }


                                                }
                                            });

                                        } else {
                                            setState(SyncStateType.FAILED);
                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Sync data from server failed: " + exception[0].getMessage(), exception[0].getStackTrace());
                                            callback.onError(exception[0]);
                                        }
                                    }
                                }


                                // Runs on the main thread. It starts the ILC sync, over the whole
                                // database for a full sync or over the requested collections
                                // otherwise, and waits for its Deferred. The completion handler
                                // ignores the throwable, so an ILC failure still ends in IDLE and
                                // success. A coroutine completion handler can run on any thread,
                                // so each path posts back to the main looper.
                                private void onDataSyncCompleted(final boolean isFullSync, final List<String> collections) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFullSync) {
                                                runILCSync().invokeOnCompletion(new Function1<Throwable, Unit>() {
                                                    @Override
                                                    public Unit invoke(Throwable throwable) {
                                                        if (mMainHandler != null) {
                                                            mMainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    setState(SyncStateType.IDLE);
                                                                    // Clearing the full-sync flag means the next
                                                                    // incremental pull uses stored last-update times
                                                                    // again.
                                                                    setIsFullSyncNeeded(false);
                                                                    // The timer is stopped only when this run still
                                                                    // holds a non-zero metric id, and its duration in
                                                                    // seconds feeds the analytics event sent next.
                                                                    if (mMetricId != 0) {
                                                                        syncDuration = Metrics.getInstance().getDurationInSec(mMetricId);
                                                                        Metrics.getInstance().stop(mMetricId);
                                                                        mMetricId = 0;
                                                                    }
                                                                    sendSyncAnalytics(syncMethod, syncDuration, syncObjectLoaded);
                                                                    logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync data completed");
                                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data from server completed, " + collectionsForSync.size() + " collections for sync");
                                                                    callback.onSuccess(null);

                                                                }
                                                            });
                                                        }

                                                        return null;
                                                    }
                                                });
                                            } else {
                                                runILCSync(collections).invokeOnCompletion(new Function1<Throwable, Unit>() {
                                                    @Override
                                                    public Unit invoke(Throwable throwable) {
                                                        if (mMainHandler != null) {
                                                            mMainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    setState(SyncStateType.IDLE);
                                                                    setIsFullSyncNeeded(false);
                                                                    if (mMetricId != 0) {
                                                                        syncDuration = Metrics.getInstance().getDurationInSec(mMetricId);
                                                                        Metrics.getInstance().stop(mMetricId);
                                                                        mMetricId = 0;
                                                                    }
                                                                    sendSyncAnalytics(syncMethod, syncDuration, syncObjectLoaded);
                                                                    logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync data completed");
                                                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data from server completed, " + collectionsForSync.size() + " collections for sync");
                                                                    callback.onSuccess(null);
                                                                }
                                                            });
                                                        }

                                                        return null;
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    setState(SyncStateType.FAILED);
                    callback.onError(e);
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "sync data to server error: " + e);
                }
            });
        }
    }

    // Sends one Reload Data analytics event, with the method and any loaded-object names in a
    // "Strings" bundle and the duration in a "Numeric" bundle. loadDuration must not be null,
    // because putDouble takes a primitive. Afterwards syncDuration and syncObjectLoaded are reset,
    // while syncMethod keeps its value.
    public void sendSyncAnalytics(String syncMethod, Double loadDuration, String objectsLoaded) {
        //send event
        Bundle bundleString = new Bundle();
        Bundle strings = new Bundle();
        strings.putString(ANALYTICS_PROPERTY_RELOAD_METHOD, syncMethod);
        if (objectsLoaded != null) {
            strings.putString(ANALYTICS_PROPERTY_OBJECT_LOADED, objectsLoaded);
        }
        bundleString.putBundle("Strings", strings);
        Bundle numbers = new Bundle();
        numbers.putDouble(ANALYTICS_PROPERTY_LOAD_DURATION, loadDuration);
        bundleString.putBundle("Numeric", numbers);

        Analytics.INSTANCE.send(ANALYTICS_EVENT_RELOAD_DATA, "", new Bundle(), bundleString, new Bundle(), new Bundle());

        // reset metrics fields
        syncDuration = 0.0;
        syncObjectLoaded = null;
    }

    // Uploads creations first and starts on updates only after the creations succeed. callback
    // receives the collection names touched by both steps, with the update names first. An error
    // in either step ends the chain. File uploads resume after the callback, and only on success.
    private void syncToServer(final ICallback<List<String>> iCallback) {
        syncCreatedObjectsToServer(new ICallback<List<String>>() {
            @Override
            public void onSuccess(final List<String> result) {
                syncUpdatedObjectsToServer(new ICallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> result2) {
                        // result2 is extended in place with the creation collection names, so the
                        // list passed on is the update step's own list object.
                        result2.addAll(result);
                        iCallback.onSuccess(result2);
                        FilesGateway.INSTANCE.resumeAllUploads();
                    }

                    @Override
                    public void onError(Exception e) {
                        iCallback.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                iCallback.onError(e);
            }
        });
    }

    // Runs on the worker thread. With no pending creations it succeeds with an empty list, and
    // with more than one it hands them to multipleUpload. A single creation is sent on its own. On
    // success its dirty properties are dropped, the temporary key is replaced by the server's key,
    // listeners get an ObjectKeyReplacedEvent, the server copy is saved and announced, and
    // callback gets its collection name. An SOException also deletes the local new object and
    // posts SyncToServerFailed. Every upload error reaches callback.
    private void syncCreatedObjectsToServer(final ICallback<List<String>> iCallback) {
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "sync created objects to server started");
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "sync to server started");

                try {
                    final List<DirtyPropertySet> newObjectsSets = new ArrayList<>(0);

                    // The size checks below read newObjectsSets right after this call returns, so
                    // they depend on the DAL delivering its result before returning. A DAL error
                    // leaves the list empty, which is treated as nothing to create.
                    getDal().getDirtyPropertiesCreateSets(new ICallback<List<DirtyPropertySet>>() {
                        @Override
                        public void onSuccess(List<DirtyPropertySet> result) {
                            if (result != null)
                                newObjectsSets.addAll(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dirty properties create sets failed: " + e);
                        }
                    });
                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "get dirty properties create sets result size: " + newObjectsSets.size());

                    if (newObjectsSets.size() == 1) {
                        //should upload to server by DAOObject NOT as list
                        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "upload single created object");
                        final DAOObject daoObject = newObjectsSets.get(0).getDaoObject();

                        network.UpdateBusinessObject(daoObject, new ICallback<DAOObject>() {
                            @Override
                            public void onSuccess(final DAOObject daoFromServer) {
                                mWorkerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "invoke replace keys method in dal");
                                            deleteDirtyProps(newObjectsSets.get(0)); //we need to delete the dirty properties because we have new object key from the server

                                            // Swaps the local temporary key for the key the server
                                            // assigned. The Replacement posted afterwards records
                                            // the collection, the old key and the new key.
                                            getDal().replaceTempKey(daoObject.getKey(), daoFromServer.getKey(), new ICallback() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "replace keys succeeded");
                                                    final ObjectKeyReplacedEvent keyReplacedEvent = new ObjectKeyReplacedEvent();
                                                    keyReplacedEvent.getReplacements().add(new Replacement(daoObject.GetCollectionName(), daoObject.getKey(), daoFromServer.getKey()));
                                                    mMainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Events.getInstance().post(keyReplacedEvent);
                                                        }
                                                    });
                                                    try {
                                                        // The object as the server returned it is written
                                                        // locally, then announced with a
                                                        // CollectionSyncedEvent for its new key.
                                                        getDal().UpdateBussinessObject(daoFromServer, false, false, false, new ICallback<DAOObject>() {
                                                            @Override
                                                            public void onSuccess(final DAOObject result) {

                                                                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "save object that returned from server to local db succeeded");
                                                                postCollectionSynced(result.GetCollectionName(), result.getKey());

                                                                try {
                                                                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "delete dirty properties");
                                                                    // The whole create list, which here holds just this
                                                                    // one set, is deleted again through the list
                                                                    // overload before callback succeeds.
                                                                    getDal().deleteDirtyProperties(newObjectsSets, new ICallback<Integer>() {
                                                                        @Override
                                                                        public void onSuccess(Integer result) {
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "delete dirty properties succeeded");
                                                                            ArrayList<String> collectionNames = new ArrayList<>(1);
                                                                            collectionNames.add(daoObject.GetCollectionName());
                                                                            iCallback.onSuccess(collectionNames);
                                                                        }

                                                                        @Override
                                                                        public void onError(Exception e) {
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "delete dirty properties failed: " + e.getMessage(), e.getStackTrace());
                                                                            iCallback.onError(e);
                                                                        }
                                                                    });
                                                                } catch (UserLoggedOutException e) {
                                                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "delete dirty properties failed, user logged out");
                                                                    iCallback.onError(e);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "save created object to local db failed, error: " + e + ", object: " + daoFromServer);
                                                                iCallback.onError(e);
                                                            }
                                                        });
                                                    } catch (UserLoggedOutException e) {
                                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "save created object cancelled, user logged out");
                                                        iCallback.onError(e);
                                                    }

                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "replace keys failed: " + e.getMessage(), e.getStackTrace());
                                                    iCallback.onError(e);
                                                }
                                            });
                                        } catch (UserLoggedOutException e) {
                                            e.printStackTrace();
                                            iCallback.onError(e);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                //unsuccessful upload from server
                                if (e instanceof SOException) {
                                    // An SOException carries the objects that were sent; they go
                                    // into SyncToServerFailed, and handleObjCreationException then
                                    // removes the locally created object.
                                    SOException sentObjects = (SOException) e;
                                    Events.getInstance().postAsync(new SyncToServerFailed(sentObjects.getSentObjects(), e.getMessage()));
                                    handleObjCreationException(sentObjects, daoObject);
                                }
                                iCallback.onError(e);
                            }
                        });

                    } else if (newObjectsSets.size() > 1) {
                        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "upload multiple created objects");
                        multipleUpload(newObjectsSets, iCallback);

                    } else {
                        iCallback.onSuccess(new ArrayList<String>(0));
                    }
                } catch (UserLoggedOutException e) {
                    e.printStackTrace();
                    iCallback.onError(e);
                }
            }
        });
    }

    // Puts one or more keys into a set and posts a CollectionSyncedEvent with no deleted keys. For
    // example, postCollectionSynced("X", 7) announces key 7 of collection X.
    private void postCollectionSynced(String daoObject, int... key) {
        HashSet<Integer> keySet = new HashSet<>(1);
        for (int i : key) {
            keySet.add(i);
        }
        final CollectionSyncedEvent collectionSyncedEvent = new CollectionSyncedEvent(daoObject, keySet, null);
        postCollectionSynced(collectionSyncedEvent);
    }

    // Posting through the main Handler delivers the event on the main thread, whichever thread
    // called this method.
    private void postCollectionSynced(final CollectionSyncedEvent collectionSyncedEvent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Events.getInstance().post(collectionSyncedEvent);
            }
        });
    }

    // Runs on the worker thread after the creations. With no dirty sets it succeeds with an empty
    // list, with several it calls multipleUpload, and a single set is sent on its own. After a
    // successful single upload the set's dirty properties are dropped. A deletion only reports its
    // collection; otherwise the returned object takes the set's indirect flag and is saved and
    // announced. An SOException re-fetches the object and drops its pending schedule update and
    // dirty properties. Every error still reaches callback.
    private void syncUpdatedObjectsToServer(final ICallback<List<String>> iCallback) {
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "sync updated objects to server started");
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<DirtyPropertySet> dirtyPropertySets = new ArrayList<>(0);
                try {
                    // As with creations, the checks below read dirtyPropertySets right after this
                    // call returns. A DAL error leaves the list empty, which counts as no pending
                    // updates.
                    getDal().getDirtyPropertiesSets(new ICallback<List<DirtyPropertySet>>() {
                        @Override
                        public void onSuccess(List<DirtyPropertySet> result) {
                            if (result != null)
                                dirtyPropertySets.addAll(result);
                        }

                        @Override
                        public void onError(Exception e) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dirty properties create sets failed: " + e);
                        }
                    });
                } catch (UserLoggedOutException e) {
                    e.printStackTrace();
                    iCallback.onError(e);
                    return;
                }

                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "get dirty properties create sets result size: " + dirtyPropertySets.size());
                if (dirtyPropertySets.size() == 0) {
                    iCallback.onSuccess(new ArrayList<String>(0));
                } else if (dirtyPropertySets.size() == 1) {
                    final DirtyPropertySet set = dirtyPropertySets.get(0);
                    network.updateBusinessObject(set, new ICallback<DAOObject>() {
                        @Override
                        public void onSuccess(final DAOObject result) {
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteDirtyProps(set);
                                    // A deleted object has nothing to save back, but its
                                    // collection is still reported, so syncData pulls that
                                    // collection afterwards.
                                    if (set.isDeleted()) {
                                        final ArrayList<String> collectionNames = new ArrayList<>(1);
                                        collectionNames.add(set.getDaoObject().GetCollectionName());
                                        mMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                iCallback.onSuccess(collectionNames);
                                            }
                                        });
                                    } else {
                                        try {
                                            // setIndirect copies the local set's indirect flag
                                            // onto the returned object before it is saved.
                                            result.setIndirect(set.isIndirect());
                                            getDal().UpdateBussinessObject(result, false, false, false, new ICallback<DAOObject>() {
                                                @Override
                                                public void onSuccess(DAOObject daoObject) {
                                                    ArrayList<String> collectionNames = new ArrayList<>(1);
                                                    collectionNames.add(set.getDaoObject().GetCollectionName());

                                                    postCollectionSynced(daoObject.GetCollectionName(), daoObject.getKey());
                                                    iCallback.onSuccess(collectionNames);
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    iCallback.onError(e);
                                                }
                                            });
                                        } catch (final UserLoggedOutException e) {
                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                                            mMainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    iCallback.onError(e);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            if (e instanceof SOException) {
                                // On an SOException the object is only synced from the server, no more uploads are required
                                handleSOException((SOException) e, set);
                                // The pending schedule update tied to this change set is removed,
                                // so the next move into IDLE does not trigger it.
                                new ScheduleUpdateData().removeByDirtyPropertySet(set.getChangeSet());
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "Delete Dirty properties set (" + set.toString() + ") according the following error: " + e.getMessage());
                                mWorkerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The deletion runs as a separate worker task, after
                                        // handleSOException has started the re-fetch.
                                        deleteDirtyProps(set);
                                    }
                                });
                            }
                            iCallback.onError(e);
                        }
                    });
                } else {
                    multipleUpload(dirtyPropertySets, iCallback);
                }
            }
        });
    }

    // Reports how many dirty properties are still waiting for upload. A signed-out user gets
    // UserLoggedOutException through the callback instead of a thrown exception.
    public void getPendingUpdates(final ICallback<Integer> iCallBack) {
        try {
            getDal().getDirtyPropertyCount(new ICallback<Integer>() {
                @Override
                public void onSuccess(Integer i) {
                    iCallBack.onSuccess(i);
                }

                @Override
                public void onError(Exception e) {
                    iCallBack.onError(e);
                }
            });
        } catch (UserLoggedOutException e) {
            iCallBack.onError(e);
        }
    }

    // Uploads several dirty sets in one request, and the server's reply marks each set as uploaded
    // or failed. The reply is handled on the worker thread: successes are reported by collection
    // name, and failures are grouped per object and rolled back. If the whole request fails with
    // an SOException, every set's dirty properties are deleted. In every failure case callback
    // gets the error.
    private void multipleUpload(final List<DirtyPropertySet> dirtyPropertySets, final ICallback<List<String>> iCallback) {
        network.updateBusinessObjectList(dirtyPropertySets, new ICallback<List<DirtyPropertySet>>() {
            @Override
            public void onSuccess(final List<DirtyPropertySet> result) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScheduleUpdateData scheduleUpdateData = new ScheduleUpdateData();
                        List<Replacement> replacements = new ArrayList<>(0);
                        Exception[] error = new Exception[1];
                        Set<String> uploadedSuccessfully = new HashSet<>(0);
                        Map<String, Pair<DAOObject, List<DirtyPropertySet>>> errorsMap = new HashMap<>(0);
                        // For each returned set: a success drops its dirty properties, replaces a
                        // temporary key with the server's key, and stores the returned revision
                        // unless it is -1. A failure cancels its schedule update and joins its
                        // object's error group.
                        for (DirtyPropertySet set : result) {
                            boolean success = set.isUploadedSuccessfully();
                            final DAOObject daoObject = set.getDaoObject();
                            final String collectionName = daoObject.GetCollectionName();
                            final int preUpdatedKey = daoObject.getKey();
                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "succeed: " + success + ", DirtyPropertySet: " + set);
                            if (success) {
                                uploadedSuccessfully.add(collectionName);
                                try {
                                    if (daoObject.hasTempKey()) {
                                        final DirtyPropertySet originalSet = set;
                                        // The Replacement is added only when the DAL reports
                                        // success, so a failed swap adds nothing to the
                                        // key-replaced event.
                                        getDal().replaceTempKey(preUpdatedKey, originalSet.getReturnedKeyFromServer(), new ICallback() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                replacements.add(new Replacement(collectionName, preUpdatedKey, originalSet.getReturnedKeyFromServer()));
                                            }

                                            @Override
                                            public void onError(Exception e) {

                                            }
                                        });
                                    }
                                    deleteDirtyProps(set);
                                    // A revision of -1 means the server returned none, so no
                                    // revision is stored.
                                    if (set.getRevision() != -1) {
                                        // A created object's row now carries the server's key.
                                        int storedKey = daoObject.hasTempKey() ? set.getReturnedKeyFromServer() : preUpdatedKey;
                                        getDal().updateObjectRevisionInSO(daoObject.GetCollectionName(), storedKey, set.getRevision());
                                    }
                                } catch (UserLoggedOutException e) {
                                    error[0] = e;
                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                                }
                            } else {
                                // Any schedule update tied to the failed change set is cancelled
                                // before the set is grouped.
                                scheduleUpdateData.removeByDirtyPropertySet(set.getChangeSet());
                                // Groups failures per object by joining the collection name and
                                // the key; for example "Order" and 42 give "Order42", so several
                                // failed sets of one object are handled together.
                                String mapKey = collectionName + preUpdatedKey;
                                Pair<DAOObject, List<DirtyPropertySet>> pair = errorsMap.get(mapKey);
                                if (pair == null) {
                                    pair = new Pair<>(daoObject, new ArrayList<DirtyPropertySet>(1));
                                }
                                pair.second.add(set);
                                errorsMap.put(mapKey, pair);
                            }
                        }

                        // Each failed object loses all its dirty properties. An object never
                        // created on the server, which still has a temporary key, is deleted
                        // locally. An existing object is re-fetched from the server, and
                        // SyncToServerFailed is posted with the errors joined by newlines, whether
                        // or not the re-fetch worked.
                        for (Pair<DAOObject, List<DirtyPropertySet>> errorGroup : errorsMap.values()) {
                            //Do not upload group
                            final DAOObject daoObject = errorGroup.first;
                            final String collectionName = daoObject.GetCollectionName();
                            final int preUpdatedKey = daoObject.getKey();

                            List<String> errors = new ArrayList<>();
                            for (DirtyPropertySet dirtyPropertySet : errorGroup.second) {
                                errors.add(dirtyPropertySet.getError());
                            }
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "Delete Dirty properties group (" + errorGroup.second.toString() + ") according the following errors: " + TextUtils.join("; ", errors));
                            deleteDirtyProps(collectionName, preUpdatedKey);
                            if (daoObject.hasTempKey()) {
                                handleObjCreationException(new SOException(errors.toString(), daoObject), daoObject);
                            } else {
                                final List<String> finalErrors = errors;
                                // pushRev is -1 here, so syncObject saves the fresh copy only when
                                // no positive push-deletion revision is recorded for this key.
                                syncObject(collectionName, preUpdatedKey, -1, new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        try {
                                            Events.getInstance().postAsync(new SyncToServerFailed(daoObject, TextUtils.join("\n", finalErrors)));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        try {
                                            Events.getInstance().postAsync(new SyncToServerFailed(daoObject, TextUtils.join("\n", finalErrors)));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                    }
                                });
                            }

                        }

                        // Objects whose sets all failed add no collection names here. error[0] is
                        // set only when the user signs out while successes are being handled.
                        if (error[0] == null) {
                            iCallback.onSuccess(new ArrayList<String>(uploadedSuccessfully));
                        } else {
                            iCallback.onError(error[0]);
                        }

                        // All key swaps from this batch travel in one ObjectKeyReplacedEvent,
                        // posted after callback has already run.
                        if (replacements.size() > 0) {
                            final ObjectKeyReplacedEvent keyReplacedEvent = new ObjectKeyReplacedEvent();
                            keyReplacedEvent.getReplacements().addAll(replacements);
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Events.getInstance().postAsync(keyReplacedEvent);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof SOException) {
                    // The whole batch is treated as rejected: every set's dirty properties are
                    // deleted, and no object is re-fetched.
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "updateBusinessObjectList failed with SOException: " + e.getMessage() + ", delete all dirty properties sets: " + dirtyPropertySets.toString());
                    try {
                        getDal().deleteDirtyProperties(dirtyPropertySets, new ICallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    } catch (UserLoggedOutException e1) {
                        e1.printStackTrace();
                    }
                }
                iCallback.onError(e);
            }
        });
    }


    // Rolls back an object the server refused to create. It records the failure with deviceInfo,
    // deletes the local object, and once the deletion succeeds posts a CollectionSyncedEvent that
    // lists the object's key as deleted. SyncToServerFailed is posted from the main thread
    // whatever the deletion's outcome; the only exception is a signed-out user, for whom nothing
    // is posted.
    private void handleObjCreationException(final SOException e, final DAOObject daoObject) {
        deviceInfo.recoredErrorHandling("Object Creation Fail");
        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Object creation failed for " + daoObject.toString(), e.getStackTrace(), e);
        try {
            getDal().deleteNewObject(daoObject.getKey(), new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "deleteNewObject succeeded");
                    HashSet<Integer> set = new HashSet<>(1);
                    set.add(daoObject.getKey());
                    // The event has an empty set of updated keys and a deleted-key set holding
                    // only this object's key.
                    CollectionSyncedEvent collectionSyncedEvent = new CollectionSyncedEvent(daoObject.GetCollectionName(), new HashSet<Integer>(0), set);
                    Events.getInstance().postAsync(collectionSyncedEvent);
                }

                @Override
                public void onError(Exception e) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "deleteNewObject failed: " + e.getMessage(), e.getStackTrace());
                }
            });

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Events.getInstance().postAsync(new SyncToServerFailed(daoObject, e.getMessage()));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (UserLoggedOutException e1) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "deleteNewObject failed: " + e.getMessage(), e.getStackTrace());
        }
    }

    // Re-fetches the rejected object from the server with pushRev -1, then posts
    // SyncToServerFailed. After a successful re-fetch the event carries the SOException's sent
    // objects and is posted from a new thread; when the re-fetch fails it carries the local
    // object. Exceptions thrown while starting are printed and dropped.
    private void handleSOException(final SOException e, final DirtyPropertySet dirtyPropertySet) {
        try {
            final DAOObject daoObject = dirtyPropertySet.getDaoObject();
            syncObject(daoObject.GetCollectionName(), daoObject.getKey(), -1, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Events.getInstance().postAsync(new SyncToServerFailed(e.getSentObjects(), e.getMessage()));
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(Exception e1) {
                    try {
                        Events.getInstance().postAsync(new SyncToServerFailed(dirtyPropertySet.getDaoObject(), e.getMessage()));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // Removes one set's dirty properties. DAL errors are ignored, and a signed-out user is only
    // logged.
    private void deleteDirtyProps(DirtyPropertySet set) {
        try {
            getDal().deleteDirtyProperties(set, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (UserLoggedOutException e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
        }
    }

    // Removes the dirty properties recorded for one object, identified by collection name and key.
    // The outcome is ignored in the same way as the set overload.
    private void deleteDirtyProps(String collectionName, int preUpdatedKey) {
        try {
            getDal().deleteDirtyProperties(collectionName, preUpdatedKey, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (UserLoggedOutException e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
        }
    }

    // Pulls one collection. The collection is first marked as syncing for listeners, and the fetch
    // starts from its stored last-update time. It starts from the epoch instead when no time is
    // stored or the full-sync workaround is on. A ReturnAllData reply replaces the whole local
    // collection; any other reply runs the responders, applies the listed deletions and merges the
    // objects. Every error path calls callback.onError and ends the syncing mark with success
    // false, while success paths end it inside setObjects.
    private void syncFromServer(final String objectName, final ICallback callback) {
        if (!hasUser()) {
            callback.onError(new UserLoggedOutException());
            return;
        }

        try {
            // The collection is marked before the first DAL call, so every failure below must call
            // removeSyncingCollection to undo the mark.
            addSyncingCollection(objectName);
            getDal().getObjectLastUpdatedTime(objectName, new ICallback<String>() {
                @Override
                public void onSuccess(String result) {
                    String objectLastUpdate = result;

                    // String.valueOf turns a null result into "null", so null, the literal text
                    // "null" and an empty string all fall back to the epoch. The full-sync check
                    // forces the epoch even when a time is stored.
                    if (String.valueOf(objectLastUpdate).equals("null") || objectLastUpdate.isEmpty() || getIsFullSyncNeeded())
                        objectLastUpdate = defaultLastUpdateTime;

                    network.GetObjectsLastUpdatedFrom(objectName, objectLastUpdate, UsedProperties.get(objectName), new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(final JSONObject objectIncr) {
                            try {
                                DAOArray objectList = new DAOArray();
                                JSONArray listOfDeleteKey = new JSONArray();
                                if (!objectIncr.isNull("ListOfObject")) {
                                    JSONArray objectsArray = objectIncr.getJSONArray("ListOfObject");
                                    objectList = new DAOArray(objectsArray);
                                }
                                final DAOArray finalObjectList = objectList;
                                final JSONArray finalListOfDeleteKey = !objectIncr.isNull("ListOfDeleteKey") ?
                                        objectIncr.getJSONArray("ListOfDeleteKey") :
                                        listOfDeleteKey;
                                // ReturnAllData and ServerLastRefreshTime are required. A reply
                                // without them throws JSONException, which the outer catch reports
                                // as an error.
                                final Boolean returnAllData = objectIncr.getBoolean("ReturnAllData");
                                final String lastUpdateTime = objectIncr.getString("ServerLastRefreshTime");
                                if (returnAllData) {

                                    // Full replace. The keys of all local objects of this type are
                                    // collected as deletion candidates, then the whole local
                                    // collection is deleted. publishProgress with no arguments
                                    // signals success and with an exception signals failure, and
                                    // onProgressUpdate continues on the main thread.
                                    new AsyncTask<Void, Exception, Void>() {
                                        final HashSet<Integer> deletedKeys = new HashSet<>();

                                        @Override
                                        protected Void doInBackground(Void... voids) {

                                            try {
                                                QueryObject queryObject = new QueryObject();
                                                queryObject.set_ObjectType(objectName);
                                                getDal().GetBussinessObjects(queryObject, new ICallback<DAOArray>() {
                                                    @Override
                                                    public void onSuccess(DAOArray result) {
                                                        try {
                                                            for (DAOObject daoObject : result) {
                                                                // For example, with local keys {1, 2, 3} and a reply
                                                                // holding {2, 3, 4}, setObjects later strips 2 and
                                                                // 3, so the synced event reports only 1 as deleted.
                                                                deletedKeys.add(daoObject.getKey());
                                                            }

                                                            getDal().deleteBusinessObjects(objectName, new ICallback() {
                                                                @Override
                                                                public void onSuccess(Object result) {
                                                                    publishProgress();
                                                                }

                                                                @Override
                                                                public void onError(Exception e) {
                                                                    publishProgress(e);
                                                                }
                                                            });
                                                        } catch (UserLoggedOutException e) {
                                                            publishProgress(e);
                                                        }

                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        publishProgress(e);
                                                    }
                                                });

                                            } catch (UserLoggedOutException e) {
                                                publishProgress(e);
                                            } catch (Exception e) {
                                                publishProgress(e);
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onProgressUpdate(Exception... values) {
                                            super.onProgressUpdate(values);
                                            if (values.length == 0) {
                                                // Runs a bulk insert with fullSync true. After it
                                                // succeeds, the response is emptied key by key
                                                // before the callback runs.
                                                setObjects(true, objectName, finalObjectList, true, lastUpdateTime, deletedKeys, new ICallback() {
                                                    @Override
                                                    public void onSuccess(Object result) {

                                                        JSONArray names = objectIncr.names();
                                                        if (names != null) {
                                                            // names is a separate array, so each removal from
                                                            // objectIncr is paired with removing the same name
                                                            // from names until none remain.
                                                            while (names.length() > 0) {
                                                                try {
                                                                    objectIncr.remove(names.getString(0));
                                                                    names.remove(0);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        callback.onSuccess(result);
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        callback.onError(e);
                                                    }
                                                });

                                            } else {
                                                callback.onError(values[0]);
                                                removeSyncingCollection(objectName, false);
                                            }

                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new AsyncTask<Void, Object, Void>() {
                                        // The deleted keys go to the screens with the synced event.
                                        final HashSet<Integer> deletedKeys = new HashSet<>();

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {
                                                // dataSyncResponders supplies
                                                // RemoveUnNecessaryObjects, which sees the raw reply
                                                // and the DAL before the deletions and merges.
                                                for (IDataSyncResponder responder : dataSyncResponders()) {
                                                    responder.onDataReceived(objectName, objectIncr, getDal());
                                                }
                                                final JSONArray deletedKeysList = finalListOfDeleteKey;
                                                if (deletedKeysList.length() > 0) {
                                                    final List<Exception> exceptions = new ArrayList<>(1);

                                                    // Each listed key is deleted locally and remembered.
                                                    // Errors are collected; after the loop the first
                                                    // error fails the pull, and otherwise true moves on
                                                    // to the merge.
                                                    for (int deletedInd = 0; deletedInd < deletedKeysList.length(); deletedInd++) {
                                                        deletedKeys.add(deletedKeysList.getInt(deletedInd));
                                                        getDal().deleteBusinessObjects(deletedKeysList.getInt(deletedInd), objectName, new ICallback<Integer>() {
                                                            @Override
                                                            public void onSuccess(Integer result) {
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                exceptions.add(e);
                                                            }
                                                        });
                                                    }
                                                    if (exceptions.isEmpty()) {
                                                        publishProgress(true);
                                                    } else {
                                                        publishProgress(exceptions.get(0));
                                                    }
                                                } else {
                                                    // With no deletions the merge starts directly from
                                                    // this background thread, without an
                                                    // onProgressUpdate step.
                                                    setObjects(objectName, finalObjectList, false, lastUpdateTime, callback);
                                                }
                                            } catch (JSONException | UserLoggedOutException e) {
                                                e.printStackTrace();
                                                publishProgress(e);
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onProgressUpdate(Object... values) {
                                            super.onProgressUpdate(values);
                                            if (values[0] instanceof Boolean) {
                                                // Non-bulk merge with the deleted keys attached.
                                                // Every listed key was added to the set, so it is
                                                // not empty on this path.
                                                setObjects(false, objectName, finalObjectList, false, lastUpdateTime, deletedKeys.isEmpty() ? null : deletedKeys, callback);
                                            } else if (values[0] instanceof Exception) {
                                                callback.onError((Exception) values[0]);
                                                removeSyncingCollection(objectName, false);
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } catch (final Exception e) {
                                callback.onError(e);
                                removeSyncingCollection(objectName, false);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                            removeSyncingCollection(objectName, false);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                    removeSyncingCollection(objectName, false);
                }
            });
        } catch (UserLoggedOutException e) {
            callback.onError(e);
            removeSyncingCollection(objectName, false);
        }
    }

    // A new responder list is built on each call.
    private List<IDataSyncResponder> dataSyncResponders() {
        List<IDataSyncResponder> list = new ArrayList<>(1);
        list.add(new RemoveUnNecessaryObjects());
        return list;
    }

    // Incremental merge with bulk off and no deleted keys.
    private void setObjects(final String objectName, final DAOArray objectList, final Boolean fullSync, final String lastUpdateTime, final ICallback callback) {
        setObjects(false, objectName, objectList, fullSync, lastUpdateTime, null, callback);
    }

    // Static lock shared by every setObjects task; it serializes their counter updates.
    private static final Object setObjectsCounterSync = new Object();

    // Saves pulled objects, then records the collection's last-update time. The DAL callbacks
    // count completions, and when the count equals the list size the server's refresh time is
    // written. The callback of that write publishes progress, so onProgressUpdate, on the main
    // thread, posts the synced event and then finishes the callback and the syncing mark. An empty
    // list writes the time directly.
    private void setObjects(final boolean asBulk, final String objectName, final DAOArray objectList, final Boolean fullSync, final String lastUpdateTime, final HashSet<Integer> deletedKeys, final ICallback callback) {
        new AsyncTask<Void, Void, Void>() {
            private int counter = 0;
            Exception exception;
            CollectionSyncedEvent mCollectionSyncedEvent;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Removes from deletedKeys every key the server sent back; this changes the
                    // caller's set, and the keys left are the ones that vanished.
                    if (deletedKeys != null && !deletedKeys.isEmpty()) {
                        for (DAOObject object : objectList) {
                            deletedKeys.remove(object.getKey());
                        }
                    }

                    if (!objectList.isEmpty()) {
                        // Bulk insert is used only on the ReturnAllData path, after the local
                        // collection has been emptied; otherwise each object goes through the
                        // update call.
                        if (asBulk) {
                            getDal().insertGenericObjectAsBulk(objectList, false, fullSync, new ICallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    handleCounter();
                                }

                                @Override
                                public void onError(Exception e) {
                                    exception = e;
                                    handleCounter();
                                }
                            });
                        } else {
                            getDal().UpdateBussinessObjects(objectList, false, fullSync, false, new ICallback<DAOObject>() {
                                @Override
                                public void onSuccess(final DAOObject result) {
                                    handleCounter();
                                }

                                @Override
                                public void onError(Exception e) {
                                    exception = e;
                                    handleCounter();
                                }
                            });
                        }

                    } else {
                        // An empty list still advances the last-modified time and reports
                        // completion, once, when that time is written.
                        setCollectionModifiedTime();
                    }

                } catch (final Exception e) {
                    exception = e;
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error in set objects method (save items from server to local db), error message:  " +
                            e.getMessage(), e.getStackTrace());
                }
                return null;
            }

            // Counts each completion, including errors. Only the completion that makes counter
            // equal the list size writes the last-modified time; for example, 3 objects write it
            // on the third callback.
            private void handleCounter() {
                synchronized (setObjectsCounterSync) {
                    counter++;
                    if (counter == objectList.size()) {
                        try {
                            setCollectionModifiedTime();
                        } catch (UserLoggedOutException e) {
                            exception = e;
                        }
                    }
                    setObjectsCounterSync.notifyAll();
                }
            }

            // Writes the server refresh time as this collection's last-modified time, so the next
            // incremental pull starts from it. On success it builds the synced event from the
            // saved keys, empties objectList, records the current time in lastSyncedCollectionsMap
            // and publishes progress. A write failure is recorded and also published.
            private void setCollectionModifiedTime() throws UserLoggedOutException {
                getDal().setCollectionLastModified(objectName, lastUpdateTime, new ICallback() {
                    @Override
                    public void onSuccess(Object result) {

                        logManager.WriteLog(TAG, LogManager.LogLevel.info, String.format("Last Synced time for collection -%s was updated to: %s", objectName, lastUpdateTime));
                        if (objectList.size() > 0) {
                            HashSet<Integer> keySet = new HashSet<>(objectList.size());
                            int size = objectList.size();
                            for (int i = 0; i < size; i++) {
                                keySet.add(objectList.get(i).getKey());
                            }
                            mCollectionSyncedEvent = new CollectionSyncedEvent(objectName, keySet, null);
                            objectList.clear();

                            logManager.WriteLog(TAG, LogManager.LogLevel.info, String.format("%s collection synced event posted, %d objects were updated", objectName, keySet.size()));
                        } else if (fullSync) {
                            // A full sync that returned no objects still gets an event, with null
                            // key sets.
                            mCollectionSyncedEvent = new CollectionSyncedEvent(objectName, null, null);

                            logManager.WriteLog(TAG, LogManager.LogLevel.info, String.format("%s collection synced event posted, full sync returned no objects", objectName));
                        }

                        // The time is recorded only after the last-modified write has succeeded.
                        lastSyncedCollectionsMap.put(objectName, System.currentTimeMillis());

                        publishProgress();
                    }

                    @Override
                    public void onError(Exception e) {
                        exception = e;
                        publishProgress();
                    }
                });
            }

            // Main-thread finish. When there is an event, deletedKeys is attached to it; otherwise
            // a deletion-only event is posted. For example, an incremental reply with no objects
            // and deleted keys {7} posts an event with 7 as deleted. With no objects, no deletions
            // and no full sync, nothing is posted but the callback still runs. The syncing mark
            // ends with success only if no exception was recorded.
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (mCollectionSyncedEvent != null) {
                    if (deletedKeys != null) {
                        mCollectionSyncedEvent.setDeletedKeys(deletedKeys);
                    }
                    Events.getInstance().post(mCollectionSyncedEvent);
                } else if (deletedKeys != null) {
                    mCollectionSyncedEvent = new CollectionSyncedEvent(objectName, null, deletedKeys);
                    Events.getInstance().post(mCollectionSyncedEvent);
                }

                if (exception == null) {
                    callback.onSuccess(null);
                    removeSyncingCollection(objectName, true);
                } else {
                    callback.onError(exception);
                    removeSyncingCollection(objectName, false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Re-fetches one object by key and saves it locally, marked modified and not viewed, then runs
    // the object ILC sync and posts a CollectionSyncedEvent for the key. Before saving, it checks
    // FcmMessagingService.deletedObjects. If that holds a positive revision for this key higher
    // than pushRev, the method returns at that point, so neither the save nor callback runs.
    // Otherwise the entry is removed and the save goes ahead.
    public void syncObject(final String objectName, final int key, final int pushRev, final ICallback callback) {
        try {
            QueryObject queryObject = new QueryObject();
            queryObject.set_ObjectType(objectName);
            queryObject.set_ObjectKey(key);
            network.GetObjectByKey(queryObject, null, UsedProperties.get(objectName), new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    final DAOObject resultDao = (DAOObject) result;
                    // The -1 default means a missing key skips this check. For example, an entry
                    // of 5 with pushRev 7 removes the entry and saves, while the same entry with
                    // pushRev -1 returns early, because 5 > -1.
                    if (FcmMessagingService.deletedObjects.get(key, -1) > 0) {
                        logManager.WriteLog(TAG, LogManager.LogLevel.info, "deletedObjects in push contains the object key");
                        if (FcmMessagingService.deletedObjects.get(key) > pushRev) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.info, "deletedObjects in push revision is higher ");
                            return;
                        } else {
                            FcmMessagingService.deletedObjects.delete(key);
                        }

                    }
                    new AsyncTask<Void, Integer, Void>() {
                        DAOObject daoObject;
                        Exception exception;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // SetObjectModifited marks the fetched object before it is saved.
                            resultDao.SetObjectModifited();
                            try {
                                getDal().UpdateBussinessObject(resultDao, false, false, false, new ICallback<DAOObject>() {
                                    @Override
                                    public void onSuccess(DAOObject result) {
                                        exception = null;
                                        daoObject = result;

                                        if (daoObject != null) {
                                            try {
                                                // The viewed flag is set to false, and any error
                                                // from that write is ignored.
                                                getDal().setObjectViewed(daoObject.GetCollectionName(), daoObject.getKey(), false, new ICallback() {
                                                    @Override
                                                    public void onSuccess(Object result) {

                                                    }

                                                    @Override
                                                    public void onError(Exception e) {

                                                    }
                                                });
                                            } catch (UserLoggedOutException e) {
                                                e.printStackTrace();
                                            }

                                            runILCSync(daoObject);
                                            publishProgress();
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        exception = e;
                                        publishProgress();
                                    }
                                });
                            } catch (UserLoggedOutException e) {
                                e.printStackTrace();
                                exception = e;
                                publishProgress();
                            }
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            super.onProgressUpdate(values);
                            if (exception == null) {
                                // Runs on the main thread. It announces the requested key in the
                                // saved object's collection, then hands the saved object to
                                // callback.
                                postCollectionSynced(daoObject.GetCollectionName(), key);
                                callback.onSuccess(daoObject);
                            } else {
                                callback.onError(exception);
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }


                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }


    // Sends locally stored metrics to the server and, once the server accepts them, deletes those
    // ids from the DAL. Nothing is sent when no metrics are stored. Failures are only logged, so
    // the metrics stay stored until the next move into IDLE. This task uses AsyncTask's default
    // serial executor, not the thread pool used elsewhere.
    private void syncMetrics() {
        logManager.WriteLog(TAG, LogManager.LogLevel.info, "Metrics sync started");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    getDal().getMetrics(new ICallback<List<Metric>>() {
                        @Override
                        public void onSuccess(final List<Metric> result) {
                            // The ids to delete come from this same list, so metrics stored after
                            // it was read are kept.
                            if (result.size() > 0) {
                                network.saveMetrics(result, new ICallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean result2) {
                                        logManager.WriteLog(TAG, LogManager.LogLevel.info, "Metrics sync succeeded, delete all saved metrics");
                                        int len = result.size();
                                        Integer[] metricsToDelete = new Integer[len];
                                        for (int i = 0; i < len; i++)
                                            metricsToDelete[i] = result.get(i).getId();

                                        try {
                                            getDal().deleteMetrics(metricsToDelete, new ICallback<Integer>() {
                                                @Override
                                                public void onSuccess(Integer result) {
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.info, "delete metrics succeeded");
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "delete metrics failed, error: " + e.getMessage(), e.getStackTrace());
                                                }
                                            });
                                        } catch (UserLoggedOutException e) {
                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Metrics sync, save metrics in server error: " + e.getMessage(), e.getStackTrace());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Metrics sync, get metrics from db error: " + e.getMessage(), e.getStackTrace());
                        }
                    });
                } catch (UserLoggedOutException e) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "get dal failed" + e, e.getStackTrace());
                }

                return null;
            }
        }.execute();
    }

    // When a schedule update is pending with a task key and its settings are active, asks the
    // server to run it. Success removes the pending record by its dirty property set key. An
    // SOException also removes it, while any other error keeps it for the next move into IDLE.
    // Inactive or missing settings leave the update pending.
    private void syncScheduleUpdate() {
        final ScheduleUpdateData scheduleUpdateData = new ScheduleUpdateData();

        // Requires both a non-empty schedule record and a task key.
        if (!scheduleUpdateData.isEmpty() && scheduleUpdateData.getTaskKey() != null) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: schedule update not empty, get schedule update settings");

            try {
                getBusinessSettings().getScheduleUpdateSettings(new ICallback<ScheduleUpdateSettings>() {
                    @Override
                    public void onSuccess(ScheduleUpdateSettings result) {
                        if (result != null && result.isActive()) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: onSuccess: settings arrived and active, triggering schedule update with network");
                            network.triggerTaskScheduleUpdate(result, scheduleUpdateData.getTaskKey(), new ICallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // Removal uses the dirty property set key stored with the
                                    // schedule update; a null key leaves the record in place.
                                    Integer dirtyPropertySetKey = scheduleUpdateData.getDirtyPropertySet();
                                    if (dirtyPropertySetKey != null)
                                        scheduleUpdateData.removeByDirtyPropertySet(dirtyPropertySetKey);
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: onSuccess: callback from network succeeded");
                                }

                                @Override
                                public void onError(Exception e) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncScheduleUpdate: onSuccess: callback from network failed: " + e.getMessage(), e.getStackTrace());
                                    if (e != null && e instanceof SOException) {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: delete schedule update");
                                        Integer dirtyPropertySetKey = scheduleUpdateData.getDirtyPropertySet();
                                        if (dirtyPropertySetKey != null)
                                            scheduleUpdateData.removeByDirtyPropertySet(dirtyPropertySetKey);
                                    } else {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncScheduleUpdate: onSuccess: callback from network failed: " + e.getMessage(), e.getStackTrace());
                                    }
                                }
                            });
                        } else {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: onSuccess: settings result null or disabled");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncScheduleUpdate: onError: " + e.getMessage(), e.getStackTrace());
                    }
                });
            } catch (UserLoggedOutException e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "syncScheduleUpdate: called but user logged out");
            }

        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "syncScheduleUpdate: schedule update is empty");
        }
    }

    // Milliseconds since the epoch at which the private syncData last started, or 0 before the
    // first run.
    public long getLastRunSyncTime() {
        return lastRunSyncTime;
    }

    private void setLastRunSyncTime(long lastRunSyncTime) {
        this.lastRunSyncTime = lastRunSyncTime;
    }

    // Maps each collection name to the wall-clock time of its last successful last-modified write,
    // made in setObjects.
    private HashMap<String, Long> lastSyncedCollectionsMap;

    // Returns 0 for a collection this instance has never synced; the map starts empty again
    // whenever getInstance recreates the instance.
    public long getLastCollectionSyncTime(String collectionName) {
        Long result = lastSyncedCollectionsMap.get(collectionName);
        return (result == null) ? 0L : result;
    }

    private enum ObjectTypeSyncStatus {
        ADDED,
        DELETED,
        NOCHANGES
    }

    //<editor-fold desc="Handle collection sync state">
    private HashSet<String> mSyncingCollections;
    // A listener list is created on a collection's first registration and kept for the life of the
    // instance, even after it becomes empty.
    private HashMap<String, List<ICollectionSyncStateListener>> mSyncingCollectionsListeners;

    // Adds the collection and tells its listeners a sync started. Membership is a plain set, not a
    // count, so two overlapping pulls of one collection share one entry and the first to finish
    // removes it. Listeners run while the lock is held, so they must not wait on another thread
    // that needs this lock.
    private void addSyncingCollection(String collection) {
        synchronized (syncObj_SyncingCollections) {
            mSyncingCollections.add(collection);
            List<ICollectionSyncStateListener> listeners = mSyncingCollectionsListeners.get(collection);
            if (listeners != null) {
                for (ICollectionSyncStateListener listener : listeners) {
                    listener.onCollectionSyncStart();
                }
            }
            syncObj_SyncingCollections.notifyAll();
        }
    }

    // Removes the collection and passes success to its listeners, under the same lock.
    private void removeSyncingCollection(String collection, boolean success) {
        synchronized (syncObj_SyncingCollections) {
            mSyncingCollections.remove(collection);
            List<ICollectionSyncStateListener> listeners = mSyncingCollectionsListeners.get(collection);
            if (listeners != null) {
                for (ICollectionSyncStateListener listener : listeners) {
                    listener.onCollectionSyncEnd(success);
                }
            }
            syncObj_SyncingCollections.notifyAll();
        }
    }

    // Current membership, which can change as soon as the lock is released.
    public boolean isCollectionSyncing(String collection) {
        synchronized (syncObj_SyncingCollections) {
            boolean isSyncing = mSyncingCollections.contains(collection);
            syncObj_SyncingCollections.notifyAll();
            return isSyncing;
        }
    }

    // Appends the listener; registering the same listener twice makes it get each notification
    // twice.
    public void registerCollectionSyncStateChanges(String collection, ICollectionSyncStateListener listener) {
        synchronized (syncObj_SyncingCollections) {
            List<ICollectionSyncStateListener> listeners = mSyncingCollectionsListeners.get(collection);
            if (listeners == null) {
                listeners = new ArrayList<>(1);
            }
            listeners.add(listener);
            mSyncingCollectionsListeners.put(collection, listeners);
            syncObj_SyncingCollections.notifyAll();
        }
    }

    // Removes one occurrence of the listener; an unknown collection or listener changes nothing.
    public void unregisterCollectionSyncStateChanges(String collection, ICollectionSyncStateListener listener) {
        synchronized (syncObj_SyncingCollections) {
            List<ICollectionSyncStateListener> listeners = mSyncingCollectionsListeners.get(collection);
            if (listeners != null) {
                listeners.remove(listener);
            }
            syncObj_SyncingCollections.notifyAll();
        }
    }

    // Called under the collection lock, on whichever thread starts or ends a pull.
    public interface ICollectionSyncStateListener {
        void onCollectionSyncStart();

        void onCollectionSyncEnd(boolean successfullySynced);
    }
    //</editor-fold>

    public static void destroy() {
        // Tears the instance down: it drops queued main and worker tasks, stops the worker looper,
        // cancels network requests, unregisters the broadcast receiver, closes the DAL and forgets
        // collection state. Clearing sync makes the next getInstance build a fresh instance.
        // AsyncTasks already running on pool threads keep going, and their getDal calls then throw
        // UserLoggedOutException.
        if (sync != null) {
            sync.mMainHandler.removeCallbacksAndMessages(null);
            sync.mWorkerHandler.removeCallbacksAndMessages(null);
            sync.mHandlerThread.quitSafely();
            if (sync.network != null) sync.network.cancelAll();
            if (sync.mSettingsEventReceiver != null) Events.getInstance().unregister(sync.mSettingsEventReceiver);
            sync.closeDal();
            sync.mSyncingCollections.clear();
            sync.mSyncingCollectionsListeners.clear();
        }
        sync = null;
    }

    // Can be called more than once: it nulls mDal after closing it, so getDal then reports
    // UserLoggedOutException.
    private void closeDal() {
        if (mDal != null) {
            mDal.close();
            mDal = null;
        }
    }

    // Whole-database ILC pass; onDataSyncCompleted waits on the returned Deferred. mDal is passed
    // as it is, without getDal's signed-in check.
    private Deferred runILCSync() {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Run full ILC sync");
        return syncIlc.onPerformSync(mDal);
    }

    // ILC pass limited to the named collections, joined by commas in the log line.
    private Deferred runILCSync(List<String> collectionsForSync) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Run partial ILC sync for collections: " + TextUtils.join(",", collectionsForSync));
        return syncIlc.onPerformCollectionsSync(mDal, collectionsForSync);
    }

    // Object-level ILC pass for one object's collection and key. Nothing is returned, so callers
    // cannot wait for it.
    private void runILCSync(DAOObject daoObject) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Run object ILC sync");
        syncIlc.onPerformObjectSync(mDal, daoObject.GetCollectionName(), daoObject.getKey());
    }

    // Single worker thread named "Sync". Tasks posted to mWorkerHandler run one at a time in
    // posting order, and the DAL swap, upload and recheck steps rely on that order.
    private HandlerThread mHandlerThread = new HandlerThread("Sync");
    private Handler mMainHandler;
    private Handler mWorkerHandler;

    private String TAG = "Sync.java";
    private LogManager logManager = LogManager.getLogManager();

    // Also closes the DAL when an instance that was never passed to destroy is finalized by the
    // garbage collector.
    @Override
    protected void finalize() throws Throwable {
        closeDal();
        super.finalize();
    }

    // True only when both the workaround preference and the is_full_login_needed flag are set. In
    // that case syncFromServer ignores stored last-update times and fetches from the epoch.
    private boolean getIsFullSyncNeeded() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        return sharedPreferences.getBoolean(PREF_FULL_SYNC_WORKAROUND_ENABLED, FULL_SYNC_WORKAROUND_ENABLED_DEFAULT) &&
                sharedPreferences.getBoolean(ClickMobileApplication.getAppContext().getResources().getString(R.string.is_full_login_needed), false);
    }

    // Writes only the is_full_login_needed flag, asynchronously through apply; the workaround
    // preference is left as it is.
    private void setIsFullSyncNeeded(boolean isNeeded) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        sharedPreferences.edit().putBoolean(ClickMobileApplication.getAppContext().getResources().getString(R.string.is_full_login_needed), isNeeded).apply();
    }
}
