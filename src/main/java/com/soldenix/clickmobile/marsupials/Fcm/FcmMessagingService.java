/*
 * Turns Firebase push messages into local database updates, log-upload jobs and system
 * notifications. onMessageReceived authenticates first, then hands the payload to handleMessage
 * with a flag telling whether that succeeded. A "get_and_sync" entry is checked against the local
 * copy and may delete it or go through syncObject. After that a notification may be shown through
 * handleSyncNotification, getDefaultNotificationBuilder and notifyNotification. An
 * "internal_action" entry can start or cancel an UploadLogsJob. SyncNotificationData carries the
 * object's identity into the notification's intent, and the activity reads it back through the
 * Intent constructor and isSyncNotificationIntent.
 */
package com.soldenix.clickmobile.marsupials.Fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.ClickMobile;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.Notifications.NotificationSoundManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.Notifications;
import com.soldenix.clickmobile.marsupials.jobs.UploadLogsJob;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one lazily built Network per service instance. Also shares the static deletedObjects map
 * with any other reader in the process.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    /**
     * Set as the action of every sync notification intent, so isSyncNotificationIntent can tell
     * those intents apart from other launches of the activity.
     */
    public static final String ACTION_HANDLE_SYNC_PUSH = "handlePush";

    /**
     * Extra name under which the optional Bundle from handleSyncNotification is attached. For a
     * delete push, that Bundle holds the deleted object's JSON under EXTRA_DELETED_OBJECT.
     */
    public static final String EXTRA_DATA = "extra";

    /**
     * These names serve twice: as field names inside the get_and_sync JSON, and as intent extra
     * names written by SyncNotificationData.addExtras. KEY_USER is also read straight from the
     * top-level push data.
     */
    public static final String KEY_OBJECT_TYPE = "object_type";
    public static final String KEY_REVISION = "revision";
    public static final String KEY_OBJECT_KEY = "key";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_USER = "user";

    public static final String EXTRA_DELETED_OBJECT = "deletedObject";

    /**
     * Top-level push key whose value is JSON with a name and a data object. Only the "upload_logs"
     * name is acted on.
     */
    private static final String KEY_INTERNAL_ACTION = "internal_action";
    private static final String KEY_INTERNAL_ACTION_NAME = "internal_action_name";
    private static final String KEY_INTERNAL_ACTION_DATA = "internal_action_data";
    private static final String KEY_INTERNAL_ACTION_DATA_ACTIVATION = "internal_Action_Data_Logs_Activation";

    private static final String KEY_INTERNAL_ACTION_UPLOAD_LOGS = "upload_logs";
    private static final String KEY_ACTION_GET_AND_SYNC = "get_and_sync";
    private static final String KEY_ACTION_DISPLAY = "display";

    private static final String KEY_DISPLAY_CONTENT = "content";
    private static final String KEY_DISPLAY_TITLE = "title";

    /**
     * Maps object key to push revision for each delete push handled while online. A second delete
     * for the same key overwrites the stored revision. This class only writes to the map.
     */
    public static SparseIntArray deletedObjects = new SparseIntArray();

    /**
     * True only on API 24 and 25. On those levels notifyNotification also posts a group summary,
     * and cancelNotification cleans that summary up.
     */
    private static final boolean SUPPORT_BUNDLED_NOTIFICATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

    /**
     * Fixed id of the group summary notification. Each post replaces the previous summary instead
     * of stacking a new one.
     */
    private static final int SUMMARY_GROUP_ID = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs the whole data map before any filtering, so pushes that are later ignored still
        // appear in the log.
        super.onMessageReceived(remoteMessage);

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Push Received, Data = " + remoteMessage.getData());

        if (remoteMessage.getData() != null) {
            // Both callbacks reach handleMessage, so a push is never dropped for lack of
            // authentication. Only the isOnline flag differs, and it decides whether the local
            // database is touched or only a notification is shown.
            Authentication.getInstance().authenticate(false, new ICallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        // A JSONException here means a malformed get_and_sync or display payload.
                        // It is printed rather than logged, and any later keys in the same message
                        // are skipped.
                        handleMessage(remoteMessage, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    try {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onMessageReceived.onError: User not authenticated, push message handled offline");
                        handleMessage(remoteMessage, false);
                    } catch (JSONException e1) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Error: Push handleMessage - " + e1, e1.getStackTrace());
                    }
                }
            });
        }
    }

    private Network mNetwork;

    /**
     * Walks every key of the push data. Only "get_and_sync" and "internal_action" have cases, so
     * "display", "user" and unknown keys fall through without effect. The display text is shared
     * by every notification this message produces.
     */
    private void handleMessage(RemoteMessage remoteMessage, boolean isOnline) throws JSONException {
        String display = remoteMessage.getData().get(KEY_ACTION_DISPLAY);
        Set<String> keys = remoteMessage.getData().keySet();
        // General Notification push
        if (keys.size() == 1 && display != null) {
            handleInfoNotification(display);
            return;
        }

        // Resolved once before the loop. With no signed-in user the name stays empty, and the
        // hasCurrentUser branch below skips the user comparison entirely.
        boolean hasCurrentUser = Authentication.getInstance().hasCurrentUser();
        String currentUserName = "";
        if (hasCurrentUser) {
            currentUserName = Authentication.getInstance().getCurrentUser().getUserPrincipalName();
        }
        for (String key : keys) {
            switch (key) {
                case KEY_ACTION_GET_AND_SYNC:
                    // String.valueOf turns a missing user into the text "null", and
                    // equalsIgnoreCase compares against that text. For example, "JDoe" matches a
                    // current user "jdoe".
                    String userName = String.valueOf(remoteMessage.getData().get(KEY_USER));
                    boolean userMatched = userName.equalsIgnoreCase(currentUserName);

                    // getInt, getString and getBoolean throw when a field is missing or has the
                    // wrong type. The exception leaves handleMessage, so later keys in the same
                    // message are not processed.
                    JSONObject data_json = new JSONObject(String.valueOf(remoteMessage.getData().get(KEY_ACTION_GET_AND_SYNC)));
                    final int dao_key = data_json.getInt(KEY_OBJECT_KEY);
                    final int dao_rev = data_json.getInt(KEY_REVISION);
                    final String dao_collection = data_json.getString(KEY_OBJECT_TYPE);
                    final boolean deleted = data_json.getBoolean(KEY_DELETED);

                    // Three outcomes: a signed-in user whose name differs gets nothing; a matching
                    // user is synced when online, or only notified when offline; with no signed-in
                    // user, a notification is shown without touching the database.
                    if (hasCurrentUser) {
                        if (!userMatched) {
                            break;
                        }

                        // update local db
                        if (isOnline) {
                            // This try only covers starting the lookup. Exceptions thrown later
                            // inside the callbacks are not caught here.
                            try {
                                final QueryObject queryObject = new QueryObject();
                                queryObject.set_ObjectType(dao_collection);
                                queryObject.set_ObjectKey(dao_key);
                                // check revision against local object revision before making a network call
                                DataGateway.getInstance().getBussinessObject(queryObject, new ICallback<DAOObject>() {
                                    @Override
                                    public void onSuccess(DAOObject daoResult) {
                                        // handle deleted object
                                        if (deleted) {
                                            // Recorded before the local copy is checked, so a
                                            // delete for an object never stored locally is still
                                            // remembered.
                                            deletedObjects.put(dao_key, dao_rev);
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Deleted push added to deletedObjects for Key:" + dao_key + " revision: "
                                                    + dao_rev);

                                            // When no local copy exists, nothing is deleted, no
                                            // event is posted and no notification appears. The
                                            // early return below still stops the sync path.
                                            if (daoResult != null) {
                                                // delete item from db
                                                DataGateway.getInstance().deleteObject(dao_collection, dao_key, new ICallback<Integer>() {
                                                    @Override
                                                    public void onSuccess(Integer result) {
                                                        // A null or zero row count is treated as nothing
                                                        // deleted. In that case no event is posted and no
                                                        // notification is shown.
                                                        if (result == null || result <= 0) {
                                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "0 item deleted");
                                                            return;
                                                        } else {

                                                            // notify that the object was removed locally
                                                            HashSet<Integer> localWorkOrdersToRemove = new HashSet<>(1);
                                                            localWorkOrdersToRemove.add(dao_key);
                                                            // The removed key goes in the third constructor
                                                            // argument here. After a successful sync, syncObject
                                                            // passes its key in the second argument instead.
                                                            Events.getInstance().post(new CollectionSyncedEvent(dao_collection, null, localWorkOrdersToRemove));

                                                            Bundle bundle = new Bundle();
                                                            // The local object's JSON is captured before it is
                                                            // lost, so the notification's intent can still carry
                                                            // the deleted object's contents.
                                                            bundle.putString(EXTRA_DELETED_OBJECT, daoResult.GetJsonData().toString());

                                                            handleSyncNotification(display, dao_key, dao_rev, dao_collection, true, userName, bundle);

                                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "delete item succeeded");
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "delete item failed, error: " + e);
                                                    }
                                                });
                                            }
                                            return;
                                        }

                                        // A non-deleted push for an object missing locally always
                                        // syncs, whatever its revision.
                                        if (daoResult == null) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "push for Key:" + dao_key + " revision: "
                                                    + dao_rev + "Dao from db is null");
                                            syncObject(dao_collection, dao_key, dao_rev, display, userName);

                                            return;
                                        }
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "push for Key:" + dao_key + " revision: "
                                                + dao_rev + "Dao from db not null");

                                        // Syncs only when the push revision is strictly greater
                                        // than both the stored Revision property and
                                        // getRevisionInSO. For example, local 5, in-SO 6 and push
                                        // 6 gives no sync; push 7 syncs.
                                        if (Integer.parseInt(String.valueOf((Object) daoResult.GetPropertyValue("Revision"))) < dao_rev
                                                && daoResult.getRevisionInSO() < dao_rev) {
                                            syncObject(dao_collection, dao_key, dao_rev, display, userName);
                                        } else {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "revision isn't bigger than db revision, " +
                                                    "object: " + dao_collection +
                                                    ", key: " + dao_key +
                                                    ", local revision: " + Integer.parseInt(String.valueOf((Object) daoResult.GetPropertyValue("Revision"))) +
                                                    ", push revision: " + dao_rev +
                                                    ", revision in so: " + daoResult.getRevisionInSO());
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, e);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Offline, the device neither deletes nor fetches. The notification
                            // still carries the deleted flag so the opened screen can act on it.
                            handleSyncNotification(display, dao_key, dao_rev, dao_collection, deleted, userName);
                        }
                    } else {
                        handleSyncNotification(display, dao_key, dao_rev, dao_collection, deleted, userName);
                    }
                    break;

                case KEY_INTERNAL_ACTION:
                    try {
                        // The whole internal action is wrapped in one try, so a missing name, a
                        // missing data object or bad dates in UploadLogsInfo are logged and the
                        // action is dropped.
                        JSONObject jsonObject = new JSONObject(String.valueOf(remoteMessage.getData().get(KEY_INTERNAL_ACTION)));
                        String internalActionName = jsonObject.getString(KEY_INTERNAL_ACTION_NAME);
                        JSONObject internalActionData = jsonObject.getJSONObject(KEY_INTERNAL_ACTION_DATA);
                        switch (internalActionName) {
                            case KEY_INTERNAL_ACTION_UPLOAD_LOGS:
                                // The upload_logs data must contain the activation object. Without
                                // it, getJSONObject throws and the catch below logs the failure.
                                JSONObject jsonObject1 = internalActionData.getJSONObject(KEY_INTERNAL_ACTION_DATA_ACTIVATION);

                                UploadLogsInfo uploadLogsInfo = new UploadLogsInfo(jsonObject1);
                                // UploadLogsInfo lowercases its user, and the comparison ignores
                                // case anyway. A null current user name never matches, so the job
                                // is neither started nor cancelled.
                                if (!uploadLogsInfo.getUser().equalsIgnoreCase(Authentication.getInstance().getCurrentUserName())) {
                                    break;
                                }

                                // The job is built even for an inactive request, because cancel()
                                // needs a job object with the same server key, range, user and
                                // level to act on.
                                UploadLogsJob job = new UploadLogsJob(uploadLogsInfo.serverKey, uploadLogsInfo.fromDate.getTime(), uploadLogsInfo.toDate.getTime(), uploadLogsInfo.user, uploadLogsInfo.minLogLevel);
                                if (uploadLogsInfo.active) {
                                    // if from date is in future set larger delay and set the job to run again at interval
                                    long delay = uploadLogsInfo.fromDate.getTime() - System.currentTimeMillis();
                                    // Negative delays clamp to zero. For example, a fromDate ten
                                    // minutes ahead gives 600000 ms, and a past fromDate starts
                                    // the job at once.
                                    job.setDelay(delay <= 0 ? 0 : delay);

                                    // if current time is between from and to I'll set the job to run now and run again at interval
                                    // if current time is larger than to date I'll send only a single job that will run now, and won't need to cancel the job
                                    if (job.getTo() > System.currentTimeMillis()) {
                                        // syncInterval is in milliseconds: the minutes from the
                                        // payload converted, or 300000 when none was sent.
                                        job.setPeriodic(uploadLogsInfo.syncInterval);
                                        job.cancelAt(uploadLogsInfo.toDate.getTime());
                                    }

                                    job.start();
                                } else {
                                    // An activation with active false, or with no active field at
                                    // all, cancels the job instead of starting one.
                                    job.cancel();
                                }

                                break;
                        }
                    } catch (Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get logs failed, error: " + e.getMessage(), e.getStackTrace());
                    }
                    break;
            }
        }
    }

    /**
     * Creates the Network on first use and keeps that single instance in mNetwork for the life of
     * this service.
     */
    private Network getNetwork() {
        if (mNetwork == null) {
            mNetwork = new Network();
        }
        return mNetwork;
    }

    /**
     * Asks Sync to fetch the given revision. On success it announces the key as updated and may
     * show a notification; on failure it only logs, and no notification appears.
     */
    private void syncObject(final String dao_collection, final int dao_key, final int dao_rev, final String display, final String userName) {
        Sync.getInstance().syncObject(dao_collection, dao_key, dao_rev, new ICallback() {
            @Override
            public void onSuccess(Object syncedObject) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "update item succeeded");
                HashSet<Integer> localWorkOrdersToRemove = new HashSet<>(1);
                localWorkOrdersToRemove.add(dao_key);
                Events.getInstance().post(new CollectionSyncedEvent(dao_collection, localWorkOrdersToRemove, null));

                // Only Task objects are filtered against the dispatch window. Every other
                // collection is notified right after the sync.
                if (dao_collection.equals("Task")) {
                    BusinessSettings.getInstance().getTaskDispatchSettings(new ICallback<Pair<Long, Long>>() {
                        @Override
                        public void onSuccess(Pair<Long, Long> result) {
                            try {
                                // The settings pair is in seconds, and toDays truncates to whole
                                // days. For example, 90000 seconds gives 1 day.
                                long days = result.first;
                                long from = TimeUnit.SECONDS.toDays(days);
                                days = result.second;
                                long to = TimeUnit.SECONDS.toDays(days);
                                long curDate = TimeUtils.getStartOfDay(TimeUtils.getCurrentTime());
                                // The window runs from the start of today minus `from` days to the
                                // start of today plus `to` days. For example, with today the 10th,
                                // from = 2 and to = 1, the window is the 8th to the 11th.
                                long fromDate = TimeUtils.getStartOfDay(curDate - from * 24 * 60 * 60 * 1000);
                                long toDate = TimeUtils.getStartOfDay(curDate + to * 24 * 60 * 60 * 1000);

                                DAOObject daoObject = (DAOObject) syncedObject;

                                // get task start & finish dates
                                long startDate = TimeUtils.getStartOfDay(TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), String.valueOf((Object) daoObject.GetPropertyValue("AssignmentStart"))));
                                // Keeps a task whose span overlaps the window: it must finish on
                                // or after fromDate and start on or before toDate. A task starting
                                // on the 12th is skipped in the example above.
                                if (!(fromDate <= TimeUtils.getStartOfDay(TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), String.valueOf((Object) daoObject.GetPropertyValue("AssignmentFinish"))))
                                        && toDate >= startDate)) {
                                    // task not in dispatch range
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "task synced but not in dispatch range");
                                    return;
                                }
                            } catch (Exception e) {
                                // If the dates cannot be read or parsed, the failure is logged and
                                // the task is notified as if it were in range.
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e);
                            }

                            handleSyncNotification(display, dao_key, dao_rev, dao_collection, false, userName);
                        }

                        @Override
                        public void onError(Exception e) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e);
                            // Without dispatch settings there is no window to test against, so the
                            // task is notified unfiltered.
                            handleSyncNotification(display, dao_key, dao_rev, dao_collection, false, userName);
                        }
                    });
                } else {
                    handleSyncNotification(display, dao_key, dao_rev, dao_collection, false, userName);
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "update item failed, error: " + e);
            }
        });
    }

    /**
     * Uses a fresh id from getInfoNotificationId each time, so info notifications stack instead of
     * replacing one another. A display that is not JSON is only printed.
     */
    private void handleInfoNotification(String display) {
        if (display != null) {
            try {
                notifyNotification(getInfoNotificationId(), getDefaultNotificationBuilder(display).build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Convenience overload for pushes with no extra payload. It passes a null Bundle, so no
     * EXTRA_DATA is attached.
     */
    private void handleSyncNotification(final String display, final int key, final int revision, final String object_type,
                                        final boolean deleted, final String userName) {
        handleSyncNotification(display, key, revision, object_type, deleted, userName, null);
    }
    
    private void handleSyncNotification(final String display, final int key, final int revision, final String object_type, 
                                        final boolean deleted, final String userName, Bundle extras) {
        // No notification while the same object is already on screen. A null display also means
        // the push was meant to sync silently.
        if (display != null && !isObjectOnForeground(object_type, key)) {
            try {
                NotificationCompat.Builder builder = getDefaultNotificationBuilder(display);
                Intent intent = new Intent(FcmMessagingService.this, ClickMobile.class);
                intent.setAction(ACTION_HANDLE_SYNC_PUSH);
                
                if (extras != null) {
                    intent.putExtra(EXTRA_DATA, extras);
                }

                // SINGLE_TOP with CLEAR_TOP reuses an existing ClickMobile instance on the task
                // stack and delivers the intent to it, rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                (new SyncNotificationData(object_type, key, revision, deleted, userName)).addExtras(intent);
                // The object key serves as the request code, so each object gets its own
                // PendingIntent. FLAG_CANCEL_CURRENT swaps in the newest extras when the same
                // object is pushed again.
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), key, intent, PendingIntent.FLAG_CANCEL_CURRENT));

                // The object key is also the notification id, so a newer push for the same object
                // replaces its earlier notification.
                notifyNotification(key, builder.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isObjectOnForeground(String objectType, int objectKey) {
        return UI.getInstance().isObjectInForeground(objectType, objectKey);
    }

    /**
     * display must be JSON text. If it cannot be parsed, the constructor's JSONException goes to
     * the caller before any title or content is set.
     */
    private NotificationCompat.Builder getDefaultNotificationBuilder(String display) throws JSONException {
        NotificationCompat.Builder builder = Notifications.Companion.getBuilder(getApplicationContext(), Notifications.Channel.SYNC);
        builder.setSmallIcon(R.mipmap.notification_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.notification_icon));
        builder.setWhen(System.currentTimeMillis());

        // All notifications share the app name as their group. The group summary posted on API
        // 24–25 uses the same name.
        builder.setGroup(getGroupName());

        builder.setAutoCancel(true);

        // build title, content, and sound
        JSONObject displayJsonObject = new JSONObject(display);
        // The title is optional and any JSON value is converted to text. The content defaults to
        // an empty string so setContentText always receives a value.
        if (displayJsonObject.has(KEY_DISPLAY_TITLE)) {
            builder.setContentTitle(String.valueOf(displayJsonObject.get(KEY_DISPLAY_TITLE)));
        }

        try {
            String content = "";
            if (displayJsonObject.has(KEY_DISPLAY_CONTENT)) {
                content = displayJsonObject.getString(KEY_DISPLAY_CONTENT);
            }
            builder.setContentText(content);
            // BigTextStyle lets long content expand past the single line that setContentText
            // shows.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The sound comes from the user's selection in NotificationSoundManager, not from a fixed
        // resource.
        builder.setSound(new NotificationSoundManager().getSelectedSoundUri());

        return builder;
    }

    private void notifyNotification(int key, Notification notification) {
        // The summary is re-posted before every child on API 24–25. The group then always has a
        // summary, and it stays at the single id SUMMARY_GROUP_ID.
        if (SUPPORT_BUNDLED_NOTIFICATION) {
            NotificationManagerCompat.from(getApplicationContext())
                    .notify(
                            SUMMARY_GROUP_ID, Notifications.Companion.getBuilder(getApplicationContext(), Notifications.Channel.SYNC)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setGroup(getGroupName())
                                    .setGroupSummary(true)
                                    .setSmallIcon(R.mipmap.notification_icon)
                                    .setAutoCancel(true)
                                    .build()
                    );
        }

        NotificationManagerCompat.from(getApplicationContext()).notify(key, notification);
    }

    private String getGroupName() {
        return getApplicationContext().getString(R.string.app_name);
    }

    /**
     * Synchronized on the service instance so concurrent callers never read the same counter. The
     * first id handed out is 2 (stored default 1 plus 1), then 3, 4 and so on across restarts.
     */
    private synchronized int getInfoNotificationId() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("FcmMessagingSP", Context.MODE_PRIVATE);
        int count = sp.getInt("counter", 1) + 1;
        sp.edit().putInt("counter", count).apply();
        return count;
    }

    /**
     * Static so the activity can dismiss an object's notification by the key it was posted under.
     */
    public static void cancelNotification(final Context context, int key) {
        // remove notification
        NotificationManagerCompat.from(context).cancel(key);

        // if only the summary notification is left, remove it too
        if (SUPPORT_BUNDLED_NOTIFICATION) {
            // Runs the check off the calling thread. The serial executor makes successive cancels
            // inspect the active notifications one at a time, in order.
            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... params) {
                    Context context = params[0];
                    try {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        // Removes the summary only when it is the last notification left. If any
                        // child remains, the summary stays.
                        if (activeNotifications.length == 1 && activeNotifications[0].getId() == SUMMARY_GROUP_ID) {
                            NotificationManagerCompat.from(context).cancel(SUMMARY_GROUP_ID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);
        }
    }

    /**
     * Matches only intents whose action is ACTION_HANDLE_SYNC_PUSH. Callers use it before reading
     * SyncNotificationData from the intent.
     */
    public static boolean isSyncNotificationIntent(Intent intent) {
        return ACTION_HANDLE_SYNC_PUSH.equals(intent.getAction());
    }

    /**
     * Parsed from the upload-logs activation payload. The interval is given in minutes and
     * defaults to 5 minutes (300000 ms). Without dates the request is for every log up to now,
     * uploaded at once.
     */
    private static class UploadLogsInfo {
        /**
         * Field names inside the activation JSON. Only "user" is required, and getString throws
         * when it is absent.
         */
        private static final String USER = "user";
        private static final String FROM_DATE = "fromDate";
        private static final String TO_DATE = "toDate";
        private static final String LOG_LEVELS = "logLevel";
        private static final String SERVER_KEY = "w6Key";
        private static final String SYNC_INTERVAL = "intervalForSending";
        private static final String ACTIVE = "active";

        String user;
        Date fromDate = new Date(0);
        Date toDate = new Date();
        String minLogLevel;
        long serverKey;
        long syncInterval = 5 * 60 * 1000L;
        boolean active;

        public UploadLogsInfo(JSONObject jsonObject) throws JSONException, ParseException {
            this.user = jsonObject.getString(USER);
            // Stored lowercased. The comparison in handleMessage ignores case, so this affects
            // only what is passed on to UploadLogsJob.
            this.user = this.user.toLowerCase();
            if (jsonObject.has(FROM_DATE)) {
                // Both dates go through the same DAO date parser with its extra flag set to true.
                // A ParseException aborts the whole activation.
                this.fromDate = new Date(TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), jsonObject.getString(FROM_DATE), true));
            }
            if (jsonObject.has(TO_DATE)) {
                this.toDate = new Date(TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), jsonObject.getString(TO_DATE), true));
            }
            if (jsonObject.has(LOG_LEVELS)) {
                this.minLogLevel = jsonObject.getString(LOG_LEVELS);
            }
            if (jsonObject.has(SERVER_KEY)) {
                this.serverKey = jsonObject.getLong(SERVER_KEY);
            }
            if (jsonObject.has(SYNC_INTERVAL)) {
                this.syncInterval = TimeUnit.MINUTES.toMillis(jsonObject.getLong(SYNC_INTERVAL));
            }
            // active stays false unless the payload says otherwise. Likewise serverKey stays 0 and
            // minLogLevel stays null when absent.
            if (jsonObject.has(ACTIVE)) {
                this.active = jsonObject.getBoolean(ACTIVE);
            }
        }

        public String getUser() {
            return user;
        }

        @Override
        public String toString() {
            return "user: " + user + ", fromDate: " + fromDate + ", toDate: " + toDate + ", minLogLevel: " + minLogLevel;
        }
    }

    /**
     * Carries the object's type, key, revision, deleted flag and user between the service and the
     * activity through intent extras. The extras Bundle is only filled when read back from an
     * intent.
     */
    public static class SyncNotificationData {
        String objectType;
        int key;
        int revision;
        boolean isDeleted;
        String user;
        Bundle extras;

        public SyncNotificationData(String objectType, int key, int revision, boolean isDeleted, String user) {
            this.objectType = objectType;
            this.key = key;
            this.revision = revision;
            this.isDeleted = isDeleted;
            this.user = user;
            this.extras = new Bundle();
        }

        /**
         * Reads back what addExtras wrote. Absent values become null strings, -1 for key and
         * revision, and false for deleted; the extras Bundle is empty when EXTRA_DATA is missing.
         */
        public SyncNotificationData(Intent intent) {
            this.objectType = intent.getStringExtra(FcmMessagingService.KEY_OBJECT_TYPE);
            this.key = intent.getIntExtra(FcmMessagingService.KEY_OBJECT_KEY, -1);
            this.revision = intent.getIntExtra(FcmMessagingService.KEY_REVISION, -1);
            this.isDeleted = intent.getBooleanExtra(FcmMessagingService.KEY_DELETED, false);
            this.user = intent.getStringExtra(FcmMessagingService.KEY_USER);
            this.extras = intent.hasExtra(FcmMessagingService.EXTRA_DATA) ? (Bundle) intent.getParcelableExtra(FcmMessagingService.EXTRA_DATA) : new Bundle();
        }

        public String getObjectType() {
            return objectType;
        }

        public SyncNotificationData setObjectType(String objectType) {
            this.objectType = objectType;
            return this;
        }

        public int getKey() {
            return key;
        }

        public SyncNotificationData setKey(int key) {
            this.key = key;
            return this;
        }

        public int getRevision() {
            return revision;
        }

        public void setRevision(int revision) {
            this.revision = revision;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public SyncNotificationData setDeleted(boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Writes the five fields under the same KEY_* names the Intent constructor reads. The
         * extras Bundle is not written here; handleSyncNotification attaches it separately under
         * EXTRA_DATA.
         */
        public SyncNotificationData addExtras(Intent intent) {
            intent.putExtra(FcmMessagingService.KEY_OBJECT_TYPE, objectType)
                    .putExtra(FcmMessagingService.KEY_OBJECT_KEY, key)
                    .putExtra(FcmMessagingService.KEY_REVISION, revision)
                    .putExtra(FcmMessagingService.KEY_DELETED, isDeleted)
                    .putExtra(FcmMessagingService.KEY_USER, user);
            return this;
        }

        /**
         * Removes the five extras that addExtras writes. An EXTRA_DATA Bundle on the intent is
         * left as it is.
         */
        public SyncNotificationData removeExtras(Intent intent) {
            intent.removeExtra(FcmMessagingService.KEY_OBJECT_TYPE);
            intent.removeExtra(FcmMessagingService.KEY_OBJECT_KEY);
            intent.removeExtra(FcmMessagingService.KEY_REVISION);
            intent.removeExtra(FcmMessagingService.KEY_DELETED);
            intent.removeExtra(FcmMessagingService.KEY_USER);
            return this;
        }
    }
}
