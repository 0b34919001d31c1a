/*
 * Sets the button to the disabled submitted state, which is used when unsubmitting is not allowed.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class SubmittedDisabledButtonStateAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.updateViewWithButtonState(SubmitButtonState.SUBMITTED_DISABLED)
    }
}
