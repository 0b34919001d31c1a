package com.soldenix.clickmobile.marsupials.location;

import com.soldenix.clickmobile.marsupials.ICallback;

/**
 * Common contract for the interchangeable location providers. Several methods may be empty in an
 * implementation.
 */
public interface ILocationProvider {

    /**
     * Use this method if you need to get current location of the device, and want to be notified
     * automatically when it received or failed to receive (if user decline) as opposed to checking
     * for it manually.
     * @param locationChangeListener notifies about changes in location and status registeration.
     */
    void registerUpdates(ILocationChangeListener locationChangeListener);

    /**
     * This method is used to register your application to be updated when user's location change.
     * @param locationChangeListener notifies about changes in location and status registeration.
     * @param distance updates are received based on the distance between locations.
     */
    void registerDistanceUpdates(ILocationChangeListener locationChangeListener, int distance);

    /**
     * This method is used to register your application to be updated when user's location change.
     * @param locationChangeListener notifies about changes in location and status registeration.
     * @param interval set the desired interval for active location updates, in milliseconds.
     */
    void registerIntervalUpdates(ILocationChangeListener locationChangeListener, long interval);

    /**
     * This method is used to register your application to be updated when user's location change.
     * @param locationChangeListener notifies about changes in location and status registeration.
     * @param intervalMills in milliseconds the time gap between each location fetch request.
     *                          0 or less uses the provider's default interval.
     * @param distance its the distance the user must pass before calling the listener again.
     *                 0 equal to no limit
     */
    void registerUpdates(ILocationChangeListener locationChangeListener, long intervalMills, int distance);

    /**
     * This method used to retrieve the current location of the device.
     */
    void getLocation(final ILocationChangeListener listener);

    /**
     * This method used to remove location updates registered for the given listener
     * @param locationChangeListener location change listener
     */
    void unregisterUpdates(ILocationChangeListener locationChangeListener);

    /**
     * This method activate location provider
     * @param isActive active or inactive location provider
     * @param listener notifies about results.
     */
    void activate(boolean isActive, ICallback<Boolean> listener) throws GpsDisabledException;

    /**
     * Requests the last known location, or null if one is not available.
     * @return LocationUnit object, null if there is no any location.
     * @throws GpsDisabledException when gps setting is off, then last location can't be accessed,
     * it is the caller responsibility to call activate method to check if there is a need to
     * turn on gps.
     */
    LocationUnit getLastLocation() throws GpsDisabledException;
}
