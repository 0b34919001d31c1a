/*
 * Implements the location provider contract on the platform LocationManager; its work is a
 * one-shot lookup and a GPS check. getLocation pairs a single-update request, using the
 * fine-accuracy criteria set in the constructor, with a timer. A fix cancels the timer. If the
 * timeout fires first, it removes the request and reports an error on the main thread.
 * getLastLocation always returns null.
 */
package com.soldenix.clickmobile.marsupials.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;

import java.util.Timer;
import java.util.TimerTask;

public class LocationProviderManagerApi implements ILocationProvider {
    private static final String TAG  = "LocationProviderManagerApi";
    /**
     * In milliseconds: 60000 ms is the one minute getLocation waits before reporting a timeout.
     */
    private static final long TIME_OUT = 60000;
    private Criteria mCriteria;
    private DeviceInfo mDeviceInfo;
    private LocationManager mLocationManager;
    /**
     * Typed as the interface, so getInstance callers see only ILocationProvider.
     */
    private static ILocationProvider mInstance;

    /**
     * Provides lazy initialization of singleton instance of LocationProviderManagerApi
     *
     * @return singleton instance of LocationProviderManagerApi
     */
    public static ILocationProvider getInstance() {
        if (mInstance == null) {
            mInstance = new LocationProviderManagerApi();
        }

        return mInstance;
    }

    /**
     * Constructor
     */
    private LocationProviderManagerApi() {
        mCriteria = new Criteria();
        mDeviceInfo = new DeviceInfo();
        // Fetched once from the application context and shared by every lookup.
        mLocationManager = (LocationManager) ClickMobileApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Defined LocationManager Criteria
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    }

    @Override
    public void registerUpdates(ILocationChangeListener locationChangeListener) {

    }

    @Override
    public void registerDistanceUpdates(ILocationChangeListener locationChangeListener, int distance) {

    }

    @Override
    public void registerIntervalUpdates(ILocationChangeListener locationChangeListener, long interval) {

    }

    @Override
    public void registerUpdates(ILocationChangeListener locationChangeListener, long intervalMills, int distance) {

    }

    /**
     * This method used to retrieve the current location of the device.
     */
    @Override
    public void getLocation(final ILocationChangeListener iLocationChangeListener) {
        // Each call gets its own Timer, so concurrent lookups time out independently of one
        // another.
        final Timer timer = new Timer();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Cancelling first stops the pending timeout, so a fix that arrives in time is not
                // followed by a timeout error.
                timer.cancel();
                iLocationChangeListener.onLocationChange(new LocationUnit(location));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread. Posting to the main looper
                // delivers the error and removes the request on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iLocationChangeListener.onGetLocationError(new GetLocationTimeOutException());
                        // Removing the listener cancels the single update, so a fix arriving later
                        // is not delivered after the error.
                        mLocationManager.removeUpdates(listener);
                    }
                });

            }
        }, TIME_OUT);


        // Fixes are delivered through the calling thread's looper. When this is called off the
        // main thread, a fix and the timeout error may therefore arrive on different threads.
        mLocationManager.requestSingleUpdate(mCriteria, listener, Looper.myLooper());
    }

    @Override
    public void unregisterUpdates(ILocationChangeListener locationChangeListener) {

    }

    /**
     * This method only checks that gps is enabled when activating.
     *
     * @param isActive
     * @param listener
     */
    @Override
    public void activate(boolean isActive, ICallback<Boolean> listener) throws GpsDisabledException {
        // Only activating while GPS is off throws; any other call returns with no effect.
        if (isActive && !mDeviceInfo.isGpsEnabled()) {
            throw new GpsDisabledException();
        }
    }

    /**
     * Not supported by this provider.
     *
     * @return always null.
     */
    @Override
    public LocationUnit getLastLocation() {
        return null;
    }

}
