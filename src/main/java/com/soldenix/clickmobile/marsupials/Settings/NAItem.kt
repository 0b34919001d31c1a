/*
 * Mutable pair of nullable type names, both null until assigned.
 */
package com.soldenix.clickmobile.marsupials.Settings

class NAItem {
    var fromNaType: String? = null
    var toNaType: String? = null
}
