/*
 * Holds the app-wide location provider, GoogleFusedProviderClientApi's singleton instance.
 */
package com.soldenix.clickmobile.marsupials.location

object Locations {
    val api: ILocationProvider =
        GoogleFusedProviderClientApi.getInstance()

}
