/*
 * Builds request URLs and JSON bodies for the SO server's REST API, sends them through a
 * Communication instance, and passes each asynchronous result to the caller's ICallback, often
 * after parsing it into DAO, settings, tenant or time zone types. The constructor works out every
 * endpoint once from the configured server URL, so an instance stays bound to that URL for its
 * whole life. Long key lists and batches of dirty objects are split into chunks that go out one
 * after another, each chunk's callback starting the next one and adding to a shared result list.
 * Time zone lookups chain several GET requests and fall back from the engineer's own zone to the
 * district's zone.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.ClickUser;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DirtyPropertySet;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.CenterLog;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.ChangePasswordResult;
import com.soldenix.clickmobile.marsupials.Security.TenantEnvironmentInfo;
import com.soldenix.clickmobile.marsupials.Settings.ScheduleUpdateSettings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin;
import com.soldenix.clickmobile.marsupials.Settings.TenantInfo;
import com.soldenix.clickmobile.marsupials.Settings.TenantInfoS3Attachments;
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity;
import com.soldenix.clickmobile.marsupials.activityreport.submit.SubmitFailed;
import com.soldenix.clickmobile.marsupials.activityreport.submit.UnSubmitFailed;
import com.soldenix.clickmobile.marsupials.analytics.Metric;
import com.soldenix.clickmobile.marsupials.exceptions.PasswordChangeException;
import com.soldenix.clickmobile.marsupials.exceptions.TenantNotFoundException;
import com.soldenix.clickmobile.marsupials.exceptions.UserLoggedOutException;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZone;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the Communication instance, an instance holds only endpoint strings built in the
 * constructor, so the order of calls after construction does not matter. Every public request
 * method returns at once, and its result arrives later through the callback it was given.
 */
public class Network {

    final String TAG = "Network";

    /**
     * Read once, when the class loads, from the default shared preferences, with 100 as the
     * fallback. Because the field is static final, changing the "multipleOperationsLimit"
     * preference later has no effect until the process restarts. updateBusinessObjectList uses it
     * as the largest number of operations sent in one request.
     */
    public static final int MULTIPLE_OPERATIONS_LIMIT = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getInt("multipleOperationsLimit", 100);

    /**
     * Response keys read by getFcmAppKey and getGoogleMapApiKey from the JSON that
     * getEngineerPropertiesNative returns.
     */
    private static final String ENGINEER_PROPS_NATIVE_ARG_FCM_KEY = "FCMKey";
    private static final String ENGINEER_PROPS_NATIVE_ARG_GOOGLE_MAPS_API_KEY = "GoogleMapsApiKey";
    /**
     * Path segment and device type query parameter shared by getEngineerPropertiesNative and
     * updateToken; the value is sent as given.
     */
    private static final String ENGINEER_PROPS_NATIVE_PATH = "CMServices/EngineerPropertiesNative/";
    private static final String ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE = "DeviceType";
    private static final String ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE_VAL = "9";

    /**
     * Replaces the path derived from serverPath when the login settings report a custom
     * environment; see the constructor.
     */
    private final static String CUSTOM_ENV_LOCATIONS_URL = "https://locationservice.fieldservice.example/api/locations";

    /**
     * getTenantEnvironmentInfo picks between these two using its isBeta flag; neither depends on
     * serverPath.
     */
    private static final String GET_TENANT_INFO_URL = "https://locate.cloud.fieldservice.example/gettenantinfo";
    private static final String GET_TENANT_INFO_URL_INTERNAL = "https://tds-dev.cloud.fieldservice.example/userinfo";

    /**
     * Header names that changePassword uses to send the credentials and the login provider's token
     * id.
     */
    private static final String HEADER_NEW_PASSWORD = "newPassword";
    private static final String HEADER_OLD_PASSWORD = "oldPassword";
    private static final String HEADER_USER_NAME = "userName";
    private static final String HEADER_TOKEN_ID = "tokenId";

    /**
     * Date-only format given to EngineerTimeZoneConversion for the time sheet's start and finish
     * dates. Activity start dates use the conversion's no-argument constructor instead.
     */
    private static final String TIME_SHEET_SUBMIT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Keys of the JSON body posted by timeSheetSubmit. The top-level StartDate and each activity's
     * StartDate share the same name at different levels.
     */
    private static final String TIME_SHEET_SUBMIT_ARG_ENGINEER = "EngineerKey";
    private static final String TIME_SHEET_SUBMIT_ARG_USER = "User";
    private static final String TIME_SHEET_SUBMIT_ARG_START_DATE = "StartDate";
    private static final String TIME_SHEET_SUBMIT_ARG_FINISH_DATE = "FinishDate";
    private static final String TIME_SHEET_SUBMIT_ARG_SUBMIT = "Submit";
    private static final String TIME_SHEET_SUBMIT_ARG_ACTIVITIES = "Activities";
    private static final String TIME_SHEET_SUBMIT_ARG_ACTIVITY_KEY = "Key";
    private static final String TIME_SHEET_SUBMIT_ARG_ACTIVITY_START_DATE = "StartDate";

    /**
     * timeSheetSubmit reads both attributes from the response and compares the return code to the
     * two success values below, ignoring case.
     */
    private static final String TIME_SHEET_SUBMIT_RESPONSE_ATTR_RETURN_CODE = "ReturnCode";
    private static final String TIME_SHEET_SUBMIT_RESPONSE_ATTR_RESULT_MSG = "ResultMessage";
    private static final String TIME_SHEET_SUBMIT_RESPONSE_SUCCEEDED = "Success";
    private static final String TIME_SHEET_SUBMIT_RESPONSE_UNSUBMIT_SUCCEEDED = "UnsubmitSuccess";

    /**
     * Public and mutable, so other code can reach the same transport; cancelAll delegates to it.
     */
    public Communication communication;
    private final LogManager logManager;
    private final String serverPathObjectEngineer;
    private final String serverPathEngineerTimeZone;
    /**
     * Not final because the constructor may swap a missing URL for the default; changePassword
     * later derives the reset host from it.
     */
    private String serverPath;
    private final String serverPathLocationService;
    private final String serverPathAPI;
    private final String serverPathAPIS3;
    private final String serverPathObject;
    private final String serverPathSyncSettings;
    private final String serverPathSyncObject;
    private final String serverPathPropertyCollection;
    private final String serverPathLogOut;
    private final String serverPathMultipleOperations;
    private final String serverPathAllowedStatusFlowTransitions;
    private final String scheduleUpdatePath;
    private final String scheduleIdleResPath;
    private final String serverPathServerTimeZones;
    private final String serverPathTimeSheetSubmit;


    /**
     * Each endpoint is a plain concatenation of serverPath and a fixed suffix, so nothing here
     * validates or normalises the configured URL; a trailing slash in it would produce a double
     * slash in every path.
     */
    public Network() {

        logManager = LogManager.getLogManager();
        communication = new Communication();
        SettingsLogin settings = new SettingsLogin();


        // Read once; a Network built before the login settings change keeps using the old URL.
        serverPath = settings.getSoUrl();

        // A null or empty configured URL falls back to the built-in default, and the fallback is
        // logged at debug level.
        if (serverPath == null || serverPath.isEmpty()) {
            serverPath = "https://cmpod_native.fieldservice.example";
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Use default so server");
        }

        serverPathLocationService = settings.isCustomEnv() ? CUSTOM_ENV_LOCATIONS_URL : serverPath + "/locationservice/api/locations";
        serverPathAPI = serverPath + "/SO/api/";
        serverPathAPIS3 = serverPathAPI + "S3Token";
        serverPathObject = serverPathAPI + "Objects";
        serverPathSyncSettings = serverPathAPI + "ObjectsEX";
        serverPathSyncObject = serverPathAPI + "ObjectsFromLC";
        serverPathPropertyCollection = serverPathAPI + "Schema/Collection";
        serverPathLogOut = serverPath + "/cgi/tmlogout";
        // Batch endpoint used by sendMultipleOperations, which posts several create, update or
        // delete operations in one request.
        serverPathMultipleOperations = serverPathAPI + "Services/Integration/ServiceOptimization/ExecuteMultipleOperations";
        serverPathAllowedStatusFlowTransitions = serverPathAPI + "Services/AllowedStatusFlowTransitions";
        scheduleUpdatePath = serverPathAPI + "Services/ScheduleClient/Task/ScheduleUpdate";
        scheduleIdleResPath = serverPathAPI + "Services/ScheduleClient/Resource/ScheduleIdle";
        serverPathEngineerTimeZone = serverPathAPI + "Objects/Setting";
        // Ends with a slash so an engineer key can be appended directly, giving
        // ".../SO/api/Objects/Engineer/42" for key 42.
        serverPathObjectEngineer = serverPathObject + "/Engineer" + "/";
        // The query string is part of the constant, so callers must not append another "?" to it.
        serverPathServerTimeZones = serverPathAPI + "/Services/TimeZones?getServerTimeZone=false";
        serverPathTimeSheetSubmit = serverPathAPI + "MobileApps/SubmitTimesheetApp/SubmitTimeSheet";
    }

