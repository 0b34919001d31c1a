/*
 * A horizontal, snapping RecyclerView of days backed by DatesAdapter, used as the weekly picker.
 * setDaysLimit stores how many days back and ahead to offer, gets start and end limits from
 * TimeUtils, and builds a new adapter. setSelectedDate has no adapter to update until that has
 * happened. A chosen day comes back from the adapter through onDaySelected and goes on to a weakly
 * held listener.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import java.lang.ref.WeakReference

class WeeklyCalendar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(ctx, attrs, defStyleAttr), IDatesAdapterListener, IDatePicker {

    /**
     * Weak reference, so the calendar does not keep its listener alive. Once the listener is
     * collected, selections are dropped.
     */
    private var _listener: WeakReference<IWeeklyCalendarListener>? = null
    private var daysHistoryCount: Int = 100
    private var daysHorizonCount: Int = 100
    private var todayDate: Long = TimeUtils.currentTime
    private var selectedDate: Long = todayDate

    /**
     * Computed once at construction from the screen width, not the view's width, so seven cells
     * span the whole screen.
     */
    private var dayWidth = DeviceInfo().getScreenSize().width / DISPLAY_DAYS

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        doDefaults()
    }

    private fun doDefaults() {
        LinearSnapHelper().attachToRecyclerView(this)
    }

    fun setListener(listener: IWeeklyCalendarListener) {
        // Only one listener is held at a time, and the old reference is cleared before it is
        // replaced.
        _listener?.clear()
        _listener = WeakReference(listener)
    }

    fun setDaysLimit(daysHistoryCount: Int = 100, daysHorizonCount: Int = 100) {
        this.daysHistoryCount = daysHistoryCount
        this.daysHorizonCount = daysHorizonCount
        // Every call replaces the adapter and scrolls again, so the previous adapter and its
        // selection are discarded.
        createAdapter()
    }

    private fun createAdapter() {
        val limitBeginning: Int = TimeUtils.computeFirstDayOfWeekDiff(-daysHistoryCount)
        val limitEnd: Int = TimeUtils.computeLastDayOfWeekDiff(daysHorizonCount)

        val adapter = DatesAdapter(daysHistoryCount, daysHorizonCount, limitBeginning, limitEnd)
        adapter.setListener(this)
        adapter.setDayWidth(dayWidth)
        // Assigned before autoScroll, because autoScroll reads the adapter back through
        // getDatesAdapter.
        this.adapter = adapter

        autoScroll()
    }

    private fun autoScroll() {
        val datesAdapter = getDatesAdapter()

        if (datesAdapter != null) {
            // Day distance between the adapter's selected date and now. Its sign is flipped for
            // past dates before TimeUtils turns it into an offset, and that offset is subtracted
            // from selectedIndex to pick the scroll position.
            val diff = TimeUtils.getDaysDiff(datesAdapter.getSelectedDate(), TimeUtils.currentTime).toInt()
            val months = TimeUtils.computeFirstDayOfWeekDiff(if (datesAdapter.getSelectedDate() < TimeUtils.currentTime) diff * -1 else diff)
            scrollToPosition(datesAdapter.selectedIndex - months)
        }
    }

    override fun onDaySelected(date: Long) {
        _listener?.get()?.onWeeklyCalendarDaySelected(date)
    }

    private fun getDatesAdapter(): DatesAdapter? {
        // Succeeds for a DatesAdapter or null. Any other adapter type throws ClassCastException.
        return adapter as DatesAdapter?
    }

    override fun setSelectedDate(date: Long) {
        selectedDate = date
        val datesAdapter = getDatesAdapter()

        // Before setDaysLimit there is no adapter, so the date is only stored in selectedDate.
        if (datesAdapter != null) {
            datesAdapter.setSelectedDate(selectedDate)
            autoScroll()
        }
    }

    override fun getView(): View {
        return this
    }

    companion object {
        /**
         * Number of day cells sized to fit across the screen.
         */
        private const val DISPLAY_DAYS = 7
    }
}
