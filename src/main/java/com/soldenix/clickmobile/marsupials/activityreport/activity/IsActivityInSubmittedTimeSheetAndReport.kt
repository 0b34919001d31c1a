package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback

/**
 * Check if activity is in submitted time sheet
 *
 * @param activityDao activity DAO object
 * @param callback callback that returns boolean result
 */
suspend fun isActivityInSubmittedTimeSheetAndReport(
    activityDao: DAOObject,
    callback: ICallback<Boolean>
) {
    // The callback always receives onSuccess; onError is never called from here.
    val result = ActivityHandler.isActivityInSubmittedTimeSheet(activityDao)
    callback.onSuccess(result)
}
