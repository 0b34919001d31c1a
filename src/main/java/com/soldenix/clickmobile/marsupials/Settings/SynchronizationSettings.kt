/*
 * Holds the background-run flag and the location sync interval in seconds.
 */
package com.soldenix.clickmobile.marsupials.Settings

class SynchronizationSettings(val runInBg: Boolean, val syncLocationsInSecondsInterval: Long)
