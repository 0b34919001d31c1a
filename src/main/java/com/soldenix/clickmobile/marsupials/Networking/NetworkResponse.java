package com.soldenix.clickmobile.marsupials.Networking;

import java.util.Map;

/**
 * Network response with its body already decoded to a string.
 */
public class NetworkResponse {
    private final int statusCode;
    private final String body;
    private final Map<String, String> headers;

    public NetworkResponse(int statusCode, String body, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.body = body;
        // The map is stored as passed, not copied, so later edits to it by the caller show here.
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }
}
