/*
 * Shows filters in a horizontal scrolling list and exposes them through a chainable controller
 * API. The adapter is created empty in init and holds the items and the selected set. The view
 * replaces its contents, edits its selection and counts, then notifies it and scrolls to the first
 * selected item. Clicks come back from the adapter through AdapterListener and are passed to the
 * registered listener as a copy of the selection. The layout manager must stay a
 * LinearLayoutManager and the adapter a FiltersAdapter, since both are cast.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import kotlin.ranges.IntRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HorizontalFiltersView : RecyclerView, IFilterController, AdapterListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = FiltersAdapter(arrayListOf(), this)
        setBackgroundColor(Color.WHITE)
    }

    override fun show() {
        visibility = View.VISIBLE
    }

    override fun hide() {
        visibility = View.GONE
    }

    private var listener: OnFilterSelectionChanged? = null

    /**
     * Casts the current adapter on each access, so setting an adapter of another type makes every
     * method that uses this throw ClassCastException.
     */
    private val filtersAdapter: FiltersAdapter
        get() {
            return adapter as FiltersAdapter
        }

    override fun onItemClicked(clickedFilter: Filter) {
        listener?.onFilterSelectionChanged(filtersAdapter.getSelected().toSet())
    }

    override fun getViewByPosition(position: Int): View? {
        return layoutManager?.findViewByPosition(position)
    }

    /**
     * Returns 0..0 when there is no layout manager; otherwise it spans the first to the last
     * visible positions.
     */
    override fun getVisibleRange(): IntRange {
        return if (layoutManager != null) {
            val first: Int = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val last: Int = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            IntRange(first, last)
        } else IntRange(0, 0)
    }

    override fun setFilters(filters: ArrayList<Filter>): IFilterController {
        filtersAdapter.items.clear()
        filtersAdapter.items.addAll(filters)
        adapter?.notifyDataSetChanged()
        scrollToSelectedFilter()
        return this
    }

    /**
     * Replaces the whole selection, redraws, notifies the listener and scrolls; an empty set
     * clears the selection and scrolls to position 0.
     */
    override fun setSelected(filters: Set<Filter>): IFilterController {
        val filtersAdapter = filtersAdapter
        val selected = filtersAdapter.getSelected()
        selected.clear()
        selected.addAll(filters)
        filtersAdapter.notifyDataSetChanged()

        listener?.onFilterSelectionChanged(filtersAdapter.getSelected())
        scrollToSelectedFilter()
        return this
    }

    override fun getSelected(): Set<Filter> {
        return filtersAdapter.getSelected().toSet()
    }

    override fun addDivider(position: Int): IFilterController {
        filtersAdapter.addDivider(position)
        return this
    }

    override fun setOnFilterSelectionChangedListener(listener: OnFilterSelectionChanged): IFilterController {
        this.listener = listener
        return this
    }

    override fun setDefaultFilter(filter: Filter): IFilterController {
        filtersAdapter.setDefaultFilter(filter)
        filtersAdapter.notifyDataSetChanged()
        return this
    }

    override fun updateFilterCount(map: HashMap<Int, Int>): IFilterController {

        // Runs later on the main thread, so counts are not yet updated when this returns; keys
        // with no index, or with no item at that index, are skipped.
        GlobalScope.launch(Dispatchers.Main) {
            for ((key, value) in map) {
                val index = filtersAdapter.indexOf(key) ?: continue
                val filter = filtersAdapter.items[index] ?: continue
                filter.count = value
            }

            filtersAdapter.notifyDataSetChanged()
        }

        return this
    }

    /**
     * Scrolls to the lowest adapter index among the selected filters; for example, selections at
     * indexes 5 and 2 scroll to 2, and if none are found it scrolls to 0.
     */
    private fun scrollToSelectedFilter() {
        val selected = getSelected()
        val indexes = arrayListOf<Int>()
        for (filter in selected) {
            val index = filtersAdapter.indexOf(filter) ?: continue
            indexes.add(index)
        }

        val positon = if (indexes.isEmpty()) 0 else Collections.min(indexes)
        layoutManager?.scrollToPosition(positon)
    }
}
