/*
 * Starts a submit by checking every activity in the presenter's time filter. If any is invalid, it
 * queues the error display; otherwise it queues the confirmation dialog.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler

internal class PerformSubmitAction(internal val presenter: SubmitPresenter, internal val currentState: SubmitButtonState) : () -> Unit {
    override fun invoke() {
        // timeFilter must already be set, as setTimeSheet does, or these assertions throw.
        if (!TimeSheetHandler.isAllActivitiesValid(presenter.timeFilter!!)) {
            presenter.ui(SubmitPresenterPerformShowErrors(this))
        } else {
            val runningActivities = TimeSheetHandler.getRunningActivities(presenter.timeFilter!!)
            presenter.ui(PerformConfirmation(this, runningActivities))
        }
    }
}
