/*
 * Checks the map, route, location and geofence features with Google Play services replaced by the
 * shadows listed in @Config, which record markers, fences and fixes for the tests to read. Before
 * each test, the clock setting is written on the server and the first activity after sign-in is
 * kept. Location work runs in services that Robolectric only records. runServices builds and
 * starts each recorded service in turn, so every step that starts one is followed by a call to it
 * before fences or the server are checked.
 */
package com.soldenix.clickmobile.marsupials;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soldenix.clickmobile.marsupials.direction.Directions;
import com.soldenix.clickmobile.marsupials.direction.Route;
import com.soldenix.clickmobile.marsupials.location.GeoFencingController;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import com.soldenix.clickmobile.marsupials.maps.GoogleMapFragment;
import com.soldenix.clickmobile.stubs.playservices.DeviceLocation;
import com.soldenix.clickmobile.stubs.playservices.DeviceMaps;
import com.soldenix.clickmobile.stubs.server.Server;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map of the task list, routes, location tracking and geofences, with the device's Play services
 * played by the stand-in (stubs/playservices) and the office's debug clock at 09:00 today, so today's
 * tasks are ahead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLocation.ShadowLocationServices.class, DeviceMaps.ShadowSupportMapFragment.class,
        DeviceMaps.ShadowGoogleMap.class, DeviceMaps.ShadowMarker.class, DeviceMaps.ShadowPolyline.class,
        DeviceMaps.ShadowProjection.class, DeviceMaps.ShadowCameraUpdateFactory.class, DeviceMaps.ShadowBitmapDescriptorFactory.class})
public class MapAndLocationTest {

    // A new device per test. A JUnit rule also wraps the @Before method, so sign-in runs inside
    // it.
    @Rule
    public final AppDevice device = new AppDevice();
    private ClickMobile main;

    @Before
    public void signedInAtNine() throws Exception {
        // Written before sign-in so the settings the app downloads already carry it.
        // LocalDate.now() with the time appended gives today at 09:00.
        Server.setProperty("Setting", 1103, "Body", LocalDate.now() + " 09:00:00");
        device.signIn("alice@acme.example", "Alice#2024");
        // next() hands over the activity that sign-in started.
        main = (ClickMobile) device.next();
        AppDevice.waitIdle();
    }

    @Test
    public void taskListMapShowsTheTasksAndGoesFullScreenOnATap() throws Exception {
        // Finds the Tasks label in the view tree and clicks its list row.
        tap(main.getWindow().getDecorView(), "Tasks");
        // The cast holds because the GoogleMapFragment that mapFragment finds is a
        // SupportMapFragment. DeviceMaps gives its GoogleMap, whose shadow records the markers.
        GoogleMap map = DeviceMaps.map((com.google.android.gms.maps.SupportMapFragment) mapFragment());
        List<String> items = new ArrayList<>();
        for (Marker marker : DeviceMaps.shadow(map).markers) {
            // Only markers at the task-marker z-index count; anything else drawn on the map is
            // left out.
            if (marker.getZIndex() == GoogleMapFragment.MARKERS_Z) {
                items.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
            }
        }
        // The markers come in the order their statuses were read.
        assertEquals(java.util.Set.of("51.5237,-0.1585", "51.532,-0.096", "51.5074,-0.1224", "51.539,-0.1426"), new java.util.HashSet<>(items));
        // The set comparison hides duplicates, so the size check catches a task drawn twice.
        assertEquals(4, items.size());

        // A tap on the map maximizes it, and the maximize button's selected state shows that.
        DeviceMaps.shadow(map).tapMap();
        AppDevice.waitIdle();
        assertTrue(mapFragment().getView().findViewById(R.id.maximizebutton).isSelected());

        // The list gone, its map's worker thread ends.
        device.controller.pause().stop().destroy();
        // Finds the thread by name among all live threads and joins it for up to five seconds. If
        // no thread has that name, nothing is asserted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MapUtilityHelper")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void routeThroughWaypointsHasASegmentPerWaypoint() throws Exception {
        // A one-element array lets the anonymous callback store the result, since captured locals
        // must be effectively final.
        Route[] route = new Route[1];
        Directions.INSTANCE.getApi().getRoute(new ICallback<Route>() {
            public void onSuccess(Route result) {
                route[0] = result;
            }

            // Errors are dropped, so a failure shows up as a null route[0] and a
            // NullPointerException at the first assertion.
            public void onError(Exception error) {
            }
        }, new LocationUnit(new LatLng(51.5155, -0.142)), new LocationUnit(new LatLng(51.5237, -0.1585)), new LocationUnit(new LatLng(51.532, -0.096)), new LocationUnit(new LatLng(51.539, -0.1426)));
        // The route request completes through queued work, and waitIdle lets the callback run
        // before the checks.
        AppDevice.waitIdle();
        // The two tasks between are via points: a segment each, the destination's steps after them.
        assertEquals(2, route[0].getRouteSegments().size());
        assertEquals(1, route[0].getDestination().getSteps().size());
        // A lower bound rather than an exact figure, so small changes in the path do not break the
        // check.
        assertTrue(route[0].getDistance() > 9000);
    }

