/*
 * Fluent interface for filling, selecting, counting and showing a filter list; the setters return
 * an IFilterController so calls can be chained.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

interface IFilterController {
    fun setFilters(filters: ArrayList<Filter>): IFilterController
    fun setSelected(filters: Set<Filter>): IFilterController
    fun setOnFilterSelectionChangedListener(listener: OnFilterSelectionChanged): IFilterController
    fun setDefaultFilter(filter: Filter): IFilterController
    fun getSelected(): Set<Filter>
    fun addDivider(position: Int): IFilterController
    fun updateFilterCount(map: HashMap<Int, Int>): IFilterController
    fun show()
    fun hide()
}
