/*
 * Asks the view to show the submit confirmation, passing along the presenter's fragment manager.
 * It also passes whether any activity is still running, and the two objects to call on confirm and
 * cancel.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.DAO.DAOArray

internal class PerformConfirmation(private val action: PerformSubmitAction, private val runningActivities: DAOArray?) : () -> Unit {
    override fun invoke() {
        action.presenter.view?.showSubmitConfirmation(
                action.presenter.fragmentManager,
                runningActivities != null && runningActivities.isNotEmpty(),
                SubmitPresenterPerformSubmitEvent, SubmitCancelAction)
    }
}
