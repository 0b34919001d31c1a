/*
 * Placeholder for an empty list that shows an icon and a message picked by state. Assigning state
 * swaps both views: the three task states use one drawable and the other states use another.
 * toSearchMode and toListMode switch between the list and search variants. isTaskState decides
 * whether the view stays in the task family or the other one.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.soldenix.clickmobile.marsupials.R

class NoResultsView : RelativeLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr)

    /**
     * Inflated detached and added in init, so the layout's root becomes this view's only child.
     */
    private val inflated = LayoutInflater.from(context).inflate(R.layout.no_restuls_view,
            this, false)
    /**
     * Both casts throw if the layout lacks these ids or the views have other types.
     */
    private val icon = inflated.findViewById(R.id.icon) as AppCompatImageView
    private val text = inflated.findViewById(R.id.text) as TextView

    init {
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).addRule(
                RelativeLayout.CENTER_IN_PARENT)

        addView(inflated)

    }

    enum class State {
        TASK_TODAY, TASK, TASK_SEARCH, BV, BV_SEARCH, ACTIVITY_REPORT
    }

    /**
     * The initializer writes the backing field without running the setter, so the icon and text
     * keep the layout's own content until state is first assigned.
     */
    var state = State.BV
        set(value) {
            // The views are updated before the field is stored; the when covers every State, so
            // each assignment sets both views.
            when (value) {
                State.TASK_SEARCH -> {
                    text.setText(R.string.search_no_results)
                    icon.setImageResource(R.drawable.no_tasks_results)
                }
                State.TASK_TODAY -> {
                    text.setText(R.string.task_today_no_results)
                    icon.setImageResource(R.drawable.no_tasks_results)
                }
                State.TASK -> {
                    text.setText(R.string.task_no_results)
                    icon.setImageResource(R.drawable.no_tasks_results)
                }
                State.BV_SEARCH -> {
                    text.setText(R.string.search_no_results)
                    icon.setImageResource(R.drawable.no_results)
                }
                State.BV -> {
                    text.setText(R.string.bv_list_no_results)
                    icon.setImageResource(R.drawable.no_results)
                }
                State.ACTIVITY_REPORT -> {
                    text.setText(R.string.activity_report_no_results)
                    icon.setImageResource(R.drawable.no_results)
                }
            }
            field = value
        }

    /**
     * TASK_SEARCH counts as a task state, so after a task search toListMode returns to TASK rather
     * than TASK_TODAY.
     */
    val isTaskState: Boolean
        get() {
            return state == State.TASK || state == State.TASK_TODAY || state == State.TASK_SEARCH
        }

    /**
     * For example, TASK_TODAY becomes TASK_SEARCH, while ACTIVITY_REPORT, BV and BV_SEARCH all
     * become BV_SEARCH.
     */
    fun toSearchMode() {
        state = if (isTaskState)
            State.TASK_SEARCH
        else
            State.BV_SEARCH
    }

    /**
     * For example, TASK_SEARCH and TASK_TODAY become TASK, and ACTIVITY_REPORT becomes BV.
     */
    fun toListMode() {
        state = if (isTaskState)
            State.TASK
        else
            State.BV
    }


}
