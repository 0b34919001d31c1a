/*
 * One DeviceLocation per Robolectric application serves as both Play services location clients.
 * requestLocationUpdates and addGeofences fill two insertion-ordered maps, and deliver and
 * transition read them: each fix is posted to a callback's looper, and each matched fence's
 * PendingIntent is sent once with the geofencing extras. Unlike Play services, fixes and
 * transitions happen only when deliver or transition is called, never from the device itself.
 */
package com.soldenix.clickmobile.stubs.playservices;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's Google Play services location part (fused location provider and
 * geofencing), which Robolectric lacks: one per application, handed out by LocationServices
 * (ShadowLocationServices, a Robolectric shadow for the start and the tests). A fix the device gets
 * (deliver) goes to every registered LocationCallback on its looper and becomes the last location;
 * a transition (transition) fires the PendingIntent of each registered geofence around the place,
 * with the extras GeofencingEvent reads, as Play services does. Calls the app does not make answer
 * a failed task.
 */
public final class DeviceLocation implements FusedLocationProviderClient, GeofencingClient {

    private static DeviceLocation device;

    private final Application app;
    private final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private final Map<Geofence, PendingIntent> fences = new LinkedHashMap<>();
    private Location last;

    private DeviceLocation(Application app) {
        this.app = app;
    }

    /** The device's location services, new with each application (each test gets a new device). */
    public static synchronized DeviceLocation get() {
        if (device == null || device.app != RuntimeEnvironment.getApplication()) {
            device = new DeviceLocation(RuntimeEnvironment.getApplication());
        }
        return device;
    }

    /** The device gets a fix: the fused provider hands it to every registered callback. */
    public synchronized void deliver(double latitude, double longitude) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Every fix has a fixed accuracy of 5 m and no altitude, speed or bearing, unlike real
        // fused fixes, which carry measured values.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        last = fix;
        // Every registered callback gets every fix. The LocationRequest's interval and priority
        // are ignored, whereas Play services paces updates by the request.
        for (Map.Entry<LocationCallback, Looper> e : callbacks.entrySet()) {
            LocationCallback callback = e.getKey();
            new Handler(e.getValue()).post(() -> callback.onLocationResult(LocationResult.create(List.of(fix))));
        }
    }

    /**
     * The device crosses the registered geofences around a place (Geofence.GEOFENCE_TRANSITION_ENTER
     * or _EXIT): each fence's PendingIntent is sent with the triggering fences and location. Returns
     * the request ids of the fences that fired.
     */
    public synchronized List<String> transition(int transition, double latitude, double longitude) throws PendingIntent.CanceledException {
        Location place = new Location("fused");
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        Map<PendingIntent, ArrayList<byte[]>> fired = new LinkedHashMap<>();
        List<String> ids = new ArrayList<>();
        for (Map.Entry<Geofence, PendingIntent> e : fences.entrySet()) {
            Geofence fence = e.getKey();
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, fence.getLatitude(), fence.getLongitude(), distance);
            // No inside or outside state is kept, so an ENTER fires even if the place was already
            // inside the fence. Play services fires only when the device actually crosses a
            // boundary.
            if (distance[0] <= fence.getRadius() && (fence.getTransitionTypes() & transition) != 0) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) fence).writeToParcel(parcel, 0);
                fired.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(parcel.marshall());
                parcel.recycle();
                ids.add(fence.getRequestId());
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<byte[]>> e : fired.entrySet()) {
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", e.getValue())
                    .putExtra("com.google.android.location.intent.extra.triggering_location", place);
            e.getKey().send(app, 0, event);
        }
        return ids;
    }

    /** The geofences registered now, each "request id (lat, lng) radius m". */
    public synchronized List<String> fences() {
        List<String> list = new ArrayList<>();
        for (Geofence f : fences.keySet()) {
            list.add(f.getRequestId() + " (" + f.getLatitude() + ", " + f.getLongitude() + ") " + Math.round(f.getRadius()) + " m");
        }
        return list;
    }

    /** How many location callbacks are registered now. */
    public synchronized int listeners() {
        return callbacks.size();
    }

    @Override
    public synchronized Task<Location> getLastLocation() {
        return Tasks.forResult(last);
    }

    /**
     * No location permission is checked here, whereas Play services fails these calls without the
     * permission.
     */
    @Override
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // The LocationRequest argument is only used for its presence. Nothing from it is stored.
        callbacks.put(callback, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // The request's initial trigger is ignored, so adding a fence around the last location
        // fires nothing until transition is called. Play services can fire an initial ENTER.
        for (Geofence fence : request.getGeofences()) {
            fences.keySet().removeIf(f -> f.getRequestId().equals(fence.getRequestId()));
            fences.put(fence, intent);
        }
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(PendingIntent intent) {
        fences.values().removeIf(intent::equals);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        fences.keySet().removeIf(f -> requestIds.contains(f.getRequestId()));
        return Tasks.forResult(null);
    }

    /**
     * Each overload below fails its task, while in Play services they work. getApiKey answers
     * null.
     */
    private static <T> Task<T> notPlayed() {
        return Tasks.forException(new UnsupportedOperationException("not played by the device stand-in"));
    }

    @Override public Task<Void> flushLocations() { return notPlayed(); }
    @Override public Task<Location> getCurrentLocation(int priority, CancellationToken token) { return notPlayed(); }
    @Override public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) { return notPlayed(); }
    @Override public Task<Location> getLastLocation(LastLocationRequest request) { return notPlayed(); }
    @Override public Task<LocationAvailability> getLocationAvailability() { return notPlayed(); }
    @Override public Task<Void> removeLocationUpdates(PendingIntent intent) { return notPlayed(); }
    @Override public Task<Void> removeLocationUpdates(LocationListener listener) { return notPlayed(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) { return notPlayed(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) { return notPlayed(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) { return notPlayed(); }
    @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) { return notPlayed(); }
    @Override public Task<Void> setMockLocation(Location location) { return notPlayed(); }
    @Override public Task<Void> setMockMode(boolean mockMode) { return notPlayed(); }
    @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }

    /** LocationServices hands out the device's location services (a Robolectric shadow). */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return get();
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return get();
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return get();
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Activity activity) {
            return get();
        }
    }
}