    /**
     * Sends the whole list in one POST as a JSON array of each log's getJson() output. The caller
     * gets no callback: success and failure are only written to the local log. An empty list still
     * sends "[]".
     */
    public void sendLogs(List<CenterLog> logs) {
        String url = serverPathAPI + "services/CenterLog?";
        JSONArray jArray = new JSONArray();
        for (CenterLog log:logs) {
            jArray.put(log.getJson());
        }
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "send " + jArray.length() + " logs to the server");
        communication.sendRestStringRequest(
                Communication.HttpRequestMethod.POST,
                url,
                jArray.toString(),
                null,
                new ICallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "send logs succeeded, response: " + obj);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "send logs error: " + e.getMessage(), e.getStackTrace());
                    }
                });
    }

    /**
     * Builds one JSON entry per location. The same user and device objects are nested in every
     * entry, so they are built once, before the loop. Any failure while building them is printed
     * and skipped, which leaves those objects partly filled rather than stopping the upload.
     */
    public void sendLocations(final List<LocationUnit> locations, final ICallback<Boolean> callback) {
        final JSONObject user = new JSONObject();
        try {
            user.put("_loginUser", Authentication.getInstance().getCurrentUserName());
            // The tenant name is the part of the current user name after the first "@". A name
            // with no "@" throws, the catch below swallows it, and _tenantName and _engineerKey
            // are left out.
            user.put("_tenantName", Authentication.getInstance().getCurrentUserName().split("@")[1]);
            user.put("_engineerKey", Authentication.getInstance().getCurrentUser().getEngineerKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final JSONObject mobileDevice = new JSONObject();
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            mobileDevice.put("_deviceTypeID", "Android");
            mobileDevice.put("_deviceID", deviceInfo.getDeviceId());
            mobileDevice.put("_deviceModel", deviceInfo.getModel());
            mobileDevice.put("_deviceSerial", deviceInfo.getSerial());
            mobileDevice.put("_deviceManufacturer", deviceInfo.getManufacturer());
            // Platform code sent exactly as given; the device type itself is the literal
            // "Android".
            mobileDevice.put("_deviceMobilePlatformInt", 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray jsonLocations = new JSONArray();
        // If one location throws while being built it is printed and skipped, because jsonLocation
        // is only added at the end of the try block; the rest are still sent.
        for (LocationUnit location:locations) {
            JSONObject coordinate = new JSONObject();
            try {
                coordinate.put("_accuracy", location.getAccuracy());
                coordinate.put("_altitude", location.getAltitude());
                // No altitude accuracy is read from LocationUnit, so 0.0 is always sent.
                coordinate.put("_altitudeAccuracy", 0.0);
                coordinate.put("_latitude", location.getLatitude());
                coordinate.put("_longitude", location.getLongitude());
                coordinate.put("_speed", location.getSpeed());
                coordinate.put("_heading", location.getHeading());
                // The same epoch milliseconds are sent twice in different shapes: a fix taken at
                // 1000 ms gives _timeStamp "Date(1000)" and _utc "1000".
                coordinate.put("_timeStamp", "Date(" + location.getDateTaken().getTime() + ")");
                coordinate.put("_utc", String.valueOf(location.getDateTaken().getTime()));
                // Offset in milliseconds of the calendar's zone at the moment of the fix, so a
                // daylight saving change between fixes shows up per location.
                coordinate.put("_timeOffset", TimeUtils.getCalendarInstance().getTimeZone().getOffset(location.getDateTaken().getTime()));
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("_coordinates", coordinate);
                jsonLocation.put("_user", user);
                jsonLocation.put("_device", mobileDevice);
                jsonLocations.put(jsonLocation);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When the list is empty or every location failed to serialise, no request is sent and the
        // caller gets onError straight away.
        if (jsonLocations.length() > 0) {
            communication.sendRestStringRequest(
                    Communication.HttpRequestMethod.POST,
                    serverPathLocationService,
                    jsonLocations.toString(),
                    null,
                    false,
                    new ICallback<String>(){
                        @Override
                        public void onSuccess(String response) {
                            // The location service cookie is cleared before the caller is told
                            // about success, so the next upload starts without it.
                            CookiesStorage.getInstance().removeLocationServiceCookie();
                            callback.onSuccess(true);
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "send locations succeeded, response: " + response);
                        }

                        @Override
                        public void onError(Exception e) {
                            // The caller is notified before the failure is logged, so the log line
                            // comes after any work the callback does.
                            callback.onError(e);
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "send locations failed: " + e.getMessage(), e.getStackTrace());
                        }
                    });

        } else {
            callback.onError(new Exception("Locations array empty"));
        }
    }

    /**
     * Metrics go to the same CenterLog service as sendLogs, told apart by the Channel=METRIC query
     * parameter. Unlike sendLogs, the caller gets a result.
     */
    public void saveMetrics(List<Metric> metrics, final ICallback<Boolean> callback) {
        String url = serverPathAPI + "services/CenterLog?Channel=METRIC";
        JSONArray array = new JSONArray();
        for (Metric metric : metrics) {
            array.put(metric.asJson());
        }
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "save " + array.length() + " metrics");
        communication.sendRestStringRequest(
                Communication.HttpRequestMethod.POST,
                url,
                array.toString(),
                null,
                new ICallback() {
                    @Override
                    public void onSuccess(Object object) {
                        String response = String.valueOf(object);
                        try {
                            // Success also requires the response body to parse as an integer: "3"
                            // reports onSuccess(true), while a body such as "OK" reports onError
                            // even though the request itself succeeded.
                            int parsedResponse = Integer.parseInt(response);
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "save metrics succeeded, response: " + parsedResponse);
                            callback.onSuccess(true);
                        } catch (Exception e) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "save metrics error: parsing string to number failed , response: " + response, e.getStackTrace());
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "save metrics error: " + e.getMessage(), e.getStackTrace());
                        callback.onError(e);
                    }
                });

    }

    /**
     * Fetches a whole collection, optionally narrowed by strQuery. A null response array reaches
     * the callback as a null DAOArray rather than as an error.
     */
    public void GetObjectsListByType(final String strType, final String strQuery, final ICallback callback) {
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get objects list from SO: " + strType);

        communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + strType, strQuery, null, new ICallback<JSONArray>(){

                    @Override
                    public void onSuccess(JSONArray array) {
                        DAOArray result = null;
                        if (array != null) {
                            result = new DAOArray(array);
                            // The list carries its collection's schema, as each of its objects does.
                            result.SetDAOScheme(Cache.getInstance().getScheme(strType));
                        }

                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);

                    }
                });
    }

    /**
     * Fetches objects by key from the ObjectsEX endpoint, changed since lastSyncTime, in chunks of
     * at most 250 keys. Each chunk's success starts a request for the rest, so 600 keys become
     * three sequential requests of 250, 250 and 100, and the results are appended in that order.
     * An error in any chunk reports onError and drops the results already gathered. An empty key
     * list still sends one request with an empty filter.
     */
    public void GetObjectsByKeys(final String strType, final List<Integer> keys, final List<String> fields, final String lastSyncTime, final ICallback<DAOArray> callback){
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get objects list from SO by keys last update: " + strType);
        // Held in a one-element array so the anonymous callback can read it; it marks where the
        // next chunk starts.
        final int[] endIndex = {Math.min(keys.size(), 250)};
        String strQuery = BuildFilterForKeys(keys.subList(0, endIndex[0]));
        strQuery = BuildSelectForGetObject(strQuery, fields);
        strQuery = BuildLastUpdateFilter(strQuery, lastSyncTime);
        final DAOArray callbackResult = new DAOArray();

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET,
                serverPathSyncSettings + "/" + strType, strQuery, null, new ICallback<JSONObject>(){

                    @Override
                    public void onSuccess(JSONObject object) {
                        // This endpoint wraps the objects in "ListOfObject". If that array is
                        // missing or unreadable, the exception is printed, this chunk adds
                        // nothing, and the remaining chunks still run.
                        if (object != null)
                            try {
                                callbackResult.addAll(new DAOArray(object.getJSONArray("ListOfObject")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        // subList returns a view of the caller's list, so the caller must not add
                        // to or remove from it until the final callback fires, or the view becomes
                        // invalid.
                        List<Integer> nextChunk = keys.subList(endIndex[0], keys.size());
                        if (nextChunk.size() > 0) {
                            // merge the results of the remaining chunks into this chunk's results
                            GetObjectsByKeys(strType, nextChunk, fields, lastSyncTime, new ICallback<DAOArray>() {
                                @Override
                                public void onSuccess(DAOArray rest) {
                                    callbackResult.addAll(rest);
                                    callback.onSuccess(callbackResult);
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                        } else {
                            callback.onSuccess(callbackResult);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
    }

    /**
     * Same chunking as the overload above, but it reads the plain Objects endpoint with no refresh
     * filter, and the response body is the object array itself.
     */
    public void GetObjectsByKeys(final String strType, final List<Integer> keys, final List<String> fields, final ICallback<DAOArray> callback){
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get objects list from SO by keys: " + strType);
        final int[] endIndex = {Math.min(keys.size(), 250)};
        String strQuery = BuildFilterForKeys(keys.subList(0, endIndex[0]));
        strQuery = BuildSelectForGetObject(strQuery, fields);
        final DAOArray callbackResult = new DAOArray();

        communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + strType, strQuery, null, new ICallback<JSONArray>(){

                    @Override
                    public void onSuccess(JSONArray array) {
                        if (array != null)
                            callbackResult.addAll(new DAOArray(array));
                        // The recursive call builds a new accumulator for the rest, which is then
                        // appended here, so the final list keeps chunk order: first 250 keys, then
                        // the rest.
                        List<Integer> nextChunk = keys.subList(endIndex[0], keys.size());
                        if (nextChunk.size() > 0) {
                            // merge the results of the remaining chunks into this chunk's results
                            GetObjectsByKeys(strType, nextChunk, fields, new ICallback<DAOArray>() {
                                @Override
                                public void onSuccess(DAOArray rest) {
                                    callbackResult.addAll(rest);
                                    callback.onSuccess(callbackResult);
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                        } else {
                            callback.onSuccess(callbackResult);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
    }

    /**
     * Asks the ObjectsFromLC endpoint for objects refreshed since strUpdateFrom, with an optional
     * field selection. strUpdateFrom is inserted without URL encoding, and the raw JSONObject
     * response goes straight to the callback.
     */
    public void GetObjectsLastUpdatedFrom(final String strType, final String strUpdateFrom, final List<String> fields, final ICallback callback) {
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get objects list from SO: " + strType);
        String strQuery = "?$LastRefreshTime=" + strUpdateFrom;
        strQuery = BuildSelectForGetObject(strQuery, fields);

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET,
                serverPathSyncObject + "/" + strType, strQuery, null, callback);
    }

    /**
     * strUpdateFrom is used as the existing query onto which the field selection is appended; with
     * no fields it is sent unchanged as the query.
     */
    public void GetObjectByKey(final QueryObject queryObject, final String strUpdateFrom, final List<String> fields,final ICallback callback){
        final String type = queryObject.get_ObjectType();
        final int key = queryObject.get_ObjectKey();
        String strQuery = BuildSelectForGetObject(strUpdateFrom, fields);

        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get object from SO: " + type);

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + type + "/" + key, strQuery, null, new ICallback<JSONObject>()
                {
                    @Override
                    public void onSuccess(JSONObject object)
                    {
                        if (object != null)
                            try {
                                DAOObject result =  new DAOObject(object);
                                callback.onSuccess(result);
                            } catch (Exception e) {
                                callback.onError(e);
                            }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        callback.onError(e);
                    }
                });
    }


    /**
     * Posts the object to its collection, using the body from convertDaoObjectToSavedJson. Whether
     * the object had a temporary key is captured before sending, so the DAOObject built from the
     * response can be marked with setSOKeyUpdated, letting callers know the server assigned the
     * key.
     */
    public void UpdateBusinessObject(final DAOObject object, final ICallback callback){
        final boolean updateServerKey = object.hasTempKey();
        String collectionName = object.GetCollectionName();

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.POST, serverPathObject + "/" + collectionName, null, convertDaoObjectToSavedJson(object), new ICallback<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                if (object != null)
                    try {
                        DAOObject result =  new DAOObject(object);
                        if (updateServerKey) {
                            result.setSOKeyUpdated(true);
                        }
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
            }

            @Override
            public void onError(Exception e)
            {
                callback.onError(e);
            }
        });
    }

    /**
     * Chooses delete or update from the dirty set's isDeleted flag and marks the set as uploaded
     * on success. For a delete, the callback receives the local DAO object, because the delete
     * path reports success with null.
     */
    public void updateBusinessObject(final DirtyPropertySet dirtyPropertySet, final ICallback<DAOObject> callback) {
        final ICallback cb = new ICallback() {
            @Override
            public void onSuccess(Object object) {
                dirtyPropertySet.setUploadedSuccessfully(true);
                callback.onSuccess(dirtyPropertySet.isDeleted() ? dirtyPropertySet.getDaoObject() : (DAOObject) object);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        };

        if (dirtyPropertySet.isDeleted()) {
            DeleteBusinessObject(dirtyPropertySet.getDaoObject(), cb);
        } else {
            UpdateBusinessObject(dirtyPropertySet.getDaoObject(), cb);
        }
    }

    /**
     * Starts the chunked upload with an empty accumulator, which the private overload below fills
     * as each chunk completes.
     */
    public void updateBusinessObjectList(List<DirtyPropertySet> dirtyPropertySets, final ICallback<List<DirtyPropertySet>> callback) {
        updateBusinessObjectList(new ArrayList<DirtyPropertySet>(0), dirtyPropertySets, callback);
    }

    /**
     * Sends the dirty sets in chunks of MULTIPLE_OPERATIONS_LIMIT, one after another: 250 sets
     * with the default limit of 100 become requests of 100, 100 and 50. If a later chunk fails
     * after earlier ones succeeded, the caller gets onSuccess with the partial list. So a result
     * shorter than the input means the remaining sets were not processed. Only a failure with
     * nothing accumulated reaches onError.
     */
    private void updateBusinessObjectList(final List<DirtyPropertySet> callbackResult, List<DirtyPropertySet> dirtyPropertySets, final ICallback<List<DirtyPropertySet>> callback) {
        final int[] endIndex = {Math.min(dirtyPropertySets.size(), MULTIPLE_OPERATIONS_LIMIT)};

        sendMultipleOperations(dirtyPropertySets.subList(0, endIndex[0]), new ICallback<List<DirtyPropertySet>>(){

            @Override
            public void onSuccess(List<DirtyPropertySet> result) {
                callbackResult.addAll(result);
                List<DirtyPropertySet> nextChunk = dirtyPropertySets.subList(endIndex[0], dirtyPropertySets.size());
                if (nextChunk.size() > 0) {
                    updateBusinessObjectList(callbackResult, nextChunk, callback);
                } else {
                    callback.onSuccess(callbackResult);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callbackResult.size() > 0) {
                    callback.onSuccess(callbackResult);
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Turns each dirty set into one batch operation: "Delete" when deleted, "Create" when the
     * object still has a temporary key, otherwise "Update". OneTransaction false with
     * ContinueOnError true has the server handle operations one by one, so per-operation failures
     * come back in the response instead of failing the request. The response is parsed on an
     * AsyncTask, and the callback runs from onPostExecute.
     */
    private void sendMultipleOperations(final List<DirtyPropertySet> dirtyPropertySets, final ICallback<List<DirtyPropertySet>> callback) {
        try {
            JSONArray operations = new JSONArray();
            for (DirtyPropertySet dirtyPropertySet:dirtyPropertySets) {
                JSONObject operation = new JSONObject();
                operation.put("Action", dirtyPropertySet.isDeleted() ? "Delete" : (dirtyPropertySet.getDaoObject().hasTempKey() ? "Create" : "Update"));
                // The object's JSON is copied by reparsing its text, so removing Key below does
                // not change the DAO object's own data.
                operation.put("Object", new JSONObject(dirtyPropertySet.getDaoObject().GetJsonData().toString()));
                // A temporary key is removed from create operations, so the server assigns the
                // real key and returns it in ObjectReference.
                if (dirtyPropertySet.getDaoObject().hasTempKey())
                    operation.getJSONObject("Object").remove("Key");

                operations.put(operation);
            }

            JSONObject request = new JSONObject();
            request.put("Operations", operations);
            request.put("OneTransaction", false);
            request.put("ContinueOnError", true);
            communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.POST, serverPathMultipleOperations, null, request, new ICallback<JSONObject>(){
                @Override
                public void onSuccess(final JSONObject result) {
                    new AsyncTask<Void, Void, Void>() {
                        Exception exception;
                        List<DirtyPropertySet> callbackResult;
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                JSONArray operations = result.getJSONArray("Operations");
                                callbackResult = new ArrayList<>(operations.length());
                                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "dirty properties sent to server, operations: " + operations);
                                // Response operations are matched to the input sets by position i,
                                // so the response must list them in the order and number they were
                                // sent.
                                for (int i = 0, endIndex = operations.length(); i < endIndex; i++) {
                                    JSONObject operation = operations.getJSONObject(i);
                                    operation.getString("Action");
                                    String error = "";
                                    if (operation.has("Error")) {
                                        error = operation.getJSONObject("Error").getString("ErrorDescription");
                                    }
                                    // A duplicate-key error counts as uploaded. An empty error
                                    // gives true, the exact text "An item with the same key has
                                    // already been added." gives true, and any other description
                                    // gives false.
                                    boolean uploadedSuccessfully = error.isEmpty() || error.equals("An item with the same key has already been added.");
                                    try {
                                        // ObjectReference carries the server's revision and key,
                                        // which are stored on the dirty set; for a create that key
                                        // replaces the temporary one. A failure here is only
                                        // printed, so the error and upload flags below are still
                                        // set for this operation.
                                        if (operation.has("Object") && !operation.getString("Object").isEmpty()) {
                                            JSONObject object = operation.getJSONObject("Object");
                                            if (object.has("ObjectReference")) {
                                                JSONObject objectReference = object.getJSONObject("ObjectReference");
                                                dirtyPropertySets.get(i).setRevision(objectReference.getInt("Revision"));
                                                dirtyPropertySets.get(i).setReturnedKeyFromServer(objectReference.getInt("Key"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dirtyPropertySets.get(i).setError(error);
                                    dirtyPropertySets.get(i).setUploadedSuccessfully(uploadedSuccessfully);

                                    callbackResult.add(dirtyPropertySets.get(i));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                exception = e;
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            super.onPostExecute(v);
                            if (exception == null) {
                                callback.onSuccess(callbackResult);
                            } else {
                                callback.onError(exception);
                            }
                        }
                    }.execute();
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Sends a DELETE to the collection, with the JSON body naming the target. A non-null response
     * becomes a DAOObject passed to onSuccess, and an empty response gives onSuccess(null).
     */
    public void DeleteBusinessObject(String type , JSONObject jsonObject, final ICallback callback){
        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.DELETE, serverPathObject + "/" + type , null, jsonObject, new ICallback<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                if (object != null)
                    try {
                        DAOObject result =  new DAOObject(object);
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                else
                    callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e)
            {
                callback.onError(e);
            }
        });
    }

    /**
     * Sends a DELETE to the object's collection and key. Here the convention is the reverse of the
     * overload above: only a null response body counts as success, and any returned object is
     * reported as an error.
     */
    public void DeleteBusinessObject(final DAOObject object, final ICallback callback){
        String collectionName = object.GetCollectionName();
        int key = object.getKey();
        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.DELETE, serverPathObject + "/" + collectionName + "/" + key, null, object.GetJsonData(), new ICallback<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                if (object != null) {
                    Exception e = new Exception("Imposable remove object on server");
                    callback.onError(e);
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception e)
            {
                callback.onError(e);
            }
        });
    }

    // get object definition object
    public void GetObjectPropertyScheme(final String collectioName, List<String> requestedProps, final ICallback callback){

        // Stays null when no properties are requested or the filter cannot be built, in which case
        // every property of the collection is requested. The finally block makes sure a failed
        // filter build still sends the request, just without a filter. For example ["A","B"]
        // becomes "?$filter=PropertyName%20eq%20%27A%27%20or%20PropertyName%20eq%20%27B%27".
        String filterOrUpdateTime = null;
        if (requestedProps != null && !requestedProps.isEmpty()) {
            try {
                filterOrUpdateTime = BuildFilterForRequestedProperties(requestedProps);
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "error building requested properties from cached settings: " + collectioName + " " + e.getMessage(), e.getStackTrace());
            } finally {
                communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                        serverPathPropertyCollection + "/" + collectioName + "/properties", filterOrUpdateTime, null, callback);
            }
        } else {
            communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                    serverPathPropertyCollection + "/" + collectioName + "/properties", filterOrUpdateTime, null, callback);
        }
    }

    public void triggerTaskScheduleUpdate(ScheduleUpdateSettings settings, int taskKey, final ICallback<Object> callback) {
        try {
            switch (settings.getPolicy()) {
                case SCHEDULE_UPDATE: {
                    JSONObject task = new JSONObject();
                    task.put("@objectType", "Task");
                    task.put("Key", taskKey);

                    JSONObject taskUpdateObj = new JSONObject();
                    taskUpdateObj.put("Task", task);

                    communication.sendRestStringRequest(Communication.HttpRequestMethod.POST,
                            scheduleUpdatePath, taskUpdateObj.toString(), null, new ICallback<Object>() {
                                @Override
                                public void onSuccess(Object obj) {
                                    callback.onSuccess(obj);
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                    break;
                }
                case SCHEDULE_IDLE_RESOURCE: {
                    JSONObject resource = new JSONObject();
                    resource.put("@objectType", "Engineer");
                    // The engineer key comes from the current user, so a user must be logged in;
                    // taskKey plays no part here.
                    resource.put("Key", Authentication.getInstance().getCurrentUser().getEngineerKey());

                    JSONObject scheduleIdleResObj = new JSONObject();
                    scheduleIdleResObj.put("Engineer", resource);
                    scheduleIdleResObj.put("SchedulingHorizonDuration", settings.getSchedulingHorizonDuration());
                    scheduleIdleResObj.put("SchedulePolicy", settings.getPolicyName());
                    scheduleIdleResObj.put("Commit", true);

                    communication.sendRestStringRequest(Communication.HttpRequestMethod.POST,
                            scheduleIdleResPath, scheduleIdleResObj.toString(), null, new ICallback<Object>() {
                                @Override
                                public void onSuccess(Object obj) {
                                    callback.onSuccess(obj);
                                }

                                @Override
                                public void onError(Exception e) {
                                    callback.onError(e);
                                }
                            });
                    break;
                }
                default:
                    callback.onError(new Exception("Schedule update policy not supported"));
                    break;
            }

        } catch (JSONException e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                    "Error while building the schedule update service request: " + e.getMessage(), e.getStackTrace());
            callback.onError(e);
        }
    }

    /**
     * Asks for the allowed status transitions of one property of a collection and parses the
     * string response into a JSONArray. Both names are inserted into the query without URL
     * encoding, and "err=0" is always sent.
     */
    public void getStatusFlowTransition(final String collectionName, final String statusFieldName, final ICallback<JSONArray> jsonArrayICallback) {
        try {
            String params = "?collectionName=" + collectionName
                    + "&err=0"
                    + "&propertyName=" + statusFieldName;

            communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                    serverPathAllowedStatusFlowTransitions, null, params, new ICallback<String>(){
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                jsonArrayICallback.onSuccess(jsonArray);
                            } catch (JSONException e) {
                                // A body that is not a JSON array is reported through onError.
                                e.printStackTrace();
                                jsonArrayICallback.onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            jsonArrayICallback.onError(e);
                        }
                    });
        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                    "Error while getting the StatusTransition for: " + collectionName + ":" + e.getMessage(), e.getStackTrace());
            jsonArrayICallback.onError(e);
        }
    }

    /**
     * Works out the engineer's time zone through a chain of GETs. First it finds the setting named
     * EngineerTimeZone, whose Body names the Engineer property that refers to a time zone object.
     * Then it fetches the engineer and reads that property's Key, fetches the referenced object
     * and reads its TimeZone name, and finally looks that name up in the server's time zone list.
     * A missing value at any step falls back to getDistrictTimeZone, while unreadable JSON reports
     * onError.
     */
    public void getEngineerTimeZone(final ICallback<EngineerTimeZone> callback) {
        try {
            // URL-encoded filter selecting the setting with Category 'Time Zones', SubCategory
            // 'Identifiers' and Name 'EngineerTimeZone'.
            String params = "?$filter=Category+eq++%27Time%20Zones%27++and+SubCategory+eq++%27Identifiers%27++and+Name+eq++%27EngineerTimeZone%27";
            communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                    serverPathEngineerTimeZone, null, params, new ICallback<String>(){
                        @Override
                        public void onSuccess(String response) {
                            try {
                                if(response!= null) {
                                    JSONArray jArray = new JSONArray(response);
                                    JSONObject json_data = new JSONObject();
                                    // json_data ends up as the last element of the array. An empty
                                    // array leaves it as an empty object, whose Name check fails,
                                    // so the district fallback is used.
                                    for (int i = 0; i < jArray.length(); i++) {
                                        json_data = jArray.getJSONObject(i);  //Get the internal key element of the Setting collection with the name "EngineerTimeZone"
                                    }
                                    if ((json_data != null) && (json_data.optString("Name").equals("EngineerTimeZone"))) {
                                        final String timezoneField = json_data.optString("Body");
                                        if (timezoneField != null) {
                                            // Needs a logged-in user, because the engineer key
                                            // comes from the current user.
                                            int engineerKey = Authentication.getInstance().getCurrentUser().getEngineerKey();
                                            communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                                    serverPathObjectEngineer + engineerKey, null,
                                                    new ICallback<String>() {
                                                        @Override
                                                        public void onSuccess(String response1) {
                                                            try {
                                                                // A body that is the literal text "null" is treated
                                                                // like a missing engineer and leads to the district
                                                                // fallback.
                                                                if (response1 != null && !(response1.equals("null"))) {
                                                                    JSONObject json_data1 = new JSONObject(response1); // Get the response to get the internal key of the engineer
                                                                    JSONObject timezoneObject = json_data1.optJSONObject(timezoneField);
                                                                    // If the engineer has no object in the named
                                                                    // property, the district's time zone is used
                                                                    // instead.
                                                                    if (timezoneObject == null) {
                                                                        getDistrictTimeZone(callback);
                                                                        return;
                                                                    }
                                                                    // The Body value is used both as the engineer
                                                                    // property name and as the collection name of the
                                                                    // referenced object, so both must be spelled the
                                                                    // same.
                                                                    int key = timezoneObject.optInt("Key");
                                                                    String engineerURL = serverPathObject + "/" + timezoneField + "/" + key;
                                                                    communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                                                            engineerURL, null,
                                                                            new ICallback<String>() {
                                                                                @Override
                                                                                public void onSuccess(String response) {
                                                                                    if (response != null && !(response.equals("null"))) {
                                                                                        try {
                                                                                            JSONObject json_dat = new JSONObject(response);
                                                                                            // optString returns "" when TimeZone is missing; an
                                                                                            // empty name matches no entry and leads to the
                                                                                            // district fallback.
                                                                                            final String timeZoneName = json_dat.optString("TimeZone");
                                                                                            communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                                                                                    serverPathServerTimeZones, null,
                                                                                                    new ICallback<String>() {
                                                                                                        @Override
                                                                                                        public void onSuccess(String response) {
                                                                                                            try {
                                                                                                                if (response != null && !(response.equals("null"))) {
                                                                                                                    JSONObject json_dat_Eng = new JSONObject(response);
                                                                                                                    JSONArray json_dat_Eng1 = json_dat_Eng.optJSONArray("TimeZones");
                                                                                                                    // When no zone matches the name the district
                                                                                                                    // time zone is used.
                                                                                                                    for (int i = 0; i < json_dat_Eng1.length(); i++) {
                                                                                                                        if (((JSONObject) json_dat_Eng1.get(i)).optString("Name").equals(timeZoneName)) {
                                                                                                                            callback.onSuccess(new EngineerTimeZone(((JSONObject) json_dat_Eng1.get(i)).optString("Name"), ((JSONObject) json_dat_Eng1.get(i)).optString("GMTOffset"), ((JSONObject) json_dat_Eng1.get(i)).optString("Description")));
                                                                                                                            return;
                                                                                                                        }
                                                                                                                    }
                                                                                                                    getDistrictTimeZone(callback);
                                                                                                                } else {
                                                                                                                    getDistrictTimeZone(callback);
                                                                                                                }
                                                                                                            } catch (JSONException e) {
                                                                                                                callback.onError(e);
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onError(Exception e) {
                                                                                                            e.printStackTrace();
                                                                                                            callback.onError(e);
                                                                                                        }
                                                                                                    });
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                            callback.onError(e);
                                                                                        }
                                                                                    } else {
                                                                                        getDistrictTimeZone(callback);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onError(Exception e) {
                                                                                    e.printStackTrace();
                                                                                    callback.onError(e);
                                                                                }
                                                                            });
                                                                } else {
                                                                    getDistrictTimeZone(callback);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                callback.onError(e);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {
                                                            e.printStackTrace();
                                                            callback.onError(e);
                                                        }
                                                    });
                                        } else {
                                            getDistrictTimeZone(callback);
                                        }
                                    } else {
                                        getDistrictTimeZone(callback);
                                    }
                                } else {
                                    getDistrictTimeZone(callback);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                callback.onError(e1);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fallback time zone lookup in three chained GETs: the current engineer, that engineer's
     * District object, then the server's time zone list, which is matched against the district's
     * TimeZone name. An engineer without a District reports onError, and a null engineer response
     * reports onSuccess(null). Unlike the engineer path, an unmatched name here is an error rather
     * than a further fallback.
     */
    public void getDistrictTimeZone(final ICallback<EngineerTimeZone> callback){
        int engineerKey = Authentication.getInstance().getCurrentUser().getEngineerKey();
        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                serverPathObjectEngineer + engineerKey, null,
                new ICallback<String>() {
                    @Override
                    public void onSuccess(String response1) {
                        try {
                            if (response1 != null) {
                                JSONObject json_data1 = new JSONObject(response1);
                                JSONObject district = json_data1.optJSONObject("District");
                                if (district == null) {
                                    callback.onError(new Exception("Engineer has no district"));
                                    return;
                                }
                                // optInt gives 0 when the district reference has no Key, so the
                                // next request asks for District/0.
                                int keyTZ = district.optInt("Key");
                                String EngineerDistrictField = "District";
                                String engineerDistrictURL = serverPathObject + "/" + EngineerDistrictField + "/" + keyTZ;
                                communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                        engineerDistrictURL, null,
                                        new ICallback<String>() {
                                            @Override
                                            public void onSuccess(String response) {
                                                try {
                                                    // Parsed before the time zone request is sent, so
                                                    // the inner callback compares against this
                                                    // district's TimeZone value.
                                                    JSONObject json_data = new JSONObject(response);
                                                    communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                                                            serverPathServerTimeZones, null,
                                                            new ICallback<String>() {
                                                                @Override
                                                                public void onSuccess(String response) {
                                                                    try {
                                                                        JSONObject json_dat_Eng = new JSONObject(response);
                                                                        JSONArray json_dat_Eng1 = json_dat_Eng.optJSONArray("TimeZones");
                                                                        boolean foundTimeZone = false;
                                                                        for (int i = 0; i < json_dat_Eng1.length(); i++) {
                                                                            JSONObject jsonTimeZone = (JSONObject) json_dat_Eng1.get(i);
                                                                            if (jsonTimeZone.optString("Name").equals(json_data.optString("TimeZone"))) {
                                                                                foundTimeZone = true;
                                                                                callback.onSuccess(new EngineerTimeZone(jsonTimeZone.optString("Name"), jsonTimeZone.optString("GMTOffset"), jsonTimeZone.optString("Description")));
                                                                                break;
                                                                            }
                                                                        }
                                                                        // An unmatched zone is logged and reported through
                                                                        // onError.
                                                                        if (!foundTimeZone) {
                                                                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "TimeZone not found in district, please check timezone");
                                                                            callback.onError(new Exception("TimeZone not found in district"));
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        callback.onError(e);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Exception e) {
                                                                    e.printStackTrace();
                                                                    callback.onError(e);
                                                                }
                                                            });
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    callback.onError(e);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                e.printStackTrace();
                                                callback.onError(e);
                                            }
                                        });
                            } else {
                                callback.onSuccess(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                });
    }

    /**
     * Fetches the engineer whose LoginName is the current user's principal name, along with its
     * MobileWebClientSettings reference and Key. It then requests the UserSetting entries owned by
     * that settings name in the "Native Administrative Settings" subcategory from ObjectsEX. The
     * settings JSONObject is passed on unchanged. Updates to the user's engineer key and cached
     * settings name are saved before the second request.
     */
    public void getSettingsLastUpdatedFrom(final String lastDate, final ICallback<JSONObject> callback) {

        String EngineerURL = serverPathObject + "/" + "Engineer?";
        String LoginName="$filter=LoginName%20eq%20";
        String Quote="%27";
        String msetting="&$select=MobileWebClientSettings,Key";
        try {
            // The principal name goes between encoded quotes without being URL-encoded itself.
            String LoginQuote=Quote+Authentication.getInstance().getCurrentUser().getUserPrincipalName()+Quote;
            communication.SendRestJsonArrayRequest(
                    Communication.HttpRequestMethod.GET,
                    EngineerURL+ LoginName+LoginQuote+msetting,
                    null, null,
                    new ICallback<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray object) {
                            try {
                                // An empty result array (no engineer with that login) throws here
                                // and is reported through onError by the catch below.
                                JSONObject jsonObject = object.getJSONObject(0);
                                String mobileSetting = jsonObject.getJSONObject("MobileWebClientSettings").getString("@DisplayString");
                                // The stored settings name is compared in URL-encoded form, so
                                // "Field Team" is compared as "Field+Team" and the cached value
                                // must be stored the same way, as the line below does.
                                String encodeMobileSetting = URLEncoder.encode(mobileSetting, "UTF-8");
                                final ClickUser currentUser = Authentication.getInstance().getCurrentUser();
                                String getURLSetting;
                                if (!currentUser.getMobileSettingsName().equals(encodeMobileSetting)) {
                                    // When the assigned settings name has changed, the refresh
                                    // time is reset to the epoch, so every matching setting is
                                    // fetched again instead of only those changed since lastDate.
                                    getURLSetting = serverPathSyncSettings + "/" + "UserSetting?" + "$LastRefreshTime=" + "1970-01-01T00:00:00.00Z&";
                                    currentUser.setMobileSettingsName(encodeMobileSetting);

                                } else {
                                    getURLSetting = serverPathSyncSettings + "/" + "UserSetting?" + "$LastRefreshTime=" + lastDate + "&";

                                }
                                if (jsonObject.has("Key")) {
                                    currentUser.setEngineerKey(jsonObject.getInt("Key"));
                                }
                                // Saved before the settings request, so a new engineer key or
                                // settings name is kept even if that request fails.
                                currentUser.save();
                                String params = getURLSetting + "$filter=Owner%20eq%20%27"
                                        + encodeMobileSetting + "%27%20and%20"
                                        + "SubCategory%20eq%20%27Native%20Administrative%20Settings%27";

                                // The whole URL, query included, is passed as the request URL,
                                // with no separate query argument.
                                communication.SendRestJsonObjectRequest(
                                        Communication.HttpRequestMethod.GET, params, null, null,
                                        new ICallback<JSONObject>() {
                                            @Override
                                            public void onSuccess(JSONObject settingsObject) {

                                                callback.onSuccess(settingsObject);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                callback.onError(e);
                                            }
                                        }
                                );

                            } catch (Exception ex) {
                                callback.onError(ex);
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
        } catch (Exception e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, e.getMessage());
            callback.onError(e);
        }
    }

    /**
     * Fetches the Gantt entry of the Schedule subcategory under GeneralUIAdministrationSettings,
     * selecting only Name and Body, refreshed since lastDate. lastDate is inserted without
     * encoding, and the JSONObject response is passed through unchanged.
     */
    public void getColorSettings(final String lastDate, final ICallback<JSONObject> callback){
        String CollectionURL = serverPathSyncSettings + "/" + "Setting?" + "$LastRefreshTime=" + lastDate + "&";
        String params = CollectionURL + "$filter=Category+eq+%27GeneralUIAdministrationSettings%27+and+" +
                "SubCategory+eq+%27Schedule%27+and+Name+eq+%27Gantt%27&$select=Name,Body";

        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                params,
                null,
                null,
                new ICallback<JSONObject>(){
                    @Override
                    public void onSuccess(final JSONObject object) {
                        callback.onSuccess(object);

                    }

                    public void onError(Exception e) {
                        callback.onError(e);

                    }
                });

    }

    /**
     * Same request shape as getColorSettings, but for the Internal category's CurrentTimeForDebug
     * subcategory, with no name filter.
     */
    public void getCurrentTimeForDebugSettings(final String lastDate, final ICallback<JSONObject> callback){
        String CollectionURL = serverPathSyncSettings + "/" + "Setting?" + "$LastRefreshTime=" + lastDate + "&";
        String params = CollectionURL + "$filter=Category+eq+%27Internal%27+and+" +
                "SubCategory+eq+%27CurrentTimeForDebug%27&$select=Name,Body";

        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                params,
                null,
                null,
                new ICallback<JSONObject>(){
                    @Override
                    public void onSuccess(final JSONObject object) {
                        callback.onSuccess(object);

                    }

                    public void onError(Exception e) {
                        callback.onError(e);

                    }
                });

    }


    /**
     * Two chained GETs: the current engineer's MobileWebClientSettings reference, then the
     * UserSetting entries whose Owner equals its display string. That display string is appended
     * without quotes or encoding, and the second response goes straight to the caller's callback.
     * An empty engineer result reports onError.
     */
    public void getSettingsModifiedFromTime(final ICallback<Integer> callback) {
        String settingPrefix = "/UserSetting?$filter=Owner%20";
        String engineerPrefix = "/Engineer?$filter=LoginName%20";
        String msetting = "$select=MobileWebClientSettings";

        try {
            String userName = "eq%20%27" + Authentication.getInstance().getCurrentUser().getUserPrincipalName() + "%27";

            communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                    serverPathObject + engineerPrefix + userName + "&" + msetting, null, null,
                    new ICallback<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray resultArray) {
                            try {
                                JSONObject jsonObject = resultArray.getJSONObject(0);
                                JSONObject mobileSettingsObj = jsonObject.getJSONObject("MobileWebClientSettings");
                                communication.SendRestJsonObjectRequest(
                                        Communication.HttpRequestMethod.GET,
                                        serverPathObject + settingPrefix + "eq%20" + mobileSettingsObj.get("@DisplayString" ), null, null, callback);

                            } catch (Exception ex) {
                                callback.onError(ex);
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
        } catch (Exception e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, e.getMessage());
            callback.onError(e);
        }
    }

    /**
     * Returns the server's user object for the current session as raw JSON through the callback.
     */
    public void GetCurrentUser(final ICallback callback){

        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Get current user from SO");

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET,
                serverPathAPI + "User" , null, null, callback);
    }


    /**
     * Fire-and-forget: the caller gets no callback, and the outcome is only written to the log.
     * Local session state is not touched here.
     */
    public void LogoutUser()
    {
        communication.sendRestStringRequest(Communication.HttpRequestMethod.GET,
                serverPathLogOut, null, null, new ICallback()
                {
                    @Override
                    public void onSuccess(Object obj)
                    {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "logout was performed successfully ");
                    }

                    @Override
                    public void onError(Exception e)
                    {
                       LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "logout failed on server side: " + e.getMessage());
                    }
                });
    }

    /**
     * includeFeatures is appended as "true" or "false". A response that is not a JSONObject, or
     * that TenantInfo cannot read, is caught and reported through onError.
     */
    public void getTenantInfo(boolean includeFeatures, final ICallback<TenantInfo> callback) {
        String url = serverPathAPI + "TenantInfo" + "?includeFeatures=" + includeFeatures;
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "get tenant info");
        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                url,
                null,
                null,
                new ICallback() {
                    @Override
                    public void onSuccess(Object object) {
                        try {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "get tenant info succeeded");
                            callback.onSuccess(new TenantInfo((JSONObject) object));
                        } catch (Exception e) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get tenant error: " + e.getMessage());
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get tenant error: " + e.getMessage());
                        callback.onError(e);
                    }
                });
    }

    /**
     * Fetches the tenant's attachment token from the S3Token endpoint and wraps the JSON response
     * in TenantInfoS3Attachments.
     */
    public void getTenantS3Token(final ICallback<TenantInfoS3Attachments> callback) {
        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                serverPathAPIS3,
                null,
                null,
                new ICallback() {
                    @Override
                    public void onSuccess(Object object) {
                        callback.onSuccess(new TenantInfoS3Attachments((JSONObject) object));
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
    }

    /**
     * isBeta is unboxed, so it must not be null. In the non-beta case a random UUID is appended as
     * an extra query part, so every request URL differs. userName is inserted without URL
     * encoding.
     */
    public void getTenantEnvironmentInfo(final String userName, Boolean isBeta, final ICallback<TenantEnvironmentInfo> callback) {
        String url;

        if (isBeta)
            url =  GET_TENANT_INFO_URL_INTERNAL + "?userName=" + userName;
        else
            url =  GET_TENANT_INFO_URL + "?userName=" + userName + "&" + UUID.randomUUID();

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "get tenant environment info");
        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET, url, null, null, new ICallback() {

            @Override
            public void onSuccess(Object object) {
                // A null or non-object response means the tenant is unknown, which is reported as
                // TenantNotFoundException. URL and IsSSO are required, so a missing one throws and
                // reports onError. ResetURL is optional and defaults to "". The same URL is passed
                // for both of the first two constructor arguments.
                if (object != null && object instanceof  JSONObject) {
                    try {
                        JSONObject infoJson = (JSONObject) object;
                        String urlResetPass = ((JSONObject) object).has("ResetURL") ?
                                ((JSONObject) object).getString("ResetURL"):"";
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "get tenant environment info: " + infoJson);
                        callback.onSuccess(new TenantEnvironmentInfo(infoJson.getString("URL"), infoJson.getString("URL"), infoJson.getBoolean("IsSSO"), urlResetPass));
                    } catch (Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get tenant environment info error: " + e.getMessage());
                        callback.onError(e);
                    }
                } else {
                    TenantNotFoundException e = new TenantNotFoundException();
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get tenant environment info error: " + e.getMessage());
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get tenant environment info error: " + e.getMessage());
                callback.onError(e);
            }

        });
    }

    /**
     * Registers the push token with a POST to the API root, sending "Push?DeviceType=" plus the
     * device type value and "&DeviceToken=" plus the token as the query argument. The token is not
     * URL-encoded.
     */
    public void updateToken(String token, ICallback callback) {
        final String appendCharacter = "&";
        StringBuilder result = new StringBuilder();
        result.append("Push")
                .append("?")
                .append(ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE + "=")
                .append(ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE_VAL)
                .append(appendCharacter)
                .append("DeviceToken=")
                .append(token);

        communication.sendRestStringRequest(Communication.HttpRequestMethod.POST, serverPathAPI, null, result.toString(), callback);

        result.setLength(0);
    }

    /**
     * Removes the push token with a DELETE, using the query "Push?&DeviceToken=" plus the token.
     * Unlike updateToken, no device type is sent.
     */
    public void deleteToken(String token, ICallback callback) {
        StringBuilder result = new StringBuilder();

        result.append("Push")
                .append("?")
                .append("&")
                .append("DeviceToken=")
                .append(token);

        communication.sendRestStringRequest(Communication.HttpRequestMethod.DELETE, serverPathAPI, null, result.toString(), callback);

        result.setLength(0);
    }


    public void changePassword(final String userName, final String oldPsw, final String newPsw,final  ICallback callback)
    {
        int cloudIndex = serverPath.indexOf(".cloud");
        if (cloudIndex < 0) {
            callback.onError(new PasswordChangeException(ChangePasswordResult.ChangePwdResultStates.UNKNOWN, ClickMobileApplication.getAppContext().getString(R.string.psw_error_password_exception)));
            return;
        }
        StringBuilder lStubUrlBuilder = new StringBuilder(serverPath);
        lStubUrlBuilder.insert(cloudIndex, "-reset");
        lStubUrlBuilder = lStubUrlBuilder.append("/secure/PasswordChangeWithLogin");
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_USER_NAME,userName);
        headers.put(HEADER_OLD_PASSWORD, oldPsw);
        headers.put(HEADER_NEW_PASSWORD,newPsw);
        headers.put(HEADER_TOKEN_ID, Authentication.getInstance().getLoginProvider().getTokenId());
        communication.sendRestStringRequest(
                Communication.HttpRequestMethod.POST,
                lStubUrlBuilder.toString(),
                headers,
                new ICallback() {
                    @Override
                    public void onSuccess(Object object) {
                        try {
                            JSONObject jsonResp = new JSONObject(object.toString());
                            // The response is parsed into ChangePasswordResult. If the server
                            // reports a failure, its reason text is mapped to a
                            // ChangePwdResultStates value and sent back as a
                            // PasswordChangeException.
                            ChangePasswordResult result = new ChangePasswordResult(jsonResp);

                            if (result.isPasswordChangeSuccessful()) {
                                callback.onSuccess(result);

                            } else {
                                ChangePasswordResult.ChangePwdResultStates errorReason =
                                        result.getPwdResultState(result.getErrorReason());
                                callback.onError(new PasswordChangeException(errorReason, result.getErrorMessage()));
                            }
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                            callback.onError(e);
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        // A PasswordChangeException from the transport carries the server's JSON
                        // error body in getError(), which is parsed here to fill in the reason and
                        // message. If that body is not JSON, the exception is passed on unchanged.
                        // Any other error is replaced by a generic UNKNOWN exception with the
                        // localized message, and the original cause is dropped.
                        if (e instanceof PasswordChangeException){
                            try {
                                PasswordChangeException exception = (PasswordChangeException) e;
                                JSONObject jsonResp = new JSONObject(exception.getError());
                                ChangePasswordResult result = new ChangePasswordResult(jsonResp);

                                exception.setReason(result.getPwdResultState(result.getErrorReason()));
                                exception.setError(result.getErrorMessage());

                                callback.onError(e);

                            } catch (JSONException o){
                                o.printStackTrace();
                                callback.onError(e);
                            }

                        } else {
                            callback.onError(new PasswordChangeException(ChangePasswordResult.ChangePwdResultStates.UNKNOWN, ClickMobileApplication.getAppContext().getString(R.string.psw_error_password_exception)));
                        }

                    }

                }

        );
    }

    /**
     * The endpoint path, the date pattern and the response key all come from string resources, so
     * changing the server's time format means changing those resources. A body that is not JSON,
     * or a date that does not match the pattern, reports onError.
     */
    public void getServerTime(final ICallback<Date> callback)
    {
        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                serverPathAPI + ClickMobileApplication.getAppContext().getString(R.string.get_server_time_path),
                null,
                null,
                new ICallback() {
                    @Override
                    public void onSuccess(Object response) {
                        SimpleDateFormat formatter;
                        formatter = new SimpleDateFormat(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                        try {
                            JSONObject jsonServerResponse = new JSONObject(String.valueOf(response));
                            String getServerTime_object_string = ClickMobileApplication.getAppContext().getString(R.string.getServerTime_object_string);
                            Date responseDate = formatter.parse(jsonServerResponse.getString(getServerTime_object_string));
                            callback.onSuccess(responseDate);
                        }
                        catch (JSONException e){
                            callback.onError(e);
                            e.printStackTrace();
                        }
                        catch (ParseException r){
                            callback.onError(r);
                            r.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);

                    }
                });

    }


    private JSONObject convertDaoObjectToSavedJson(DAOObject daoObject) {
        JSONObject newFormatResult = new JSONObject();

        try {
            JSONObject previousJsonObj = new JSONObject(daoObject.GetJsonData().toString());

            if (previousJsonObj.has("Stamp")){
                previousJsonObj.remove("Stamp");
            }

            if (previousJsonObj.has("@objectType")) {
                newFormatResult.put("@objectType", previousJsonObj.get("@objectType"));
                previousJsonObj.remove("@objectType");
            }

            if (previousJsonObj.has("Key")) {
                int key = previousJsonObj.getInt("Key");
                if (key > 0) {
                    newFormatResult.put("Key", key);
                }
                previousJsonObj.remove("Key");

            }

            Iterator<String> itr = previousJsonObj.keys();

            while (itr.hasNext()) {
                String curTag = itr.next();

                newFormatResult.put(curTag, previousJsonObj.get(curTag));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newFormatResult;
    }

    /**
     * Joins the names with " or " (addAnd only marks that a term has already been written), then
     * URL-encodes the result with spaces as %20 instead of "+". If encoding throws, the filter is
     * returned unencoded.
     */
    private String BuildFilterForRequestedProperties(List<String> requestedProps)
    {
        String filter = "";
        boolean addAnd = false;

        for (String str : requestedProps)
        {
            if (addAnd)
                filter += " or ";
            filter += "PropertyName eq '" + str + "'";
            addAnd = true;
        }
        try {
            return "?$filter=" + URLEncoder.encode(filter, "UTF-8").replace("+", "%20");

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return "?$filter=" + filter;
    }

    /**
     * Appends an encoded Select clause to the given query, or starts a query with it. For
     * ["Key","Name"] and "?$filter=x" the result is "?$filter=x&$Select%3DKey%2C%20Name"; with a
     * null or empty query it is "?$Select%3DKey%2C%20Name". With null or empty fields the query is
     * returned unchanged, null included.
     */
    private String BuildSelectForGetObject(String filterOrUpdateTime, List<String> fields) {
        if (fields != null && !fields.isEmpty()) {
            String select = "Select=" + TextUtils.join(", ", fields);
            try {
                select = URLEncoder.encode(select, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {}

            if (filterOrUpdateTime != null && !filterOrUpdateTime.isEmpty())
                filterOrUpdateTime = filterOrUpdateTime  + "&$" + select;
            else
                filterOrUpdateTime = "?$" + select;
        }
        return filterOrUpdateTime;
    }

    /**
     * Builds an OR-joined key filter: [3,7] becomes "?$filter=Key%20eq%203%20or%20Key%20eq%207".
     * An empty list gives "?$filter=" with nothing after it.
     */
    private String BuildFilterForKeys(List<Integer> keys){
        String filter = "";

        for(int i = 0; i < keys.size(); i++){
            if(i == 0){
                filter =  filter + "Key eq " + keys.get(i).toString();
            }
            else{
                filter =  filter + " or " + "Key eq " + keys.get(i).toString();
            }
        }
        try {
            return "?$filter=" + URLEncoder.encode(filter, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return filter;
        }

    }

    /**
     * Adds the refresh time with "&" when a query already exists, or starts a new query with "?".
     * lastSyncTime is not encoded.
     */
    private String BuildLastUpdateFilter(final String query, final String lastSyncTime) {
        return query != null && !query.isEmpty() ? query + "&$LastRefreshTime=" + lastSyncTime:
                "?$LastRefreshTime=" + lastSyncTime;
    }


    //This function is for debug purposes only
    public void GetObjectsListByTypeTEST(String strType,  final ICallback callback)
    {
        communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + strType, null, null, callback);
    }


    /**
     * Same request as the one-argument overload, except that strQuery is passed along as the
     * request query.
     */
    public void GetObjectsListByTypeTEST(String strType, String strQuery,  final ICallback callback)
    {
        communication.SendRestJsonArrayRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + strType, strQuery, null, callback);
    }


    /**
     * Targets the collection path with no key segment, so the request is selected only by what
     * strQuery contains.
     */
    public void GetObjectByKeyTEST(String type, String strQuery,  final ICallback callback)
    {
        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.GET,
                serverPathObject + "/" + type, strQuery, null, callback);
    }

    /**
     * Posts the given JSON as it is, without the Stamp and Key handling that
     * convertDaoObjectToSavedJson applies.
     */
    public void UpdateBusinessObjectTEST(String collectionName, JSONObject jsonObject, final ICallback callback){

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.POST, serverPathObject + "/" + collectionName, null, jsonObject, callback);
    }

    public void DeleteBusinessObjectTEST(String collectionName, JSONObject jsonObject, final ICallback callback){

        communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.DELETE, serverPathObject + "/" + collectionName, null, jsonObject, callback);
    }

    /**
     * Submitting sends the activities with their start dates; see timeSheetSubmit.
     */
    public void submitTimeSheet(DAOObject timeSheet, DAOArray activities, ICallback<DAOObject> callback) {
        timeSheetSubmit(true, timeSheet, activities, callback);
    }

    /**
     * Un-submitting sends an empty activity list, which timeSheetSubmit ignores because activities
     * are only serialized when submitting.
     */
    public void unSubmitTimeSheet(DAOObject timeSheet, ICallback<DAOObject> callback) {
        timeSheetSubmit(false, timeSheet, new DAOArray(), callback);
    }

    /**
     * Posts a submit or un-submit request for the current user's engineer, covering the time
     * sheet's StartTime_SO to FinishTime_SO range converted to the engineer's time zone. A
     * logged-out user, a missing bound date, or, when submitting, any activity without a start
     * time ends the call with onError and sends nothing. On success the callback receives the same
     * timeSheet object that was passed in.
     */
    private void timeSheetSubmit(final boolean submit, final DAOObject timeSheet, DAOArray activities, final ICallback<DAOObject> callback) {
        final ClickUser user = Authentication.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError(new UserLoggedOutException());
            return;
        }

        try {
            final String startDate = (String) timeSheet.GetPropertyValue("StartTime_SO");
            final String finishDate = (String) timeSheet.GetPropertyValue("FinishTime_SO");
            if (startDate == null || finishDate == null) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "start or finish date null, start date = " + startDate + ", finishDate = " + finishDate);
                callback.onError(new Exception("start or finish date null, start date = " + startDate + ", finishDate = " + finishDate));
                return;
            }

            final JSONObject requestJson = new JSONObject();
            requestJson.put(TIME_SHEET_SUBMIT_ARG_USER, user.getUserName());
            requestJson.put(TIME_SHEET_SUBMIT_ARG_ENGINEER, user.getEngineerKey());

            // Uses the date-only format, so the range bounds are sent as yyyy-MM-dd strings in the
            // engineer's time zone.
            EngineerTimeZoneConversion dateTimeZoneConversion = new EngineerTimeZoneConversion(TIME_SHEET_SUBMIT_DATE_FORMAT);
            String engineerTimeZoneStartTime = dateTimeZoneConversion.toEngineerTimeZone(startDate);
            String engineerTimeZoneFinishTime = dateTimeZoneConversion.toEngineerTimeZone(finishDate);
            requestJson.put(TIME_SHEET_SUBMIT_ARG_START_DATE, engineerTimeZoneStartTime);
            requestJson.put(TIME_SHEET_SUBMIT_ARG_FINISH_DATE, engineerTimeZoneFinishTime);
            requestJson.put(TIME_SHEET_SUBMIT_ARG_SUBMIT, submit);

            if (submit) {
                EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                JSONArray activitiesJson = new JSONArray();
                // A single activity without a start time cancels the whole submit; activities
                // already added are discarded.
                for (DAOObject activity : activities) {
                    String activityStartDate = new ReportActivity(activity).getStartTime();
                    if (activityStartDate == null) {
                        callback.onError(new Exception("activity start date null"));
                        return;
                    }

                    JSONObject activityJson = new JSONObject();
                    activityJson.put(TIME_SHEET_SUBMIT_ARG_ACTIVITY_KEY, activity.getKey());
                    activityJson.put(TIME_SHEET_SUBMIT_ARG_ACTIVITY_START_DATE, engineerTimeZoneConversion.toEngineerTimeZone(activityStartDate));
                    activitiesJson.put(activityJson);
                }
                requestJson.put(TIME_SHEET_SUBMIT_ARG_ACTIVITIES, activitiesJson);
            }

            communication.SendRestJsonObjectRequest(Communication.HttpRequestMethod.POST, serverPathTimeSheetSubmit, null, requestJson, new ICallback() {
                public void onSuccess(Object result) {
                    try {
                        JSONObject jResult = (JSONObject) result;
                        String returnCode = jResult.getString(TIME_SHEET_SUBMIT_RESPONSE_ATTR_RETURN_CODE);
                        String errText = jResult.getString(TIME_SHEET_SUBMIT_RESPONSE_ATTR_RESULT_MSG);
                        // Either success code is accepted, whatever the submit flag says. Failures
                        // map to SubmitFailed or UnSubmitFailed according to that flag and carry
                        // the server's ResultMessage.
                        if (returnCode.equalsIgnoreCase(TIME_SHEET_SUBMIT_RESPONSE_SUCCEEDED)
                                || returnCode.equalsIgnoreCase(TIME_SHEET_SUBMIT_RESPONSE_UNSUBMIT_SUCCEEDED)) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "parse time sheet submit / un submit succeeded");
                            callback.onSuccess(timeSheet);
                        } else if (submit) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "time sheet submit failed, error: " + errText);
                            callback.onError(new SubmitFailed(errText));
                        } else {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "time sheet un submit failed, error: " + errText);
                            callback.onError(new UnSubmitFailed(errText));
                        }
                    } catch (Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "parse time sheet submit / un submit response failed: " + e);
                        callback.onError(e);
                    }
                }

                public void onError(Exception error) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "time sheet submit / un submit network request failed: " + error);
                    callback.onError(error);
                }
            });

        } catch (JSONException e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "create time sheet submit / un submit request failed: " + e);
            callback.onError(e);
        }
    }

    /**
     * Each call makes its own EngineerPropertiesNative request, so calling this and getFcmAppKey
     * together fetches the same properties twice. A missing key reports onError.
     */
    public void getGoogleMapApiKey(final ICallback<String> callback) {
        getEngineerPropertiesNative(new ICallback<JSONObject>(){
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    callback.onSuccess(result.getString(ENGINEER_PROPS_NATIVE_ARG_GOOGLE_MAPS_API_KEY));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Reads the FCMKey entry from a fresh EngineerPropertiesNative request; the key must be
     * present, or onError is reported.
     */
    public void getFcmAppKey(final ICallback<String> callback) {
        getEngineerPropertiesNative(new ICallback<JSONObject>(){
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    callback.onSuccess(result.getString(ENGINEER_PROPS_NATIVE_ARG_FCM_KEY));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * URL shape: serverPathAPI + "CMServices/EngineerPropertiesNative/" + user name +
     * "/?DeviceType=" + the device type value. The user name is not encoded. A response that is
     * already a JSONObject is passed through, any other value is parsed from its string form, and
     * null reports onError.
     */
    private void getEngineerPropertiesNative(final ICallback<JSONObject> callback) {
        String path = serverPathAPI + ENGINEER_PROPS_NATIVE_PATH;
        String user = Authentication.getInstance().getCurrentUserName();
        String params = "/?" + ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE + "=" + ENGINEER_PROPS_NATIVE_PARAM_DEVICE_TYPE_VAL;
        communication.SendRestJsonObjectRequest(
                Communication.HttpRequestMethod.GET,
                path + user + params,
                null,
                null,
                new ICallback(){
                    @Override
                    public void onSuccess(Object result) {
                        if (result == null) {
                            callback.onError(new Exception("Returned json object is null"));
                            return;
                        }
                        if (result instanceof JSONObject){
                            callback.onSuccess((JSONObject)result);
                        } else {
                            try {
                                callback.onSuccess(new JSONObject(String.valueOf(result)));
                            } catch (Exception e) {
                                callback.onError(e);
                            }
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                }
        );
    }

    /**
     * Delegates to the shared Communication instance, so requests started by any method of this
     * object are cancelled.
     */
    public void cancelAll() {
        communication.cancelAll();
    }

    /**
     * Uses a fixed URL that does not depend on the configured server. The response must be a JSON
     * array whose first element holds default.Android; that object is what the callback receives,
     * and any missing level reports onError.
     */
    public void getAppVersionInfo(final ICallback<JSONObject> callback) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "getAppVersionInfo executed");
        communication.sendRestStringRequest(
                Communication.HttpRequestMethod.GET,
                "https://static.cloud.fieldservice.example/mobiletouch/AppsSupportedVersions.json",
                null,
                null,
                new ICallback(){
                    @Override
                    public void onSuccess(Object result) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "getAppVersionInfo succeeded");
                        if (result != null){
                            try {
                                JSONArray array = new JSONArray(String.valueOf(result));
                                JSONObject json = array.getJSONObject(0).getJSONObject("default").getJSONObject("Android");
                                callback.onSuccess(json);
                            } catch (Exception e) {
                                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getAppVersionInfo parse result into json object failed: " + e);
                                callback.onError(e);
                            }
                        } else {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "getAppVersionInfo result null");
                            callback.onError(new Exception("Result is null"));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getAppVersionInfo failed: " + e);
                        callback.onError(e);
                    }
                }
        );
    }

    public void getSettings(ICallback<JSONArray> jsonArrayICallback) {
    }
}
