/*
 * Mutable holder for an optional string array, null by default.
 */
package com.soldenix.clickmobile.marsupials.Settings

class Properties {
    var type_so: Array<String>? = null
}
