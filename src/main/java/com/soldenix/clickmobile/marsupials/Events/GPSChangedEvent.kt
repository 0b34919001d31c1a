/*
 * Broadcasts whether GPS is enabled as one boolean extra; reading an intent without that extra, or
 * a null intent, gives false.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class GPSChangedEvent: IEvent {

	companion object {
		const val IS_GPS_ENABLED = "isGpsEnabled"
	}

	var isGpsEnabled = false

	override fun toIntent(): Intent {
		val intent = Intent(action)
		intent.putExtra(IS_GPS_ENABLED, isGpsEnabled)
		return intent
	}

	override fun fromIntent(intent: Intent?) {
		isGpsEnabled = intent?.getBooleanExtra(IS_GPS_ENABLED, false) ?: false
	}

	override fun getAction() = "gpsProviderChanged"
}
