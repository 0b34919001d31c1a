/*
 * Builds the confirmation dialog shown before submitting a report period. A companion factory
 * (daily, weekly or monthly) packs the formatted total hours, the period's date text, a period
 * code and any serializable callbacks into the arguments. It also sets the callbacks directly on
 * the new instance. onCreate reads the arguments back into fields, getMsg and getBoldMsg turn them
 * into the text BaseDialog shows, and Submit or Cancel runs the matching action.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import android.os.Bundle
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat

class SubmitConfirmation : BaseDialog() {

    init {
        positiveButtonText = R.string.submit
        negativeButtonText = R.string.cancel
    }

    /**
     * Taken from the application context when the instance is built, not from the hosting
     * activity.
     */
    private val ctx = ClickMobileApplication.getAppContext()

    /**
     * No-op defaults, so a button whose action never arrived simply closes the dialog.
     */
    private var positiveAction : () -> Unit = {}
    private var negativeAction : () -> Unit = {}
    /**
     * Read from the arguments (ARG_HAS_RUNNING_ACTIVITY); without a running activity the total
     * hours are shown in the bold part.
     */
    private var hasRunningActivity = false
    /**
     * Both strings stay empty until onCreate finds them in the arguments, so a message built
     * without them shows no dates and no hours.
     */
    private var totalHoursString = ""
    private var datesString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callbacks are set by the factory functions; ones found in the arguments bundle are used
        // when present, otherwise the current (or no-op) action is kept.
        (arguments?.getSerializable("positive") as? () -> Unit)?.let { positiveAction = it }
        (arguments?.getSerializable("negative") as? () -> Unit)?.let { negativeAction = it }
        arguments?.getString("total_hours") ?.let { totalHoursString = it }
        arguments?.getString("date_string") ?.let { datesString = it }
        // The `?: false` only applies when there are no arguments; a missing key also yields false
        // from getBoolean.
        hasRunningActivity = arguments?.getBoolean(ARG_HAS_RUNNING_ACTIVITY) ?: false
    }

    override fun getTitle() = R.string.submit_confirmation_dialog_title

    /**
     * The date text fills the confirmation template. With a running activity the bold slot holds
     * the warning, so the total-hours line moves into the normal message after a line break.
     */
    override fun getMsg() =
        String.format(ctx.getString(R.string.submit_confirmation_msg), datesString).run {
            if(hasRunningActivity) "$this\n$totalHoursString" else this
        }

    /**
     * The bold part is either the running-activity warning or, otherwise, the total hours.
     */
    override fun getBoldMsg() = if(hasRunningActivity) {
        ClickMobileApplication.getAppContext().getString(R.string.submit_confirmation_running_activity)
    } else {
        totalHoursString
    }

    override fun onPositiveButtonClicked() {
        super.onPositiveButtonClicked()
        positiveAction()
    }


    override fun onNegativeButtonClicked() {
        super.onNegativeButtonClicked()
        negativeAction()
    }

    companion object {

        /**
         * Patterns for the date text: abbreviated month name for a month, day/month/year numbers
         * for a week, and month, day and year for a single day.
         */
        const val MONTH_PATTERN = "MMM"
        const val WEEK_PATTERN = "dd/MM/yyyy"
        const val DAILY_PATTERN = "MMM d, yyyy"
        /** Whether an activity of the period is still running (closed by the submit). */
        const val ARG_HAS_RUNNING_ACTIVITY = "has_running_activity"

        /**
         * Only actions that really serialize go into the bundle, so a recreated dialog still
         * submits or cancels; the factory functions also hand them to the dialog instance.
         */
        private fun defaultArgs( totalHours : String, positive : () -> Unit, negative : () -> Unit) = Bundle().apply {
            // The raw hours text is wrapped in the total_hours_s template before it is stored.
            putString("total_hours", String.format(ClickMobileApplication.getAppContext().getString(R.string.total_hours_s), totalHours))
            (positive as? Serializable)?.let { putSerializable("positive", it) }
            (negative as? Serializable)?.let { putSerializable("negative", it) }
        }

        /**
         * `day` is epoch milliseconds, formatted with DAILY_PATTERN in the default locale and time
         * zone. The period code stored is 0.
         */
        fun newDaily(totalHours : String, day : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            putInt("period", 0)
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(DAILY_PATTERN)
            }
            putString("date_string", dateFormat.format(day))
            // Inside `run` the receiver is the bundle, so `this@run` hands the whole argument
            // bundle to the new dialog.
            SubmitConfirmation().apply {
                arguments = this@run
                this.positiveAction = positiveAction
                this.negativeAction = negativeAction
            }
        }

        /**
         * Both ends are formatted with WEEK_PATTERN and joined with " - ". The period code stored
         * is 1.
         */
        fun newWeekly(totalHours : String, from : Long, to : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            putInt("period", 1)
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(WEEK_PATTERN)
            }
            putString("date_string", dateFormat.format(from) +  " - " + dateFormat.format(to))
            SubmitConfirmation().apply {
                arguments = this@run
                this.positiveAction = positiveAction
                this.negativeAction = negativeAction
            }
        }

        /**
         * The date text holds only the month name of `from`. The period code stored is 2.
         */
        fun newMonthly(totalHours : String, from : Long, to : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            putInt("period", 2)
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(MONTH_PATTERN)
            }
            putString("date_string", dateFormat.format(from))
            SubmitConfirmation().apply {
                arguments = this@run
                this.positiveAction = positiveAction
                this.negativeAction = negativeAction
            }
        }
    }

}

/**
 * These values match the period codes the factories store under "period": 0 daily, 1 weekly, 2
 * monthly.
 */
private const val DATA_PERIOD_DAILY = 0
private const val DATA_PERIOD_WEEKLY = 1
private const val DATA_PERIOD_MONTHLY = 2

/**
 * These key strings equal the literal keys that the companion writes and onCreate reads.
 */
private const val ARG_PERIOD = "period"
private const val ARG_TOTAL_HOURS = "total_hours"
private const val ARG_DATE_STRING = "date_string"
private const val ARG_POSITIVE = "positive"
private const val ARG_NEGATIVE = "negative"
