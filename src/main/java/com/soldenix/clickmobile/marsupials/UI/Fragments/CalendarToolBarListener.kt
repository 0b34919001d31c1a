/*
 * Wraps another calendar toolbar listener and adds this fragment's own reactions before or after
 * forwarding each callback to it. When a date is picked, the wrapped listener is told first, then
 * the toolbar subtitle gets the localized medium date plus an id string for that date. The
 * animation-start callbacks expand or collapse the app bar when the fragment has a map; the
 * animation-end callbacks only forward.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.SupportToolBarExtensions
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarCalendarExtensionListener

internal class CalendarToolBarListener(
    private val fragment: BaseCollectionFragment,
    private val listener: ToolBarCalendarExtensionListener,
    private val supportToolBarExtensions: SupportToolBarExtensions
) : ToolBarCalendarExtensionListener {

    override fun onDateSet(requestedDate: Long) {
        listener.onDateSet(requestedDate)
        // The id is the literal prefix, a signed day offset, a "*" and the automation-formatted
        // date; a date that is today always gets offset 0.
        val selectedDateId = if (TimeUtils.isToday(requestedDate)) {
            "date_header:today:" + 0.toString() + "*" + fragment.automationFormatter.format(requestedDate)


        } else {
            val todayDate = TimeUtils.getCurrentTime()
            val dayDiff = TimeUtils.getDaysDiff(requestedDate, todayDate)
            "date_header:today:" + (if (requestedDate < todayDate) dayDiff * -1 else dayDiff).toString() + "*" + fragment.automationFormatter.format(requestedDate)

        }

        supportToolBarExtensions.setSubTitleText(TimeUtils.getLocalMediumDateFormat(fragment.context)!!.format(requestedDate), selectedDateId)
    }

    override fun onCollapseAnimationStart() {
        super.onCollapseAnimationStart()
        if (fragment.hasMap()) {
            // Keeps the map area expanded while the calendar collapses.
            fragment.mAppBar.setExpanded(true, true)

        }
        listener.onCollapseAnimationStart()
    }

    override fun onExpandAnimationStart() {
        super.onExpandAnimationStart()
        if (fragment.hasMap()) {
            val state = fragment.mapState
            if (state != null && state.isMapFullScreen) {
                val provider = fragment.mapProvider
                provider?.setFullScreen(false)

                // collapse the app bar only after the map has left full screen
                val h = fragment.mainHandler
                // Without a mainHandler nothing is posted, and the app bar is left as it is.
                h?.postDelayed({ fragment.mAppBar.setExpanded(false, true) }, 250)

            } else {
                fragment.mAppBar.setExpanded(false, true)

            }
        }
        listener.onExpandAnimationStart()
    }

    override fun onExpandAnimationEnd() {
        super.onExpandAnimationEnd()
        listener.onExpandAnimationEnd()
    }

    override fun onCollapseAnimationEnd() {
        super.onCollapseAnimationEnd()
        listener.onCollapseAnimationEnd()
    }
}
