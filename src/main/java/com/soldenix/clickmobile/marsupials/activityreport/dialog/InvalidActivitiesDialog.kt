/*
 * Single-OK dialog telling the user that the report has invalid activities and cannot be
 * submitted; it has no extra state.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

class InvalidActivitiesDialog : BaseDialog() {

    init {
        positiveButtonText = R.string.ok
    }

    override fun getTitle() = R.string.activity_report_submit_invalid_activities_title

    override fun getMsg() = ClickMobileApplication.getAppContext().getString(R.string.activity_report_submit_invalid_activities_msg)

}
