/*
 * Sets the button to UN_SUBMIT, the choice SetButtonState makes when unsubmitting is allowed.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

internal class UnSubmitButtonStateAction(private val presenter: SubmitPresenter) : () -> Unit {
    override fun invoke() {
        presenter.updateViewWithButtonState(SubmitButtonState.UN_SUBMIT)
    }
}
