/*
 * Shows activity records as list rows, each with a title, a time range, a duration and an icon.
 * Whether a row counts as attached to a timesheet depends on a key set that callers push in
 * through setAttachedActivitiesSet. Each bind reads that set and stores the row's item, position
 * and attachment flag in a ClickInfo on the view's tag. The click and long-click listeners read
 * that tag back, so they need no lookup of their own.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity

import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ActivitiesAdapter(
    context: Context,
    fm: FragmentManager,
    objectName: String,
    listener: SingleCollectiomRecyclerAdapter.AdapterListener?,
    isSearchMode: Boolean = false,
    quickActionsClass: KClass<*> = QuickActionBottomSheet::class
) : SingleCollectiomRecyclerAdapter(
    context,
    fm,
    objectName,
    listener,
    isSearchMode,
    quickActionsClass
) {

    /**
     * Always reports false, so the inherited logic never treats an activity as read-only.
     */
    override suspend fun isReadOnly(daoObject: DAOObject): Boolean = runBlocking { false }

    // Keys of the activities already attached to a timesheet
    private val attached = HashSet<Int>()

    /**
     * Every row, whatever its viewType, is inflated from the same layout and held in an
     * ActivityHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_report_list_item, parent, false)
        return ActivityHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // Binds nothing unless the holder is an ActivityHolder and recyclerViewSettings is set, so
        // a row can keep the content it had before.
        if (holder is ActivityHolder && recyclerViewSettings != null) {
            val addSpacer = holder.itemView.findViewById<View>(R.id.extra_space)
            if (addSpacer != null) {
                // Shows the extra space only on the last row: with itemCount 10, only pos 9 shows
                // it.
                addSpacer.visibility = if (pos == itemCount - 1) View.VISIBLE else View.GONE
            }

            val activityHolder = holder
            val adapterPosition = holder.adapterPosition

            // The item is looked up by holder.adapterPosition, while the spacer test uses pos.
            val item = getItem(adapterPosition)

            if (item != null) {
                val isActivityAttachedToTimeSheet = attached.contains(item.getKey())
                holder.itemView.setOnClickListener(clickListener)
                // The tag is a snapshot taken at bind time; the listeners below depend on it being
                // a ClickInfo.
                holder.itemView.tag =
                    ClickInfo(item, adapterPosition, holder.itemView, isActivityAttachedToTimeSheet)

                activityHolder.activityTitle?.let {
                    it.text = getItemTitle(item)
                }

                val activity = ReportActivity(item)
                val startTime = activity.getStartTime()
                val endTime = activity.getEndTime()

                // Chooses the label from whichever ends exist. For example, a start of 09:00 and
                // an end of 10:30 are 5,400,000 ms apart, which is 5400 seconds and the text
                // "09:00 - 10:30" (if timeFormatter prints hours and minutes). With only one end,
                // the label shows that single time and the duration is 0.
                val pair = when {
                    startTime != null && endTime != null -> {
                        val s = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), startTime)
                        val e = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), endTime)
                        val duration = TimeUnit.MILLISECONDS.toSeconds(e - s)
                        val text = timeFormatter.format(s) + " - " + timeFormatter.format(e)
                        Pair(text, duration)
                    }
                    startTime != null -> {
                        val s = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), startTime)
                        val text = timeFormatter.format(s)
                        Pair(text, 0L)
                    }
                    endTime != null -> {
                        val e = TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), endTime)
                        val text = timeFormatter.format(e)
                        Pair(text, 0L)
                    }
                    else -> {
                        Pair("", 0L)
                    }
                }

                val time = pair.first
                val duration = pair.second
                activityHolder.activitySecondary?.let {
                    it.text = time
                }
                activityHolder.activityDuration?.let {
                    // Any duration that is not above zero, including an end before the start,
                    // falls back to toHoursFormat(0L).
                    it.text = if (duration > 0) TimeUtils.secondsToHoursMinutesString(duration) else com.soldenix.clickmobile.marsupials.Device.TimeUtils.toHoursFormat(0L)
                }
                if (isActivityAttachedToTimeSheet) {
                    activityHolder.activityIcon?.let { it.setImageResource(R.drawable.ic_activity_gray) }
                    activityHolder.activityNotSubmitted?.visibility = View.GONE
                } else {
                    activityHolder.activityIcon?.let { it.setImageResource(R.drawable.ic_activity) }

                    // An unattached row shows the not-submitted label only when at least one key
                    // is attached. With attached = {5}, key 7 shows the label; with an empty set,
                    // no row shows it.
                    if (attached.isEmpty())
                        activityHolder.activityNotSubmitted?.visibility = View.GONE
                    else activityHolder.activityNotSubmitted?.visibility = View.VISIBLE
                }

                // Runs after the attachment branch, so during multi-selection the check icons
                // replace the gray or normal icon. The background is reset to white in the other
                // branches because holders are reused for other rows.
                if (isMultiSelectionActivated) {
                    if (isSelected(item.getKey())) {
                        activityHolder.activityIcon?.let { it.setImageResource(R.drawable.ic_activity_checked) }
                        activityHolder.container?.let {
                            it.setBackgroundResource(R.color.selected)
                        }
                    } else {
                        activityHolder.activityIcon?.let { it.setImageResource(R.drawable.ic_activity_check) }
                        activityHolder.container?.let {
                            it.setBackgroundResource(android.R.color.white)
                        }
                    }
                } else {
                    activityHolder.container?.let {
                        it.setBackgroundResource(android.R.color.white)
                    }
                }


                // Rows attached to a timesheet never get a long-click listener, so they cannot
                // start a multi-selection. The listener is cleared explicitly so a reused holder
                // does not keep the previous row's listener.
                if (isMultiSelectionEnabled && !isActivityAttachedToTimeSheet) {
                    holder.itemView.setOnLongClickListener(longClickListener)
                } else {
                    holder.itemView.setOnLongClickListener(null)
                }
            }
        }
    }

    private val clickListener: View.OnClickListener =
        View.OnClickListener { v ->
            if (v.tag is ClickInfo) {
                val info: ClickInfo = v.tag as ClickInfo
                // Every branch calls the same onItemClicked with the tag's snapshot, so the
                // attachment flag does not change where a short click goes.
                if (isMultiSelectionActivated) {
                    if (!info.isAttachedToTimeSheet) {
                        this.onItemClicked(info.daoObject, info.adapterPosition, info.clickedView)
                    } else {
                        this@ActivitiesAdapter.onItemClicked(info.daoObject, info.adapterPosition, info.clickedView)
                    }
                } else {
                    this.onItemClicked(info.daoObject, info.adapterPosition, info.clickedView)
                }
            }
        }

    private val longClickListener: View.OnLongClickListener =
        View.OnLongClickListener { v: View ->
            var result = false
            if (v.tag is ClickInfo) {
                val info: ClickInfo = v.tag as ClickInfo
                // Starts the selection with the long-pressed item. The full refresh then redraws
                // the check icons on every row, and returning true marks the long press as
                // handled.
                startMultiSelection(info.daoObject.getKey(), info.adapterPosition)
                notifyDataSetChanged()
                result = true
            }
            result
        }

    private data class ClickInfo(
        val daoObject: DAOObject,
        val adapterPosition: Int,
        val clickedView: View,
        val isAttachedToTimeSheet: Boolean
    )

    /**
     * Replaces the attached-key set on Main, where binds read it, then redraws.
     */
    fun setAttachedActivitiesSet(attached: HashSet<Int>) {
        GlobalScope.launch(Dispatchers.Main) {
            // Clearing before addAll replaces the contents instead of merging. The keys are
            // copied, so later edits to the caller's set do not reach the adapter.
            this@ActivitiesAdapter.attached.clear()
            this@ActivitiesAdapter.attached.addAll(attached)
            notifyDataSetChanged()
        }
    }

    /**
     * Each view may be null if the layout lacks that id, which is why every use in
     * onBindViewHolder goes through ?.let or ?.
     */
    class ActivityHolder(val view: View) : SingleCollectiomRecyclerAdapter.ViewHolder(view) {
        val container: View? = view.findViewById<View>(R.id.container)
        val activityTitle: TextView? = view.findViewById<TextView>(R.id.title)
        val activitySecondary: TextView? = view.findViewById<TextView>(R.id.secondary)
        val activityDuration: TextView? = view.findViewById<TextView>(R.id.duration)
        val activityNotSubmitted: TextView? = view.findViewById<TextView>(R.id.not_submitted)
        val activityIcon: ImageView? = view.findViewById<ImageView>(R.id.icon)
    }
}

private const val NORMAL = android.R.color.white
private const val SELECTED = 2131099887
