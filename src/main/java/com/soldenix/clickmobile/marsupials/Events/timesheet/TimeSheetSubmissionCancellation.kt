/*
 * Announces that a timesheet submission was cancelled, using the same withViolations extra key as
 * TimeSheetSubmission. Unlike that event, the flag has no default and must be passed in.
 */
package com.soldenix.clickmobile.marsupials.Events.timesheet

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.IEvent

private const val EXTRA_WITH_VIOLATION = "withViolations"

class TimeSheetSubmissionCancellation(var withViolation: Boolean)
    : IEvent {

    override fun getAction() = "TimeSheetSubmissionCancellation"

    override fun toIntent(): Intent {
        val intent = Intent(action)
        intent.putExtra(EXTRA_WITH_VIOLATION, withViolation)
        return intent
    }

    override fun fromIntent(intent: Intent?) {
        withViolation = intent?.getBooleanExtra(EXTRA_WITH_VIOLATION,false)?:false
    }
}
