package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmissionCancellation

/**
 * Posts a cancellation event with a false flag whenever the user dismisses the submit
 * confirmation.
 */
internal object SubmitCancelAction : () -> Unit {
    override fun invoke() {
        Events.getInstance().post(TimeSheetSubmissionCancellation(false))
    }
}
