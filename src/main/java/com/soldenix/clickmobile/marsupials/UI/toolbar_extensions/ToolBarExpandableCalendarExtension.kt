/*
 * Wraps an ExpandableCalendarView as a toolbar extension that starts collapsed in weekly mode and
 * grows to the expanded dimension height. The hosting toolbar drives it through the
 * ToolBarExtension animation hooks, and each hook is passed on to the optional listener. Expand
 * start fades the background TransitionDrawable forward and collapse start reverses it. The
 * calendar switches to monthly only after expansion ends and back to weekly only after collapse
 * ends. Dates set through date and dates picked by the user both reach the listener's onDateSet.
 */
package com.soldenix.clickmobile.marsupials.UI.toolbar_extensions

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.expandable_calendar.CalendarMode
import com.soldenix.clickmobile.marsupials.UI.expandable_calendar.ExpandableCalendarView
import com.soldenix.clickmobile.marsupials.UI.expandable_calendar.IExpandableCalendarViewListener
import com.soldenix.clickmobile.marsupials.analytics.Analytics

class ToolBarExpandableCalendarExtension(ctx: Context, private val listener : ToolBarCalendarExtensionListener?) : ToolBarExtension {
    private val expandableCalendarView : ExpandableCalendarView
    var date : Long
        get() = expandableCalendarView.date
        set(value) {
            // The view is updated before the listener is called, so a listener that reads date
            // inside onDateSet sees the new value.
            expandableCalendarView.date = value
            listener?.onDateSet(value)
        }
    fun setMinMax(min : Long, max : Long) {
        expandableCalendarView.setMinMax(min, max)
    }
    val isToday : Boolean
        get() = TimeUtils.isToday(date)

    private val calendarTransitionDrawable : TransitionDrawable
    private val expandedHeight : Int
    private val collapsedHeight : Int

    override fun getExpandableFixedHeight(): Int {
        return expandedHeight
    }

    override fun getMinimumHeight(): Int {
        return collapsedHeight
    }

    override fun getExpandableView(): View {
        return expandableCalendarView
    }

    override fun onAttached() {
        super.onAttached()
        // Attaching resets the calendar to weekly so it matches the collapsed height the extension
        // starts at.
        expandableCalendarView.setMode(CalendarMode.WEEKLY)
    }

    override fun onDetached() {
        super.onDetached()
    }

    override fun startAsCollapsed(): Boolean {
        return true
    }

    override fun onCollapseAnimationStart() {
        super.onCollapseAnimationStart()
        listener?.onCollapseAnimationStart()
        // reverseTransition runs from the current layer back to the first over 400 ms, undoing the
        // startTransition in onExpandAnimationStart.
        calendarTransitionDrawable.reverseTransition(BG_TRANSITION_DURATION)
    }

    override fun onCollapseAnimationEnd() {
        super.onCollapseAnimationEnd()
        listener?.onCollapseAnimationEnd()
        expandableCalendarView.setMode(CalendarMode.WEEKLY)
    }

    override fun onExpandAnimationEnd() {
        super.onExpandAnimationEnd()
        listener?.onExpandAnimationEnd()
        // The monthly layout is set only after the height has finished growing, so the weekly
        // strip stays shown while the calendar expands.
        expandableCalendarView.setMode(CalendarMode.MONTHLY)
    }

    override fun onExpandAnimationStart() {
        super.onExpandAnimationStart()
        listener?.onExpandAnimationStart()
        calendarTransitionDrawable.startTransition(BG_TRANSITION_DURATION)
    }

    companion object {
        private const val BG_TRANSITION_DURATION = 400
    }

    init {
        expandableCalendarView = ExpandableCalendarView(ctx)
        expandableCalendarView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        expandableCalendarView.setBackgroundResource(R.drawable.calendar_ext_bg_transition)
        // The cast holds only if the resource inflates to a TransitionDrawable; otherwise
        // construction throws ClassCastException.
        calendarTransitionDrawable = expandableCalendarView.background as TransitionDrawable
        // getDimension returns pixels as a float and toInt truncates, so 120.75 px becomes 120.
        expandedHeight = ctx.resources.getDimension(R.dimen.toolbar_calendar_expanded_height).toInt()
        collapsedHeight = ctx.resources.getDimension(R.dimen.toolbar_calendar_collapsed_height).toInt()

        expandableCalendarView.setListener(object : IExpandableCalendarViewListener {
            override fun onDateSelected(date: Long) {
                listener?.onDateSet(date)
                // The analytics event is sent only for picks made in the view, not for values
                // assigned through date.
                Analytics.send("Change Display Date", "", Bundle())
            }
        })

        // Sets the same background again; View.setBackgroundResource returns at once for the
        // resource the view already has, so it keeps the drawable held in calendarTransitionDrawable.
        expandableCalendarView.setBackgroundResource(R.drawable.calendar_ext_bg_transition)
    }
}
