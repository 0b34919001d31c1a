/*
 * Immutable settings for location-driven status changes; only radiusInMeters can be reassigned
 * after construction.
 */
package com.soldenix.clickmobile.marsupials.Settings

class LocationBasedStatusChangeSettings(val travelStatus: String, val onSiteStatus: String, val completedStatus: String, val timeBeforeChange: Int, val displayProperty: String = "CallID", val triggerDeltaMin: Int, val isActive: Boolean,var radiusInMeters:Int) {
}
