package com.soldenix.clickmobile.marsupials.location

/**
 * Top-level log tag, shared by files in this package.
 */
const val TAG = "LocationTrackingService"
