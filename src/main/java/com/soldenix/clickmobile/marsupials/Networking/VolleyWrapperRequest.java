/*
 * Base for requests that run the login provider's authorization check on each response before a
 * subclass parses it. parseNetworkResponse checks only when checkAuthorization is true, its
 * default, and a user is signed in. A rejected response starts an asynchronous sign-out and
 * becomes a ParseError around UnAuthorizedException; VolleyWrapper's error listener sees that
 * cause and passes it to the callback wrapped in an Exception. Otherwise parseResponse, supplied
 * by each subclass, builds the result.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.soldenix.clickmobile.marsupials.Events.CookieExpiredEvent;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.UnAuthorizedException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class VolleyWrapperRequest<T> extends JsonRequest<T> {
    /**
     * VolleyWrapper's send methods set this from their checkAuthorization argument.
     */
    private boolean checkAuthorization = true;
    private String TAG = "SendRestJsonObjectRequest";

    public VolleyWrapperRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    public void setCheckAuthorization(boolean checkAuthorization) {
        this.checkAuthorization = checkAuthorization;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only the provider's authentication headers; most VolleyWrapper senders override this
        // with getCustomeHeaders.
        return Authentication.getInstance().getLoginProvider().getAuthenticationHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response) {

        // Runs on Volley's network thread, so the sign-out starts from there.
        if (checkAuthorization) {
            if (Authentication.getInstance().hasCurrentUser()) {
                if (!Authentication.getInstance().getLoginProvider().isAuthorized(response)) {
                    {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "signing out user due to authentication:" + response.data.toString());
                        // Not guarded like the 401 path in VolleyWrapper, so each rejected
                        // response starts its own sign-out; a failed sign-out is ignored.
                        Authentication.getInstance().signOut(new ICallback() {
                            @Override
                            public void onSuccess(Object o) {
                                Events.getInstance().post(new CookieExpiredEvent());
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });

                        return Response.error(new ParseError(new UnAuthorizedException()));
                    }
                }
            }
        }

        return parseResponse(response);
    }

    /**
     * The response body as text, in the charset of its Content-Type (else the protocol charset);
     * null when the body is empty or missing.
     */
    static String bodyText(com.android.volley.NetworkResponse response) throws UnsupportedEncodingException {
        // Returns null for a missing or empty body rather than an empty string.
        if (response.data == null || response.data.length == 0) {
            return null;
        }
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
    }

    /**
     * Called only once the authorization check has passed or been skipped.
     */
    abstract Response<T> parseResponse(com.android.volley.NetworkResponse response);
}
