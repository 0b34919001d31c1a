package com.soldenix.clickmobile.marsupials.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Location provider on the older GoogleApiClient fused API; the client must be connected through
 * activate before updates or getLastLocation work.
 */
public class GooglePlayServicesLocationProviderApi implements ILocationProvider,
                                        GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG  = "GooglePlayServicesLocationProviderApi";
    private static GooglePlayServicesLocationProviderApi mInstance;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Callbacks wait here while the client connects and are answered once, then the list is
     * cleared, on connect or on failure.
     */
    private List<ICallback<Boolean>> mActivateListener = new ArrayList<>(2);
    private HashMap<ILocationChangeListener, LocationListener> mListenersMap = new HashMap<>(0);
    private DeviceInfo mDeviceInfo = new DeviceInfo();

    private final static boolean BATTERY_OPTIMIZATION_ENABLED = true;

    /**
     * Provides lazy initialization of singleton instance of GooglePlayServicesLocationProviderApi
     * @return singleton instance of GooglePlayServicesLocationProviderApi
     */
    public static GooglePlayServicesLocationProviderApi getInstance() {
        // Lazy and unsynchronized; the first call builds the GoogleApiClient with the application
        // context.
        if(mInstance == null) {
            mInstance = new GooglePlayServicesLocationProviderApi();
        }

        return mInstance;
    }

    /**
     * Constructor
     */
    private GooglePlayServicesLocationProviderApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(ClickMobileApplication.getAppContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Google Api Client on connected success callback
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // connected, notify the pending activate callbacks.
        for(ICallback<Boolean> callback : mActivateListener) {
            callback.onSuccess(true);
        }

        mActivateListener.clear();
    }

    /**
     * On google api client connection suspended
     * @param i
     */
    @Override
    public void onConnectionSuspended (int i){

    }

    /**
     * google api client failed to connect to service
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        for(ICallback<Boolean> callback : mActivateListener) {
            callback.onError(new ActivateLocationProviderException(String.valueOf(connectionResult.getErrorMessage())));
        }

        mActivateListener.clear();
    }

    /**
     *
     * @param locationChangeListener
     * @param intervalMills in milliseconds the time gap between each location fetch request.
     *                          0 or less uses a default of 5 seconds.
     * @param distance its the distance the user must pass before calling the listener again.
     *                 0 equal to no limit
     */
    @Override
    public void registerUpdates(final ILocationChangeListener locationChangeListener,
                                long intervalMills,
                                int distance) {

        // permissions check
        if (ActivityCompat.checkSelfPermission(ClickMobileApplication.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            &&
            ActivityCompat.checkSelfPermission(ClickMobileApplication.getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Without fine or coarse permission the caller gets GpsDisabledException and no
            // request is made.
            locationChangeListener.onGetLocationError(new GpsDisabledException());
            return;
        }

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(locationChangeListener != null){
                    // return location
                    locationChangeListener.onLocationChange(new LocationUnit(location));
                }
            }

        };

        LocationRequest locationRequest = new LocationRequest();
        if(distance > 0){
            locationRequest.setSmallestDisplacement(distance);
            // Above 99 meters balanced power is used; 99 meters or less uses high accuracy.
            locationRequest.setPriority((distance > 99)? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // Example: an interval of 0 gives 5000 ms, and the fastest interval becomes 2500 ms.
        locationRequest.setInterval(intervalMills > 0? intervalMills : 5000);
        locationRequest.setFastestInterval(locationRequest.getInterval()/2);

        // Same map rule as the other provider: a repeated listener replaces its earlier
        // registration.
        mListenersMap.put(locationChangeListener, locationListener);
        // Expects a connected client, which activate(true) provides.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, locationListener);
    }

    @Override
    public void registerDistanceUpdates(ILocationChangeListener locationChangeListener, int distance) {
        registerUpdates(locationChangeListener, 0, distance);
    }

    @Override
    public void registerIntervalUpdates(ILocationChangeListener locationChangeListener, long interval) {
        registerUpdates(locationChangeListener, interval, 0);
    }

    @Override
    public void registerUpdates(ILocationChangeListener locationChangeListener) {
        registerUpdates(locationChangeListener, 0, 0);
    }

    /**
     * This method used to retrieve the current location of the device.
     */
    @Override
    public void getLocation(final ILocationChangeListener listener) {
        // One-shot: unregisters after the first fix; stays registered after an error.
        registerUpdates(new ILocationChangeListener() {
            @Override
            public void onLocationChange(LocationUnit locationUnit) {
                // return location
                listener.onLocationChange(locationUnit);
                unregisterUpdates(this);
            }

            @Override
            public void onGetLocationError(Exception ex) {
                listener.onGetLocationError(ex);
            }
        }, 0, 0);
    }

    @Override
    public void unregisterUpdates(ILocationChangeListener locationChangeListener) {
        LocationListener locationListener = mListenersMap.get(locationChangeListener);
        if(locationListener != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
            }
            mListenersMap.remove(locationChangeListener);
        }
    }

    /**
     * This method used to initialize and activate the service,
     * and register the listener to be notified when the service is connected.
     */
    @Override
    public void activate(boolean isActive, ICallback<Boolean> listener) {
        if(isActive) {
            if (!mDeviceInfo.isGpsEnabled()) {
                // gps is setting disabled
                listener.onError(new GpsDisabledException());
                return;
            }

            // An already connected client answers at once; otherwise the listener waits for
            // onConnected or onConnectionFailed.
            if (mGoogleApiClient.isConnected()) {
                listener.onSuccess(true);
            } else {
                // wait until api client is connected
                mActivateListener.add(listener);
                mGoogleApiClient.connect();
            }
        } else {
            // Deactivating disconnects the client but leaves entries in the listener map.
            mGoogleApiClient.disconnect();
            listener.onSuccess(true);
        }
    }

    /**
     * Requests the last known location from the Fused Location Provider, or null if one is not available.
     * @return LocationUnit object, null if there is no any location.
     * @throws GpsDisabledException when gps setting is off.
     */
    @Override
    public LocationUnit getLastLocation() throws GpsDisabledException{
        if (!mDeviceInfo.isGpsEnabled()) {
            throw new GpsDisabledException();
        }

        LocationUnit locationObj = null;
        // Needs a connected client; may return null when no fix is cached.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(location != null) {
            locationObj = new LocationUnit(location);
        }

        return locationObj;
    }

}
