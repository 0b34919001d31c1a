/*
 * Holds the three kinds of validation errors. isValid is true only while all three lists are
 * empty, and assigning a new additionalValidationsErrors list after construction changes it.
 */
package com.soldenix.clickmobile.marsupials.validations

class ValidationResult(val emptyMandatoryProps: List<String>, val formValidatorsErrors: List<String>,
                       var additionalValidationsErrors: List<String>) {

    val isValid: Boolean
        get() = emptyMandatoryProps.isEmpty() && formValidatorsErrors.isEmpty()
                && additionalValidationsErrors.isEmpty()

    override fun toString(): String {
        return """
            emptyMandatoryProps = $emptyMandatoryProps, 
            formValidatorsErrors = $formValidatorsErrors, 
            additionalValidationsErrors = $additionalValidationsErrors
        """.trimIndent()
    }

}
