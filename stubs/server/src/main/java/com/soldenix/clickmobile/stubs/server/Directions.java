/*
 * Stand-in for Google's Directions API (https://maps.googleapis.com/maps/api/directions/json), a
 * server that can't be had here: the app's fixed host name is mapped to 127.0.0.1 by start/hosts and
 * the stand-in's certificate is trusted through javax.net.ssl.trustStore (see README.md).
 *   GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=[via:]lat,lng|..]&key=..
 * answers a route through the given points in their order, as straight lines: one step from each
 * point to the next, distances computed from the coordinates (haversine), durations at 50 km/h,
 * encoded polylines (the overview's and each step's); a stopover waypoint ends a leg, a "via:" one is
 * listed in its leg's via_waypoint with the index of the step that ends there. A place given by
 * name, or no origin or destination, gives ZERO_RESULTS.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Directions {

    static final String PATH = "/maps/api/directions/json";
    private static final double SPEED = 50 / 3.6;

    private Directions() {
    }

    static boolean handle(Call c) throws IOException {
        if (!c.path.equals(PATH)) return false;
        List<double[]> points = new ArrayList<>();
        List<Boolean> via = new ArrayList<>();
        boolean known = add(points, via, c.query.get("origin"), false);
        String waypoints = c.query.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String w : waypoints.split("\\|")) {
                known &= add(points, via, w.startsWith("via:") ? w.substring(4) : w, w.startsWith("via:"));
            }
        }
        known &= add(points, via, c.query.get("destination"), false);
        // Google looks up places given by name; here anything but "lat,lng" gives ZERO_RESULTS.
        if (!known) {
            c.note("no route").json(200, Json.write(Json.map("status", "ZERO_RESULTS", "routes", List.of())));
            return true;
        }
        List<Object> legs = new ArrayList<>();
        List<Object> steps = new ArrayList<>();
        List<Object> vias = new ArrayList<>();
        long legDistance = 0, legDuration = 0, total = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] from = points.get(i - 1), to = points.get(i);
            long distance = Math.round(meters(from, to));
            long duration = Math.round(distance / SPEED);
            steps.add(Json.map("distance", value(distance), "duration", value(duration), "start_location", latLng(from),
                    "end_location", latLng(to), "polyline", Json.map("points", encode(List.of(from, to))), "travel_mode", "DRIVING"));
            legDistance += distance;
            legDuration += duration;
            if (via.get(i)) {
                vias.add(Json.map("location", latLng(to), "step_index", (long) steps.size() - 1, "step_interpolation", 1.0));
            } else {
                legs.add(Json.map("distance", value(legDistance), "duration", value(legDuration), "start_location",
                        ((Map<?, ?>) steps.get(0)).get("start_location"), "end_location", latLng(to), "steps", steps, "via_waypoint", vias));
                total += legDistance;
                steps = new ArrayList<>();
                vias = new ArrayList<>();
                legDistance = 0;
                legDuration = 0;
            }
        }
        Map<String, Object> route = Json.map("summary", "stand-in", "legs", legs, "overview_polyline", Json.map("points", encode(points)));
        c.note(points.size() + " points, " + legs.size() + " legs, " + total + " m")
                .json(200, Json.write(Json.map("status", "OK", "routes", List.of(route))));
        return true;
    }

    /** Adds a point given as "lat,lng"; false for anything else (a place by name, nothing). */
    private static boolean add(List<double[]> points, List<Boolean> via, String text, boolean isVia) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            points.add(new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
            via.add(isVia);
            return parts.length == 2;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, Object> value(long v) {
        // Google's text is readable, such as "5 mins"; here it is the bare number of meters or
        // seconds.
        return Json.map("value", v, "text", String.valueOf(v));
    }

    private static Map<String, Object> latLng(double[] p) {
        return Json.map("lat", p[0], "lng", p[1]);
    }

    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each coordinate's change in 1e-5 degrees, in 5-bit chunks. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
