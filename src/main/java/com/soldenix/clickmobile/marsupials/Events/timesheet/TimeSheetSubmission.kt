/*
 * Announces a timesheet submission with one flag for whether it was made with violations. The flag
 * is written to and read from an intent under the withViolations key.
 */
package com.soldenix.clickmobile.marsupials.Events.timesheet

import android.content.Intent

import com.soldenix.clickmobile.marsupials.Events.IEvent

private const val EXTRA_WITH_VIOLATION = "withViolations"

class TimeSheetSubmission(var withViolation: Boolean = false)
    : IEvent {

    override fun getAction() = "TimeSheetSubmission"

    override fun toIntent(): Intent {
        val intent = Intent(action)
        intent.putExtra(EXTRA_WITH_VIOLATION, withViolation)
        return intent
    }

    override fun fromIntent(intent: Intent?) {
        // A null intent or a missing flag reads as false.
        withViolation = intent?.getBooleanExtra(EXTRA_WITH_VIOLATION, false) ?: false
    }
}
