package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings

import kotlin.coroutines.suspendCoroutine

/**
 * Get activity settings as SuspendCoroutine
 */
suspend fun getActivityFormSettings() =
    suspendCoroutine { continuation ->
        BusinessSettings.getInstance()
            .getFormSettings(
                ReportActivity.OBJECT_NAME,
                FormSettingsCallback(continuation)
            )
    }
