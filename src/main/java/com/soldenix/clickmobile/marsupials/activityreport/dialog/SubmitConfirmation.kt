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

    private val ctx = ClickMobileApplication.getAppContext()

    private var positiveAction : () -> Unit = {}
    private var negativeAction : () -> Unit = {}
    /**
     * Read from the arguments (ARG_HAS_RUNNING_ACTIVITY); without a running activity the total
     * hours are shown in the bold part.
     */
    private var hasRunningActivity = false
    private var totalHoursString = ""
    private var datesString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callbacks come back from the arguments bundle; if the cast fails or the key is missing,
        // a no-op is used.
        positiveAction = (arguments?.getSerializable("positive") as? () -> Unit) ?: {}
        negativeAction = (arguments?.getSerializable("negative") as? () -> Unit) ?: {}
        arguments?.getString("total_hours") ?.let { totalHoursString = it }
        arguments?.getString("date_string") ?.let { datesString = it }
        hasRunningActivity = arguments?.getBoolean(ARG_HAS_RUNNING_ACTIVITY) ?: false
    }

    override fun getTitle() = R.string.submit_confirmation_dialog_title

    /**
     * The date string fills the format slot, e.g. "Jun 3, 2024" for a daily dialog.
     */
    override fun getMsg() =
        String.format(ctx.getString(R.string.submit_confirmation_msg), datesString).run {
            if(hasRunningActivity) "$this\n$totalHoursString" else this
        }

    /**
     * With a running activity the hours go into the plain message and the warning becomes bold;
     * otherwise the hours are bold.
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

        const val MONTH_PATTERN = "MMM"
        const val WEEK_PATTERN = "dd/MM/yyyy"
        const val DAILY_PATTERN = "MMM d, yyyy"
        /** Whether an activity of the period is still running (closed by the submit). */
        const val ARG_HAS_RUNNING_ACTIVITY = "has_running_activity"

        /**
         * The actions go into the bundle as bound references to their invoke, which are
         * serializable whatever function objects they are.
         */
        private fun defaultArgs( totalHours : String, positive : () -> Unit, negative : () -> Unit) = Bundle().apply {
            putString("total_hours", String.format(ClickMobileApplication.getAppContext().getString(R.string.total_hours_s), totalHours))
            putSerializable("positive", positive::invoke as Serializable)
            putSerializable("negative", negative::invoke as Serializable)
        }

        fun newDaily(totalHours : String, day : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            // Period codes: 0 daily, 1 weekly, 2 monthly.
            putInt("period", 0)
            // A fresh formatter from the default locale is taken per call, with the pattern
            // replaced.
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(DAILY_PATTERN)
            }
            putString("date_string", dateFormat.format(day))
            SubmitConfirmation().apply { arguments = this@run }
        }

        fun newWeekly(totalHours : String, from : Long, to : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            putInt("period", 1)
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(WEEK_PATTERN)
            }
            // Weekly range joins both ends, e.g. "03/06/2024 - 09/06/2024".
            putString("date_string", dateFormat.format(from) +  " - " + dateFormat.format(to))
            SubmitConfirmation().apply { arguments = this@run }
        }

        fun newMonthly(totalHours : String, from : Long, to : Long, positiveAction : () -> Unit, negativeAction : () -> Unit) = defaultArgs(totalHours, positiveAction, negativeAction).run {
            putInt("period", 2)
            val dateFormat = (DateFormat.getInstance() as SimpleDateFormat).also { dateFormat ->
                dateFormat.applyPattern(MONTH_PATTERN)
            }
            // Only the month of "from" is shown, e.g. "Jun"; "to" is not used in the text.
            putString("date_string", dateFormat.format(from))
            SubmitConfirmation().apply { arguments = this@run }
        }
    }

}

/**
 * Period codes are stored as Int constants so they fit in a Bundle, and each value must stay
 * distinct.
 */
private const val DATA_PERIOD_DAILY = 0
private const val DATA_PERIOD_WEEKLY = 1
private const val DATA_PERIOD_MONTHLY = 2

private const val ARG_PERIOD = "period"
private const val ARG_TOTAL_HOURS = "total_hours"
private const val ARG_DATE_STRING = "date_string"
private const val ARG_POSITIVE = "positive"
private const val ARG_NEGATIVE = "negative"
