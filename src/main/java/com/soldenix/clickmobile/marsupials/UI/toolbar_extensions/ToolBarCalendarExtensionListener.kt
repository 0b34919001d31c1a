/*
 * Passes date choices from the calendar extensions to the toolbar's owner; only onDateSet must be
 * implemented, and the animation hooks default to doing nothing.
 */
package com.soldenix.clickmobile.marsupials.UI.toolbar_extensions

interface ToolBarCalendarExtensionListener {
    fun onDateSet(dateInMillis: Long)
    fun onExpandAnimationStart() {}
    fun onExpandAnimationEnd() {}
    fun onCollapseAnimationStart() {}
    fun onCollapseAnimationEnd() {}
}
