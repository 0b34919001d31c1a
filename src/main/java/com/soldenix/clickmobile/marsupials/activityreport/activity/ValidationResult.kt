/*
 * Runs the Activity_SO validator on one object and returns its result unchanged. The return type
 * is written out in full because this class has the same simple name.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory

internal class ValidationResult(
    private val dao: DAOObject
) {

    suspend fun run(): com.soldenix.clickmobile.marsupials.validations.ValidationResult {
        val validator = ValidatorsFactory.getValidator("Activity_SO")
        return validator.validate(dao)
    }
}
