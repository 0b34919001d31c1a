/*
 * Callbacks an adapter uses to report filter clicks and look up item views.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

import android.view.View
import kotlin.ranges.IntRange

interface AdapterListener {
    fun onItemClicked(clickedFilter: Filter)
    fun getViewByPosition(position: Int): View?
    fun getVisibleRange(): IntRange
}
