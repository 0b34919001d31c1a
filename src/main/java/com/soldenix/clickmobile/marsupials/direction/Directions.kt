/*
 * Shares one GoogleMapsDirectionApi as the IDirection, created when Directions is first accessed.
 */
package com.soldenix.clickmobile.marsupials.direction

object Directions {
    val api: IDirection = GoogleMapsDirectionApi()
}
