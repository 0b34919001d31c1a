/*
 * Holds NA mappings: naItem for one entry, naItems for several.
 */
package com.soldenix.clickmobile.marsupials.Settings

class ActivityReportNA {
    var naItems: ArrayList<NAItem>? = null
    var naItem: NAItem? = null
}