    @Test
    public void trackingSendsFixesAndFencesTodaysTasks() throws Exception {
        // Tracking starts only with fine location granted; rulesOfTrackingFencesAndDistances shows
        // the refusal without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ClickMobileApplication.startLocationTracking();
        // Runs the tracking service that was just started so it is ready to take fixes.
        runServices();
        DeviceLocation.get().deliver(51.5155, -0.142);
        // Runs whatever the fix started: sending it and registering the day's fences.
        runServices();
        // Takes the last location sent. Its coordinates are nested under _coordinates and compared
        // within 1e-5 degrees.
        Map<String, Object> sent = Server.locations().get(Server.locations().size() - 1);
        assertEquals(51.5155, (Double) ((Map<?, ?>) sent.get("_coordinates")).get("_latitude"), 1e-5);
        // One fence per task ahead today: the same four tasks the map shows.
        assertEquals(4, DeviceLocation.get().fences().size());

        // At task 601 the enter transition changes its status to On Site (after the message's countdown).
        DeviceLocation.get().transition(Geofence.GEOFENCE_TRANSITION_ENTER, 51.5237, -0.1585);
        // Runs the services the transition starts; the status change reaches the server through
        // them.
        runServices();
        assertTrue(String.valueOf(Server.object("Task", 601).get("Status")).contains("On Site"));
    }

    @Test
    public void rulesOfTrackingFencesAndDistances() throws Exception {
        // Tracking is refused without the location permission.
        ClickMobileApplication.startLocationTracking();
        AppDevice.waitIdle();
        // No service is recorded as started while the permission is missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A task without coordinates gets no fence.
        assertFalse(GeoFencingController.INSTANCE.hasValidLocation$app(new com.soldenix.clickmobile.marsupials.DAO.DAOObject(
                new JSONObject("{\"@objectType\":\"Task\",\"Key\":1,\"Latitude\":0,\"Longitude\":-158500}")), "Latitude", "Longitude"));
        // Distances keep their fraction of a kilometre.
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsFragment", 0).edit().putString("distance_unit", "0").commit();
        assertEquals(1.5, new LocationUnit().calculateDistanceInfo(1500), 1e-9);
    }

    /** Android's part for the services the app starts: each is created and given its start, until none is left. */
    private static void runServices() throws Exception {
        // Settles pending work first so that services queued by earlier calls are recorded.
        AppDevice.waitIdle();
        Intent intent;
        // Takes each recorded start from Robolectric's queue once. Starting a service may queue
        // more, which the loop also takes, and it ends when the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Start flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            AppDevice.waitIdle();
        }
    }

    private Fragment mapFragment() {
        // Looks one level down only: the map is a child of a top-level fragment, and deeper
        // nesting is not searched.
        for (Fragment list : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment child : list.getChildFragmentManager().getFragments()) {
                if (child instanceof GoogleMapFragment) {
                    return child;
                }
            }
        }
        // No map found fails the test with an AssertionError.
        throw new AssertionError("no map shown");
    }

    private static void tap(View view, String text) throws InterruptedException {
        // contentEquals compares characters, so spanned text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The main screen's modules are rows of a list, which tells its item-click listener.
            View row = view;
            // Climbs to the AdapterView's direct child. A matching text outside any AdapterView
            // ends in a failed cast.
            while (!(row.getParent() instanceof android.widget.AdapterView)) {
                row = (View) row.getParent();
            }
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
            AppDevice.waitIdle();
            return;
        }
        // Otherwise recurses into children. The search does not stop after a match, so every view
        // showing the text gets clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tap(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
