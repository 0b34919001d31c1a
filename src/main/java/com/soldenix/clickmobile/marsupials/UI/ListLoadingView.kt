/*
 * Full-screen white overlay that shows an inflated loading layout while content is loading. show
 * fades the overlay in and then pulses the inner view's alpha without end. hide stops both
 * animations, runs a 200 ms alpha animation and then sets the overlay to GONE. The fade-in's
 * listener records whether it was cancelled, so a hide that arrives mid-fade keeps the pulse from
 * starting afterwards.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.soldenix.clickmobile.marsupials.R

class ListLoadingView: LinearLayout {

    constructor(ctx: Context): super(ctx)

    constructor(ctx: Context, attrs: AttributeSet): super(ctx, attrs)

    /**
     * Inflated with attachToRoot false, so the addView in init is the only place it joins this
     * layout.
     */
    private val loadingView = LayoutInflater.from(context).inflate(R.layout.list_loading_view, this, false)
    /**
     * The animation has only an end value, so it starts from the inner view's current alpha; with
     * the REVERSE and INFINITE settings from init it swings 1 → 0.5 → 1 until cancelled.
     */
    private val loadingAnim = ObjectAnimator.ofFloat(loadingView, ALPHA, .5f).setDuration(LOADING_DURATION)
    /**
     * Kept so animateExit can cancel a fade-in that is still running.
     */
    private var enterAnim: Animator? = null

    companion object {
        private const val ENTER_DURATION = 300L
        private const val EXIT_DURATION = 200L
        private const val LOADING_DURATION = 500L
    }

    init {
        // Defaults to filling the parent; params that a parent assigns later replace these.
        if (layoutParams == null) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(loadingView)
        setBackgroundResource(android.R.color.white)
        loadingAnim.repeatMode = ObjectAnimator.REVERSE
        loadingAnim.repeatCount = ObjectAnimator.INFINITE
    }


    private fun animateEnter() {
        val enter = ObjectAnimator.ofFloat(this, ALPHA, 1f).setDuration(ENTER_DURATION)
        enter.addListener(object: Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationRepeat(animation: Animator?) {
            }

            // An Animator also calls onAnimationEnd after onAnimationCancel, so the flag is what
            // tells a finished fade-in from an interrupted one.
            override fun onAnimationEnd(animation: Animator?) {
                animation?.removeAllListeners()
                if (!cancelled) animateLoading()
            }

            override fun onAnimationCancel(animation: Animator?) {
                cancelled = true
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        visibility = View.VISIBLE
        // Resetting to transparent makes every show fade in from zero, even if the overlay was
        // already visible.
        alpha = 0f
        enterAnim = enter
        enter.start()
    }

    private fun animateExit() {
        // Cancelling the fade-in sets its cancelled flag, so its end callback will not restart the
        // pulse just stopped here.
        loadingAnim.cancel()
        enterAnim?.cancel()
        val exit = ObjectAnimator.ofFloat(this, ALPHA, 1f).setDuration(EXIT_DURATION)
        exit.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                animation?.removeAllListeners()
                // Once GONE, further hide calls are ignored until show makes the overlay visible
                // again.
                visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        exit.start()
    }

    private fun animateLoading() {
        loadingAnim.start()
    }

    fun show() {
        animateEnter()
    }

    fun hide() {
        // hide does nothing unless the overlay is currently visible.
        if (visibility == View.VISIBLE) {
            animateExit()
        }
    }
}
