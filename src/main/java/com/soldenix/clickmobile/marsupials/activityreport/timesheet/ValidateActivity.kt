package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator

import kotlin.jvm.internal.Ref

/**
 * Returns the validator's result directly; invalidActivityValidationResult is neither read nor
 * written here.
 */
internal suspend fun validateActivity(activityDao: DAOObject, activityValidator: ObjectValidator, invalidActivityValidationResult: Ref.ObjectRef<ValidationResultSet>) : ValidationResultSet {

    return activityValidator.validate(activityDao)
}
