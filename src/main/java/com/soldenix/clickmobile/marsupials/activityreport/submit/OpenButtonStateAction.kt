/*
 * Sets the button for an open timesheet to SUBMIT when settings enable submitting, and to
 * OPEN_DISABLED otherwise.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class OpenButtonStateAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.apply {
            // A null settings object makes this comparison false, so missing settings fall back to
            // the disabled state.
            if (settings?.isSubmitButtonEnabled() == true) {
                updateViewWithButtonState(SubmitButtonState.SUBMIT)
            } else {
                updateViewWithButtonState(SubmitButtonState.OPEN_DISABLED)
            }
        }
    }
}
