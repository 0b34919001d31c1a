/*
 * Three route restriction kinds, matching the tolls, highways and ferries avoid values.
 */
package com.soldenix.clickmobile.marsupials.direction;

public enum Restriction {
    TOLLS,
    HIGHWAYS,
    FERRIES
}
