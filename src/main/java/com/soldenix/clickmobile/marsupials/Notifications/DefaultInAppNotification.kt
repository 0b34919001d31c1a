/*
 * Builds a notification card with a title, an optional message, an icon and up to two buttons.
 * Each setter stores its value in a field and also pushes it into the button view if one exists,
 * so setters may run before or after the view is built. createExpandedView inflates the layout and
 * replays the stored settings through those same setters. The collapsed view is built the same
 * way. onDetached drops the stored listeners and stops the positive button's timer.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButton
import com.soldenix.clickmobile.marsupials.UI.custom_views.ProgressButtonListener

class DefaultInAppNotification(private val title: String, private val textMsg: String) : InAppNotification() {
    private var view: View? = null
    /**
     * ICON_NONE makes createExpandedView fall back to the app icon.
     */
    private var iconRes = ICON_NONE

    companion object {
        const val ICON_NONE = 0
        const val TIMER_INFINITE: Long = 0
    }

    private var positiveButton: ProgressButton? = null
    private var positiveButtonText: String? = null
    private var positiveButtonTextColor: Int = Color.WHITE
    private var positiveButtonBgColor: Int = ClickMobileApplication.getAppContext().getColor(R.color.in_app_button_text_color)
    private var positiveButtonListener: ProgressButtonListener? = null
    /**
     * Both timer values are seconds. A limit equal to TIMER_INFINITE (0) means no timer is
     * started.
     */
    private var positiveTimeLimitStartSeconds: Long = 0
    private var positiveTimeLimit: Long = 0

    private var neutralButton: Button? = null
    private var neutralButtonText: Int? = null
    private var neutralButtonListener: View.OnClickListener? = null

    fun setIcon(@DrawableRes icon: Int) {
        iconRes = icon
    }

    /**
     * Before the view exists the button is null, so only the fields change; afterwards the button
     * updates at once. The timer values are only stored here and are started in
     * createExpandedView.
     */
    fun setPositiveButton(text: String, timerStart: Long = TIMER_INFINITE, timeLimitSeconds: Long = TIMER_INFINITE, listener: ProgressButtonListener?) {
        positiveButtonText = text

        positiveButton?.setButtonText(text)
        positiveButton?.visibility = View.VISIBLE
        positiveButtonListener = listener
        positiveButton?.listener = listener
        positiveTimeLimit = timeLimitSeconds
        positiveTimeLimitStartSeconds = timerStart
    }

    fun setPositiveButton(@StringRes text: Int, timerStart: Long = TIMER_INFINITE, timeLimitSeconds: Long = TIMER_INFINITE, listener: ProgressButtonListener?) {
        val c = ClickMobileApplication.getAppContext()
        setPositiveButton(c.getString(text), timerStart, timeLimitSeconds, listener)
    }

    /**
     * The defaults are the current colours, so a call with no arguments just reapplies the stored
     * colours to a newly built button.
     */
    fun setPositiveButtonColors(@ColorInt textColor: Int = positiveButtonTextColor,
                                @ColorInt bgColor: Int = positiveButtonBgColor) {
        positiveButtonTextColor = textColor
        positiveButtonBgColor = bgColor
        positiveButton?.setButtonTextColor(textColor)
        positiveButton?.setButtonBackgroundColor(bgColor)
    }

    fun setNeutralButton(@StringRes text: Int, listener: View.OnClickListener?) {
        neutralButtonText = text
        neutralButton?.setText(text)
        neutralButton?.visibility = View.VISIBLE
        neutralButtonListener = listener
        neutralButton?.setOnClickListener(listener)
    }

    override fun createExpandedView(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        // Every call inflates a new view and later replaces the button references, so setters act
        // on the latest view.
        view = layoutInflater.inflate(R.layout.in_app_default_view, parent, false)!!
        view?.findViewById<TextView>(R.id.title)?.text = title
        // An empty message hides the message view instead of leaving a blank line.
        if (textMsg.isEmpty()) {
            view?.findViewById<TextView>(R.id.msg)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.msg)?.text = textMsg
        }

        val image: ImageView? = view?.findViewById(R.id.icon)
        if (iconRes == ICON_NONE) {
            image?.setImageResource(R.mipmap.app_ic)
        } else {
            image?.setImageResource(iconRes)
        }

        neutralButton = view!!.findViewById(R.id.neutral)
        // setNeutralButton replaces this handler when neutral text was set; otherwise the button
        // is hidden below.
        neutralButton?.setOnClickListener {
            Toast.makeText(parent.context, "Cancel", Toast.LENGTH_LONG).show()
        }

        positiveButton = view!!.findViewById(R.id.positive)

        // Example: a limit of 30 with a start of 10 calls startTimer(30, 10); a zero limit skips
        // the timer. Both Long values are narrowed to Int.
        if (positiveTimeLimit != TIMER_INFINITE && positiveButton != null) {
            positiveButton!!.startTimer(positiveTimeLimit.toInt(), positiveTimeLimitStartSeconds.toInt())
        }

        // Replays the stored text, timer values and listener onto the new button, then reapplies
        // the stored colours.
        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText!!, positiveTimeLimitStartSeconds, positiveTimeLimit, positiveButtonListener)
            setPositiveButtonColors()
        } else {
            positiveButton?.visibility = View.GONE
        }

        // The neutral button gets a transparent background and the in-app button text colour.
        if (neutralButtonText != null) {
            setNeutralButton(neutralButtonText!!, neutralButtonListener)
            neutralButton?.setBackgroundColor(Color.TRANSPARENT)
            neutralButton?.setTextColor(parent.context.getColor(R.color.in_app_button_text_color))
        } else {
            neutralButton?.visibility = View.GONE
        }

        neutralButton = view!!.findViewById(R.id.neutral)

        return view!!
    }

    override fun createCollapsedView(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return createExpandedView(layoutInflater, parent)
    }

    override fun onDetached() {
        super.onDetached()

        // Only the stored references are cleared; a listener already set on a button view stays on
        // it.
        positiveButtonListener = null
        neutralButtonListener = null
        positiveButton?.stopTimer()
    }
}
