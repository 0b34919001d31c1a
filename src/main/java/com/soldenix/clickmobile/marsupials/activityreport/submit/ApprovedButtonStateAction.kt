/*
 * Sets the submit button to the approved state whenever it runs, without checking any settings.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class ApprovedButtonStateAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.updateViewWithButtonState(SubmitButtonState.APPROVED)
    }
}
