/*
 * Adds up the duration of every activity type in the summary to get a grand total. It also sums a
 * subtotal over the types listed in filteredTypes. Both totals are formatted as hours and minutes,
 * then passed to ShowTotalSummaryAction through presenter.ui.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import android.util.SparseArray

import com.soldenix.clickmobile.marsupials.DAO.TypeSummary
import com.soldenix.clickmobile.marsupials.Device.TimeUtils

internal class SetTotalSummaryAction(val presenter: SubmitPresenter, private val activitiesSummary: SparseArray<TypeSummary>?,
                                     val filteredTypes: Set<Int>?) : () -> Unit {
        override fun invoke() {
            // A null summary gives a count of zero, so the loop is skipped and both totals are
            // formatted from zero seconds.
            val count = activitiesSummary?.size() ?: 0

            var totalSeconds = 0L
            var totalFilteredSeconds = 0L
            for (x in 0 until count) {
                val summary = activitiesSummary!!.valueAt(x)
                // Negative sums add nothing to the grand total; for example, sums of 3600 and -60
                // give a total of 3600.
                totalSeconds += if (summary.durationSumSeconds > 0) summary.durationSumSeconds else 0L
                // A null filteredTypes set means no type matches, so the filtered subtotal stays
                // zero.
                if (filteredTypes?.contains(summary.typeKey) == true) {
                    totalFilteredSeconds += summary.durationSumSeconds
                }
            }

            val hoursAndMinutes = TimeUtils.secondsToHoursMinutes(totalSeconds)
            val total = TimeUtils.toHoursAndMinutesString(hoursAndMinutes.first, hoursAndMinutes.second)

            val hoursAndMinutesFiltered = TimeUtils.secondsToHoursMinutes(totalFilteredSeconds)
            val formattedFiltered = TimeUtils.toHoursAndMinutesString(hoursAndMinutesFiltered.first, hoursAndMinutesFiltered.second)
            presenter.ui(ShowTotalSummaryAction(this, total, formattedFiltered))
        }
    }
