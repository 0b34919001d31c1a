/*
 * Holds the result of one directions lookup. It keeps the overview points given at construction,
 * running distance and duration totals added leg by leg, the segments that end at via waypoints in
 * order, and a final destination segment. The parser adds to the totals and segments, and callers
 * read them through the getters.
 */
package com.soldenix.clickmobile.marsupials.direction;

import com.soldenix.clickmobile.marsupials.location.LocationUnit;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private int distance; //total meters
    private int duration; //total seconds
    private int durationInTraffic; //total seconds

    private List<RouteSegment> routeSegments = new ArrayList<>();
    private List<LocationUnit> overviewUnits;

    public Route(List<LocationUnit> overviewUnits) {
        this.overviewUnits = overviewUnits;
    }

    /**
     * Adds to the running total rather than replacing it, so two legs of 1200 and 800 meters
     * report 2000.
     */
    public void addDistance(int distance) {
        this.distance += distance;
    }

    public void addDuration(int duration) {
        this.duration += duration;
    }

    public void addDurationInTraffic(int durationInTraffic) {
        this.durationInTraffic += durationInTraffic;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public int getDurationInTraffic() {
        return durationInTraffic;
    }

    public List<LocationUnit> getOverviewUnits() {
        return overviewUnits;
    }

    public void addWayPoint(RouteSegment routeSegment) {
        routeSegments.add(routeSegment);
    }

    public void removeWayPoint(RouteSegment routeSegment) {
        routeSegments.remove(routeSegment);
    }

    /**
     * Returns the internal list itself, so changes made through it change this route.
     */
    public List<RouteSegment> getRouteSegments() {
        return routeSegments;
    }

    public RouteSegment getDestination() {
        return destination;
    }

    public void setDestination(RouteSegment destination) {
        this.destination = destination;
    }

    private RouteSegment destination;

    /**
     * Converts seconds to minutes and meters to kilometers as floats, e.g. 930 s gives 15.5 min
     * and 2500 m gives 2.5 km. The traffic line appears only when its total is above 0.
     */
    @Override
    public String toString() {
        StringBuilder responseInfo = new StringBuilder();

        responseInfo.append("Duration: ")
                .append((float) duration / 60)
                .append(" min\n");

        if (durationInTraffic > 0) {
            responseInfo.append("Duration in traffic: ")
                    .append((float) durationInTraffic / 60)
                    .append(" min\n");
        }
        responseInfo.append("Distance: ")
                .append((float) distance / 1000)
                .append(" km\n");

        return responseInfo.toString();
    }
}
