/*
 * Three travel modes, matching the driving, walking and bicycling request values.
 */
package com.soldenix.clickmobile.marsupials.direction;

public enum TravelMode {
    DRIVING,
    WALKING,
    BICYCLING
}
