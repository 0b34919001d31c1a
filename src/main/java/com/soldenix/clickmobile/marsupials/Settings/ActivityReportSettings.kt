package com.soldenix.clickmobile.marsupials.Settings

/**
 * Log tag for this settings area.
 */
private const val TAG = "ActivityReportSettings"
