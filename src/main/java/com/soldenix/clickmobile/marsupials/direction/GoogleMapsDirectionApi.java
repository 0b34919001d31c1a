/*
 * Builds Google Directions API request URLs and turns the JSON replies into Route objects. Each
 * public lookup clears the query of the one shared Uri.Builder. It then appends the origin, the
 * destination and any time or waypoint parameters, and calls executeRequest, which appends the key
 * and sends a GET through Communication. On an "ok" status, the first route's overview polyline
 * becomes the Route's points. goOverAllObjects then adds per-leg totals and splits the steps into
 * segments at via waypoints. Because all lookups share one builder, each one must clear the query
 * before it appends anything.
 */
package com.soldenix.clickmobile.marsupials.direction;

import android.net.Uri;
import android.util.SparseArray;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Networking.Communication;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapsDirectionApi implements IDirection {

    private static final int WAY_POINTS_LIMIT = 23;
    private static final String RESPONSE_STATUS_NO_RESULTS = "ZERO_RESULTS";
    private static final String TAG = "GoogleMapsDirectionApi";
    /**
     * Scheme, host and the maps/api/directions/json path are set once in the constructor;
     * clearQuery in each lookup resets only the query, so the path survives across calls.
     */
    private Uri.Builder mRequestBuilder;
    /**
     * Read from string resources once per instance and appended as the key parameter by
     * executeRequest.
     */
    private String appKey;
    private Communication mCommunication;

    /* Request parameters keys */
    private static final String KEY_APPKEY = "key";
    private static final String KEY_ORIGIN = "origin";
    private static final String KEY_DESTINATION = "destination";
    private static final String KEY_DEPARTURE_TIME = "departure_time";
    private static final String KEY_ARRIVAL_TIME = "arrival_time";
    private static final String KEY_TRAVEL_MODE = "mode";
    private static final String KEY_AVOID = "avoid";

    private static final String DEMO_URL = "https://maps.googleapis.com/maps/api/directions/json?origin=10.0000000,20.0000000&destination=10.0100000,20.0100000";
    private static final String KEY_MULTIPLE_ROUTES = "alternatives";
    private static final String KEY_UNITS = "units";
    private static final String KEY_WAY_POINTS = "waypoints";
    private static final String VAL_TRAVEL_MODE_DRIVING = "driving";
    private static final String VAL_TRAVEL_MODE_WALKING = "walking";
    private static final String VAL_TRAVEL_MODE_BICYCLING = "bicycling";
    private static final String VAL_TRAVEL_MODE_TRANSIT = "transit";

    private static final String VAL_UNIT_SYSTEM_METRIC = "metric";
    private static final String VAL_UNIT_SYSTEM_IMPERIAL = "imperial";

    private static final String VAL_RESTRICTION_TOLLS = "tolls";
    private static final String VAL_RESTRICTION_HIGHWAYS = "highways";
    private static final String VAL_RESTRICTION_FERRIES = "ferries";

    public GoogleMapsDirectionApi() {
        mRequestBuilder = new Uri.Builder();
        mRequestBuilder.scheme("https")
                .authority("maps.googleapis.com")
                .appendPath("maps")
                .appendPath("api")
                .appendPath("directions")
                .appendPath("json");
        appKey = ClickMobileApplication.getAppContext().getString(R.string.google_directions);
        mCommunication = new Communication();
    }

    private void setOrigin(String origin) {
        mRequestBuilder.appendQueryParameter(KEY_ORIGIN, origin);
    }

    private void setOrigin(LocationUnit origin) {
        mRequestBuilder.appendQueryParameter(KEY_ORIGIN, locationToString(origin));
    }

    private void setDestination(String destination) {
        mRequestBuilder.appendQueryParameter(KEY_DESTINATION, destination);
    }

    private void setDestination(LocationUnit destination) {
        mRequestBuilder.appendQueryParameter(KEY_DESTINATION, locationToString(destination));
    }

    /**
     * Formats latitude, then a comma with no space, then longitude, e.g. 10.5 and 20.25 give
     * "10.5,20.25".
     */
    private String locationToString(LocationUnit locationUnit) {
        return String.valueOf(locationUnit.getLatitude()) + "," + locationUnit.getLongitude();
    }

    /**
     * The text destination is appended as given; Uri.Builder percent-encodes it in the built URL.
     */
    @Override
    public void getRoute(LocationUnit origin, String destination, ICallback<Route> responseListener) {
        // Clearing first drops every parameter of the previous request, including the key that
        // executeRequest appended, so values never pile up across calls.
        mRequestBuilder.clearQuery();
        setOrigin(origin);
        setDestination(destination);

        executeRequest(responseListener);

    }

    @Override
    public void getRoute(LocationUnit origin, LocationUnit destination, ICallback<Route> responseListener) {
        mRequestBuilder.clearQuery();
        setOrigin(origin);
        setDestination(destination);

        executeRequest(responseListener);
    }

    @Override
    public void getRouteByDepartureTime(LocationUnit origin, String destination, long departureTime, ICallback<Route> responseListener) {
        mRequestBuilder.clearQuery();
        setOrigin(origin);
        setDestination(destination);
        // The time is sent unchanged as decimal text, after origin and destination; the
        // arrival-time lookup sends its value the same way.
        mRequestBuilder.appendQueryParameter(KEY_DEPARTURE_TIME, String.valueOf(departureTime));

        executeRequest(responseListener);
    }

    @Override
    public void getRouteByDArrivalTime(LocationUnit origin, String destination, long arrivalTime, ICallback<Route> responseListener) {
        mRequestBuilder.clearQuery();
        setOrigin(origin);
        setDestination(destination);
        mRequestBuilder.appendQueryParameter(KEY_ARRIVAL_TIME, String.valueOf(arrivalTime));
        executeRequest(responseListener);
    }

    @Override
    public void getRoute(ICallback<Route> responseListener, LocationUnit... multiPoints) {
        // Needs an origin, at least one middle point and a destination. With exactly 3 points,
        // limit is min(2, 23) = 2, so only index 1 becomes a waypoint. Shorter input reports an
        // error through the callback and sends no request.
        if (multiPoints.length < 3) {
            responseListener.onError(new Exception("wayPoints size must be greater than 3"));
            return;
        }
        mRequestBuilder.clearQuery();
        setOrigin(multiPoints[0]);
        setDestination(multiPoints[multiPoints.length - 1]);

        StringBuilder waypointsValue = new StringBuilder();
        // The loop starts at index 1 and stops before the destination and the limit, so at most 22
        // intermediate points are sent, e.g. 5 points send indices 1 to 3 as waypoints.
        int limit = Math.min(multiPoints.length - 1, WAY_POINTS_LIMIT);
        for (int i = 1; i < limit; i += 1) {
            // Points are joined with "|" and each gets a "via:" prefix, e.g. two middle points
            // give via:1.0,2.0|via:3.0,4.0. goOverAllObjects later finds them through each leg's
            // via_waypoint step indices.
            waypointsValue.append((i == 1) ? "" : "|")
                    .append("via:")
                    .append(multiPoints[i].getLatitude())
                    .append(",")
                    .append(multiPoints[i].getLongitude());
        }

        mRequestBuilder.appendQueryParameter(KEY_WAY_POINTS, waypointsValue.toString());

        executeRequest(responseListener);
    }

    /**
     * Must run after a lookup has set the query. It appends the key last, builds the URL from the
     * shared builder and sends a GET, then passes every outcome to the listener's onSuccess or
     * onError.
     */
    private void executeRequest(final ICallback<Route> listener) {


        mRequestBuilder.appendQueryParameter(KEY_APPKEY, appKey);
        mCommunication.sendRestStringRequest(Communication.HttpRequestMethod.GET, mRequestBuilder.build().toString(), null, null, false, new ICallback() {
            @Override
            public void onSuccess(Object data) {

                // String.valueOf turns null data into "null", which the JSONObject constructor
                // rejects, so that case also ends in onError.
                String stringResponse = String.valueOf(data);

                try {
                    JSONObject dataJson = new JSONObject(stringResponse);
                    String responseStatus = dataJson.getString("status");

                    if (responseStatus.equalsIgnoreCase("ok")) {
                        List<LatLng> overviews = getOverviewPoints(dataJson);

                        List<LocationUnit> overviewsRaw = new ArrayList<>(overviews.size());
                        for (LatLng p : overviews) {
                            LocationUnit tempP = new LocationUnit(p.latitude, p.longitude, -1.0, -1.0f, -1.0f, -1.0f, null);
                            overviewsRaw.add(tempP);
                        }

                        Route route = new Route(overviewsRaw);

                        // Runs after the overview points are set and fills in totals and segments;
                        // a JSONException here skips onSuccess and reaches onError instead.
                        goOverAllObjects(dataJson, route);
                        listener.onSuccess(route);
                    } else if (responseStatus.equalsIgnoreCase(RESPONSE_STATUS_NO_RESULTS)) {
                        // No route found counts as success with an empty Route: no points, zero
                        // totals, no segments and a null destination.
                        listener.onSuccess(new Route(new ArrayList<LocationUnit>(0)));
                    } else {
                        // Any other status is an error whose message is the whole response text.
                        listener.onError(new Exception(stringResponse));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(e);
                }

            }

            @Override
            public void onError(Exception exception) {
                listener.onError(exception);

            }
        });
    }

    /**
     * Reads only the first route; an empty routes array or a missing overview polyline throws
     * JSONException.
     */
    private List<LatLng> getOverviewPoints(JSONObject dataJson) throws JSONException {
        JSONObject overviewJson = dataJson.getJSONArray("routes")
                .getJSONObject(0);
        // The returned array is discarded; the call only throws when the first route has no legs
        // array.
        overviewJson.getJSONArray("legs");

        // PolyUtil.decode expands the encoded polyline string into its LatLng points.
        return PolyUtil.decode(overviewJson.getJSONObject("overview_polyline").getString("points"));
    }

    /**
     * Adds each leg's distance, duration and any traffic duration to the route, then walks the
     * leg's steps. It closes a RouteSegment at every step listed in the leg's via_waypoint array
     * and puts the leftover steps into the destination segment. Example: five steps with via step
     * indices 1 and 3 yield segments of steps 0-1 and 2-3, and step 4 becomes the destination.
     */
    private void goOverAllObjects(JSONObject dataJson, Route route) throws JSONException {
        JSONObject bestRoute = dataJson.getJSONArray("routes").getJSONObject(0);
        JSONArray legs = bestRoute.getJSONArray("legs");
        List<LatLng> overviewPoints = PolyUtil.decode(bestRoute.getJSONObject("overview_polyline").getString("points"));

        List<LocationUnit> routePoints;

        for (int iLeg = 0, legCounter = legs.length(); iLeg < legCounter; iLeg += 1) {
            JSONObject legJson = legs.getJSONObject(iLeg);

            route.addDistance(legJson.getJSONObject("distance").getInt("value"));
            route.addDuration(legJson.getJSONObject("duration").getInt("value"));
            // Traffic duration is added only for legs whose JSON carries it, so the total stays 0
            // otherwise.
            if (legJson.has("duration_in_traffic")) {
                route.addDurationInTraffic(legJson.getJSONObject("duration_in_traffic").getInt("value"));
            }

            JSONArray steps = legJson.getJSONArray("steps");
            int stepsLength = steps.length();

            JSONArray viaWayPoints = legJson.getJSONArray("via_waypoint");
            // Used as a set of step indices: below, only whether a key is present is checked.
            SparseArray<RouteSegment> wayPointIndexes = new SparseArray<>(viaWayPoints.length());

            for (int iWaypoints = 0; iWaypoints < viaWayPoints.length(); iWaypoints += 1) {
                wayPointIndexes.put(viaWayPoints.getJSONObject(iWaypoints).getInt("step_index"), new RouteSegment(0, 0L, new ArrayList<RouteStep>()));
            }

            // Running totals for the current segment; the long values added below are narrowed to
            // int by the compound assignment.
            int tempDistanceAggregation = 0;
            int tempDurationAggregation = 0;

            List<RouteStep> tempSteps = new ArrayList<>();

            for (int iStep = 0; iStep < stepsLength; iStep += 1) {
                JSONObject step = steps.getJSONObject(iStep);
                JSONObject distance = step.getJSONObject("distance");
                JSONObject duration = step.getJSONObject("duration");
                JSONObject endLocation = step.getJSONObject("end_location");
                List<LatLng> polyline = PolyUtil.decode(step.getJSONObject("polyline").getString("points"));
                JSONObject startLocation = step.getJSONObject("start_location");
                String travelMode = step.getString("travel_mode");

                tempDistanceAggregation += distance.getLong("value");
                tempDurationAggregation += duration.getLong("value");

                // A new list per step, so each RouteStep keeps its own points.
                routePoints = new ArrayList<>();
                for (LatLng p : polyline) {
                    routePoints.add(new LocationUnit(p));
                }
                tempSteps.add(new RouteStep(duration.getLong("value"),
                        distance.getInt("value"),
                        routePoints));

                // a via waypoint ends the current segment at this step
                if (wayPointIndexes.get(iStep) != null) {
                    // The copy is needed because tempSteps is cleared next; passing it directly
                    // would empty the stored segment.
                    route.addWayPoint(new RouteSegment(tempDistanceAggregation, tempDurationAggregation, new ArrayList<>(tempSteps)));
                    tempSteps.clear();
                    tempDistanceAggregation = 0;
                    tempDurationAggregation = 0;
                }
            }
            // Runs once per leg, so after the loop the destination holds the last leg's trailing
            // steps. If the last step was a via point, this segment has no steps and zero totals.
            route.setDestination(new RouteSegment(tempDistanceAggregation, tempDurationAggregation, tempSteps));
        }
    }
}
