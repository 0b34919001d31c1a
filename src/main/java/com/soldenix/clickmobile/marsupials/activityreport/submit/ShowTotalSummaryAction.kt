/*
 * Hands the precomputed totals to the view, reading filteredTypes from the SetTotalSummaryAction
 * that created it.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

internal class ShowTotalSummaryAction(private val outer: SetTotalSummaryAction, private val totalSummary: String,
                                      private val filteredSummary: String) : () -> Unit {
    override fun invoke() {
        // If the filtered text is empty, the zero-hours resource string is shown when filter types
        // are set; otherwise null is passed, so no filtered total is given.
        outer.presenter.view?.showTotal(totalSummary, if (filteredSummary.isEmpty()) {
            if (!outer.filteredTypes.isNullOrEmpty())
                ClickMobileApplication.getAppContext().getString(R.string.activity_report_zero_total_hours) else null
        } else filteredSummary)
    }
}
