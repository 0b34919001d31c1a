/*
 * Closes, applies rules to and validates every running activity inside bg, sorting each into valid
 * or invalid. A single invalid activity aborts the whole operation with a validation error dialog,
 * before anything is saved or submitted. Otherwise the valid activities go to DataGateway and
 * TimeSheetHandler submits or unsubmits the time sheet with the time-frame activities.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import com.soldenix.clickmobile.marsupials.activityreport.activity.ReportActivity
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.validations.ValidationResult

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun SubmitPresenter.submitOrUnSubmit(runningActivities: DAOArray?,
                                     submit: Boolean,
                                     timeSheetDao: DAOObject,
                                     timeFrameActivities: DAOArray){

    GlobalScope.launch {

        bg {

            val validActivities = DAOArray()
            val invalidActivities = DAOArray()
            val failedValidations = mutableListOf<ValidationResult>()

            // A null list leaves both arrays empty, so the flow goes straight to the time sheet
            // step.
            runningActivities?.forEach { activity ->
                val reportActivity = ReportActivity(activity)
                // Closing comes first so that the rules and the validator see the activity in its
                // closed state.
                reportActivity.closeActivity()
                ActivityHandler.getActivityRules().run(reportActivity.activityDao)

                // The validator is suspending; wait for its result on this background thread
                val validationResult = runBlocking {
                    ActivityHandler.getActivityValidator().validate(reportActivity.activityDao)
                }

                if (!validationResult.isValid) {
                    invalidActivities.add(reportActivity.activityDao)
                    failedValidations.add(validationResult)

                } else {
                    validActivities.add(reportActivity.activityDao)
                }
            }

            // For example, three running activities with one invalid: none of the three are saved
            // and the time sheet is left as it was.
            if (invalidActivities.isNotEmpty()) {
                ui {
                    view?.showActivitiesValidationError(fragmentManager)
                }
                return@bg
            }



            if (validActivities.isNotEmpty()) {

                // The time sheet call below does not depend on this callback's result.
                DataGateway.getInstance().updateBussinessObjects(validActivities, object : ICallback<DAOObject?>{
                    override fun onError(exception: Exception) {

                    }

                    override fun onSuccess(result: DAOObject?) {

                    }
                })
            }

            // Also reached when there were no running activities; submit chooses between
            // submitting and unsubmitting.
            TimeSheetHandler.submitOrUnSubmit(submit, timeSheetDao, timeFrameActivities)
        }
    }
}
