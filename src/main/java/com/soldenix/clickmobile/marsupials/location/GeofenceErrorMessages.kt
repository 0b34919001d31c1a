package com.soldenix.clickmobile.marsupials.location

import android.content.Context

import com.soldenix.clickmobile.marsupials.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

object GeofenceErrorMessages {
    /**
     * Only ApiException has a status code; anything else gets the generic message.
     */
    fun getErrorString(context: Context, e: Exception): String {
        // If the exception is an ApiException
        if (e is ApiException) {
            // Get the error code
                return getErrorString(context, e.statusCode)
        } else {
            // Return a default error message
            return context.resources.getString(R.string.geofence_unknown_error)
        }
    }

    /**
     * Reads strings from context resources so the text follows the device locale; unmatched codes
     * map to the unknown-error string.
     */
    fun getErrorString(context: Context, errorCode: Int): String {
        // Get a handle to resources, to allow response to the client in the correct locale.
        val mResources = context.resources

        // Check the supplied error codes to see if there's a matching error.
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> mResources.getString(R.string.geofence_not_available)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES-> mResources.getString(R.string.geofence_too_many_geofences)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> mResources.getString(R.string.geofence_too_many_pending_intents)
            else -> mResources.getString(R.string.geofence_unknown_error)
        }
    }
}
