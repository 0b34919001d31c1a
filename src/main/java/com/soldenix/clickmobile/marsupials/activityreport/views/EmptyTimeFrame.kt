/*
 * A FrameLayout showing a placeholder image and message for a time frame with no activities. Every
 * constructor inflates the same layout and binds the image and text views. show() compares the
 * current time with the frame's start and finish to pick a past, present or future look and then
 * makes the view visible. hide() removes it from layout.
 */
package com.soldenix.clickmobile.marsupials.activityreport.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.between

import java.util.Date

private const val TAG = "EmptyTimeFrame"

class EmptyTimeFrame : FrameLayout {
    val image: ImageView
    val text: TextView

    constructor(context: Context?) : super(context) {
        // The layout is inflated with attachToRoot false and then added explicitly; each
        // constructor repeats this because the image and text vals must be assigned in every
        // constructor.
        addView(LayoutInflater.from(context).inflate(R.layout.empty_time_frame, this, false))
        image = findViewById(R.id.image)
        text = findViewById(R.id.text)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        addView(LayoutInflater.from(context).inflate(R.layout.empty_time_frame, this, false))
        image = findViewById(R.id.image)
        text = findViewById(R.id.text)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int ) : super(context, attrs, defStyleAttr) {
        addView(LayoutInflater.from(context).inflate(R.layout.empty_time_frame, this, false))
        image = findViewById(R.id.image)
        text = findViewById(R.id.text)
    }

    /**
     * Both values are epoch milliseconds, since they go straight into Date(Long); a missing bound
     * falls back to the present look.
     */
    fun show(startDate: Long?, finishDate: Long?) {
        if ((startDate == null) || (finishDate == null)) {
            setState(State.PRESENT)
            // Made visible here, since the return skips the visibility change below.
            visibility = View.VISIBLE
            return
        }

        // Any exception while building or comparing the dates falls back to PRESENT instead of
        // leaving the view unset.
        try {
            val startTimeParsed = Date(startDate)
            val finishTimeParsed = Date(finishDate)
            val currentTime = Date(TimeUtils.getCurrentTime())

            // The branch order matters. With start 1000 and finish 2000, a current time of 1500 is
            // PRESENT and 500 is FUTURE. A time of 3000 fails the between check and the before
            // check, so it reaches the after check and becomes PAST.
            when {
                currentTime.between(startTimeParsed, finishTimeParsed) -> {
                    setState(State.PRESENT)
                }
                currentTime.before(startTimeParsed) -> {
                    setState(State.FUTURE)
                }
                currentTime.after(startTimeParsed) -> {
                    setState(State.PAST)
                }
            }
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "parse dates failed, set present state")
            setState(State.PRESENT)
        }

        // This is reached both after a normal state choice and after the catch, so the view is
        // shown in either case.
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE rather than INVISIBLE, so the view also stops taking up layout space.
        visibility = View.GONE
    }

    private fun setState(state: State) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "set view state: $state")

        // PAST and PRESENT set the same image and text; only FUTURE uses different resources.
        when (state) {
            State.PAST -> {
                setImageRes(R.drawable.ic_no_activities_image)
                setTextRes(R.string.no_activities_created_yet)
            }

            State.PRESENT -> {
                setImageRes(R.drawable.ic_no_activities_image)
                setTextRes(R.string.no_activities_created_yet)
            }

            State.FUTURE -> {
                setImageRes(R.drawable.ic_no_activities_future)
                setTextRes(R.string.we_cant_see_into_the_future_yet)
            }
        }
    }

    private fun setImageRes(resId: Int) {
        image.setImageResource(resId)
    }

    private fun setTextRes(resId: Int) {
        text.setText(resId)
    }

    private enum class State {
        PAST, PRESENT, FUTURE
    }
}
