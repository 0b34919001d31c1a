/*
 * Checks one activity DAO with the given validator and returns that validator's result as is, so a
 * coroutine can await it.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator
import com.soldenix.clickmobile.marsupials.validations.ValidationResult

internal suspend fun validateActivity(activityDao: DAOObject, activityValidator: ObjectValidator, invalidActivityValidationResult: ValidationResult?) : ValidationResult {

    return activityValidator.validate(activityDao)
}
