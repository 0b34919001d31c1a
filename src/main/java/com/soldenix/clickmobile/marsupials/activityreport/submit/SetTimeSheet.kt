/*
 * Stores the time filter and timesheet on the presenter, then decides which button state to show.
 * If the timesheet's start and finish times show a submit in progress, it shows submitting. If
 * they show an unsubmit in progress, it shows unsubmitting. Otherwise the button follows the
 * timesheet's status.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.isSubmitting
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.isUnSubmitting

internal suspend fun setTimeSheet(presenter: SubmitPresenter, timeFilter: DataFilter, timeSheetDao: DAOObject?) {
            // Both fields are assigned before the lookup below, and later actions such as
            // PerformSubmitAction read presenter.timeFilter.
            presenter.timeFilter = timeFilter
            presenter.timeSheetDao = timeSheetDao

            val timeSheet = presenter.getOrCreateTimeSheetDao(null)
            // If there is no timesheet, or either time is missing, both flags stay false and
            // control falls through to the status-based button.
            val startDateTime = timeSheet?.GetPropertyValue("StartTime_SO") as String?
            val finishTime = timeSheet?.GetPropertyValue("FinishTime_SO") as String?
            val isTimesheetSubmitting = startDateTime != null && finishTime != null &&
                isSubmitting(startDateTime, finishTime)
            // Submitting takes precedence, so at most one of the two flags can be true.
            val isTimesheetUnSubmitting = !isTimesheetSubmitting && startDateTime != null && finishTime != null &&
                    isUnSubmitting(startDateTime, finishTime)
            if (isTimesheetSubmitting) {
                presenter.ui(SubmittingAction(presenter))
            } else if (isTimesheetUnSubmitting) {
                presenter.ui(UnSubmittingAction(presenter))
            } else {
                presenter.setButtonStateByStatus()
            }
        }
