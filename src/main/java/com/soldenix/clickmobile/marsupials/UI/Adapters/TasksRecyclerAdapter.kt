/*
 * Binds one task row on top of the base collection adapter. After the base binding fills the
 * shared fields and the status text, it colours the status badge, either as a one-off animated
 * change between two colours or as a direct tint from the status settings. It then fills the time
 * range, duration, task type, distance and more-actions button from the DAOObject's properties,
 * each with a position-based content description for UI automation. The task type arrives later
 * through a callback; the other fields are set at once. New locations trigger rebinds through
 * setCurrentLocation, and clean drops the status settings, so setSettings must run again before
 * the next bind.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.fragment.app.FragmentManager
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.AppSettings
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Every constructor argument goes unchanged to the base adapter. Search mode defaults to off, and
 * the quick action sheet defaults to the plain QuickActionBottomSheet class.
 */
class TasksRecyclerAdapter(
    context: Context,
    fm: FragmentManager,
    objectName: String,
    listener: SingleCollectiomRecyclerAdapter.AdapterListener?,
    isSearchMode: Boolean = false,
    quickActionsClass: KClass<out QuickActionBottomSheet> = QuickActionBottomSheet::class
) : SingleCollectiomRecyclerAdapter(context, fm, objectName, listener, isSearchMode, quickActionsClass) {

    private val mDurationFormatter: SimpleDateFormat
    /**
     * Kept for TimeUtils.convertDAOObjectDateString, which needs a context to parse the start and
     * finish strings during binding.
     */
    val context: Context

    init {
        this.context = context
        // The formatter is fixed to 24-hour hours and minutes.
        mDurationFormatter = SimpleDateFormat.getInstance() as SimpleDateFormat
        mDurationFormatter.applyPattern("HH:mm")
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        pos: Int
    ) {
        // The base binding runs first and fills the shared row fields. Everything below only adds
        // the task-specific fields on top of it.
        super.onBindViewHolder(holder, pos)
        // The holder's current position is used for the item, the animation lookup and the
        // automation descriptions, rather than the pos argument.
        val adapterPosition = holder.adapterPosition
        // The !! throws if getItem returns null for this position. That throw comes before the try
        // block, so it is not logged here.
        val obj: DAOObject = getItem(adapterPosition)!!
        // Any failure while colouring the status badge is logged and does not stop the rest of the
        // row from binding.
        try {
            // An entry keyed by this position asks for a one-off transition of the badge from
            // fromColor to toColor instead of a plain tint.
            if (colorAnimationInfoList!!.containsKey(adapterPosition)) {
                val colorAnimationInfo = colorAnimationInfoList!![adapterPosition]
                val statusColorChangeAnimator: ValueAnimator = ValueAnimator()
                statusColorChangeAnimator.duration = 350
                statusColorChangeAnimator.setIntValues(colorAnimationInfo!!.fromColor,
                    colorAnimationInfo.toColor)
                // ArgbEvaluator blends alpha, red, green and blue separately. Interpolating the
                // packed ints directly would pass through unrelated colours.
                statusColorChangeAnimator.setEvaluator(ArgbEvaluator())
                statusColorChangeAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    // Each frame tints the badge and recomputes the text colour. The text
                    // therefore flips between black and white as soon as the blended background
                    // crosses the threshold in calcTextColor.
                    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                        val animatedValue: Int = valueAnimator.animatedValue as Int
                        holder.status?.background?.setTint(animatedValue)
                        holder.status?.setTextColor(calcTextColor(animatedValue))
                    }
                })
                statusColorChangeAnimator.startDelay = 0
                statusColorChangeAnimator.start()
                // The entry is removed once the animation starts, so the colour change plays only
                // once; later binds of this position use the plain status colour.
                colorAnimationInfoList!!.remove(adapterPosition)
            } else {
                // The colour is looked up from the status text already set on the holder, so it
                // depends on the base class binding that text first.
                val color: Int =
                    settingsTaskStatus!!.getColor(holder.status?.text?.toString())
                holder.status?.background?.setTint(color)
                holder.status?.setTextColor(calcTextColor(color))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogManager.getLogManager()
                .WriteLog(TAG, LogManager.LogLevel.error, e)
        }
        // Both values are cast as nullable strings. The row needs both, and if either is null the
        // hidden branch below runs.
        val assignStartTimeStr: String? =
            obj.GetPropertyValue(ASSIGNMENT_START) as String?
        val assignFinishTimeStr: String? =
            obj.GetPropertyValue(ASSIGNMENT_FINISH) as String?
        holder.taskStartFinish?.setContentDescription(
            automationSearchPrefix + "task_start_finish_time:" + adapterPosition
        )
        // The time range is shown only when both start and finish are present. Otherwise the view
        // stays INVISIBLE, keeping its space in the layout, unlike the other fields, which use
        // GONE.
        if (assignStartTimeStr != null && assignFinishTimeStr != null) {
            // Each string becomes a Long that timeFormatter then formats. DateFormat.format treats
            // a Number argument as milliseconds since the epoch.
            val startDate: Long =
                TimeUtils.convertDAOObjectDateString(context, assignStartTimeStr)
            val finishDate: Long =
                TimeUtils.convertDAOObjectDateString(context, assignFinishTimeStr)
            val startFinish = (timeFormatter.format(startDate)
                    + " - "
                    + timeFormatter.format(finishDate))
            holder.taskStartFinish?.setVisibility(View.VISIBLE)
            holder.taskStartFinish?.setText(startFinish)
        } else {
            holder.taskStartFinish?.setVisibility(View.INVISIBLE)
            holder.taskStartFinish?.setText("")
        }

        // Each content description joins automationSearchPrefix, a field label and the position.
        // The fifth row gets the prefix plus "task_duration:4", so automation can address one
        // field of one row.
        holder.taskDuration?.setContentDescription(
            automationSearchPrefix + "task_duration:" + adapterPosition
        )
        // The value is cast to a nullable Int. Null clears and hides the field, while zero is
        // still shown, as "00:00 Hr".
        val duration: Int? = obj.GetPropertyValue(DURATION) as Int?
        if (duration == null) {
            holder.taskDuration?.setText("")
            holder.taskDuration?.setVisibility(View.GONE)
        } else {
            holder.taskDuration?.setVisibility(View.VISIBLE)
            // Duration is in seconds and is shown as hours and minutes, with leftover seconds
            // dropped. For example, 5430 s gives 1 hour, and the remaining 1830 s gives 30
            // minutes, so the text is "01:30 Hr".
            val hours: Long = TimeUnit.SECONDS.toHours(duration.toLong())
            val minutes: Long = TimeUnit.SECONDS.toMinutes(
                (duration.toLong() -
                        TimeUnit.HOURS.toSeconds(hours))
            )
            // Hours are padded to at least two digits. A duration of 100 hours or more prints
            // three digits.
            val formattedHours = String.format("%02d", hours)
            val formattedMinutes = String.format("%02d", minutes)
            val durationString = "$formattedHours:$formattedMinutes Hr"
            holder.taskDuration?.setText(durationString)
        }
        holder.taskType?.setContentDescription(automationSearchPrefix + "task_type:" + adapterPosition)
        val taskTypeId: Int? = obj.GetPropertyValue(TASK_TYPE) as Int?
        if (taskTypeId == null || taskTypeId == -1) {
            holder.taskType?.setText("")
            holder.taskType?.setVisibility(View.GONE)
        } else {
            // The text is cleared before the asynchronous lookup so a recycled row does not show
            // the previous task's type while waiting. The callback hides the view if the value is
            // empty or the lookup fails.
            holder.taskType?.text = ""
            holder.taskType?.visibility = View.VISIBLE
            // getKeyValue resolves this object's TASK_TYPE key to display text and reports through
            // the callback below, which writes to the holder captured here.
            getKeyValue(TASK_TYPE, obj, object : ICallback<String> {
                override fun onSuccess(value: String?) {
                    // A null or empty result counts as no type, so the field is hidden just as it
                    // is for a missing key.
                    if (value != null && !value.isEmpty()) {
                        holder.taskType?.text = value
                    } else {
                        holder.taskType?.text = ""
                        holder.taskType?.visibility = View.GONE
                    }
                }

                override fun onError(e: Exception?) {
                    holder.taskType?.text = ""
                    holder.taskType?.visibility = View.GONE
                }
            })
        }

        holder.taskLocation?.setContentDescription(
            automationSearchPrefix + "task_location:" + adapterPosition
        )
        // Without a known current location, no distance can be computed, so the location field is
        // hidden for every row.
        if (currentKnownLocation == null) {
            holder.taskLocation?.text = ""
            holder.taskLocation?.visibility = View.GONE
        } else if (obj.GetJsonData().has(LATITUDE) && obj.GetJsonData().has(LONGITUDE)) {
            // For example, a stored latitude of 51523700 becomes 51.5237 degrees through the
            // division below.
            val latitude: Int? = obj.GetPropertyValue(LATITUDE) as Int?
            val longitude: Int? = obj.GetPropertyValue(LONGITUDE) as Int?
            if (latitude != null && longitude != null) {
                // Coordinates are stored as integer micro-degrees
                val distance: Double =
                    currentKnownLocation!!.calculateDistance(LocationUnit(latitude / 1000000.0, longitude / 1000000.0))
                // The distance from calculateDistance is formatted by the app-wide distanceUnit
                // setting, so the unit shown follows that setting rather than this adapter.
                holder.taskLocation?.text = (AppSettings.distanceUnit.format(distance))
                holder.taskLocation?.visibility = View.VISIBLE
            } else {
                holder.taskLocation?.text = ""
                holder.taskLocation?.visibility = View.GONE
            }
        } else {
            holder.taskLocation?.text = ""
            holder.taskLocation?.visibility = View.GONE
        }
        // The more-actions button is hidden when quick actions are forced off, but it still gets
        // the click listener and description below.
        if (forceQuickActionDisable) {
            holder.moreActions?.visibility = View.GONE
        } else {
            holder.moreActions?.visibility = View.VISIBLE
        }
        // The listener and description are set on every bind, even while the button is hidden. A
        // recycled holder therefore always carries the current subViewClickListener.
        holder.moreActions?.setOnClickListener(subViewClickListener)
        holder.moreActions?.contentDescription =
            automationSearchPrefix + "task_actions:" + adapterPosition
    }

    // Picks black or white text depending on the perceived brightness of the background
    private fun calcTextColor(bgColor: Int): Int {
        // Each channel is read as 0 to 255 and alpha is ignored, so a translucent colour is judged
        // only by its RGB values.
        val red: Int = Color.red(bgColor)
        val green: Int = Color.green(bgColor)
        val blue: Int = Color.blue(bgColor)
        // This is a weighted brightness from 0 to 255. Pure yellow (255, 255, 0) gives (76245 +
        // 149685) / 1000 = 225, which is above 180, so its text is black. Pure blue gives 29, so
        // its text is white.
        val brightness: Int = (red * 299 + green * 587 + blue * 114) / 1000
        return if (brightness > 180) Color.BLACK else Color.WHITE
    }

    /**
     * The plain status tint reads settingsTaskStatus with !!, so it must be non-null at bind time.
     * Otherwise the exception is caught and logged, and the badge keeps whatever tint it had
     * before.
     */
    override fun setSettings(
        recyclerViewSettings: Settings,
        settingsTaskStatus: SettingsTaskStatus?
    ) {
        super.setSettings(recyclerViewSettings, settingsTaskStatus)
        recyclerViewSettings.propertySortProperty
    }

    /**
     * Rebinding is what refreshes the distances, because onBindViewHolder reads
     * currentKnownLocation for every row it binds.
     */
    override fun setCurrentLocation(
        location: LocationUnit,
        firstItemVisible: Int,
        lastItemVisible: Int
    ) {
        super.setCurrentLocation(location, firstItemVisible, lastItemVisible)
        if (firstItemVisible > -1 && lastItemVisible > -1) {
            // The item count is inclusive of both ends. First 3 and last 7 refresh 5 rows, so only
            // visible rows recompute their distance.
            this.notifyItemRangeChanged(firstItemVisible, lastItemVisible - firstItemVisible + 1)
        } else {
            // A negative bound means the visible range is unknown, so every row is rebound.
            this.notifyDataSetChanged()
        }
    }

    override fun clean() {
        super.clean()
        // The status settings are dropped after the base cleanup. Status colouring needs
        // setSettings to be called again before the next bind.
        settingsTaskStatus = null
    }

    /**
     * The string constants are the property names read from each DAOObject during binding. TAG
     * labels this adapter's log entries.
     */
    companion object {
        private var TAG: String = "TasksAdapter"
        private var ASSIGNMENT_START: String = "AssignmentStart"
        private var ASSIGNMENT_FINISH: String = "AssignmentFinish"
        private var DURATION: String = "Duration"
        private var TASK_TYPE: String = "TaskType"
        private var LATITUDE: String = "Latitude"
        private var LONGITUDE: String = "Longitude"
        private const val TIME_PROPERTY_AUTO_NAME: String = "Start_time"
    }
}
