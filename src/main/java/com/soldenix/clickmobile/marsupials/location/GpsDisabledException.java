package com.soldenix.clickmobile.marsupials.location;

/**
 * GPS settings disabled.
 */
public class GpsDisabledException extends Exception {

    /**
     * Constructor
     */
    public GpsDisabledException() {
        // Fixed message; it is also used when location permission is missing.
        super("Gps disabled");
    }
}
