/*
 * Delivers device locations through the fused location provider client. Each registration builds a
 * location request from an interval and a distance, wraps the caller's listener in a
 * LocationCallback stored in a map, and starts updates on the main looper. Unregistering looks
 * that callback up in the map to stop the updates. getLocation registers a wrapper listener that
 * removes itself after the first fix. Every fix received, and the result of the last-location
 * query made on activation, is kept in one shared field; getLastLocation copies that field out,
 * stamped with the current time.
 */
package com.soldenix.clickmobile.marsupials.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class GoogleFusedProviderClientApi implements ILocationProvider,
                                        GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG  = "GoogleFusedProviderClientApi";
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static GoogleFusedProviderClientApi mInstance;
    /**
     * Drained by onConnected and onConnectionFailed: each callback gets one result and the list is
     * then emptied.
     */
    private List<ICallback<Boolean>> mActivateListener = new ArrayList<>(2);
    /**
     * Keyed by the caller's listener so unregisterUpdates can find the LocationCallback given to
     * the client. Registering the same listener again replaces its entry with the new callback.
     */
    private HashMap<ILocationChangeListener, LocationCallback> mListenersMap = new HashMap<>(0);
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    /**
     * Written by location callbacks and by the last-location query, and read by getLastLocation.
     * Volatile makes the latest write visible to the reading thread.
     */
    private volatile Location mLastKnownLocation;

    /**
     * Provides lazy initialization of singleton instance of GoogleFusedProviderClientApi
     * @return singleton instance of GoogleFusedProviderClientApi
     */
    public static GoogleFusedProviderClientApi getInstance() {
        if(mInstance == null) {
            mInstance = new GoogleFusedProviderClientApi();
        }

        return mInstance;
    }

    /**
     * Constructor
     */
    private GoogleFusedProviderClientApi() {}

    /**
     * Every permission check and client lookup in this class goes through the application context.
     */
    private Context getAppContext(){
        return ClickMobileApplication.getAppContext();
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

        // Cleared so a later connection event does not notify the same callbacks again.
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
            // String.valueOf turns a null error message into the text "null" rather than passing
            // null to the exception.
            callback.onError(new ActivateLocationProviderException(String.valueOf(connectionResult.getErrorMessage())));
        }

        mActivateListener.clear();
    }

    /**
     *
     * @param locationChangeListener
     * @param intervalMills in milliseconds the time gap between each location fetch request.
     *                          0 or less uses a default of 3 minutes.
     * @param distance its the distance the user must pass before calling the listener again.
     *                 0 equal to no limit
     */
    @Override
    public void registerUpdates(final ILocationChangeListener locationChangeListener,
                                final long intervalMills,
                                final int distance) {

        // permissions check
        if (ActivityCompat.checkSelfPermission(getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            &&
            ActivityCompat.checkSelfPermission(getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Updates are refused only when both fine and coarse permissions are missing, so
            // either one alone is enough. The refusal is reported as GpsDisabledException, the
            // same type used when GPS is off.
            locationChangeListener.onGetLocationError(new GpsDisabledException());
            return;
        }

        final LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Because a max wait time is set, the provider may deliver several fixes in one
                // batch. Only the most recent of them reaches the listener.
                Location location = locationResult.getLastLocation();
                if(locationChangeListener != null){

                    // Cached before the listener runs, so getLastLocation reflects this fix even
                    // if the listener throws.
                    mLastKnownLocation = location;

                    LocationUnit locationUnit = new LocationUnit(location);
                    // The date stamped is the time of delivery, not the fix time held by the
                    // Location itself.
                    locationUnit.setDateTaken(new Date());

                    // return location
                    locationChangeListener.onLocationChange(locationUnit);
                }
            }
        };

        LocationRequest locationRequest = new LocationRequest();
        // A distance above 200 uses balanced power, a distance of 1 to 200 uses high accuracy, and
        // 0 or less uses balanced power with no displacement filter. For example, 150 gives high
        // accuracy and 250 gives balanced power.
        if(distance > 0){
            locationRequest.setSmallestDisplacement(distance);
            locationRequest.setPriority((distance > 200)? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        // Example: an interval of 0 gives 180000 ms, with a fastest interval of 120000 and a max
        // wait of 240000. An interval of 30000 gives a fastest interval of 0 and a max wait of
        // 90000.
        long mills = (intervalMills > 0)? intervalMills : TimeUnit.MINUTES.toMillis(3);
        long oneMin = TimeUnit.MINUTES.toMillis(1);

        // An interval below one minute gives a fastest interval of 0 rather than a negative one.
        locationRequest.setFastestInterval(Math.max(mills - oneMin, 0));
        locationRequest.setInterval(mills);
        // A max wait one minute longer than the interval lets the provider batch fixes and deliver
        // them together.
        locationRequest.setMaxWaitTime(mills + oneMin);

        // Stored before updates start, so an unregister triggered by the first delivered fix can
        // find the callback.
        mListenersMap.put(locationChangeListener, locationCallback);
        // Callbacks run on the main looper whatever thread registered, so listener methods are
        // called on the main thread.
        LocationServices.getFusedLocationProviderClient(getAppContext()).requestLocationUpdates(locationRequest,
                                                                                       locationCallback,
                                                                                       Looper.getMainLooper());
    }

    @Override
    public void registerDistanceUpdates(ILocationChangeListener locationChangeListener, int distance) {
        // An interval of 0 selects the three-minute default.
        registerUpdates(locationChangeListener, 0, distance);
    }

    @Override
    public void registerIntervalUpdates(ILocationChangeListener locationChangeListener, long interval) {
        // A distance of 0 means no displacement filter and balanced power priority.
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
        // The wrapper, not the caller's listener, is the map key. A caller therefore cannot cancel
        // a pending getLocation with unregisterUpdates(listener). Errors are forwarded without
        // unregistering, and registerUpdates reports an error only on the permission failure, when
        // nothing was registered.
        registerUpdates(new ILocationChangeListener() {
            @Override
            public void onLocationChange(LocationUnit locationUnit) {
                // return location
                listener.onLocationChange(locationUnit);
                // Here this is the anonymous wrapper, which matches the key registerUpdates put in
                // the map.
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
        // An unknown or already-removed listener gives null, so a repeated unregister does
        // nothing.
        LocationCallback locationCallback = mListenersMap.get(locationChangeListener);
        if(locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(getAppContext()).removeLocationUpdates(locationCallback);
            mListenersMap.remove(locationChangeListener);
        }
    }

    /**
     * This method checks that gps is enabled, reports success to the listener
     * and caches the last known location.
     */
    @Override
    public void activate(boolean isActive, ICallback<Boolean> listener) {
        // When activating, success is reported before the last-location query completes. A
        // getLastLocation call made right after may still see null or an older value.
        if(isActive) {
            if (!mDeviceInfo.isGpsEnabled()) {
                // gps is setting disabled
                listener.onError(new GpsDisabledException());
                return;
            }

            listener.onSuccess(true);
            // The query's result, which may be null, overwrites whatever location is cached.
            LocationServices.getFusedLocationProviderClient(getAppContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    mLastKnownLocation = location;
                }
            });

        } else {
            // Deactivating stops nothing here; registered updates keep running and success is
            // reported.
            listener.onSuccess(true);
        }
    }

    /**
     * Returns the last cached location, or null if one is not available or gps is off.
     * @return LocationUnit object, null if there is no any location.
     */
    @Override
    public LocationUnit getLastLocation() {
        LocationUnit locationObj = null;

        // With GPS off, this logs an error and returns null rather than throwing, even when a
        // cached location exists.
        if (!mDeviceInfo.isGpsEnabled()) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,  "get last known location failed failed, gps is off: " + (new GpsDisabledException()));
        } else if (mLastKnownLocation != null) {
            // Copied into a new LocationUnit stamped with the current time rather than the fix
            // time.
            locationObj = new LocationUnit(Objects.requireNonNull(mLastKnownLocation));
            locationObj.setDateTaken(new Date());
        }

        return locationObj;
    }
}
