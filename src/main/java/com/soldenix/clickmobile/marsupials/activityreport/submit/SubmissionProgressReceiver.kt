/*
 * Listens for time sheet submit and unsubmit progress broadcasts and reacts only to a finished one
 * whose fromDate equals the presenter's time sheet StartTime_SO. On success it starts a
 * Timesheet_SO sync, then inside presenter.ui sets the button to Submitted or Open and shows the
 * matching success message. On error it restores the button from the stored status and shows the
 * matching failure dialog with the error text. If the sync is refused with SyncLockedException, a
 * one-shot listener on sync_state_changed runs it again once the running sync stops.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.SyncStateChanged
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmissionProgress
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetUnSubmissionProgress
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.exceptions.SyncLockedException

class SubmissionProgressReceiver(private val presenter: SubmitPresenter) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        // Without a time sheet or its StartTime_SO there is nothing to match the broadcast
        // against, so it is ignored.
        val timeSheetDao = presenter.getOrCreateTimeSheetDao(null)
        val startTime = timeSheetDao?.GetPropertyValue("StartTime_SO") as String?

        if (startTime == null) {
            return
        }

        // Any other action leaves isFinished false, so the check below ignores it.
        var isSubmit = false
        var timesheetTime: String? = ""
        var isFinished = false
        var error: String? = null
        when (intent.action) {

            "TimeSheetSubmissionProgress" -> {
                val progress = TimeSheetSubmissionProgress(intent)
                timesheetTime = progress.fromDate
                isFinished = progress.isFinished
                error = progress.error
                isSubmit = true
            }

            "TimeSheetUnSubmissionProgress" -> {
                val progress = TimeSheetUnSubmissionProgress(intent)
                timesheetTime = progress.fromDate
                isFinished = progress.isFinished
                error = progress.error
                isSubmit = false
            }
        }

        // A broadcast whose fromDate differs from StartTime_SO belongs to another time sheet and
        // is skipped, as is any progress that is not yet finished.
        if (timesheetTime == startTime && isFinished){
            if(error == null) {
                // The sync is started before the UI update is handed to presenter.ui.
                syncTimeSheets()

                presenter.ui {

                    presenter.setButtonState(if (isSubmit) "Submitted" else "Open")

                    if (isSubmit){
                        presenter.view?.showSubmitSucceeded()
                    }else{
                        presenter.view?.showUnSubmitSucceeded()
                    }

                }
            }else{
                presenter.ui {

                    // On failure the button is set from the time sheet's status, not a fixed
                    // label.
                    presenter.setButtonStateByStatus()

                    if (isSubmit){
                        presenter.view?.showSubmitFailed(presenter.fragmentManager, error)
                    }else{
                        presenter.view?.showUnSubmitFailed(presenter.fragmentManager, error)
                    }
                }
            }
        }
    }

    /**
     * Syncs the time sheets now or, while another sync runs (the activities the submit closed
     * going up), as soon as that sync ends.
     */
    private fun syncTimeSheets() {
        Sync.getInstance().syncData("Timesheet_SO", object : ICallback<Any?>{
            override fun onError(exception: Exception) {
                // Only a locked sync leads to a retry; any other error ends here.
                if (exception !is SyncLockedException) return
                Events.getInstance().register(object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        // While the sync is still running the listener keeps waiting; it
                        // unregisters itself before retrying, so each lock failure triggers one
                        // retry.
                        if (SyncStateChanged(intent).syncState.isRunning) return
                        Events.getInstance().unregister(this)
                        syncTimeSheets()
                    }
                }, "sync_state_changed")
            }

            override fun onSuccess(result: Any?) {

            }
        })
    }
}
