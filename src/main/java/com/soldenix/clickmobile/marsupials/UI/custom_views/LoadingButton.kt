/*
 * Wraps an inflated button, progress bar and label into one control that swaps between an idle
 * state and a loading state. The progress bar's activated flag is the only record of that state.
 * startLoading and stopLoading flip it, refresh the label from the stored default or loading text,
 * show or hide the spinner and enable or disable the control, animating the changes with a
 * transition. Clicks and the enabled state go to the inner views, and the layout editor previews
 * the loading state.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes

import com.soldenix.clickmobile.marsupials.R

class LoadingButton : FrameLayout {
    private val button: View
    private val progressBar: ProgressBar
    private val textView: TextView

    constructor(context: Context?) : super(context) {
        // Attaching to this frame lets findViewById below find the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.loading_button_structure, this, true)
        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)
        textView = findViewById(R.id.text)

        // defaultText and loadingText, though declared further down, are initialized before this
        // body, so the updateText call inside start/stopLoading sees them.
        progressBar.isActivated = false
        if (isInEditMode) {
            startLoading()
        } else {
            stopLoading()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_button_structure, this, true)
        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)
        textView = findViewById(R.id.text)

        progressBar.isActivated = false
        if (isInEditMode) {
            startLoading()
        } else {
            stopLoading()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_button_structure, this, true)
        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progress_bar)
        textView = findViewById(R.id.text)

        progressBar.isActivated = false
        if (isInEditMode) {
            startLoading()
        } else {
            stopLoading()
        }
    }

    fun setButtonBorderless() {
        button.background = context.getDrawable(R.drawable.ripple_transparent)
        textView.setTextColor(context.getColorStateList(R.color.button_selector))
        val progressBarDrawable = progressBar.indeterminateDrawable
        // Tint is applied only when the progress bar has an indeterminate drawable.
        progressBarDrawable?.setTint(context.getColor(R.color.colorPrimary))
    }

    override fun setEnabled(enabled: Boolean) {
        // Forwarded because clicks are handled by the inner button and the label has its own
        // enabled colours; start/stopLoading call this.
        super.setEnabled(enabled)
        button.isEnabled = enabled
        textView.isEnabled = enabled
    }

    fun setText(@StringRes defaultText: Int, @StringRes loadingText: Int) {
        setText(resources.getString(defaultText), resources.getString(loadingText))
    }

    /**
     * Both texts start as R.string.ok until setText replaces them.
     */
    private var defaultText: String = resources.getString(R.string.ok)
    private var loadingText: String = resources.getString(R.string.ok)

    fun setText(defaultText: String, loadingText: String) {
        this.defaultText = defaultText
        this.loadingText = loadingText
        // Refreshes at once, so calling this during loading shows the new loading text
        // immediately.
        updateText()
    }

    private fun updateText() {
        textView.text = if (isLoading()) loadingText else defaultText
    }

    fun isLoading() = progressBar.isActivated

    fun startLoading() {
        // Called before the changes so the text and visibility updates in this frame are animated.
        TransitionManager.beginDelayedTransition(this)
        progressBar.isActivated = true
        updateText()
        progressBar.visibility = VISIBLE
        // Disabling the inner button blocks clicks while loading.
        setEnabled(false)
    }

    fun stopLoading() {
        TransitionManager.beginDelayedTransition(this)
        progressBar.isActivated = false
        updateText()
        progressBar.visibility = GONE
        setEnabled(true)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // Forwarded so the listener fires on taps of the inner button; the frame itself gets no
        // listener.
        button.setOnClickListener(l)
    }
}
