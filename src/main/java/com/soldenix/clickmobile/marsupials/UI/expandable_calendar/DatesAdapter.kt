/*
 * Feeds a RecyclerView one cell per day around a fixed today, laid out as disabled history,
 * enabled history, today, enabled horizon, disabled horizon. Each cell's date is computed from its
 * offset to todayIndex, so no list of dates is stored. Selection is kept as both selectedIndex and
 * selectedDate, and a tap or setSelectedDate moves the highlight by refreshing the old and new
 * cells. Taps on enabled cells are reported to a weakly held listener.
 */
package com.soldenix.clickmobile.marsupials.UI.expandable_calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class DatesAdapter(daysHistoryCount: Int = DAYS_LIMIT_DEFAULT,
                   daysHorizonCount: Int = DAYS_LIMIT_DEFAULT,
                   daysHistoryDisabled: Int = 0,
                   daysHorizonDisabled: Int = 0,
                   private val todayDate: Long = TimeUtils.getCurrentTime())
    : RecyclerView.Adapter<DatesAdapter.ViewHolder>() {

    private val count: Int
    private val historyDisabled: IntRange
    private val horizonDisabled: IntRange
    private val todayIndex: Int
    /**
     * Held weakly, so the listener must be referenced elsewhere or its callbacks silently stop.
     */
    private var listener: WeakReference<IDatesAdapterListener>? = null
    private var selectedDate: Long = 0
    private var dayWidth: Int = 0
    /**
     * Assigning this directly neither refreshes any cell nor updates selectedDate.
     */
    var selectedIndex: Int = 0

    private val calendar: Calendar

    init {
        // Example: 10 history, 2 disabled history, 5 horizon, 3 disabled horizon gives 10+2+1+5+3
        // = 21 cells, with today at index 12 and disabled history 0..1.
        count = daysHistoryCount + daysHistoryDisabled + 1 + daysHorizonCount + daysHorizonDisabled
        // A range of only -1 when nothing is disabled, so a missing adapter position still counts as disabled
        this.historyDisabled = if (daysHistoryDisabled == 0) IntRange(-1, -1) else 0 until daysHistoryDisabled
        // Starts right after the enabled horizon; in the example, 18 until 21 covers positions 18
        // to 20.
        this.horizonDisabled = if (daysHorizonDisabled == 0) IntRange(-1, -1) else daysHistoryCount + daysHistoryDisabled + 1 + daysHorizonCount until count
        selectedIndex = daysHistoryCount + daysHistoryDisabled
        this.todayIndex = selectedIndex
        selectedDate = this.todayDate
        // Cells wrap their content until setDayWidth is called, which triggers no rebind, so only
        // cells bound afterwards get the new width.
        this.dayWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        calendar = Calendar.getInstance()
    }


    fun setListener(listener: IDatesAdapterListener) {
        if (this.listener != null) {
            this.listener!!.clear()
        }
        this.listener = WeakReference(listener)
    }

    fun setDayWidth(dayWidth: Int) {
        this.dayWidth = dayWidth
    }

    fun setSelectedDate(date: Long) {
        this.selectedDate = date
        // The result is used as a count of days and its sign is set below from whether the date
        // lies before today; a date three days ago with todayIndex 100 selects cell 97.
        val diffIndex: Int = TimeUtils.getDaysDiff(todayDate, date).toInt()
        val resultDiff = when (selectedDate < todayDate) {
            true -> diffIndex * -1

            false -> diffIndex
        }
        setSelectedCell(todayIndex + resultDiff)
    }

    /**
     * Refreshes both positions so onBindViewHolder hides the old highlight and shows the new one;
     * selectedDate is left to the caller.
     */
    private fun setSelectedCell(position: Int) {
        val oldSelectedPosition = selectedIndex
        this.selectedIndex = position
        notifyItemChanged(oldSelectedPosition)
        notifyItemChanged(position)
    }

    fun getSelectedDate(): Long {
        return selectedDate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.weekly_calendar_day, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position 98 with todayIndex 100 gives todayDate minus two days, keeping today's time of
        // day.
        val diff = holder.adapterPosition - todayIndex
        calendar.timeInMillis = todayDate + diff * ONE_DAY
        val enabled = isEnabled(holder.adapterPosition)

        dayFormatter.applyPattern(DAY_NAME_PATTERN)
        holder.dayName.text = dayFormatter.format(calendar.time)
        dayFormatter.applyPattern(DAY_NUMBER_PATTERN)
        holder.dayNumber.text = dayFormatter.format(calendar.time)
        // Captured per binding, so the click listener reports the date this cell was bound with.
        val date: Long = calendar.timeInMillis
        if (enabled) {
            holder.itemView.setOnClickListener {
                // adapterPosition is read at click time rather than bind time.
                setSelectedCell(holder.adapterPosition)
                selectedDate = date
                listener?.get()?.onDaySelected(date)
            }
            holder.itemView.alpha = 1.0f
        } else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.alpha = 0.4f
        }
        // Content descriptions read like date:dd/MM/yy, with :selected appended on the highlighted
        // cell.
        dayFormatter.applyPattern(AUTOMATION_DATE_PATTERN)
        if (selectedIndex == holder.adapterPosition) {
            holder.selectedBg.visibility = View.VISIBLE
            holder.itemView.contentDescription = String.format(AUTOMATION_STRING_SELECTED, dayFormatter.format(calendar.time))
        } else {
            holder.selectedBg.visibility = View.GONE
            holder.itemView.contentDescription = String.format(AUTOMATION_STRING, dayFormatter.format(calendar.time))
        }
        holder.setWidth(dayWidth)
    }

    /**
     * With the earlier example, positions 0, 1 and 18 to 20 return false.
     */
    fun isEnabled(position: Int): Boolean {
        return !historyDisabled.contains(position) && !horizonDisabled.contains(position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Throws at creation if the inflated layout lacks any of these views.
         */
        val dayNumber: TextView = itemView.findViewById<TextView>(R.id.day_number)!!
        val dayName: TextView = itemView.findViewById<TextView>(R.id.day_name)!!
        val selectedBg: View = itemView.findViewById<View>(R.id.selected_bg)!!

        /**
         * Writes the existing layout params in place; inflating with the parent gives the view
         * params, so they are present here.
         */
        fun setWidth(width: Int) {
            itemView.layoutParams.width = width
        }


    }


    companion object {

        const val DAYS_LIMIT_DEFAULT = 100
        private val DAY_NUMBER_PATTERN = "d"
        private val DAY_NAME_PATTERN = "EEE"
        private val AUTOMATION_DATE_PATTERN = "dd/MM/yy"
        private val AUTOMATION_STRING = "date:%s"
        private val AUTOMATION_STRING_SELECTED = "date:%s:selected"
        /**
         * One formatter is shared by every adapter instance, so each use must first apply the
         * pattern it needs.
         */
        private val dayFormatter = SimpleDateFormat.getInstance() as SimpleDateFormat
        private val ONE_DAY = TimeUnit.DAYS.toMillis(1)
    }
}
