/*
 * Callback that receives the set of filters selected after a change.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

interface OnFilterSelectionChanged {
    fun onFilterSelectionChanged(selectedFilters: Set<Filter>)
}
