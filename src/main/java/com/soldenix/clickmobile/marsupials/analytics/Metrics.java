/*
 * Times operations and stores the finished measurements in the per-user database off the caller's
 * thread. Callers pass a context and an operation name, usually constants from the two nested
 * classes, to start, keep the returned int, and later pass it to stop, cancel or one of the
 * duration methods. Stopped metrics go to save, which posts to a dedicated handler thread and from
 * there inserts each metric through an AsyncTask. The database handle is opened lazily only while
 * a user is signed in, and is closed on a logout or database rebuild event, so the next save
 * reopens it.
 */
package com.soldenix.clickmobile.marsupials.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;

public class Metrics {
    private final static String TAG = "Metrics";

    /**
     * Context strings that group metrics.
     */
    public static class MetricContext {
        public static final String AUTHENTICATION = "Authentication";
        public static final String DATA_LOADING = "Data loading";
        public static final String REST_API = "REST API";
        public static final String VIEWS = "Views";
        public static final String ILC = "ILC";
        public static final String DEVICE = "Device";
    }

    /**
     * Operation names recorded within a context.
     */
    public static class MetricOperations {
        public static final String TOTAL_MEMORY = "TotalMemory";
        public static final String MAIN_DB_SIZE = "DBsize" ;
        public static final String LOG_DB_SIZE = "LogFileSize";
        public static final String FREE_MEMORY = "FreeMemory";
        public static final String NETWORK = "Network";
        public static final String BATTERY = "Battery";
        public static final String DOWNLOAD_FILE_SUCCESS = "Downloading file : Success";
        public static final String DOWNLOAD_FILE_FAIL = "Downloading file : Fail";
        public static final String UPLOAD_FILE_SUCCESS = "Uploading file : Success";
        public static final String UPLOAD_FILE_FAIL = "Uploading file : Fail";
        public static final String ILC_FULL_SYNC_COUNT = "ILC Full Sync Count";
        public static final String ILC_FULL_SYNC_DURATION = "ILC Full Sync Duration";
        public static final String OFFLINE_DURATION = "Offline Duration";
        public static final String APP_VERSION = "MobileAppVersion";
        public static final String APP_PLATFORM = "MobileAppPlatform";
        public static final String BUILD_NUMBER = "MobileBuildVersion";
        public static final String PLATFORM_AND_VERSION = "MobilePlatformAndAppVersion";
        public static final String LOAD_STATUS_FLOW_TRANSITION = "Load status flow transition";
        public static final String OBJECT_CREATION_FAIL = "Object Creation Fail";
    }
    private BroadcastReceiver mUserLoggedOutReceiver;

    private static Metrics mInstance;
    /**
     * In-flight metrics keyed by their wrapper's hashCode, which is also the handle returned to
     * callers; entries leave on stop, cancel or getDurationAndDelete.
     */
    private SparseArray <MetricWrapper> metricWrappers;

    /**
     * Background thread whose looper runs the save posts, so the database check and opening happen
     * off the caller's thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private DAL mDal;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls still share one
     * object.
     */
    public static synchronized Metrics getInstance() {
        if(mInstance == null) {
            mInstance = new Metrics();
        }
        return mInstance;
    }

