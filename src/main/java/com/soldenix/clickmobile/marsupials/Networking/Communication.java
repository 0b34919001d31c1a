/*
 * Gives the app one entry point for REST calls. Each method writes an info line to the log manager
 * and then hands the request to the shared VolleyWrapper singleton. Overloads without a
 * checkAuthentication flag pass the default of true. String, JSON object and JSON array requests
 * report through an ICallback. The future variant returns the JSONObject directly to the caller
 * and writes no log line. cancelAll asks the wrapper to cancel every queued request.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication {
    public enum HttpRequestMethod {DELETE, GET, POST, OPTIONS, PATCH, HEAD, PUT, TRACE}

    private static final String TAG = "Communication";
    /**
     * Value used by every overload that omits the authentication flag.
     */
    private static final boolean DEFAULT_CHECK_AUTH = true;

    public VolleyWrapper wrapper;
    /**
     * Fetched when the object is created. This creates the LogManager singleton if it does not
     * exist yet.
     */
    private LogManager logManager = LogManager.getLogManager();

    public Communication() {
        wrapper = VolleyWrapper.getInstance();
    }

    public void sendRestStringRequest(HttpRequestMethod requestMethod, String url, Map<String, String> params
            , ICallback callback) {
        // The log line goes in before the request is handed over. Logging is skipped when no user
        // is signed in.
        logManager.WriteLog(TAG,LogManager.LogLevel.info,"SendRestJsonObjectRequest: " + requestMethod.toString() + " -- URL: " + url);
        wrapper.sendStringRequest(requestMethod, url, params, callback);
    }

    /**
     * This lowercase overload sends a filter and a JSON string, and passes the second argument to
     * the wrapper as the URL target.
     */
    public void sendRestStringRequest(HttpRequestMethod method, String TenantName, String filter, String json
            , boolean checkAuthentication, ICallback callback) {
        logManager.WriteLog(TAG,LogManager.LogLevel.info,"SendRestJsonObjectRequest: " + method.toString() + " -- URL: " + TenantName + " --Filter: " + filter + ", checkAuthorization: " + checkAuthentication);
        wrapper.sendStringRequest(method, TenantName, filter, json, checkAuthentication, callback);
    }

    public void sendRestStringRequest(HttpRequestMethod method, String TenantName, String filter, String json
            , ICallback callback) {
        sendRestStringRequest(method, TenantName, filter, json, DEFAULT_CHECK_AUTH, callback);
    }

    /**
     * Unlike the lowercase overloads, this one accepts any Object as the body and calls the
     * wrapper's SendStringRequest.
     */
    public void SendRestStringRequest(HttpRequestMethod method, String url, String filter, Object json
            ,boolean  checkAuthentication, ICallback callback) {
            logManager.WriteLog(TAG,LogManager.LogLevel.info,"SendRestJsonObjectRequest: " + method.toString() + " -- URL: " + url + " --Filter: " + filter);
            wrapper.SendStringRequest(method, url,filter,json,checkAuthentication, callback);
    }

    public void SendRestStringRequest(HttpRequestMethod method, String url, String filter, Object json, ICallback callback) {
        SendRestStringRequest(method, url, filter, json, DEFAULT_CHECK_AUTH, callback);
    }


    /**
     * The JSON body is written to the log as text next to the URL and filter.
     */
    public void SendRestJsonObjectRequest(HttpRequestMethod method, String url, String filter, JSONObject json, boolean checkAuthentication, ICallback callback) {
                logManager.WriteLog(TAG,LogManager.LogLevel.info,"SendRestJsonObjectRequest: " + method.toString() + " -- URL: " + url + " --Filter: " + filter + " JsonObject: " + json);
        wrapper.SendJSONObject(method, url, filter, json, checkAuthentication, callback);
    }

    public void SendRestJsonObjectRequest(HttpRequestMethod method, String url,String filter, JSONObject json, ICallback callback) {
        SendRestJsonObjectRequest(method,url, filter,json, DEFAULT_CHECK_AUTH, callback);
    }

    public void SendRestJsonArrayRequest(HttpRequestMethod method, String url, String filter, JSONArray json, boolean checkAuthentication, ICallback callback) {
                logManager.WriteLog(TAG,LogManager.LogLevel.info,"SendRestJsonArrayRequest: Method" + method.toString() + " -- URL: " + url + " --Filter: " + filter+ " JsonArray: " + json);
        wrapper.SendJSONArrayObject(method, url, filter, json, checkAuthentication, callback);
    }

    public void SendRestJsonArrayRequest(HttpRequestMethod method, String url, String filter, JSONArray json, ICallback callback) {
        SendRestJsonArrayRequest(method,url,filter, json, DEFAULT_CHECK_AUTH, callback);
    }

    /**
     * Returns the wrapper's result directly, so the calling thread waits on it. Unlike the other
     * send methods it writes no log line.
     */
    public JSONObject SendRestFutureJsonObjectRequest(HttpRequestMethod method, String url, String filter, JSONObject json, boolean checkAuthentication) {
        return wrapper.SendFutureJSONObject(method, url, filter, json, checkAuthentication);
    }

    public JSONObject SendRestFutureJsonObjectRequest(HttpRequestMethod method, String url, String filter, JSONObject json) {
        return SendRestFutureJsonObjectRequest(method, url, filter, json, DEFAULT_CHECK_AUTH);
    }

    public void cancelAll() {
        // The filter returns true for every request, so no queued request is spared.
        wrapper.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }


}
