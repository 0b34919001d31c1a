/*
 * Carries a network response and an optional message as a Throwable. The message falls back to the
 * response body when no message is given.
 */
package com.soldenix.clickmobile.marsupials.Networking;

/**
 * Exception style class encapsulating network errors
 */
public class NetworkError extends Throwable {
    private final NetworkResponse response;
    private final String errorMessage;

    public NetworkError(NetworkResponse response, String errorMessage) {
        this.response = response;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // May return null when the error was built without a message.
        return errorMessage;
    }

    public NetworkResponse getResponse() {
        return response;
    }

    public String getErrorMessage() {
        String str = this.errorMessage;
        // Returns the message when it is set, otherwise the response body. A null message with a
        // null response throws NullPointerException.
        if (str != null) return str;

        return this.response.getBody();
    }
}
