/*
 * Builds validator parameters with the automatic-process flag set to false and asks
 * ValidatorsFactory for the ObjectValidator registered under the activity object name.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.validations.ObjectValidator
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory

suspend fun getActivityValidator(): ObjectValidator {
    val validatorParams =
        ValidatorsFactory.Builder(false).setIsFromAutomaticProcess(false).build()
    return ValidatorsFactory.getValidator(ReportActivity.OBJECT_NAME, validatorParams)
}
