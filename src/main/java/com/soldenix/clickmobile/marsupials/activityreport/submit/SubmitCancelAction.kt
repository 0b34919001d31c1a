/*
 * Cancels a timesheet submission by posting a TimeSheetSubmissionCancellation event with false. It
 * is a serializable singleton so it can be passed as a callback.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmissionCancellation
import java.io.Serializable

internal object SubmitCancelAction : () -> Unit, Serializable {
    override fun invoke() {
        Events.getInstance().post(TimeSheetSubmissionCancellation(false))
    }

    /**
     * Deserialization returns the existing object instead of creating a second instance.
     */
    private fun readResolve(): Any = SubmitCancelAction
}
