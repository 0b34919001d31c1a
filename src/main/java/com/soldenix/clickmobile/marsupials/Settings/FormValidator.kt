/*
 * A form validation rule that pairs an activation condition and a validator condition with its
 * error and text strings, compared field by field.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.ConditionExpression

data class FormValidator(val active: ConditionExpression,
                         val validatorExpression: ConditionExpression,
                         val errorString: String,
                         val text: String) :
    IComparator<FormValidator> {
    override fun compare(other: FormValidator?): Boolean {
        // A null other never matches; otherwise both conditions must compare true and both strings
        // must be equal.
        if (other == null){
            return false
        }

        return (active.compare(other.active) && validatorExpression.compare(other.validatorExpression) &&
                errorString == other.errorString && text == other.text)
    }
}
