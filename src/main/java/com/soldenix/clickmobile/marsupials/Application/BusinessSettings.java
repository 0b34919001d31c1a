package com.soldenix.clickmobile.marsupials.Application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.ConditionExpression;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Events.ChangeSettingsFailed;
import com.soldenix.clickmobile.marsupials.Events.DBRebuiltEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.SettingsReceivedEvent;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings;
import com.soldenix.clickmobile.marsupials.Settings.FormValidator;
import com.soldenix.clickmobile.marsupials.Settings.GPSSettings;
import com.soldenix.clickmobile.marsupials.Settings.KeywordsParser;
import com.soldenix.clickmobile.marsupials.Settings.LocationBasedStatusChangeSettings;
import com.soldenix.clickmobile.marsupials.Settings.MapSettings;
import com.soldenix.clickmobile.marsupials.Settings.ScheduleUpdatePolicy;
import com.soldenix.clickmobile.marsupials.Settings.ScheduleUpdateSettings;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsBuilder;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.Settings.SettingsILC;
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus;
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings;
import com.soldenix.clickmobile.marsupials.Settings.SynchronizationSettings;
import com.soldenix.clickmobile.marsupials.Settings.TaskAcknowledgmentSettings;
import com.soldenix.clickmobile.marsupials.Settings.TimeReportSettings;
import com.soldenix.clickmobile.marsupials.UI.FormTab;
import com.soldenix.clickmobile.marsupials.analytics.Metric;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessSettings {
    private static final String TAG = "BusinessSettings";
    /**
     * Name of the debug-time settings record read by getCurrentTimeForDebugLastUpdate;
     * parseModuleSettings skips a mainScreen module with this same literal name.
     */
    public static final String CURRENT_TIME_FOR_DEBUG_SETTINGS = "CurrentTimeForDebug";
    /**
     * Name of the record holding task colors and icons, and also the key inside that record's JSON
     * that parseTaskStatusSettings opens; mainScreen parsing skips a module of this name.
     */
    public static final String GANTT_SETTINGS = "GanttSetting";
    /**
     * Suffix that getStatusTransitionSettingsName appends after an underscore, e.g. "Call" gives
     * "Call_StatusTransitionSettingsName"; any mainScreen module whose name ends with it is
     * skipped.
     */
    public final static String STATUS_TRANSITION_SETTINGS_NAME = "StatusTransitionSettingsName";
    /**
     * SharedPreferences key under which saveAppList stores the comma-joined view names and from
     * which getAppList reads them back.
     */
    public static final String APP_LIST = "AppList";
    /**
     * Added to the app list when a "#PowerMap" record arrives, and used as the key under which one
     * object's map settings are merged into a module body and read back in parseModuleSettings.
     */
    private static final String POWER_MAP = "PowerMap";
    /**
     * Local name the "#Mobile General Settings" record is stored under; most getters below read
     * their own section out of this one record.
     */
    private static final String GENERAL = "General";
    /**
     * Local name for the TimesheetSettings object unwrapped from the "#Native TimeSheet Event"
     * record; getActivityReportSettings reads it.
     */
    private static final String TIMESHEETS = "TimeSheets";

    /**
     * Fetches collection schemas for getSchema during a rebuild; destroy cancels its outstanding
     * calls.
     */
    private Network network = new Network();
    private LogManager logManager = LogManager.getLogManager();
    /** Replaced by the rebuild thread while other threads read settings through it. */
    private volatile DAL mDal;
    /**
     * Registered for "settings_received" at the end of the constructor and unregistered first
     * thing in destroy, so no rebuild is posted once teardown begins.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Running total written by the row-count callbacks in getCollectionDetails; it is a field so
     * the anonymous callbacks can add to it.
     */
    int objectInstances;

    /**
     * Created lazily by getInstance and set back to null by destroy.
     */
    private static BusinessSettings mInstance;

    /**
     * Runs settings reads off the caller's thread; getters post their database or gateway work to
     * its handler.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Bound to the main looper; delivers the rebuild events and the results of most getters on the
     * main thread.
     */
    private Handler mMainHandler;
    /**
     * Every broadcast posts its rebuild to this one thread, and getSchema posts network results
     * back to it, so the synchronous steps of a rebuild run here in queue order.
     */
    private HandlerThread mRebuildDBWorkerThread;
    private Handler mRebuildDBWorkerHandler;

    /**
     * Stage of the rebuild as last set by setRebuildState, which also logs each change; IDLE while
     * no rebuild runs.
     */
    private RebuildState mRebuildState;
    /**
     * Names of the client views seen in the latest settings broadcast; each rebuild starts with a
     * fresh list and persists it through saveAppList.
     */
    private List<String> appList;

    /**
     * Stages a rebuild passes through: PREPARE when a broadcast arrives, then ADD_, REMOVE_ and
     * MODIFY_COLLECTIONS in that order, and IDLE again after the success or failure path.
     */
    public enum RebuildState {
        PREPARE,
        ADD_COLLECTIONS,
        REMOVE_COLLECTIONS,
        MODIFY_COLLECTIONS,
        IDLE,
    }

    /**
     * Opens the user DAL, starts both HandlerThreads with their handlers and builds the receiver;
     * the receiver is registered only as the last step, after every handler it posts to exists.
     */
    private BusinessSettings() {
        mDal = new DAL(DAL.DBType.USER);
        mRebuildDBWorkerThread = new HandlerThread("BusinessSettingsRebuildDBThread");
        // The thread has to be started before getLooper, which gives no looper for a thread that
        // is not alive.
        mRebuildDBWorkerThread.start();
        mRebuildDBWorkerHandler = new Handler(mRebuildDBWorkerThread.getLooper());
        mWorkerThread = new HandlerThread("BusinessSettings");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        appList = new ArrayList<String>();

        mMainHandler = new Handler(Looper.getMainLooper());
        // onReceive does no work itself; it posts the whole rebuild to the rebuild thread, keeping
        // JSON parsing and database work off the thread that delivers the event.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent i) {
                mRebuildDBWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRebuildState(RebuildState.PREPARE);
                        SettingsReceivedEvent sre = new SettingsReceivedEvent(i);
                        // Each element is one settings record with a "Name" and, for most records,
                        // a "Body" holding JSON as text.
                        JSONArray array = sre.getListOfObjects();

                        // Settings keyed by local name; this map goes to Sync.setSettings and into
                        // the DBRebuiltEvent, and any record whose name still contains '#' is kept
                        // out of it.
                        final HashMap<String, JSONObject> settingsAsMap = new HashMap<>();
                        // A new list is made rather than cleared, so the app list reflects only
                        // this broadcast.
                        appList = new ArrayList<String>();
                        // Stays null unless a "#PowerMap" record parses and is visible;
                        // extractModulesAndDictionaries merges map settings into modules only when
                        // it is set.
                        MapSettings mapSettings = null;
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject obj;
                            String name;
                            try {
                                obj = array.getJSONObject(j);
                                name = obj.getString("Name");

                                // The three view records are matched ignoring case and lose only
                                // their leading '#', e.g. "#Engineer" becomes "Engineer". The new
                                // name is also written into the record itself, so
                                // extractModulesAndDictionaries, which reads the same array later,
                                // treats them as modules.
                                if (name.equalsIgnoreCase("#Timesheet_So") || name.equalsIgnoreCase("#Activity_so") || name.equalsIgnoreCase("#Engineer")) {
                                    name = name.substring(1);
                                    obj.put("Name", name);
                                    appList.add(name);
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info , "removed # from timesheet related view: "+name);
                                }

                                // Only the local name changes; the record keeps "#Mobile General
                                // Settings" as its Name, which extractModulesAndDictionaries
                                // matches to collect dictionaries.
                                if (name.equals("#Mobile General Settings")) {
                                    name = GENERAL;
                                } else if (name.equals("#PowerMap")) {
                                    try {
                                        // If the Body fails to parse, the error is logged,
                                        // mapSettings keeps its earlier value and the record is
                                        // still skipped by the '#' check.
                                        mapSettings = parseMapSettings(new JSONObject(obj.optString("Body")));
                                        appList.add(POWER_MAP);
                                        // An invisible map still counts in the app list, added
                                        // just above, but its per-object settings are not merged
                                        // into module bodies.
                                        if (!mapSettings.getVisible()){
                                            mapSettings = null;
                                        }
                                    } catch (Exception e) {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error , "failed to parse map settings: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                } else if (name.equals("#Native TimeSheet Event")) {
                                    // The timesheet record is unwrapped two levels, each stored as
                                    // JSON text, and its inner TimesheetSettings object replaces
                                    // the whole record under TIMESHEETS. A missing level throws
                                    // JSONException, which skips this record before it reaches the
                                    // app list.
                                    JSONObject body = new JSONObject(obj.optString("Body"));
                                    JSONObject nativeCustomSettings = new JSONObject(body.optString("NativeCustomSettings"));
                                    obj = nativeCustomSettings.getJSONObject("TimesheetSettings");
                                    name = TIMESHEETS;
                                    appList.add(TIMESHEETS);
                                }

                                // Other '#' records, including "#PowerMap", stay out of the map,
                                // while the renamed general settings and views pass.
                                if (!name.contains("#")) {
                                    settingsAsMap.put(name, obj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Saved even when the list is empty, which overwrites the previous value
                        // with an empty string.
                        saveAppList();
                        final MapSettings finalMapSettings = mapSettings;

                        try {
                            // Reads the array after the renames above, so the three views count as
                            // modules and the general record as the source of dictionary names.
                            final Pair<HashMap<String, JSONObject>, List<String>> modulesAndDictionaries
                                    = extractModulesAndDictionaries(array, finalMapSettings);

                            // This local DAL shadows the field: it becomes the working copy that
                            // is built and committed, while the field keeps serving readers from
                            // the current database until postSettingsChangedEvent reopens it.
                            final DAL mDal = new DAL(DAL.DBType.USER);
                            // The names returned are the collections that exist now;
                            // rebuildDataBase takes names out of this list as it classifies them.
                            mDal.getObjectTypesList(new ICallback<ArrayList<String>>() {
                                @Override
                                public void onSuccess(final ArrayList<String> collectionList) {
                                    try {
                                        // Set before SettingsBuilder wraps this DAL; the sequence
                                        // ends either in commitWorkingCopy on success or in close
                                        // on any failure below.
                                        mDal.setWorkingCopy();
                                        final SettingsBuilder settingsBuilder = new SettingsBuilder(mDal);
                                        rebuildDataBase(settingsBuilder, collectionList, modulesAndDictionaries, new ICallback<SettingsChangedReport>() {
                                            @Override
                                            public void onSuccess(SettingsChangedReport settingsChangedReport) {
                                                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "rebuild database succeed");
                                                // A separately opened DAL reads the rows that carry
                                                // over into the working copy; it is closed at the
                                                // end of this callback.
                                                final DAL currentDal = new DAL(DAL.DBType.USER);

                                                List existingLocalMessages = currentDal.getLocalMessages();
                                                // Local messages are copied only when there are
                                                // some; this step takes no callback.
                                                if (existingLocalMessages.size() > 0) {
                                                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Rebuild DB copy " + existingLocalMessages.size() + " messages to new DB");
                                                    mDal.addLocalMessages(existingLocalMessages);
                                                }

                                                // Copy dirty properties from the current DB to the new one
                                                currentDal.getAllDirtyProperties(new ICallback<ArrayList<HashMap<String, String>>>() {
                                                    @Override
                                                    public void onSuccess(ArrayList<HashMap<String, String>> dirtyProperties) {
                                                        // A failure here, or in reading the dirty
                                                        // properties, closes the working copy and fails the
                                                        // whole rebuild.
                                                        mDal.setDirtyProperties(dirtyProperties, new ICallback<Boolean>() {
                                                            @Override
                                                            public void onSuccess(Boolean o) {
                                                                logManager.WriteLog(TAG, LogManager.LogLevel.info, "set dirty properties to new database succeed");

                                                                // Copy Locations
                                                                currentDal.getLocations(new ICallback<List<LocationUnit>>() {
                                                                    @Override
                                                                    public void onSuccess(List<LocationUnit> locationUnits) {
                                                                        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Rebuild DB - " + locationUnits.size() + " locations copied to new DB");
                                                                        mDal.setLocations(locationUnits, new ICallback<Boolean>() {
                                                                            @Override
                                                                            public void onSuccess(Boolean o) {
                                                                                logManager.WriteLog(TAG, LogManager.LogLevel.info, "set Locations to new database succeed");
                                                                                // Copy Metrics
                                                                                currentDal.getMetrics(new ICallback<List<Metric>>() {
                                                                                    @Override
                                                                                    public void onSuccess(List<Metric> list) {
                                                                                        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Rebuild DB - " + list.size() + " Metrics copied to new DB");
                                                                                        // Logs every metric being carried over, one line
                                                                                        // each.
                                                                                        for (Metric metric:list){
                                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Metrics to string - " + metric.toString());
                                                                                        }
                                                                                        mDal.setMetrics(list, new ICallback<Boolean>() {
                                                                                            @Override
                                                                                            public void onSuccess(Boolean o) {
                                                                                                logManager.WriteLog(TAG, LogManager.LogLevel.info, "set Metrics to new database succeed");
                                                                                            }
                                                                                            @Override
                                                                                            public void onError(Exception e) {
                                                                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Set Matrics from source db to working copy db failed: " + e.getMessage(), e.getStackTrace());
                                                                                            }
                                                                                        });
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(Exception e) {
                                                                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Get Matrics from source db  db failed: " + e.getMessage(), e.getStackTrace());
                                                                                    }
                                                                                });
                                                                            }
                                                                            @Override
                                                                            public void onError(Exception e) {
                                                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "copy Locations from source db failed: " + e.getMessage(), e.getStackTrace());
                                                                            }
                                                                        });
                                                                    }
                                                                    @Override
                                                                    public void onError(Exception e) {
                                                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "Get Locations from source db failed: " + e.getMessage(), e.getStackTrace());
                                                                    }
                                                                });

                                                                // Drafts carry over next, in the same callback that
                                                                // started the location chain; this call takes no
                                                                // callback.
                                                                List<DraftsManager.Draft> allDrafts = currentDal.getDrafts();
                                                                mDal.saveDrafts(allDrafts);

                                                                final Sync sync = Sync.getInstance();
                                                                // Sync gets the working copy, the settings map and
                                                                // the broadcast's last-updated time; the copy is
                                                                // committed only if Sync reports success.
                                                                sync.setSettings(mDal, settingsAsMap, sre.getLastUpdated(), new ICallback<Boolean>() {
                                                                    @Override
                                                                    public void onSuccess(Boolean o) {
                                                                        try {
                                                                            // Commit comes first, then the event, whose handler
                                                                            // reopens the field DAL on the committed database,
                                                                            // and only then is the working-copy DAL closed.
                                                                            mDal.commitWorkingCopy();
                                                                            postSettingsChangedEvent(settingsChangedReport, settingsAsMap, sre.getLastUpdated());
                                                                            mDal.close();
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "swap success, build / rebuild database succeed");
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                            mDal.close();
                                                                            logManager.WriteLog(TAG, LogManager.LogLevel.error, "sync data failed: " + e.getMessage(), e.getStackTrace());
                                                                            postChangeSettingsFailedEvent(e);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {
                                                                        mDal.close();
                                                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "sync data failed: " + e.getMessage(), e.getStackTrace());
                                                                        postChangeSettingsFailedEvent(e);
                                                                    }
                                                                });

                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                // A failure to write the dirty properties closes the
                                                                // working copy and ends the rebuild through the
                                                                // failure event.
                                                                mDal.close();
                                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "copy dirty properties from source db to working copy db failed: " + e.getMessage(), e.getStackTrace());
                                                                postChangeSettingsFailedEvent(e);
                                                            }
                                                        });


                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        mDal.close();
                                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "copy dirty properties from source db to working copy db failed: " + e.getMessage(), e.getStackTrace());
                                                        postChangeSettingsFailedEvent(e);
                                                    }
                                                });

                                                // The reading DAL is closed here, after the
                                                // dirty-property copy and everything nested in it
                                                // have been started.
                                                currentDal.close();
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // Any error from adding, removing or rebuilding
                                                // collections ends here: the working copy is closed
                                                // and ChangeSettingsFailed is posted.
                                                mDal.close();
                                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "rebuild database failed: " + e.getMessage(), e.getStackTrace());
                                                postChangeSettingsFailedEvent(e);
                                            }
                                        });

                                    } catch (Exception e) {
                                        mDal.close();
                                        e.printStackTrace();
                                        postChangeSettingsFailedEvent(e);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    // The list of existing collections could not be read, so
                                    // nothing was built; the working copy is closed and the
                                    // failure reported.
                                    mDal.close();
                                    postChangeSettingsFailedEvent(e);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            postChangeSettingsFailedEvent(e);
                        }
                    }
                });
            }
        };
        // The state starts as IDLE before the receiver can start a rebuild.
        setRebuildState(RebuildState.IDLE);
        Events.getInstance().register(mReceiver, "settings_received");
    }

    /**
     * Synchronized so concurrent first calls create only one instance, with its threads and
     * receiver; after destroy the next call builds a fresh one.
     */
    public static synchronized BusinessSettings getInstance() {
        if (mInstance == null) {
            mInstance = new BusinessSettings();
        }
        return mInstance;
    }

    public static String getStatusTransitionSettingsName(String activityName){
        return activityName + "_" + STATUS_TRANSITION_SETTINGS_NAME;
    }

    /**
     * Sums the row counts of every collection in the field DAL. The value returned includes only
     * the count callbacks that have run by the time the method returns; errors from either call
     * are ignored, so a failing table adds nothing.
     */
    public int getCollectionDetails() {

        // Reset on every call so repeated calls do not add onto the previous total.
        objectInstances = 0;
        mDal.getObjectTypesList(new ICallback<ArrayList<String>>() {
            @Override
            public void onSuccess(ArrayList<String> collectionList) {
                for (String collection : collectionList) {
                    mDal.getRowCountByTableName(collection, new ICallback<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            objectInstances = objectInstances + integer;
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });


        return objectInstances;
    }

    /**
     * Runs only while a user is logged in. It reopens the field DAL so later reads see the
     * committed database, resets the state, and drops Cache and DataGateway so cached settings are
     * rebuilt from it. With no user it does nothing, and the state keeps its last stage.
     */
    private void postSettingsChangedEvent(SettingsChangedReport settingsChangedReport, final HashMap<String, JSONObject> newSettings, String lastUpdatedTime) {
        if (Authentication.getInstance().hasCurrentUser()) {
            reopenDal();
            setRebuildState(RebuildState.IDLE);
            Cache.destroy();
            DataGateway.destroy();

            // The report lists are copied into new sets, so clearing the lists after posting does
            // not empty the event.
            final DBRebuiltEvent event = new DBRebuiltEvent(new HashSet<>(settingsChangedReport.modifiedCollections)
                   ,new HashSet<>(settingsChangedReport.removedCollections),
                    new HashSet<>(settingsChangedReport.addedCollections), newSettings, lastUpdatedTime);

            // The event is posted on the main thread; once Events.post returns, the same runnable
            // clears the settings map, the report lists and the event.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Events.getInstance().post(event);
                    newSettings.clear();
                    settingsChangedReport.modifiedCollections.clear();
                    settingsChangedReport.removedCollections.clear();
                    settingsChangedReport.addedCollections.clear();
                    event.clear();
                }
            });
        }
    }

    /**
     * Joins the names with ", ", e.g. ["Timesheet_So", "PowerMap"] becomes "Timesheet_So,
     * PowerMap", and an empty list becomes ""; apply writes the preference in the background.
     */
    private void saveAppList() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        String list = "";

        if (appList.size() > 0) {
            list = TextUtils.join(", ", appList);
        }
        sharedPreferences.edit().putString(APP_LIST, list).apply();
    }

    /**
     * Returns the string saved by the last rebuild, or "" if no rebuild has saved one.
     */
    public String getAppList() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        return sharedPreferences.getString(APP_LIST, "");
    }

    /**
     * Unlike the success path, this always reopens the field DAL and resets the state to IDLE;
     * clearing the caches and posting ChangeSettingsFailed, which carries only the exception's
     * message, happen only while a user is logged in.
     */
    private void postChangeSettingsFailedEvent(final Exception e) {
        reopenDal();
        setRebuildState(RebuildState.IDLE);
        if (Authentication.getInstance().hasCurrentUser()){
            Cache.destroy();
            DataGateway.destroy();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Events.getInstance().post(new ChangeSettingsFailed(e.getMessage()));
                }
            });
        }
    }

    private void setRebuildState(RebuildState state) {
        mRebuildState = state;
        logManager.WriteLog(TAG, LogManager.LogLevel.info, "Rebuild state: " + mRebuildState);
    }

    /**
     * Second pass over the same records, after the first pass renamed some of them. It returns the
     * module records keyed by Name for every name without '#', plus the dictionary names listed in
     * the general record, and merges map settings into configured modules. A JSONException from
     * any record fails the whole extraction, unlike the first pass.
     */
    private Pair<HashMap<String, JSONObject>, List<String>> extractModulesAndDictionaries(JSONArray jsonArray, MapSettings mapSettings) throws JSONException {
        HashMap<String, JSONObject> moduleSettings = new HashMap<>();
        List<String> dictionaries = new ArrayList<>(0);
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject object = jsonArray.getJSONObject(j);
            // Records with no Name are skipped here, as the first pass also skipped them.
            if (!object.has("Name"))
                continue;
            String name = object.getString("Name");
            if (name.equals("#Mobile General Settings") || name.equals(GENERAL)) {
                // Throws if DictionariesSettings or either dictionary list is missing, which ends
                // the rebuild through the JSONException catch in the receiver.
                dictionaries.addAll(parseDictionariesSettings(object));
            } else if (!name.contains("#")) {
                if (mapSettings != null) {
                    if (mapSettings.isObjectConfigured(name)) {
                        // Body is parsed from its text, given a PowerMap key with that object's
                        // map settings, and stored back as an object; Android's org.json getString
                        // turns it back into JSON text, so parseModuleSettings reads it the same
                        // way.
                        object.put("Body", new JSONObject(object.getString("Body")).put("PowerMap", mapSettings.getBusinessObject(name).asJson()));
                    }
                }
                moduleSettings.put(name, object);
            }
        }
        return new Pair<>(moduleSettings, dictionaries);
    }

    /**
     * Returns the default-sync names followed by the manual-sync names, in order; a name listed in
     * both appears twice.
     */
    private List<String> parseDictionariesSettings(JSONObject object) throws JSONException {
        JSONObject body = new JSONObject(object.getString("Body"));
        JSONObject dictionariesSettings = body.getJSONObject("DictionariesSettings");
        List<String> dictNames = extractDictionariesNames(dictionariesSettings.getJSONArray("DefaultSyncDictionaries"));
        dictNames.addAll(extractDictionariesNames(dictionariesSettings.getJSONArray("ManualSyncDictionaries")));
        return dictNames;
    }

    /**
     * The dictionaries that the general settings sync on demand (ManualSyncDictionaries), the large
     * ones: a form picks their items in a search list rather than a drop-down. Read on the caller's
     * thread; none when the settings have no such list.
     */
    public List<String> getManualSyncDictionaries() {
        // The callback fills this list; the caller gets whatever it added before getSettings
        // returned, and onError adds nothing.
        final List<String> dictNames = new ArrayList<>();
        mDal.getSettings(GENERAL, new ICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The record may be wrapped under "json"; getSettingsJson unwraps it when it
                    // is.
                    JSONObject body = new JSONObject(getSettingsJson(json).getString("Body"));
                    dictNames.addAll(extractDictionariesNames(body.getJSONObject("DictionariesSettings").getJSONArray("ManualSyncDictionaries")));
                } catch (Exception e) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "no manual sync dictionaries: " + e);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
        return dictNames;
    }

    /**
     * Every element has to be an object with a "Name", otherwise JSONException is thrown for the
     * whole array.
     */
    private List<String> extractDictionariesNames(JSONArray dictArray) throws JSONException {
        List<String> dictNames = new ArrayList<>();
        for (int i = 0, len = dictArray.length(); i < len; ++i) {
            JSONObject dict = dictArray.getJSONObject(i);
            dictNames.add(dict.getString("Name"));
        }
        return dictNames;
    }

    /**
     * Sorts every configured name against the existing collections: names present already may have
     * changed, new ones are added, and existing ones left over are removed. E.g. existing [A, B,
     * C], dictionaries [D] and modules {A, X} give added [D, X], possibly changed [A] and removed
     * [B, C]. It mutates the caller's list and then chains the three stages.
     */
    private void rebuildDataBase(final SettingsBuilder settingsBuilder, List<String> existingCollections
            , Pair<HashMap<String, JSONObject>, List<String>> modulesAndDictionaries
            , final ICallback<SettingsChangedReport> callback) throws JSONException {

        final SettingsChangedReport settingsChangedReport = new SettingsChangedReport();

        List<String> addedCollections;
        List<String> potentialModifiedModules;
        List<String> removedCollections;
        List<String> dictionariesList;

        potentialModifiedModules = new ArrayList<>(0);
        addedCollections = new ArrayList<>(0);
        dictionariesList = modulesAndDictionaries.second;
        // dictionariesList is the same list object as modulesAndDictionaries.second, so the module
        // names are appended to that list.
        dictionariesList.addAll(modulesAndDictionaries.first.keySet());

        for (String dictName : dictionariesList) {
            if (existingCollections.contains(dictName)) { // existing dictionary = potential modified dictionary
                potentialModifiedModules.add(dictName);
                existingCollections.remove(dictName);
            } else { // new dictionary
                addedCollections.add(dictName);
            }
        }

        // Whatever is still in existingCollections after the loop is no longer configured.
        removedCollections = new ArrayList<>(0);
        removedCollections.addAll(existingCollections);

        try {
            final List<String> collectionsToAdd = addedCollections;
            final HashMap<String, JSONObject> moduleSettings = modulesAndDictionaries.first;

            // Stages run strictly in the order add, remove, modify, each started from the success
            // callback of the one before; the first error goes to the callback and the later
            // stages never start.
            addNewCollections(settingsBuilder, collectionsToAdd, moduleSettings, new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean o) {

                    // Names are recorded as added only after every table in the batch has been
                    // built.
                    settingsChangedReport.addedCollections.addAll(collectionsToAdd);
                    // remove unconfigured dictionaries, if any
                    removeCollections(settingsBuilder, removedCollections, new ICallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean o) {
                            settingsChangedReport.removedCollections.addAll(removedCollections);
                            //modify configured dictionaries
                            rebuildCollections(settingsBuilder, potentialModifiedModules, moduleSettings, new ICallback<List<String>>() {
                                @Override
                                public void onSuccess(List<String> result) {
                                    settingsChangedReport.modifiedCollections.addAll(result);
                                    // An exception thrown by the caller's onSuccess is turned into
                                    // onError, so that caller's failure path closes the working
                                    // copy.
                                    try {
                                        callback.onSuccess(settingsChangedReport);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onError(e);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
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

    /**
     * Fetches the schema and builds a table for each name, all started together, and counts
     * completions down from the list size; the callback runs when the count reaches zero, failing
     * with the last error recorded if any build failed. An empty list reports success(false) at
     * once.
     */
    private void addNewCollections(final SettingsBuilder settingsBuilder,  final List<String> collectionsToAdd
            , final HashMap<String,JSONObject> moduleSettings, final ICallback<Boolean> callback) {
        setRebuildState(RebuildState.ADD_COLLECTIONS);
        if (collectionsToAdd.size() == 0) {
            callback.onSuccess(false);
        }else {
            // One-element arrays let the anonymous callbacks change the countdown and the error.
            final int[] counter = {collectionsToAdd.size()};
            final Exception[] exception = {null};
            logManager.WriteLog(TAG,LogManager.LogLevel.debug,"addNewCollections:  "+ collectionsToAdd.toString());
            for (final String key : collectionsToAdd) {
                final String collection = key;
                getSchema(collection, moduleSettings, new ICallback<DAOSchema>() {
                    @Override
                    public void onSuccess(DAOSchema daoSchema) {
                        settingsBuilder.buildTable(daoSchema, new ICallback() {
                            @Override
                            public void onSuccess(Object o) {
                                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "build " + collection + " table succeeded");
                                handleCounter();
                            }

                            @Override
                            public void onError(Exception e) {
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "build " + collection + " table failed: " + e.getMessage());
                                exception[0] = e;
                                handleCounter();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "get " + collection + " schema failed: " + e.getMessage());
                        exception[0] = e;
                        handleCounter();
                    }

                    // Called exactly once per collection, whether its schema fetch or table build
                    // succeeded or failed; the call that brings the count to zero reports the
                    // batch result.
                    private synchronized void handleCounter() {
                        counter[0]--;
                        if (counter[0] == 0) {
                            if (exception[0] == null) {
                                callback.onSuccess(true);
                            } else {
                                callback.onError(exception[0]);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops each leftover collection. The result is decided right after the loop from errors
     * reported by then, so an empty list, or one whose collections have no cached schema, reports
     * success(true).
     */
    private void removeCollections(final SettingsBuilder builder, final List<String> modules, final ICallback<Boolean> callback) {
        setRebuildState(RebuildState.REMOVE_COLLECTIONS);
        final Exception[] exception = {null};
        for (final String module : modules) {
            removeCollection(builder, module, new ICallback() {
                @Override
                public void onSuccess(Object o) {
                }

                @Override
                public void onError(Exception e) {
                    exception[0] = e;
                }
            });
        }

        if (exception[0] == null) {
            callback.onSuccess(true);
        } else {
            callback.onError(exception[0]);
        }
    }

    /**
     * Looks up the table's schema in Cache; if none is cached nothing is dropped and the callback
     * is never called. rebuildCollections calls it only after finding a cached schema, so there
     * the callback always follows.
     */
    private void removeCollection(final SettingsBuilder builder, final String module, final ICallback callback) {
        DAOSchema daoSchema = Cache.getInstance().getScheme(module);
        if (daoSchema != null) {
            builder.dropCollection(daoSchema, callback);
        }
    }

    /**
     * For every collection that existed and is still configured, fetches the new schema and, when
     * it differs from the cached one, drops the table and builds it again. The callback gets the
     * names that were rebuilt; a collection with no cached schema or an equal one counts as done
     * and is left unchanged.
     */
    private void rebuildCollections(final SettingsBuilder settingsBuilder, final List<String> modifiedCollectionsToCheck
            , final HashMap<String,JSONObject> moduleSettings, final ICallback<List<String>> callback) {
        setRebuildState(RebuildState.MODIFY_COLLECTIONS);
        if (modifiedCollectionsToCheck.size() == 0) {
            callback.onSuccess(new ArrayList<String>(0));
        }else {
            final List<String> modifiedCollections = new ArrayList<String>(0);
            final int[] counter = {modifiedCollectionsToCheck.size()};
            final Exception[] exception = {null};
            for (final String key : modifiedCollectionsToCheck) {
                final String collection = key;
                getSchema(collection, moduleSettings, new ICallback<DAOSchema>() {
                    @Override
                    public void onSuccess(final DAOSchema newSchema) {
                        // The check is made per collection, because the user can log out while
                        // schemas are still being fetched.
                        if (Authentication.getInstance().hasCurrentUser()) {
                            DAOSchema oldSchema = Cache.getInstance().getScheme(collection);
                            if (oldSchema != null && !oldSchema.compare(newSchema)) {
                                removeCollection(settingsBuilder, collection, new ICallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        settingsBuilder.buildTable(newSchema, new ICallback() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                modifiedCollections.add(collection);
                                                handleCounter();
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                exception[0] = e;
                                                handleCounter();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        exception[0] = e;
                                        handleCounter();
                                    }
                                });
                            } else {
                                handleCounter();
                            }
                        } else {
                            // With no logged-in user the countdown is set to 1, so this call's
                            // handleCounter reaches zero at once and reports the logged-out error
                            // without waiting for the other collections. E.g. with 5 collections
                            // the first callback that finds no user ends the batch.
                            counter[0] = 1;
                            exception[0] = new Exception("User no longer exist, logged out?");
                            handleCounter();

                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        exception[0] = e;
                        handleCounter();
                    }

                    private synchronized void handleCounter() {
                        counter[0]--;
                        if (counter[0] == 0) {
                            if (exception[0] == null) {
                                callback.onSuccess(modifiedCollections);
                            } else {
                                callback.onError(exception[0]);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the server for one collection's property schema, limited to the module's used
     * properties when its settings parse; dictionaries have no module settings and pass null. Both
     * outcomes are posted to the rebuild thread before the callback runs.
     */
    private void getSchema(final String dictionaryName, HashMap<String,JSONObject> moduleSettings, final ICallback<DAOSchema> callback) {
        JSONObject settingsJsonObject = moduleSettings.get(dictionaryName);
        List<String> usedProperties = null;
        if (settingsJsonObject != null) {
            try {
                SettingsGroup settings = parseModuleSettings(dictionaryName, settingsJsonObject);
                // A null or incomplete parse throws here and is caught, leaving usedProperties
                // null so the full schema is requested.
                usedProperties = settings.getSettingsByName(dictionaryName).getPropertyUsedProperty();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        network.GetObjectPropertyScheme(dictionaryName, (usedProperties != null ? usedProperties : null), new ICallback<JSONArray>() {
            @Override
            public void onSuccess(final JSONArray fullScheme) {
                // Posting back keeps the remaining rebuild steps on the rebuild thread, whatever
                // thread the network callback uses.
                mRebuildDBWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(new DAOSchema(fullScheme));
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                mRebuildDBWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
            }
        });
    }

    /**
     * Converts each element with getString and drops null or empty ones; an element that cannot be
     * read is logged and skipped.
     */
    private List<String> convertJsonArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String item = jsonArray.getString(i);
                if (item == null || item.isEmpty()) {
                    continue;
                }
                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * A cache hit calls back at once on the caller's thread. A miss reads the record through
     * DataGateway, caches the parsed transitions and calls back from the gateway's callback; a
     * null record gives onSuccess(null) and caches nothing.
     */
    public void getStatusTransitionSettings(String activityName, final ICallback<StatusTransitionSettings> iCallback) {
        // The cache key is the settings name, under which Sync caches the transitions it syncs.
        final String cacheKey = getStatusTransitionSettingsName(activityName);
        if (Cache.getInstance().has(cacheKey)) {
            iCallback.onSuccess((StatusTransitionSettings) Cache.getInstance().get(cacheKey));
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get status transition settings from cache (" + activityName + ")");
        } else {
            DataGateway.getInstance().getSettings(getStatusTransitionSettingsName(activityName), new ICallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject statusTransitionSettings) {
                    if (statusTransitionSettings != null) {
                        // The stored record keeps its transitions in the jsonSettingsArray of its
                        // "json" object.
                        JSONObject json = statusTransitionSettings.optJSONObject("json");
                        JSONArray jsonSettingsArray = json.optJSONArray("jsonSettingsArray");
                        StatusTransitionSettings settings = new StatusTransitionSettings(jsonSettingsArray);
                        Cache.getInstance().put(cacheKey, settings);
                        iCallback.onSuccess(settings);
                    } else {
                        iCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(Exception e) {
                    iCallback.onError(null);
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * The cache key is the form name plus "FormSetting", e.g. "Call" gives "CallFormSetting". A
     * cache hit is handed from the worker thread to the main thread, while a database read calls
     * back on the worker thread.
     */
    public void getFormSettings(final String formName, final ICallback<SettingsForm> iCallback) {
        final String cacheKey = formName + "FormSetting";
        if (Cache.getInstance().has(cacheKey)) {
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get form settings from cache (" + formName + ")");
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    final SettingsForm formSettings = (SettingsForm) Cache.getInstance().get(cacheKey);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            iCallback.onSuccess(formSettings);
                        }
                    });
                }
            });

        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    final SettingsForm[] settingsForm = new SettingsForm[1];
                    final Exception[] exception = new Exception[1];

                    final String tableName = formName;

                    // The outcome is read right after getSettings returns, from whatever its
                    // callback stored.
                    mDal.getSettings(tableName, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                // The record's FormXML holds an element keyed by this same name,
                                // which parseSettingsForm opens.
                                settingsForm[0] = parseSettingsForm(tableName, json);
                                Cache.getInstance().put(cacheKey, settingsForm[0]);
                            } catch (Exception e) {
                                exception[0] = e;
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            exception[0] = e;
                        }
                    });

                    // If neither DAL callback ran, this reports success with a null form.
                    if (exception[0] == null) {
                        iCallback.onSuccess(settingsForm[0]);
                    } else {
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "error in getFormSettings: ", null, exception[0]);
                        iCallback.onError(exception[0]);
                    }
                }
            });
        }
    }

    /**
     * The cache key is the module name plus "ModuleSettings". A miss calls back from the DAL's
     * callback with no thread hop. A null record is an error, while an empty record is parsed and
     * returned but not cached, so the next call reads the database again.
     */
    public void getModuleSettings(final String moduleName, final ICallback<SettingsGroup> iCallback) {
        final String cacheKey = moduleName + "ModuleSettings";
        if (Cache.getInstance().has(cacheKey)) {
            iCallback.onSuccess((SettingsGroup) Cache.getInstance().get(cacheKey));
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get " + moduleName + " settings from cache");
        } else {
            mDal.getSettings(moduleName, new ICallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {

                        if (json != null) {
                            SettingsGroup settings = parseModuleSettings(moduleName, json);
                            if (json.length() > 0) {
                                Cache.getInstance().put(cacheKey, settings);
                            }

                            iCallback.onSuccess(settings);
                        } else {
                            iCallback.onError(new Exception("Settings return null or empty - first load?"));
                        }
                    } catch (Exception e) {
                        logManager.WriteLog(TAG,LogManager.LogLevel.warning, "error in getModuleSettings: "+e.getMessage());
                        iCallback.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "error in getModuleSettings: ", null, e);
                    iCallback.onError(e);
                }
            });
        }
    }


    /**
     * Delivers (history, horizon) in seconds. A cache hit calls back at once; a miss reads the
     * general record on the worker thread and parses it on the main thread. The cached pair
     * already includes any debug overrides, so later changes to them apply only after the cache is
     * cleared.
     */
    public void getTaskDispatchSettings(final ICallback<Pair<Long, Long>> callback) {
        if (Cache.getInstance().has("TaskDispatchSettings")) {
            callback.onSuccess((Pair<Long, Long>) Cache.getInstance().get("TaskDispatchSettings"));
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get task dispatch settings from cache");
        } else {

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    DataGateway.getInstance().getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(final JSONObject settings) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Pair<Long, Long> pair = parseTaskDispatchSettings(settings);
                                        if (pair != null) {
                                            Cache.getInstance().put("TaskDispatchSettings", pair);
                                        }
                                        callback.onSuccess(pair);
                                    } catch (Exception e) {
                                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "error in parseTaskDispatchSettings", e.getStackTrace(), e);
                                        // This is the inner callback's onError, which posts the
                                        // caller's onError to the main thread again.
                                        onError(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the GANTT_SETTINGS record from the field DAL on the worker thread and caches the
     * parsed colors; both success and failure are delivered on the main thread.
     */
    public void getTaskStatusColorSettings(final ICallback<SettingsTaskStatus> callback) {
        if (Cache.getInstance().has("TaskStatusColorSettings")) {
            callback.onSuccess((SettingsTaskStatus) Cache.getInstance().get("TaskStatusColorSettings"));
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get task status colors settings from cache");
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(GANTT_SETTINGS, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(final JSONObject json) {
                            try {
                                final SettingsTaskStatus settingsTaskStatus = parseTaskStatusSettings(json);
                                Cache.getInstance().put("TaskStatusColorSettings", settingsTaskStatus);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(settingsTaskStatus);
                                    }
                                });
                            } catch (final Exception ex) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Cant parse colors from DB");
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(ex);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * A cache miss reads the general record on the worker thread and calls back from the DAL's
     * callback without moving to the main thread.
     */
    public void getILCSettings(final ICallback<SettingsILC> callback) {
        if (Cache.getInstance().has("ILCSettings")) {
            callback.onSuccess((SettingsILC) Cache.getInstance().get("ILCSettings"));
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get ILC settings from cache");
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                SettingsILC settingsILC = new SettingsILC(json);
                                Cache.getInstance().put("ILCSettings", settingsILC);
                                callback.onSuccess(settingsILC);
                            } catch (Exception e) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Cant parse ILC settings");
                                callback.onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });

                }
            });
        }
    }

    /**
     * The default color, the taskColors map and the taskIcons map are all required, and
     * Color.parseColor throws on a malformed color, so one bad entry fails the whole parse. Icon
     * names are lower-cased and looked up as drawables; a name with no drawable gives 0 and is
     * skipped.
     */
    private SettingsTaskStatus parseTaskStatusSettings(JSONObject json) throws Exception {

        JSONObject jsonSetting = getSettingsJson(json).getJSONObject(GANTT_SETTINGS);
        SettingsTaskStatus settings = new SettingsTaskStatus();
        settings.setDefaultColor(Color.parseColor(jsonSetting.getString("taskColorDefault")));

        JSONObject statusesColors = jsonSetting.getJSONObject("taskColors");
        Iterator<String> iterator = statusesColors.keys();
        String status;
        while (iterator.hasNext()) {
            status = iterator.next();
            settings.putColor(status, Color.parseColor(statusesColors.getString(status)));
        }

        JSONObject statusesIcons = jsonSetting.getJSONObject("taskIcons");
        iterator = statusesIcons.keys();
        while (iterator.hasNext()) {
            status = iterator.next();
            String resourceName = statusesIcons.getString(status).toLowerCase();
            try {
                int resourceId = ClickMobileApplication.getAppContext().getResources().getIdentifier(resourceName, "drawable", ClickMobileApplication.getAppContext().getPackageName());
                if (resourceId > 0) {
                    settings.putIcon(status, resourceId);
                }
            } catch (Exception e) {
            }
        }

        return settings;
    }

    /**
     * Handles two record shapes. "mainScreen" holds a "modules" array with one record per module,
     * where a bad element is logged and skipped. Any other name is a single module record, and a
     * missing required key makes this return null. At least one filter property must have a
     * nonzero SortType; otherwise the Settings constructor throws NullPointerException, which
     * reaches the caller.
     */
    public SettingsGroup parseModuleSettings(final String moduleName, JSONObject json) throws Exception {
        SettingsGroup moduleSettings = null;
        if ("mainScreen".equals(moduleName)) {
            JSONArray array;
            if (json.has("modules")) {
                array = json.getJSONArray("modules");
            } else {
                array = new JSONArray();
            }

            HashMap<String, Settings> settingsList = new HashMap<String, Settings>();
            moduleSettings = new SettingsGroup("mainScreen", settingsList);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonModuleSettings = array.getJSONObject(i);
                    String moduleSettingsName = jsonModuleSettings.getString("Name");
                    // Debug time, Gantt colors, status transitions and the map are settings
                    // records, not modules, so they get no main-screen entry.
                    if (moduleSettingsName.equals("GanttSetting") ||
                            moduleSettingsName.equals("CurrentTimeForDebug") ||
                            moduleSettingsName.endsWith(STATUS_TRANSITION_SETTINGS_NAME) ||
                            moduleSettingsName.equals(POWER_MAP)) {
                        continue;
                    }

                    jsonModuleSettings = getSettingsJson(jsonModuleSettings);

                    JSONObject jsonBody = new JSONObject(jsonModuleSettings.getString("Body"));
                    boolean deleteButtonVisible = false;
                    if (jsonBody.has("DeleteButtonVisible")){
                        if (jsonBody.getBoolean("DeleteButtonVisible")){
                            deleteButtonVisible = true;
                        }
                    }

                    // Main-screen entries leave the titles, sort property and used properties
                    // null, the sort type 0 and the map settings null.
                    Settings moduleSetting = new Settings(moduleSettingsName, jsonBody.getInt("Index"), jsonBody.getString("DisplayName")
                        , null , null,null
                        , jsonBody.getJSONObject("StatusProperty").getString("Name"), null, 0,deleteButtonVisible, (List<String>)null
                        , jsonBody.getInt("PurgeHorizon"), jsonBody.getJSONObject("PurgeProperty").getString("Name")
                        ,  jsonBody.getBoolean("Visible"), jsonBody.getBoolean("NewButtonVisible"), null);

                    settingsList.put(moduleSettingsName, moduleSetting);
                } catch (JSONException e) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "JSON Error in parsing Main screen module ", e.getStackTrace(), e);
                    continue;
                }
            }
        } else {
            JSONObject sortProperty = null;
            try {
                String name = json.getString("Name");
                JSONObject body = new JSONObject(getSettingsJson(json).getString("Body"));
                int purgeHorizon = body.getInt("PurgeHorizon");
                String purgeProperty = body.getJSONObject("PurgeProperty").getString("Name");
                JSONObject titleDescription = body.getJSONObject("TitleDescription");
                JSONObject secondaryTitleDescription = body.getJSONObject("SecondaryTitleDescription");
                JSONObject shortDescription = body.getJSONObject("ShortDescription");
                JSONObject statusProperty = body.getJSONObject("StatusProperty");
                JSONObject filterProperties = body.getJSONObject("FilterProperties");
                JSONArray filterPropertiesListArray = filterProperties.getJSONArray("PropertiesList");
                List<String> usedProperties = new ArrayList<>(0);
                if (body.has("UsedProperties")) {
                    usedProperties = convertJsonArrayToList(body.getJSONArray("UsedProperties"));
                }
                // When several filter properties have a nonzero SortType, the last one wins, e.g.
                // sort types [0, 1, 2] pick the third.
                for (int i = 0; i < filterPropertiesListArray.length(); i++) {
                    if (filterPropertiesListArray.getJSONObject(i).getInt("SortType") != 0) {
                        sortProperty =  filterPropertiesListArray.getJSONObject(i);
                    }
                }

                // fails the parsing when the first filter property has no related property
                filterProperties.getJSONArray("PropertiesList").getJSONObject(0).getString("RelatedProperty");


                boolean deleteButtonVisible = false;
                if (body.has("DeleteButtonVisible")){
                    if (body.getBoolean("DeleteButtonVisible")){
                        deleteButtonVisible = true;
                    }
                }

                MapSettings.MapBusinessObjectSettings powerMapSettings = null;
                if (body.has(POWER_MAP)) {
                    // The map title and description are turned into property lists by
                    // KeywordsParser once here, rather than each time they are shown.
                    powerMapSettings = MapSettings.MapBusinessObjectSettings.Companion.fromJson(body.getJSONObject(POWER_MAP));
                    powerMapSettings.setParsedTitle(KeywordsParser.Companion.toProperties(powerMapSettings.getTitle()));
                    powerMapSettings.setParsedDescription(KeywordsParser.Companion.toProperties(powerMapSettings.getDescription()));
                }

                String titleText = titleDescription.getString("TitleDescription");
                // The text "null" becomes an empty title, as it does for the secondary title and
                // description below.
                if (titleText == null || titleText.equalsIgnoreCase("null")) {
                    titleText = "";
                }

                String secondaryTitle = secondaryTitleDescription.getString("SecondaryTitleDescription");
                if (secondaryTitle == null || secondaryTitle.equalsIgnoreCase("null")) {
                    secondaryTitle = "";
                }

                String description = shortDescription.getString("ShortDescription");
                if (description == null || description.equalsIgnoreCase("null")) {
                    description = "";
                }

                Settings settings = new Settings(name, body.getInt("Index"), body.getString("DisplayName")
                        , titleText, secondaryTitle, description
                        , statusProperty.getString("Name"), sortProperty.getString("RelatedProperty"), sortProperty.getInt("SortType")
                        , deleteButtonVisible, usedProperties, purgeHorizon
                        , purgeProperty, body.getBoolean("Visible"), body.getBoolean("NewButtonVisible")
                        , powerMapSettings);

                HashMap<String, Settings> settingsList = new HashMap<String, Settings>();
                settingsList.put(name, settings);
                moduleSettings = new SettingsGroup(name, settingsList);
            } catch (JSONException e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "JSON Error in parsing module settings ", e.getStackTrace(), e);
            }
        }

        return moduleSettings;
    }

    /**
     * Returns (history, horizon) in seconds, history first. A missing or non-positive value
     * becomes Integer.MAX_VALUE. A JSONException partway keeps the values read before it, and a
     * positive debug preference in days overrides either, e.g. History 3 gives 259200 seconds.
     */
    public Pair<Long, Long> parseTaskDispatchSettings(JSONObject json) {
        long horizon = Integer.MAX_VALUE;
        long history = horizon;
        try {
            json = getSettingsJson(json);

            JSONObject bodyJSON = new JSONObject(json.getString("Body"));
            JSONObject schedulingParametersJSON = bodyJSON.getJSONObject("SchedulingParameters");
            horizon = schedulingParametersJSON.getJSONObject("DispatchingHorizon").getLong("Seconds");
            if (horizon <= 0) {
                horizon = Integer.MAX_VALUE;
            }

            history = schedulingParametersJSON.getJSONObject("DispatchingHistory").getLong("Seconds");
            if (history <= 0) {
                history = Integer.MAX_VALUE;
            }
        } catch (JSONException e) {
        }
        // Days saved on the debug screen (TimeFragment, 0 = not set) stand in for the server's.
        SharedPreferences debug = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        if (debug.getInt("History", 0) > 0) {
            history = TimeUnit.DAYS.toSeconds(debug.getInt("History", 0));
        }
        if (debug.getInt("Horizon", 0) > 0) {
            horizon = TimeUnit.DAYS.toSeconds(debug.getInt("Horizon", 0));
        }
        return new Pair<>(history, horizon);
    }

    /**
     * Walks Body, ObjectFormDefinition, FormXML (JSON text) and then the element named after the
     * object to reach FormProperties. Its validators, read-only flag, text, mobile key property
     * and status property go into the SettingsForm, and each Category becomes a tab. Category is
     * required: a missing key throws.
     */
    public SettingsForm parseSettingsForm(String ojectName, JSONObject body) throws Exception {
        SettingsForm settingsForm = null;

        JSONObject bodyJSON = new JSONObject(getSettingsJson(body).getString("Body"));
        JSONObject ObjectFormDefinition = bodyJSON.getJSONObject("ObjectFormDefinition");

        JSONObject formXML = new JSONObject(ObjectFormDefinition.getString("FormXML"));

        JSONObject formXMLProperties = formXML.getJSONObject(ojectName).getJSONObject("FormProperties");
        ArrayList<FormValidator> settingsFormValidators = new ArrayList<>();
        if (formXMLProperties.has("FormValidators")) {
            // The form data may hold a single object or an array, so a single validator is wrapped
            // in a one-element array; both Active and ValidForm are required conditions.
            Object obj = formXMLProperties.getJSONObject("FormValidators").get("FormValidator");
            JSONArray formValids;
            if (obj instanceof JSONObject) {
                formValids = new JSONArray();
                formValids.put(obj);
            } else {
                formValids = (JSONArray) obj;
            }
            for (int i = 0; i < formValids.length(); ++i) {
                JSONObject formValidator = formValids.getJSONObject(i);
                JSONObject validForm = formValidator.getJSONObject("ValidForm");
                String errMsg = formValidator.getString("ErrorMessage");
                if (errMsg.equalsIgnoreCase("null")){
                    errMsg = "";
                }
                String text = formValidator.getString("Text");
                FormValidator rule = new FormValidator(new ConditionExpression(formValidator.getJSONObject("Active")), new ConditionExpression(validForm), errMsg, text);
                settingsFormValidators.add(rule);
            }
        }

        settingsForm = new SettingsForm(ojectName, formXMLProperties.getBoolean("ReadOnlyForm"), settingsFormValidators);
        settingsForm.setFormText(formXMLProperties.getString("Text"));
        settingsForm.setMobileKeyProperty(formXMLProperties.getString("MobileKeyPropertyName"));

        if (bodyJSON.has("StatusProperty")) {
            // StatusProperty is either the text "<None>", which leaves the status property unset,
            // or an object with a Name.
            if (!String.valueOf(bodyJSON.get("StatusProperty")).equals("<None>")) {
                settingsForm.setStatusPropertyName(((JSONObject) bodyJSON.get("StatusProperty")).getString("Name"));
            }
        }

        Object categoryObject = formXML.getJSONObject(ojectName).get("Category");
        // One category becomes tab 0; an array gives each category a tab numbered by its position;
        // any other value adds no tabs.
        if (categoryObject instanceof JSONObject) {
            handleTab(settingsForm, new JSONObject(String.valueOf(categoryObject)), 0);
        } else if (categoryObject instanceof JSONArray) {
            JSONArray categories = new JSONArray(String.valueOf(categoryObject));
            int nCategories = categories.length();
            for (int i = 0; i < nCategories; ++i) {
                handleTab(settingsForm, categories.getJSONObject(i), i);
            }
        }

        return settingsForm;
    }

    /**
     * Records read from storage may wrap their content under "json"; this unwraps one level and
     * otherwise returns the object itself.
     */
    private JSONObject getSettingsJson(JSONObject json) throws JSONException {
        JSONObject jsonSettings = json;
        if (json.has("json")) {
            jsonSettings = json.getJSONObject("json");
        }
        return jsonSettings;
    }

    /**
     * The tab takes its index from the category's position; a category with no Field still gets a
     * tab, with an empty field list.
     */
    private void handleTab(SettingsForm settings, JSONObject categoryObject, int index) throws JSONException {
        FormTab tab= new FormTab(index, categoryObject, new ArrayList(0));
        if (categoryObject.has("Field")) {
            handleField(settings, categoryObject.get("Field"), tab);
        } else {
            handleField(settings, new JSONArray(), tab);
        }
    }

    /**
     * A single field object is wrapped in an array; any other value, such as text, adds no fields.
     */
    private void handleField(SettingsForm settings, Object fieldObject, FormTab tab) throws JSONException {
        JSONArray fields = null;
        if (fieldObject instanceof JSONArray) {
            fields = (JSONArray) fieldObject;
        } else if (fieldObject instanceof JSONObject) {
            fields = new JSONArray();
            fields.put(fieldObject);
        }

        if (fields != null) {
            settings.addFields(fields, tab);
        }
    }

    public String getTaskStatusColorLastUpdate() {
        return getSettingsLastUpdate(GANTT_SETTINGS);
    }

    public String getUserSettingsLastUpdate() {
        return getSettingsLastUpdate(GENERAL);
    }


    public String getCurrentTimeForDebugLastUpdate() {
        return getSettingsLastUpdate(CURRENT_TIME_FOR_DEBUG_SETTINGS);
    }


    /**
     * Returns "" when the DAL reports an error or has not called back by the time
     * getSettingsLastUpdatedTime returns.
     */
    private String getSettingsLastUpdate(final String settingsName) {
        final String[] lastUpdate = {""};
        mDal.getSettingsLastUpdatedTime(settingsName, new ICallback<String>() {
            @Override
            public void onSuccess(String lastUpdatedTime) {
                lastUpdate[0] = lastUpdatedTime;
            }

            @Override
            public void onError(Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "get " + settingsName + "last update error: " + e.getMessage(), e.getStackTrace());
            }
        });

        return lastUpdate[0];
    }

    /**
     * A cache hit calls back at once; a miss reads the general record through DataGateway on the
     * worker thread and delivers on the main thread. This method does not store the result in
     * Cache.
     */
    public void getGPSSettings(final ICallback<GPSSettings> callback) {
        if (Cache.getInstance().has("GPSSettings")) {
            callback.onSuccess((GPSSettings) Cache.getInstance().get("GPSSettings"));
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    DataGateway.getInstance().getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            final GPSSettings settings = parseGPSSettings(json);
                            if (settings == null) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(new Exception("Parse GPS Settings Parse failed"));
                                    }
                                });
                            } else {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(settings);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });

        }
    }

    /**
     * Requires the "json" wrapper and ConnectionSettings with GPSMode and SameSiteRadius, both
     * kept as text; any missing key gives null.
     */
    private GPSSettings parseGPSSettings(JSONObject json) {
        GPSSettings result = null;
        try {
            JSONObject innerJSON = new JSONObject(json.getJSONObject("json").getString("Body"));
            innerJSON = innerJSON.getJSONObject("ConnectionSettings");
            result = new GPSSettings(innerJSON.getString("GPSMode")
                    , innerJSON.getString("SameSiteRadius"));
        } catch (JSONException e) {
        }
        return result;
    }

    public void getTimeReportSettings(final ICallback<TimeReportSettings> callback) {
        getTimeReportSettings(callback, true);
    }

    /**
     * With runInWorkerThread false, the read runs on the caller's thread and the callback comes
     * straight from the gateway. Otherwise success is posted to the main thread, while an error is
     * called back from the gateway's callback on the worker thread.
     */
    public void getTimeReportSettings(final ICallback<TimeReportSettings> callback, boolean runInWorkerThread) {

        if (Cache.getInstance().has("TimeReportSettings")) {
            callback.onSuccess((TimeReportSettings) Cache.getInstance().get("TimeReportSettings"));
        } else if (runInWorkerThread) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    getTimeReportSettingsFromDb("TimeReportSettings", new ICallback<TimeReportSettings>() {
                        @Override
                        public void onSuccess(final TimeReportSettings result) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            });
        } else {
            getTimeReportSettingsFromDb("TimeReportSettings", callback);
        }
    }

    /**
     * Only a successful parse is cached, under cacheName, so a failed read is retried on the next
     * call.
     */
    private void getTimeReportSettingsFromDb(final String cacheName, final ICallback<TimeReportSettings> callback) {
        DataGateway.getInstance().getSettings(GENERAL, new ICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject settings) {
                JSONObject timeReportData = extractTimeReportSettings(settings);
                if (timeReportData == null) {
                    callback.onError(new Exception("TimeReportSettings parsing failed or not exist"));
                } else {
                    TimeReportSettings timeReportSettings = new TimeReportSettings(timeReportData);
                    Cache.getInstance().put(cacheName, timeReportSettings);
                    callback.onSuccess(timeReportSettings);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns null for a null record or when any level of json, Body, SchedulingParameters or
     * ScheduleTimeReportSetting is missing.
     */
    private JSONObject extractTimeReportSettings(JSONObject jsonSettings) {
        if (jsonSettings != null) {
            try {
                JSONObject innerJSON = new JSONObject(jsonSettings.getJSONObject("json").getString("Body"));
                innerJSON = innerJSON.getJSONObject("SchedulingParameters");

                return innerJSON.getJSONObject("ScheduleTimeReportSetting");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void getScheduleUpdateSettings(final ICallback<ScheduleUpdateSettings> callback) {
        if (Cache.getInstance().has("ScheduleUpdateData")) {
            callback.onSuccess((ScheduleUpdateSettings) Cache.getInstance().get("ScheduleUpdateData"));
        } else {
            // Built from fixed values rather than the server's settings, with an interval of two
            // days, 172800 seconds, and cached on first use.
            ScheduleUpdateSettings settings = new ScheduleUpdateSettings(true, ScheduleUpdatePolicy.SCHEDULE_UPDATE, "Schedule Idle Resource Workflow", TimeUnit.DAYS.toSeconds(2));
            Cache.getInstance().put("ScheduleUpdateData", settings);
            callback.onSuccess(settings);
        }
    }

    /**
     * A miss reads the general record on the worker thread; the parsed settings are cached, and
     * both outcomes are delivered on the main thread.
     */
    public void getSynchronizationSettings(final ICallback<SynchronizationSettings> callback) {
        if (Cache.getInstance().has("SynchronizationSettings")) {
            callback.onSuccess((SynchronizationSettings) Cache.getInstance().get("SynchronizationSettings"));
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject settings) {
                            try {
                                final SynchronizationSettings synchronizationSettings = parseSynchronizationSettings(settings);
                                Cache.getInstance().put("SynchronizationSettings", synchronizationSettings);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(synchronizationSettings);
                                    }
                                });
                            } catch (final JSONException e) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(e);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private SynchronizationSettings parseSynchronizationSettings(JSONObject json) throws JSONException {
        JSONObject jsonSettings = new JSONObject(json.getJSONObject("json").getString(("Body")));
        jsonSettings = jsonSettings.getJSONObject("ConnectionSettings");

        // Only RunInBackground comes from the record; the interval is fixed at three minutes, 180
        // seconds.
        return new SynchronizationSettings(
                jsonSettings.getBoolean("RunInBackground"),
                TimeUnit.MINUTES.toSeconds(3)
        );
    }

    /**
     * Takes the #PowerMap Body: Visible, then PowerMapSettings as JSON text, then
     * PowerMapViewSettings and BusinessObjects. A single BusinessObject is wrapped in an array,
     * and missing fields of an object read as "" through optString.
     */
    private MapSettings parseMapSettings(JSONObject json) throws Exception {
        MapSettings settings = new MapSettings(json.getBoolean("Visible"));
        json = new JSONObject(json.getString("PowerMapSettings"));
        json = json.getJSONObject("PowerMapViewSettings");
        json = json.getJSONObject("BusinessObjects");
        Object businessObjectsObject = json.get("BusinessObject");
        JSONArray businessObjects = new JSONArray();
        if (businessObjectsObject != null) {
            if (businessObjectsObject instanceof JSONArray) {
                businessObjects = (JSONArray) businessObjectsObject;
            } else if (businessObjectsObject instanceof JSONObject) {
                businessObjects.put(businessObjectsObject);
            }
        }

        for (int i = 0; i < businessObjects.length(); i++) {
            JSONObject businessObject = businessObjects.getJSONObject(i);
            settings.addBusinessObject(new MapSettings.MapBusinessObjectSettings(
                    businessObject.optString("Name"),
                    businessObject.optString("LatitudeProperty"),
                    businessObject.optString("LongitudeProperty"),
                    businessObject.optString("Title"),
                    businessObject.optString("ShortDescription")
            ));
        }
        return settings;
    }

    /**
     * A parse that yields null is turned into an exception inside the try, so it reaches the
     * caller as an error on the main thread and nothing is cached.
     */
    public void getLocationBasedStatusChangeSettings(final ICallback<LocationBasedStatusChangeSettings> callback) {
        if (Cache.getInstance().has("LocationBasedStatusChangeSettings")) {
            callback.onSuccess((LocationBasedStatusChangeSettings) Cache.getInstance().get("LocationBasedStatusChangeSettings"));
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject settings) {
                            try {
                                final LocationBasedStatusChangeSettings locationBasedStatusChangeSettings = parseLocationBasedStatusChangeSettings(settings);
                                if (locationBasedStatusChangeSettings == null) {
                                    throw new Exception("LocationBasedStatusChangeSettings parsing failed");
                                }
                                Cache.getInstance().put("LocationBasedStatusChangeSettings", locationBasedStatusChangeSettings);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(locationBasedStatusChangeSettings);
                                    }
                                });
                            } catch (final Exception e) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(e);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    private LocationBasedStatusChangeSettings parseLocationBasedStatusChangeSettings(JSONObject json) {
        try {
            // json is read as text and parsed again; Android's getString turns a nested object
            // into text, so both shapes of the record work.
            JSONObject jsonSettings = new JSONObject(json.getString("json"));
            jsonSettings = new JSONObject(jsonSettings.getString(("Body")));
            jsonSettings = jsonSettings.getJSONObject("GeneralPreferencesSetting");

            // Four values come from GeneralPreferencesSetting; "CallID", 15 and 100 are fixed here
            // rather than read from settings.
            return new LocationBasedStatusChangeSettings(
                    jsonSettings.getString("TravelStatus"),
                    jsonSettings.getString("OnSIteStatus"),
                    jsonSettings.getString("CompletedStatus"),
                    jsonSettings.getInt("TimeBeforeChange"),
                    "CallID",
                    15,
                    jsonSettings.getBoolean("AllowStatusChange"),
                    100
            );

        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "parse location based status changed failed: " + e.getMessage());
            return null;
        }
    }

    public void getTaskAcknowledgmentSettings(final ICallback<TaskAcknowledgmentSettings> callback) {
        if (Cache.getInstance().has("TaskAcknowledgmentSettings")) {
            callback.onSuccess((TaskAcknowledgmentSettings) Cache.getInstance().get("TaskAcknowledgmentSettings"));
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(GENERAL, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject settings) {
                            try {
                                final TaskAcknowledgmentSettings taskAcknowledgmentSettings = parseTaskAcknowledgmentSettings(settings);
                                if (taskAcknowledgmentSettings == null) {
                                    throw new Exception("TaskAcknowledgmentSettings parsing failed");
                                }
                                Cache.getInstance().put("TaskAcknowledgmentSettings", taskAcknowledgmentSettings);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(taskAcknowledgmentSettings);
                                    }
                                });
                            } catch (final Exception e) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(e);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    private TaskAcknowledgmentSettings parseTaskAcknowledgmentSettings(JSONObject json) {
        try {
            JSONObject jsonSettings = new JSONObject(json.getString("json"));
            jsonSettings = new JSONObject(jsonSettings.getString(("Body")));
            jsonSettings = jsonSettings.getJSONObject("GeneralPreferencesSetting");

            // AckFrom and AckTo are read only when Acknowledgement is on; otherwise they are empty
            // strings.
            if (jsonSettings.getBoolean("Acknowledgement")) {
                return new TaskAcknowledgmentSettings(jsonSettings.getBoolean("Acknowledgement"),
                        jsonSettings.getString("AckFrom"),
                        jsonSettings.getString("AckTo"));
            } else {
                return new TaskAcknowledgmentSettings(false, "" , "");
            }

        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "parse task acknowledgment failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the TIMESHEETS record stored by the rebuild; a null record is delivered as an error
     * that has no message.
     */
    public void getActivityReportSettings(final ICallback<ActivityReportSettings> callback) {
        if (Cache.getInstance().has("ActivityReportSettings")) {
            callback.onSuccess((ActivityReportSettings) Cache.getInstance().get("ActivityReportSettings"));
        } else {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDal.getSettings(TIMESHEETS, new ICallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            if (result != null) {
                                try {
                                    final ActivityReportSettings activityReportSettings = new ActivityReportSettings(result.getJSONObject("json"));
                                    Cache.getInstance().put("ActivityReportSettings", activityReportSettings);

                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(activityReportSettings);
                                        }
                                    });
                                } catch (final JSONException e) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(e);
                                        }
                                    });
                                }
                            } else {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(new Exception());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Goes through getModuleSettings, so a cache hit is used, then looks up the entry named after
     * the collection; a missing group, entry or list is reported as an error naming the
     * collection.
     */
    public void getUsedProperties(String collectionName, final ICallback<List<String>> callback) {
        final String finalCollectionName = collectionName;
        getModuleSettings(collectionName, new ICallback<SettingsGroup>() {
            @Override
            public void onSuccess(SettingsGroup settingsGroup) {
                if (settingsGroup != null && settingsGroup.settingsList != null) {
                    Settings moduleSettings = settingsGroup.settingsList.get(finalCollectionName);

                    if (moduleSettings != null) {
                        List<String> usedPropertiesAsJsonArray = moduleSettings.getPropertyUsedProperty();
                        if (usedPropertiesAsJsonArray != null) {
                            callback.onSuccess(usedPropertiesAsJsonArray);
                        } else {
                            callback.onError(new Exception("Used properties is null for collection: " +finalCollectionName));
                        }
                    } else {
                        callback.onError(new Exception("Get used properties failed, settings is null, collection: " + finalCollectionName));
                    }

                } else {
                    callback.onError(new Exception("Get used properties failed, settings is null, collection: " + finalCollectionName));
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Unregisters the receiver first, so no new rebuild is posted, then closes the DAL, cancels
     * network calls and stops both threads, dropping their queued work. An exception while
     * stopping is only printed, and the instance is cleared either way.
     */
    public static void destroy(){
        if (mInstance != null){
            if (mInstance.mReceiver != null) {
                Events.getInstance().unregister(mInstance.mReceiver);
            }
            mInstance.closeDal();
            if (mInstance.network != null){
                mInstance.network.cancelAll();
            }
            try {
                mInstance.mRebuildDBWorkerThread.quitSafely();
                mInstance.mMainHandler.removeCallbacksAndMessages(null);
                mInstance.mRebuildDBWorkerHandler.removeCallbacksAndMessages(null);
                mInstance.mWorkerThread.quitSafely();
                mInstance.mWorkerHandler.removeCallbacksAndMessages(null);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        mInstance = null;
    }

    /**
     * Inner class whose lists the rebuild stages fill as each stage succeeds;
     * postSettingsChangedEvent copies them into the event and clears them after posting.
     */
    public class SettingsChangedReport{
        List<String> addedCollections;
        List<String> removedCollections;
        List<String> modifiedCollections;

        public SettingsChangedReport(){
            addedCollections = new ArrayList<>(0);
            removedCollections = new ArrayList<>(0);
            modifiedCollections = new ArrayList<>(0);
        }

        public List<String> getAddedCollections() {
            return addedCollections;
        }

        public List<String> getRemovedCollections() {
            return removedCollections;
        }

        public List<String> getModifiedCollections() {
            return modifiedCollections;
        }
    }

    /**
     * Closes the DAL if the instance is collected without destroy having closed it already.
     */
    @Override
    protected void finalize() throws Throwable {
        closeDal();
        super.finalize();
    }

    /**
     * Puts a new DAL in place before closing the old one, so a read on another thread never finds
     * none.
     */
    private void reopenDal() {
        DAL oldDal = mDal;
        mDal = new DAL(DAL.DBType.USER);
        if (oldDal != null) oldDal.close();
    }

    /**
     * Sets the field to null after closing, so a second call from destroy or finalize does
     * nothing.
     */
    private void closeDal() {
        if (mDal != null){
            mDal.close();
            mDal = null;
        }
    }
}
