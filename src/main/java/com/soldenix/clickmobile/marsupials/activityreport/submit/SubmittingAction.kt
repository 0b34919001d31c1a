/*
 * Shows the submitting button state, then hides the timesheet loading indicator in the view.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class SubmittingAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.updateViewWithButtonState(SubmitButtonState.SUBMITTING)
        presenter.view?.hideLoadingTimeSheet()
    }
}
