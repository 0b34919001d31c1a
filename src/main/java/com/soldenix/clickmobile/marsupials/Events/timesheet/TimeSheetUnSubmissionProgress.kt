/*
 * Reports the progress of a timesheet unsubmission with the same four values and extra keys as
 * TimeSheetSubmissionProgress: started and finished flags, a from-date string and an optional
 * error.
 */
package com.soldenix.clickmobile.marsupials.Events.timesheet

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.IEvent

private const val STARTED = "started"
private const val FINISHED = "finished"
private const val FROM_DATE = "from_date"
private const val ERROR = "error"

class TimeSheetUnSubmissionProgress(val isStarted: Boolean, val isFinished: Boolean, val fromDate: String, val error: String?)
    : IEvent {

    constructor(intent: Intent) // called from intent
            : this(intent.getBooleanExtra(STARTED, false), intent.getBooleanExtra(FINISHED, false), intent.getStringExtra(FROM_DATE), intent.getStringExtra(ERROR))
    override fun getAction() = "TimeSheetUnSubmissionProgress"

    override fun toIntent(): Intent {
        val intent = Intent()
        intent.putExtra(STARTED, isStarted)
        intent.putExtra(FINISHED, isFinished)
        intent.putExtra(FROM_DATE, fromDate)
        intent.putExtra(ERROR, error)
        return intent
    }

    /**
     * Left empty because the fields are vals fixed by the constructors, so a received intent must
     * be read through the Intent constructor instead.
     */
    override fun fromIntent(intent: Intent?) {
    }
}
