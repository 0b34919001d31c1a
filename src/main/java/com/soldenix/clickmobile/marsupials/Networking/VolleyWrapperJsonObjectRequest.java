package com.soldenix.clickmobile.marsupials.Networking;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * JSON object request; the request body is the given object's text, or none when it is null.
 */
public class VolleyWrapperJsonObjectRequest extends VolleyWrapperRequest<JSONObject> {

    public VolleyWrapperJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null object sends no request body at all, rather than the text "null".
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener, errorListener);
    }

    @Override
    Response<JSONObject> parseResponse(com.android.volley.NetworkResponse response) {
        try {
            // An empty or missing body succeeds with a null object, so listeners must handle null.
            String text = bodyText(response);
            // The cache entry for the response follows its HTTP cache headers.
            return Response.success(text == null ? null : new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e) {
            // Any failure here becomes a ParseError for the error listener, including malformed
            // JSON or JSON that is not an object.
            return Response.error(new ParseError(e));
        }
    }
}
