package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmission
import java.io.Serializable

/**
 * Raises a "non-violation" submit event, further handling is done by the receiver of the submit event.
 */
internal object SubmitPresenterPerformSubmitEvent : () -> Unit, Serializable {

    /**
     * Posts with violations set to false, so the receiver runs validation when the settings allow
     * it.
     */
    override fun invoke() {
        Events.getInstance().post(TimeSheetSubmission(false))
    }

    private fun readResolve(): Any = SubmitPresenterPerformSubmitEvent
}
