/*
 * Sends analytics events to Firebase Analytics, adding the message and the current time to the
 * caller's bundle before logging it under the event name; only the three-argument send does any
 * work.
 */
package com.soldenix.clickmobile.marsupials.analytics;

import android.os.Bundle;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsProvider implements IAnalyticsProvider {
    private final static String DEF_PARAM_MSG = "Message";
    private final static String DEF_PARAM_TIME = "Time";

    @Override
    public void init(String key) {

    }

    @Override
    public void disable() {

    }

    @Override
    public void send(String eventName, String message, Bundle eventBundle) {
        // Writes into the caller's bundle, so the bundle must be non-null and is changed in place;
        // the time is epoch milliseconds as a string.
        eventBundle.putString(DEF_PARAM_MSG,message);
        eventBundle.putString(DEF_PARAM_TIME, String.valueOf(System.currentTimeMillis()));

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ClickMobileApplication.getAppContext());
        firebaseAnalytics.logEvent(eventName,eventBundle);
    }

    @Override
    public void send(String eventName, String message, Bundle eventBundle, Bundle eventBundle1, Bundle eventBundle2, Bundle eventBundle3) {

    }
}