    private Metrics() {
        // The thread must be started before its looper can back the handler.
        mHandlerThread = new HandlerThread("Metrics thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        metricWrappers = new SparseArray<>(0);
        mUserLoggedOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeDal();
            }
        };
        // Both a logout and a database rebuild close the current database handle; getDal opens a
        // new one on the next save.
        Events.getInstance().register(mUserLoggedOutReceiver, "userLoggedOut", "database_rebuilt");
    }

    private void closeDal(){
        if (mDal != null){
            mDal.close();
            mDal = null;
        }
    }

    private void closeHandlerThread(){
        if (mHandlerThread != null){
            // quitSafely lets already-due messages finish; pending callbacks are then removed and
            // both fields cleared, so a second call does nothing.
            mHandlerThread.quitSafely();
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread = null;
            mHandler = null;
        }
    }

    /**
     * Returns null while no user is signed in; otherwise opens the user database once and reuses
     * it until closeDal.
     */
    private synchronized DAL getDal() {
        if (mDal == null && Authentication.getInstance().hasCurrentUser()) {
            mDal = new DAL(DAL.DBType.USER);
        }
        return mDal;
    }

    /**
     * Returns the key of the new in-flight metric, which the caller needs for every later call.
     */
    public int start(String context, String operation) {
        MetricWrapper wrapper = new MetricWrapper(context, operation);
        wrapper.start();
        metricWrappers.put(wrapper.hashCode(), wrapper);
        return wrapper.hashCode();
    }

    /**
     * Unknown or already finished keys are ignored; otherwise the metric is stopped, removed and
     * queued for saving.
     */
    public void stop(int startedMetricHashCode) {
        MetricWrapper wrapper = metricWrappers.get(startedMetricHashCode);
        if (wrapper != null) {
            wrapper.stop();
            metricWrappers.remove(startedMetricHashCode);
            save(wrapper.getMetric());
        }
    }

    /**
     * Same as stop, except the wrapper is handed the duration to record.
     */
    public void stop(int startedMetricHashCode, Long duration) {
        MetricWrapper wrapper = metricWrappers.get(startedMetricHashCode);
        if (wrapper != null) {
            wrapper.stop(duration);
            metricWrappers.remove(startedMetricHashCode);
            save(wrapper.getMetric());
        }
    }

    /**
     * Drops the metric without saving it.
     */
    public void cancel(int startedMetricHashCode) {
        metricWrappers.remove(startedMetricHashCode);
    }
    /**
     * Stops the metric but leaves it in the map, so it can still be stopped or read again;
     * converts milliseconds to seconds, e.g. 2500 ms gives 2.5, and returns 0.0 for an unknown key
     * or a non-positive duration.
     */
    public Double getDurationInSec(int metricHash){
        Double result = 0.0;
        MetricWrapper currentMetric = metricWrappers.get(metricHash);
        if(currentMetric != null) {
            currentMetric.stop();
            long tempResult = currentMetric.getMetric().getDuration();
            if( tempResult > 0) {
                result = Double.valueOf(tempResult) / 1000;
            }
        }

        return result;
    }
    /**
     * Like getDurationInSec, but removes the metric afterwards and does not save it.
     */
    public Double getDurationAndDelete(int metricHash){
        Double result = 0.0;
        MetricWrapper metric = metricWrappers.get(metricHash);
        if(metric != null) {
            metric.stop();
            metricWrappers.remove(metricHash);
            long tempResult = metric.getMetric().getDuration();
            if( tempResult > 0) {
                result = Double.valueOf(tempResult) / 1000;
            }
        }

        return result;
    }

    public void save(final Metric... metrics) {
        // Nothing is posted for an empty call.
        if (metrics.length == 0) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "save called but no metrics array for save is empty");
            return;
        }

        // The database check runs on the handler thread; the inserts themselves run in an
        // AsyncTask on its default executor.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDal() != null) {
                    new AsyncTask <Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Each metric is inserted separately and a thrown error is logged and
                            // skipped, so one failing metric does not stop the rest.
                            for (final Metric metric : metrics) {
                                try {
                                    // Inserts report their outcome through this callback, which
                                    // only logs it.
                                    mDal.insertMetric(metric, new ICallback <Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean inserted) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "insert metric succeeded: " + metric.toString());
                                        }

                                        @Override
                                        public void onError(Exception ex) {
                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "insert metric error: " + ex.getMessage(), ex.getStackTrace());
                                        }
                                    });
                                } catch (Exception e) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error in addMetric method, error: " + e.getMessage(), e.getStackTrace());
                                }
                            }
                            return null;
                        }
                    }.execute();
                } else {
                    // Without a database handle the metrics are logged with their details and
                    // dropped, not retried.
                    for(Metric metric : metrics){
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "can't add metric, context: " + metric.getContext() +
                                ", operation: " + metric.getOperation() +
                                ", durationMillis: " + metric.getDuration() +
                                ". has current user: " + Authentication.getInstance().hasCurrentUser() +
                                "dal is null: " + (mDal == null) );
                    }
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the event subscription, database handle and thread if the instance is ever
        // garbage collected.
        Events.getInstance().unregister(mUserLoggedOutReceiver);
        closeDal();
        closeHandlerThread();
        super.finalize();
    }
}
