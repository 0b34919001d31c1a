/*
 * Two unit systems, matching the metric and imperial request values.
 */
package com.soldenix.clickmobile.marsupials.direction;

public enum UnitSystem {
    METRIC,
    IMPERIAL
}
