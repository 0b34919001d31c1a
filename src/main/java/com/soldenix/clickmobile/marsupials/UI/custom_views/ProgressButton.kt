/*
 * Wraps a Button over a ProgressBar from one inflated layout and exposes setters for colours, text
 * and progress. Clicks go to a ProgressButtonListener once one is set. startTimer drives the bar
 * with an int animator that counts seconds and turns them into a percentage, then reports
 * onTimerFinished when the animation ends. stopTimer detaches the animator's listeners before
 * cancelling, so a stopped timer is not reported as finished.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.soldenix.clickmobile.marsupials.R
import java.util.concurrent.TimeUnit

class ProgressButton : FrameLayout {
    private val defaultColor = context.getColor(R.color.colorPrimary)
    private lateinit var button: Button
    private lateinit var progressBar: ProgressBar
    private var progressAnimation: ValueAnimator? = null

    /**
     * The setter reads button, so it must not run before a constructor has called addLayout.
     * Setting null removes the click listener. Inside the lambda, this is the ProgressButton, so
     * listeners receive the view itself.
     */
    var listener: ProgressButtonListener? = null
        set(value) {
            field = value
            if (value != null) {
                button.setOnClickListener { listener?.onClick(this) }
            } else {
                button.setOnClickListener(null)
            }
        }

    constructor(context: Context) : super(context) {
        addLayout()
        setButtonBackgroundColor(defaultColor)
        setButtonTextColor(Color.WHITE)
        setProgressValue(0)
        setButtonText(R.string.ok)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addLayout()
        // The styled attributes are read by index: 0 the background and 2 the text colour; the
        // finally block recycles the array even if a read throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.ProgressButton, 0, 0).apply {
            try {
                setButtonBackgroundColor(getColor(0, defaultColor))
                setButtonTextColor(getColor(2, context.getColor(android.R.color.white)))
                setButtonText(getResourceId(1, R.string.ok))
                setProgressValue(getInteger(3, 0))
            } finally {
                recycle()
            }
        }
    }

    /**
     * Inflates without attaching and then adds the root explicitly. button and progressBar are
     * assigned here and must exist before any setter that touches them is called.
     */
    private fun addLayout() {
        LayoutInflater.from(context).inflate(R.layout.progress_button, this, false).also {
            button = it.findViewById(R.id.button)
            progressBar = it.findViewById(R.id.progress)
            addView(it)
        }
    }

    /**
     * Null replaces the background with a transparent colour. Any other value tints the existing
     * background drawable instead of replacing it.
     */
    fun setButtonBackgroundColor(color: Int?) {
        if (color == null) button.setBackgroundColor(Color.TRANSPARENT)
        else button.background.setTint(color)
    }

    fun setButtonTextColor(color: Int) {
        button.setTextColor(color)
    }

    fun setButtonText(text: Int) {
        button.setText(text)
    }

    fun setButtonText(text: String) {
        button.text = text
    }

    fun setProgressValue(value: Int) {
        progressBar.progress = value
    }

    /**
     * Animates an int from startValue up to seconds after stopping any running timer. Example:
     * seconds 60 and startValue 15 run for 45 000 ms and move the bar from 25 to 100. If
     * startValue is not below seconds, the duration would be zero or negative, so the animator is
     * built but never started and onTimerFinished is not called.
     */
    fun startTimer(seconds: Int, startValue: Int) {
        stopTimer()
        setProgressValue(startValue)
        progressAnimation = ObjectAnimator.ofInt(startValue, seconds).apply {
            // Progress is shown as a percentage of the total seconds
            addUpdateListener {
                val animatedValue = it.animatedValue as Int
                setProgressValue((animatedValue.toFloat() / seconds * 100).toInt())
            }
            addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) { }

                override fun onAnimationEnd(animation: Animator?) {
                    listener?.onTimerFinished(this@ProgressButton)
                }

                override fun onAnimationCancel(animation: Animator?) { }

                override fun onAnimationStart(animation: Animator?) { }

            })
        }
        val milli = TimeUnit.SECONDS.toMillis((seconds - startValue).toLong())
        if (milli > 0) {
            progressAnimation?.duration = milli
            progressAnimation?.start()
        }
    }

    /**
     * Listeners are removed before cancel because cancelling an animator also delivers
     * onAnimationEnd, which would otherwise report the timer as finished. initProgress resets the
     * bar to 0.
     */
    fun stopTimer(initProgress: Boolean = false) {
        progressAnimation?.removeAllUpdateListeners()
        progressAnimation?.removeAllListeners()
        progressAnimation?.cancel()
        if (initProgress) setProgressValue(0)
    }

    companion object {
        const val TAG = "ProgressButton"
    }
}
