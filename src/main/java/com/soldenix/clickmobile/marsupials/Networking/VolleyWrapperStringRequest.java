/*
 * Returns the response body as text, decoded in the charset from Content-Type or in Volley's UTF-8
 * protocol charset; an empty body yields a null result.
 */
package com.soldenix.clickmobile.marsupials.Networking;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class VolleyWrapperStringRequest extends VolleyWrapperRequest<String> {

    public VolleyWrapperStringRequest(int method, String baseUrl, String requestBody, String restOfUrl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // For example, "api/items" with restOfUrl "/5" gives "api/items/5"; no separator is
        // inserted.
        super(method, restOfUrl != null ? baseUrl + restOfUrl : baseUrl, requestBody, listener, errorListener);
    }

    @Override
    Response<String> parseResponse(com.android.volley.NetworkResponse response) {
        try {
            // A missing or empty body succeeds with null, so the callback's onSuccess receives
            // null.
            if (response.data == null || response.data.length == 0)
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));

            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));


            return Response.success(jsonString, null);
        }

        catch (UnsupportedEncodingException e) {
            // A decode failure becomes a ParseError, which reaches VolleyWrapper's error listener
            // as a cause and is wrapped in an Exception.
            return Response.error(new ParseError(e));
        }
        catch (Exception e) {
            return Response.error(new ParseError(e)) ;
        }
    }
}
