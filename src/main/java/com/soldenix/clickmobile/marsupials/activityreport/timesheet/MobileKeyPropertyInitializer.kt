package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings

import kotlinx.coroutines.runBlocking

import kotlin.coroutines.suspendCoroutine

internal object MobileKeyPropertyInitializer: () -> String? {

    // Blocks until the "Timesheet_SO" form settings are loaded; null on error
    override fun invoke() : String?  {
        return runBlocking {
            // Each callback must resume the continuation exactly once, or runBlocking never
            // returns.
            suspendCoroutine<String?> {
                BusinessSettings.getInstance().getFormSettings("Timesheet_SO", MobileKeyCallback(it))
            }
        }
    }
}
