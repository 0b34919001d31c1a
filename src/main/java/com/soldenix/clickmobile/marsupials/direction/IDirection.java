/*
 * Contract for route lookups by coordinates or text destination, optionally with a departure or
 * arrival time, or through an ordered point list; each result or error is delivered through the
 * callback.
 */
package com.soldenix.clickmobile.marsupials.direction;

import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;

public interface IDirection {

    void getRoute(LocationUnit origin, String destination, ICallback<Route> responseListener);

    void getRoute(LocationUnit origin, LocationUnit destination, ICallback<Route> responseListener);

    void getRouteByDepartureTime(LocationUnit origin, String destination, long departureTime, ICallback<Route> responseListener);

    void getRouteByDArrivalTime(LocationUnit origin, String destination, long arrivalTime, ICallback<Route> responseListener);

    void getRoute(ICallback<Route> responseListener, LocationUnit... multiPoints);

}
