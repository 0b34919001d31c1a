/*
 * Drives a filter bar whose items are filters or null dividers. The selected set keeps insertion
 * order and is read on every bind to style each row. A click first updates the set, then rebinds
 * all rows, then calls listener.onItemClicked, so the listener already sees the new selection.
 * Until setDefaultFilter is called, clicks only toggle filters.
 */
package com.soldenix.clickmobile.marsupials.UI.filters

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldenix.clickmobile.marsupials.R

/**
 * Adapter of the horizontal filter bar. A null entry in items is a divider. Several filters can be
 * selected at once; the default filter excludes the others and comes back when nothing else is
 * selected.
 */
class FiltersAdapter(val items: ArrayList<Filter?>, private val listener: AdapterListener) : RecyclerView.Adapter<FiltersAdapter.ViewHolder>() {

    private val selected = LinkedHashSet<Filter>()
    private var defaultFilter: Filter? = null

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The live selection set, so callers that change it change the selection.
     */
    fun getSelected(): MutableSet<Filter> = selected

    fun setDefaultFilter(filter: Filter) {
        defaultFilter = filter
        // An existing selection is kept; the default is added only when nothing is selected.
        if (selected.isEmpty()) selected.add(filter)
    }

    fun addDivider(position: Int) {
        items.add(position, null)
        notifyItemInserted(position)
    }

    /**
     * Returns null instead of -1 when no filter has the id. Dividers never match, since their id
     * is read as null.
     */
    fun indexOf(id: Int): Int? = items.indexOfFirst { it?.id == id }.takeIf { it >= 0 }

    fun indexOf(filter: Filter): Int? = indexOf(filter.id)

    override fun getItemViewType(position: Int): Int = if (items[position] == null) TYPE_DIVIDER else TYPE_FILTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = parent.resources.displayMetrics.density
        if (viewType == TYPE_DIVIDER) {
            val divider = View(parent.context)
            // A 1 by 24 dp gray bar with 4 dp side and 12 dp vertical margins. At density 2.0 that
            // is 2 by 48 px.
            divider.layoutParams = RecyclerView.LayoutParams((1 * density).toInt(), (24 * density).toInt()).apply {
                setMargins((4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt())
            }
            divider.setBackgroundColor(Color.LTGRAY)
            return ViewHolder(divider)
        }
        val textView = TextView(parent.context)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.setPadding((12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt())
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Divider rows have nothing to bind.
        val filter = items[position] ?: return
        val textView = holder.view as TextView
        textView.text = "${filter.name} (${filter.count})"
        textView.contentDescription = "filter:${filter.name}"
        textView.isSelected = selected.contains(filter)
        textView.setTextColor(if (textView.isSelected) textView.context.getColor(R.color.colorPrimary) else Color.GRAY)
        textView.setOnClickListener {
            // Tapping the default makes it the only selection. Any other tap toggles that filter,
            // removes the default, and adds the default back only if the set is then empty. For
            // example, from {Default}, tapping A gives {A}, and tapping A again gives {Default}.
            if (filter == defaultFilter) {
                selected.clear()
                selected.add(filter)
            } else {
                if (!selected.remove(filter)) selected.add(filter)
                defaultFilter?.let { default ->
                    selected.remove(default)
                    if (selected.isEmpty()) selected.add(default)
                }
            }
            // Every row is rebound, because one tap can change the state of several rows.
            notifyDataSetChanged()
            listener.onItemClicked(filter)
        }
    }

    override fun getItemCount(): Int = items.size

    companion object {
        private const val TYPE_FILTER = 0
        private const val TYPE_DIVIDER = 1
    }
}
