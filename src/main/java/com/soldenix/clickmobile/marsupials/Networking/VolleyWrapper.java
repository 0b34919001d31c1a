/*
 * Sends the app's HTTP calls through one Volley request queue and turns each outcome into an
 * ICallback call. Each send method builds a request with two listeners and hands it to execute,
 * which sets the retry policy and turns caching off. The success listener passes the parsed result
 * straight to the callback. The error listener maps a VolleyError to an Exception and reacts to
 * 401 and 403 statuses. Most requests take their headers from getCustomeHeaders, which adds the
 * login provider's authentication headers and an XSRF token read from the SHARED_HEADERS
 * preferences; only the overload that takes a header map stores that token from response headers.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Events.CookieExpiredEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.ForbiddenNetworkRequest;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.Encryption;
import com.soldenix.clickmobile.marsupials.exceptions.SOException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyWrapper {

    private static final String TAG = "VolleyWrapper";
    public static final int VOLLEY_TIME_OUT = 25000;
    private static final String HEADER_CLIENT_TYPE = "CLIENT-TYPE";
    private static final String HEADER_VAL_CLIENT_TYPE = "mobile-native";
    private static final int VOLLEY_RETRY_NUM = 1;


    /**
     * Every request gets a 25000 ms initial timeout and one retry. With backoff multiplier 1.0 the
     * retry's timeout grows to 25000 + 25000 = 50000 ms, so a silent server can hold a request
     * about 75 s before the error listener fires.
     */
    private static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(VOLLEY_TIME_OUT, VOLLEY_RETRY_NUM, 1.0f);

    /**
     * Static and reassigned by every constructor call; parseNetworkResponse and getCustomeHeaders
     * use it to reach the SHARED_HEADERS preferences.
     */
    private static Context mContext;
    private final RequestQueue mDefaultRequestQueue;
    private static VolleyWrapper mInstance;
    private final LogManager logManager;
    /**
     * The static lock and the per-instance flag together keep a burst of 401 responses from
     * starting a second sign-out while one is still pending.
     */
    private static final Object UNAUTHORIZED_LOCK = new Object();
    private boolean signOutInProgress = false;

    /**
     * Each instance owns a separate request queue, so cancelAll only reaches requests queued
     * through the same instance.
     */
    public VolleyWrapper(){
        mContext = ClickMobileApplication.getAppContext();
        logManager = LogManager.getLogManager();
        mDefaultRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Synchronized so that two threads making the first call at the same time still get one shared
     * instance.
     */
    public static synchronized VolleyWrapper getInstance() {
        if (mInstance == null)
            mInstance = new VolleyWrapper();
        return mInstance;
    }


    /**
     * Every send method ends here, so any retry policy or cache setting made on the request before
     * this call is overwritten.
     */
    public void execute(final Request<?> request) {
        request.setRetryPolicy(RETRY_POLICY);
        request.setShouldCache(false);
        mDefaultRequestQueue.add(request);
    }

    /**
     * Decodes the body as UTF-8 into the package's own NetworkResponse; if decoding throws, the
     * body stays the empty string.
     */
    private NetworkResponse convertToNetworkResponce(com.android.volley.NetworkResponse response) {
        String body = "";
        try {
            body = new String(response.data, StandardCharsets.UTF_8);
        }catch (Exception e){}
        return new NetworkResponse(response.statusCode,body,response.headers);
    }

    //region listener registrations
    private Response.ErrorListener registerErrorListener(final ICallback callback, final Object sentObject) {
        // Builds the error listener shared by all send methods; sentObject is request context that
        // only feeds SOException and the log lines.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "onErrorResponse: " + volleyError.getMessage());
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "onErrorResponse: " + volleyError.networkResponse);
                Exception exception;
                try {
                    // Cause is checked first, then message, so the status-code branches are
                    // reached only when both are null. For example, a 500 with neither set becomes
                    // an SOException carrying the raw body.
                    if (volleyError.getCause() != null) {
                        exception = new Exception(volleyError.getCause());
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error: ", exception.getStackTrace(), exception);
                    } else if (null != volleyError.getMessage()) {
                        exception = new Exception(volleyError.getMessage());

                    } else if (volleyError.networkResponse != null &&
                                volleyError.networkResponse.statusCode != 404 &&
                                volleyError.networkResponse.statusCode != 401 &&
                                volleyError.networkResponse.statusCode != 403) {
                        // Any status except 404, 401 and 403 lands here. The body is decoded with
                        // the platform default charset.
                        String responseMessage = new String(volleyError.networkResponse.data);
                        exception = new SOException(responseMessage, sentObject);
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error: ", exception.getStackTrace(), exception);

                    } else if (volleyError.networkResponse.statusCode == 401 ){

                        // The exception message is just the status text "401".
                        String errorPermessionRequiredString = String.valueOf(volleyError.networkResponse.statusCode);
                        exception = new Exception(errorPermessionRequiredString);
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error: ", exception.getStackTrace(), exception);
                        Context context = ClickMobileApplication.getAppContext();
                        // Clearing the preferences drops the stored XSRF token, so
                        // getCustomeHeaders sends no X-XSRF-TOKEN until a later response stores a
                        // new one.
                        context.getSharedPreferences("SHARED_HEADERS", Context.MODE_PRIVATE).edit().clear().apply();
                        synchronized (UNAUTHORIZED_LOCK){
                        // Starts a sign-out only when a user is signed in and none is already
                        // pending; later 401s still reach the callback with the "401" exception.
                        if (!signOutInProgress && Authentication.getInstance().hasCurrentUser()) {
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "401 error code received, signing out...");
                            signOutInProgress = true;
                            Authentication.getInstance().signOut(new ICallback(){

                                @Override
                                public void onSuccess(Object o) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "signing out completed");
                                    // Reset on both outcomes so that a later 401 can sign out
                                    // again.
                                    signOutInProgress = false;
                                    Events.getInstance().post(new CookieExpiredEvent());

                                }

                                @Override
                                public void onError(Exception e) {
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "signing out failed:"+e);
                                    signOutInProgress = false;
                                }
                            });
                        }
                        UNAUTHORIZED_LOCK.notify();
                        }

                    }
                    else if (volleyError.networkResponse.statusCode == 403) {
                        // The callback receives a null exception in this case, after
                        // ForbiddenNetworkRequest has been posted.
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error (403)");
                        Events.getInstance().post(new ForbiddenNetworkRequest());
                        exception = null;
                    }
                    else {
                        // With cause and message both null, only a 404 reaches this branch; the
                        // caller gets the localized undefined-network-error text.
                        String errorMsg = ClickMobileApplication.getAppContext().getString(R.string.Error_VolleyWrapper_UndifinedNetworkError);
                        exception = new Exception(errorMsg);
                        logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error: " + volleyError.toString() + " " + sentObject, exception.getStackTrace(), exception);
                    }
                }
                catch (Exception e){
                    // When networkResponse is null and there is no cause or message, the 401 check
                    // dereferences it and throws, and the same generic error is built here.
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper Error casting enetwork exception data, creating a generic exception: ", e.getStackTrace(), e);

                    String errorMsg = ClickMobileApplication.getAppContext().getString(R.string.Error_VolleyWrapper_UndifinedNetworkError);
                    exception = new Exception(errorMsg);
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, "VolleyWrapper network Error: ", exception.getStackTrace(), exception);
                }
                // Runs for every branch, including the 403 case where the argument is null.
                callback.onError(exception);
            }
        };

    }

    private Response.Listener registerSuccessListener(final ICallback callback) {
        // Passes the parsed result through unchanged. Its type depends on the request: a String
        // for the string requests, otherwise whatever the JSON request classes produce.
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                callback.onSuccess(response);
            }
        };
    }
    //end region


    public void sendStringRequest(final Communication.HttpRequestMethod method, final String baseUrl, final String jsonParams, final String restOfUrl,final boolean checkAuthorization,final ICallback callback) {

        // The URL parts and body are joined with spaces so they appear in any SOException and in
        // the log lines.
        Response.ErrorListener errorListener = registerErrorListener(callback, baseUrl + " " + restOfUrl + " " + jsonParams);
        Response.Listener successListener = registerSuccessListener(callback);

        String jsonPayload ;
        // Only POST bodies go through stripXSS; PUT and PATCH bodies are sent exactly as given.
        if (method == Communication.HttpRequestMethod.POST) {
            jsonPayload = stripXSS(jsonParams);
        }
        else {
            jsonPayload = jsonParams;
        }

        try {

            // VolleyWrapperStringRequest joins baseUrl and restOfUrl with no separator, unlike the
            // JSON overloads, which insert "/".
            VolleyWrapperStringRequest sendStringRequest = new VolleyWrapperStringRequest(
                    ConvertHTTPMethod(method), baseUrl, jsonPayload, restOfUrl, successListener, errorListener)
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Replaces the base class's authentication-only headers with the full custom
                    // set.
                    return getCustomeHeaders();
                }
            };

            // False skips the sign-out check in VolleyWrapperRequest.parseNetworkResponse for this
            // request.
            sendStringRequest.setCheckAuthorization(checkAuthorization);
            execute(sendStringRequest);
        } catch (Exception e) {
            // Failures while building the request reach the callback synchronously, on the
            // caller's thread.
            callback.onError(e);
        }
    }

    /**
     * Sends caller-supplied headers on a plain StringRequest, so no authorization check runs. It
     * reads MFA, SSO and XSRF data from the response.
     */
    public void sendStringRequest(final Communication.HttpRequestMethod method, final String baseUrl, final Map<String, String> headers,final ICallback callback) {

        Response.ErrorListener errorListener = registerErrorListener(callback, baseUrl);
        Response.Listener successListener = registerSuccessListener(callback);

        try {

            StringRequest sendStringRequest = new StringRequest(
                    ConvertHTTPMethod(method), baseUrl, successListener, errorListener)
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Adds CLIENT-TYPE into the caller's own map. A null map falls back to
                    // Volley's default headers, without CLIENT-TYPE.
                    if (headers != null) {
                        headers.put(HEADER_CLIENT_TYPE, HEADER_VAL_CLIENT_TYPE);
                        return headers;
                    } else
                        return super.getHeaders();
                }
                @Override
                protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {

                    Map<String, String> responseHeaders = response.headers;
                    JSONObject jsonObject = new JSONObject();

                    // The token is encrypted and saved as the Arrays.toString text of the bytes, a
                    // bracketed list such as "[1, -2, 3]", which getCustomeHeaders parses back as
                    // a JSON array. If encryption throws, the previously stored token is kept.
                    if(responseHeaders.containsKey("XSRF-TOKEN")){

                        SharedPreferences sp = mContext.getSharedPreferences("SHARED_HEADERS", Context.MODE_PRIVATE);
                        Encryption encryption = new Encryption();

                        byte[] encryptedData = null;

                        try {
                            encryptedData = encryption.encrypt("XSRF-TOKEN", responseHeaders.get("XSRF-TOKEN"));
                            encryptedData = encryption.encrypt("XSRF-TOKEN", responseHeaders.get("XSRF-TOKEN"));
                            sp.edit().putString("XSRF-TOKEN", Arrays.toString(encryptedData)).apply();
                        }
                       catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    String parsed ;

                    // parseBoolean accepts any casing of "true". With a sessionId the result is
                    // JSON holding isMfa, sessionId and any error header; without one the result
                    // is null.
                    if (responseHeaders.containsKey("isMfa") && Boolean.parseBoolean(responseHeaders.get("isMfa"))) {
                        if (responseHeaders.containsKey("sessionId")) {
                            try {
                                jsonObject.put("isMfa", responseHeaders.get("isMfa"));
                                jsonObject.put("sessionId", responseHeaders.get("sessionId"));

                                if(responseHeaders.containsKey("error")){
                                    jsonObject.put("error",responseHeaders.get("error"));
                                }
                                parsed = jsonObject.toString();

                            } catch (JSONException e) {
                                parsed = null;
                                // This runs on Volley's network thread, so the callback gets the
                                // JSONException there rather than on the main thread.
                                callback.onError(e);
                            }
                        } else parsed = null;
                    }
                    else if (baseUrl.contains("authorizeSSOUserV2") ||baseUrl.contains("verifySSOUserV2")){
                        try {
                        jsonObject.put("status", response.statusCode);
                            jsonObject.put("DATA", new String(response.data));
                            parsed = jsonObject.toString();
                        }catch(JSONException e){
                            parsed = null;
                            callback.onError(e);
                        }
                    }

                    else{
                        // Other bodies are decoded with the platform default charset, not the
                        // charset named in Content-Type.
                        parsed = new String(response.data);}


                    // No cache entry is needed because execute disables caching.
                    return Response.success(parsed, null);
                }
            };
            execute(sendStringRequest);
        } catch (Exception e) {
            callback.onError(e);
        }
    }


    /**
     * Unlike the lowercase overload, this sends no body: jsonParams is appended to baseUrl as a
     * path segment. restOfUrl only appears in the error context.
     */
    public void SendStringRequest(final Communication.HttpRequestMethod method, final String baseUrl, final String restOfUrl, Object jsonParams,boolean checkAuthorization, final ICallback callback) {
        Response.ErrorListener errorListener = registerErrorListener(callback, baseUrl + " " + restOfUrl);
        Response.Listener successListener = registerSuccessListener(callback);

        try {
            // For example, baseUrl "api/items" with jsonParams 42 gives "api/items/42"; a null
            // jsonParams leaves baseUrl alone.
            String sendUrl = null != jsonParams ? baseUrl + "/" + jsonParams : baseUrl;
            VolleyWrapperJsonObjectRequest sendStringRequest = new VolleyWrapperJsonObjectRequest(ConvertHTTPMethod(method), sendUrl, null,
                    successListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getCustomeHeaders();
                }
            };
            sendStringRequest.setCheckAuthorization(checkAuthorization);
            execute(sendStringRequest);
        } catch (Exception e) {
            callback.onError(e);
        }
    }


    public void SendJSONObject(final Communication.HttpRequestMethod method, final String baseUrl, final String restOfUrl,   final JSONObject jsonParams,boolean checkAuthorization, final ICallback<JSONObject> callback) {
        // The error context is the caller's original object, not the stripped copy.
        Response.ErrorListener errorListener = registerErrorListener(callback, jsonParams);
        Response.Listener successListener = registerSuccessListener(callback);

        // For example, "api/jobs" with restOfUrl "7" gives "api/jobs/7".
        String url = restOfUrl != null ? baseUrl + "/" + restOfUrl : baseUrl;

        // The payload is serialized, stripped, and parsed again. If the stripped text no longer
        // parses, the unstripped original is sent.
        JSONObject jsonPayload = jsonParams;
        if (jsonParams != null) {
            String jsonData = stripXSS(jsonParams.toString());
            try {
                 jsonPayload = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            VolleyWrapperJsonObjectRequest sendJsonObjectRequest = new VolleyWrapperJsonObjectRequest(ConvertHTTPMethod(method), url, jsonPayload,
                    successListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getCustomeHeaders();
                }

            };
            sendJsonObjectRequest.setCheckAuthorization(checkAuthorization);
            execute(sendJsonObjectRequest);

        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public void SendJSONArrayObject(final Communication.HttpRequestMethod method, final String baseUrl, final String restOfUrl, JSONArray jsonParams, final boolean checkAuthorization, final ICallback callback) {
        // A null array is replaced by an empty one, so the body is at least "[]".
        if (jsonParams == null)
            jsonParams = new JSONArray();

        Response.ErrorListener errorListener = registerErrorListener(callback, jsonParams);
        Response.Listener successListener = registerSuccessListener(callback);

        String url = restOfUrl != null ? baseUrl + "/" + restOfUrl : baseUrl;


        JSONArray jsonPayload = jsonParams;
        if (jsonParams != null) {
            String jsonData = stripXSS(jsonParams.toString());
            try {
                jsonPayload = new JSONArray(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            VolleyWrapperJsonArrayRequest sendJsonObjectRequest = new VolleyWrapperJsonArrayRequest(ConvertHTTPMethod(method), url, jsonPayload,
                    successListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getCustomeHeaders();
                }
            };
            sendJsonObjectRequest.setCheckAuthorization(checkAuthorization);
            execute(sendJsonObjectRequest);
        } catch (Exception e) {
            callback.onError(e);
    }

    }

    /**
     * Blocks the calling thread for up to 10 seconds. Volley delivers responses on the main
     * thread, so a call from the main thread waits out the full timeout.
     */
    public JSONObject SendFutureJSONObject(final Communication.HttpRequestMethod method, final String baseUrl, final String restOfUrl, final JSONObject jsonParams, boolean checkAuthorization) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();


        // Only baseUrl is used as the URL, and the headers come from
        // VolleyWrapperRequest.getHeaders, so CLIENT-TYPE and the XSRF token are not sent.
        VolleyWrapperJsonObjectRequest sendJsonObjectRequest = new VolleyWrapperJsonObjectRequest(ConvertHTTPMethod(method), baseUrl, jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                future.onResponse(response);
            }
        }, new Response.ErrorListener() {
            // Errors are not passed to the future, so a failed request also ends as null after the
            // 10-second wait.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        sendJsonObjectRequest.setCheckAuthorization(checkAuthorization);
        execute(sendJsonObjectRequest);

        try {
            // The 10-second wait is shorter than the 25-second network timeout, so a slow first
            // attempt already ends as null here.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * POST and any constant not listed fall to the default branch and map to POST.
     */
    public int ConvertHTTPMethod(Communication.HttpRequestMethod method) {
        switch (method) {
            case DELETE:
                return Request.Method.DELETE;
            case GET:
                return Request.Method.GET;
            case OPTIONS:
                return Request.Method.OPTIONS;
            case PATCH:
                return Request.Method.PATCH;
            case HEAD:
                return Request.Method.HEAD;
            case PUT:
                return Request.Method.PUT;
            case TRACE:
                return Request.Method.TRACE;
            default:
                return Request.Method.POST;
        }
    }

    /**
     * Applies the removals in order to the whole serialized text, keys included. For example
     * {"a":"src='x'"} becomes {"a":""}, and "see javascript docs" becomes "see  docs". A null
     * input is returned as null.
     */
    private String stripXSS(String value) {
        if (value != null) {
            // Strip script-like content to avoid xss-style attacks
            value = value.replaceAll("", "");

            // Avoid anything between script tags
            Pattern scriptPattern = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid anything in a src='...' type of expression
            scriptPattern = Pattern.compile("src(.*?)=*'(.*?)'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            // The lazy groups match as little as possible, so only text from "src" up to the
            // second quote is removed.
            value = scriptPattern.matcher(value).replaceAll("");
            // Remove any <img ...> tag
            scriptPattern = Pattern.compile("<img(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
            // Remove any src= assignment
            scriptPattern = Pattern.compile("src *=(.*?)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
            // Remove any lonesome </script> tag
            scriptPattern = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");

            // Remove any lonesome <script ...> tag
            scriptPattern = Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid eval(...) expressions
            scriptPattern = Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid expression(...) expressions
            scriptPattern = Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid javascript:... expressions
            scriptPattern = Pattern.compile("javascript", Pattern.CASE_INSENSITIVE);
            // The word itself is removed wherever it appears, not only where it is followed by a
            // colon.
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid vbscript:... expressions
            scriptPattern = Pattern.compile("vbscript", Pattern.CASE_INSENSITIVE);
            value = scriptPattern.matcher(value).replaceAll("");
            // Avoid onload= expressions
            scriptPattern = Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            value = scriptPattern.matcher(value).replaceAll("");
        }
        return value;
    }

    /**
     * Builds a fresh map on every call: the fixed headers first, then the login provider's
     * headers, which replace any fixed header with the same name, then the decrypted XSRF token if
     * one is stored.
     */
    public Map getCustomeHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("X-XSS-Protection", "1");
        headers.put("mode", "block");
        headers.put(HEADER_CLIENT_TYPE, HEADER_VAL_CLIENT_TYPE);
        headers.put("Accept-Language", "en-US,en;q=0.9");

        // authentication headers of the current login provider
        headers.putAll(Authentication.getInstance().getLoginProvider().getAuthenticationHeaders());

        Encryption encryption = new Encryption();
        SharedPreferences sp = mContext.getSharedPreferences("SHARED_HEADERS", Context.MODE_PRIVATE);
        // stored as the string form of the encrypted byte array
        String encryptedToken =  sp.getString("XSRF-TOKEN",null);
        try {
            if(encryptedToken!=null) {
                // Every entry fits in a byte because the text was written by Arrays.toString on a
                // byte array. The loop direction does not matter because each index is assigned
                // directly.
                JSONArray jarr = new JSONArray(encryptedToken);
                byte[] tokenBytes = new byte[jarr.length()];
                for (int ii = jarr.length() - 1; ii >= 0; ii--) {
                    tokenBytes[ii] = Byte.valueOf(String.valueOf(jarr.getInt(ii)));
                }
                // If parsing or decrypting throws, the request goes out without X-XSRF-TOKEN and
                // the other headers are still returned.
                headers.put("X-XSRF-TOKEN", encryption.decrypt("XSRF-TOKEN", tokenBytes));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * Cancels only the matching requests in this instance's queue.
     */
    public void cancelAll(RequestQueue.RequestFilter requestFilter )
    {
        mDefaultRequestQueue.cancelAll(requestFilter);
    }

}
