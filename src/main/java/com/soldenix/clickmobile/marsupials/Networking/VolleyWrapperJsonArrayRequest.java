package com.soldenix.clickmobile.marsupials.Networking;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;

/**
 * JSON array request; the request body is the given array's text, or none when it is null.
 */
public class VolleyWrapperJsonArrayRequest extends VolleyWrapperRequest<JSONArray> {

    public VolleyWrapperJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null array sends no request body at all, rather than the text "null".
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener, errorListener);
    }

    @Override
    Response<JSONArray> parseResponse(com.android.volley.NetworkResponse response) {
        try {
            // An empty or missing body succeeds with a null array, so listeners must handle null.
            String text = bodyText(response);
            // The cache entry for the response follows its HTTP cache headers.
            return Response.success(text == null ? null : new JSONArray(text), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e) {
            // Any failure here becomes a ParseError for the error listener, including malformed
            // JSON or JSON that is not an array.
            return Response.error(new ParseError(e));
        }
    }
}
