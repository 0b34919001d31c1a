/*
 * A toolbar uses this contract to host a view that animates between getMinimumHeight and
 * getExpandableFixedHeight; the lifecycle and animation hooks default to no-ops.
 */
package com.soldenix.clickmobile.marsupials.UI.toolbar_extensions

import android.view.View

interface ToolBarExtension {
    fun getExpandableView(): View
    fun getExpandableFixedHeight(): Int
    fun getMinimumHeight(): Int
    fun startAsCollapsed(): Boolean = true
    fun onAttached() {}
    fun onDetached() {}
    fun onExpandAnimationStart() {}
    fun onExpandAnimationEnd() {}
    fun onCollapseAnimationStart() {}
    fun onCollapseAnimationEnd() {}
}
