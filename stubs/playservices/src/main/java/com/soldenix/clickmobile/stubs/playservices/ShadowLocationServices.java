package com.soldenix.clickmobile.stubs.playservices;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's fused location provider, a Robolectric shadow used by the start and the tests.
 * Google Play services fuse the device's location sources and Robolectric lacks them; this client hands on to
 * Android's own LocationManager (its GPS provider, which Robolectric runs): requestLocationUpdates listens to it
 * at the request's interval and distance, removeLocationUpdates stops that, getLastLocation is its last fix.
 * The app calls no other member; those fail their task.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The app's callbacks and the listeners that feed them, over all the clients handed out. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new ConcurrentHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, new Client(context.getSystemService(LocationManager.class)));
    }

    private static final class Client implements InvocationHandler {
        private final LocationManager manager;

        Client(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                LocationRequest request = (LocationRequest) args[0];
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                LISTENERS.put(callback, listener);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                LocationListener listener = LISTENERS.remove(args[0]);
                if (listener != null) {
                    manager.removeUpdates(listener);
                }
                return Tasks.forResult(null);
            }
            if (method.getName().equals("getLastLocation") && args == null) {
                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            return Tasks.forException(new UnsupportedOperationException(method.getName() + " is not played by the stand-in"));
        }
    }
}
