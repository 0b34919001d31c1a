/*
 * Sets the button for a rejected timesheet: REJECTED when settings enable submitting, otherwise
 * REJECTED_DISABLED.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class RejectedButtonStateAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.apply {
            // As with the open state, null settings count as disabled.
            if (settings?.isSubmitButtonEnabled() == true) {
                updateViewWithButtonState(SubmitButtonState.REJECTED)
            } else {
                updateViewWithButtonState(SubmitButtonState.REJECTED_DISABLED)
            }
        }
    }
}
