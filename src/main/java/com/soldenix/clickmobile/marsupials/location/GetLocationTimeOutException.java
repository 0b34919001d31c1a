/*
 * Fixed-message exception passed to listeners when a one-shot location lookup times out.
 */
package com.soldenix.clickmobile.marsupials.location;

public class GetLocationTimeOutException extends Exception {

    /**
     * Constructor
     */
    public GetLocationTimeOutException() {
        super("get location time out.");
    }
}
