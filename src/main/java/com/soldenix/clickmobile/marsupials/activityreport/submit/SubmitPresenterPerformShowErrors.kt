package com.soldenix.clickmobile.marsupials.activityreport.submit

/**
 * Raises the activities validation error in the presenter:
 *   1) sets the last button state to the current state and updates the view with it.
 *   2) asks the view to show the activities validation error.
 */
internal class SubmitPresenterPerformShowErrors(private val outer: PerformSubmitAction) : () -> Unit {

    override fun invoke() {
        // lastButtonState is set before the view is updated so that later broadcasts read the
        // state being shown.
        outer.presenter.lastButtonState = outer.currentState
        outer.presenter.updateViewWithButtonState(outer.currentState)
        outer.presenter.view?.showActivitiesValidationError(outer.presenter.fragmentManager)
    }
}
