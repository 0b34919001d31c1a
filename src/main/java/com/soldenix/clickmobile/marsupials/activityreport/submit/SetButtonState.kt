/*
 * Maps a timesheet status name to one of the button-state actions and hands it to presenter.ui.
 * Only the Submitted case looks at settings, to choose between allowing an unsubmit and showing a
 * disabled submitted state. It logs that choice either way.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.Logs.LogManager

 /**
  * Matching is exact and case-sensitive, so "approved" falls under the unhandled case and leaves
  * the button unchanged.
  */
 internal suspend fun setButtonState(presenter: SubmitPresenter, statusName: String?) {
            // Any other status leaves the button as it is
            when (statusName) {
                "Approved" -> presenter.ui(ApprovedButtonStateAction(presenter))

                "Submitted" -> {
                    // Null settings or an unset flag both give false, so the disabled submitted
                    // state is shown.
                    val showUnsubmit = presenter.settings?.showUnsubmitButton == true

                    if (showUnsubmit) {
                        LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet status is submitted, un submit allowed")
                        presenter.ui(UnSubmitButtonStateAction(presenter))
                    } else {
                        LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet status is submitted, un submit not allowed")
                        presenter.ui(SubmittedDisabledButtonStateAction(presenter))
                    }
                }
                "Rejected" -> presenter.ui(RejectedButtonStateAction(presenter))
                // A missing status is treated the same as an open timesheet.
                null, "Open" -> presenter.ui(OpenButtonStateAction(presenter))
            }
        }
