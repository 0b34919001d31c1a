/*
 * Shows the unsubmitting button state, then hides the timesheet loading indicator in the view.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class UnSubmittingAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.updateViewWithButtonState(SubmitButtonState.UN_SUBMITTING)
        presenter.view?.hideLoadingTimeSheet()
    }
}
