/*
 * Checks a DAOObject against the form settings of one collection and returns the names of
 * mandatory properties left empty, plus error strings from failed form validators and from a
 * subclass hook. Each constructor asks BusinessSettings for the SettingsForm and stores it when
 * the callback succeeds. Until then, the mandatory and form-validator passes return empty lists.
 * Every validate runs the mandatory pass, then the form-validator pass, then
 * additionalValidations, and wraps the three lists in a ValidationResult. The mandatory pass
 * builds the ExpressionsInterpreter that the form-validator pass also uses, so this order is
 * required.
 */
package com.soldenix.clickmobile.marsupials.validations

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.ConditionExpression
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import com.soldenix.clickmobile.marsupials.UI.FormTab

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

open class ObjectValidator {
    companion object {
        const val TAG = "ObjectValidator"
    }

    /**
     * Replaced at the start of each mandatory pass. While it is null, validateExpression yields
     * false, which would make every validator with an expression count as inactive or failed.
     */
    private var mInterpreter: ExpressionsInterpreter? = null
    /**
     * Set asynchronously by init. Callers should wait for initCallback before validating, or the
     * settings-driven checks find nothing.
     */
    var settingsForm: SettingsForm? = null
    val collectionName: String
    /**
     * Told once, either with this validator after settings load or with the load error. The
     * deprecated constructor leaves it null, so nobody is notified.
     */
    private var initCallback: ICallback<ObjectValidator>? = null
    protected var extras: ValidatorsFactory.ValidatorExtras? = null

    @Deprecated(message = "Use the full constructor instead")
    constructor(collectionName: String) {
        this.collectionName = collectionName
        this.init()
    }

    /**
     * Both arguments after the collection name may be null, and extras is kept for subclasses.
     */
    constructor(collectionName: String, initCallback: ICallback<ObjectValidator>? = null, extras: ValidatorsFactory.ValidatorExtras? = null) {
        this.collectionName = collectionName
        this.initCallback = initCallback
        this.extras = extras
        this.init()
    }

    private fun init() {
        BusinessSettings.getInstance().getFormSettings(this.collectionName, object : ICallback<SettingsForm> {
            override fun onSuccess(result: SettingsForm) {
                this@ObjectValidator.settingsForm = result
                initCallback?.onSuccess(this@ObjectValidator)
            }

            override fun onError(error: Exception?) {
                initCallback?.onError(error)
            }

        })
    }

    /**
     * Passes an empty modifiedStatus map to both the mandatory pass and the form-validator pass.
     */
    suspend fun validate(daoObject: DAOObject) : ValidationResult {
        val mandatoryResult = this.mandatoryValidation(daoObject, HashMap(0))
        val formValidatorsResult = formValidators(daoObject, HashMap(0))
        val additionalValidationsResult = additionalValidations(daoObject)
        return ValidationResult(mandatoryResult, formValidatorsResult, additionalValidationsResult)
    }

    /**
     * Runs on GlobalScope and reports only through onSuccess. The callback therefore arrives on a
     * coroutine thread, not on the caller's thread.
     */
    fun validate(daoObject: DAOObject, callback: ICallback<ValidationResult>) {
        GlobalScope.launch {
            val mandatoryResult = mandatoryValidation(daoObject, HashMap(0))
            val formValidatorsResult = formValidators(daoObject, HashMap(0))
            val additionalValidationsResult = additionalValidations(daoObject)
            val validationResult = ValidationResult(mandatoryResult, formValidatorsResult, additionalValidationsResult)
            callback.onSuccess(validationResult)
        }
    }

    suspend fun validate(daoObject: DAOObject, modifiedStatus: HashMap<String, Any?>) : ValidationResult {
        val mandatoryResult = this.mandatoryValidation(daoObject, modifiedStatus)
        val formValidatorsResult = formValidators(daoObject, modifiedStatus)
        val additionalValidationsResult = additionalValidations(daoObject)
        return ValidationResult(mandatoryResult, formValidatorsResult, additionalValidationsResult)
    }

    /**
     * Delegates to the suspend overload inside GlobalScope, so its results match that overload's.
     */
    fun validate(daoObject: DAOObject, modifiedStatus: HashMap<String, Any?>, callback: ICallback<ValidationResult>) {
        GlobalScope.launch {
            val validationResult = validate(daoObject, modifiedStatus)
            callback.onSuccess(validationResult)
        }
    }

    /**
     * Builds the list of required property names, then hands it to the overload below to keep only
     * the empty ones.
     */
    private fun mandatoryValidation(daoObject: DAOObject, modifiedStatus: HashMap<String, Any?>): ArrayList<String> {
        mInterpreter = ExpressionsInterpreter(daoObject, modifiedStatus)
        val mandatoryFields = ArrayList<String>()
        getMandatoryTabs()?.forEach {
            // Writes the outcome back into the tab's ConditionExpression. A tab with no expression
            // counts as visible and enabled.
            it.conditionExpressionVisible.result = if (it.conditionExpressionVisible.hasExpression()) {
                validateExpression(it.conditionExpressionVisible, modifiedStatus, daoObject)
            } else {
                true
            }
            it.conditionExpressionEnable.result = if (it.conditionExpressionEnable.hasExpression()) {
                validateExpression(it.conditionExpressionEnable, modifiedStatus, daoObject)
            } else {
                true
            }

            // Fields of a hidden or disabled tab are never required, whatever their own flags say.
            if (it.conditionExpressionVisible.result && it.conditionExpressionEnable.result) {
                for (field in it.fields) {
                    // A field with no expression uses its static propertyBoolean, so each of the
                    // three flags can be fixed or computed.
                    val fieldPropertyVisible = if (field.properties.visibilityCondition.hasExpression()) {
                        validateExpression(field.properties.visibilityCondition, modifiedStatus, daoObject)
                    } else {
                        field.properties.visibilityCondition.propertyBoolean
                    }
                    val fieldPropertyEnable = if (field.properties.enabledCondition.hasExpression()) {
                        validateExpression(field.properties.enabledCondition , modifiedStatus, daoObject)
                    } else {
                        field.properties.enabledCondition.propertyBoolean
                    }
                    val fieldPropertyMandatory = if (field.properties.mandatoryCondition.hasExpression()) {
                        validateExpression(field.properties.mandatoryCondition , modifiedStatus, daoObject)
                    } else {
                        field.properties.mandatoryCondition.propertyBoolean
                    }

                    // Example: visible true, enabled true, mandatory expression false gives a
                    // field that is not required. All three flags must be true.
                    if (fieldPropertyVisible && fieldPropertyEnable && fieldPropertyMandatory) {
                        // A property that appears in several tabs is checked once.
                        if (!mandatoryFields.contains(field.propertyName))
                            mandatoryFields.add(field.propertyName)
                    }
                }
            }
        }

        return mandatoryValidation(mandatoryFields, daoObject)
    }


    /**
     * Collects the errorString of every active validator that evaluates to false. Example: active
     * true with an expression yielding false adds its errorString, while active false skips the
     * validator entirely.
     */
    private fun formValidators(daoObject: DAOObject, modifiedStatus: HashMap<String, Any?>): ArrayList<String> {
        val result = ArrayList<String>(0)

        settingsForm?.formValidators?.forEach { validator ->
            val fieldPropertyRender = if (validator.active.hasExpression()) {
                validateExpression(validator.active, modifiedStatus, daoObject)
            } else {
               validator.active.propertyBoolean
            }

            if (fieldPropertyRender) {
               val fieldValidateResult = if (validator.validatorExpression.hasExpression()) {
                   validateExpression(validator.validatorExpression, modifiedStatus, daoObject)
               } else {
                   validator.validatorExpression.propertyBoolean
               }
                 if (!fieldValidateResult) {
                     result.add(validator.errorString)
                 }
            }
        }

        return result
    }

    /**
     * Looks up each value and its schema type, and keeps names in the order they were listed.
     */
    private fun mandatoryValidation(mandatoryFields: ArrayList<String>, daoObject: DAOObject): ArrayList<String> {
        val result = ArrayList<String>(0)

        mandatoryFields.forEach {
            val value = daoObject.GetPropertyValue<Any?>(it)
            val type = daoObject.GetDAOScheme().GetPropertyType(it)

            if (isEmpty(value, type)) {
                result.add(it)
            }

        }

        return result
    }

    private fun getMandatoryTabs(): ArrayList<FormTab>? {
        return this.settingsForm?.mandatoryTabs
    }

    /**
     * Null, an empty String, and a JSONArray or JSONObject of length zero all count as empty. Zero
     * and false do not.
     */
    private fun isEmpty(value: Any?, schemaType: String): Boolean {
        //If value is null or empty
        if (value == null ||
                (value is String && value.isEmpty()) ||
                (value is JSONArray && value.length() == 0) ||
                (value is JSONObject && value.length() == 0)) {
            return true
        } else if ((value is Int || value is Long) && schemaType == "Key" && value == -1) {
            return true
        } else {
            //value is not null
            return false
        }
    }

    private fun validateExpression(ce: ConditionExpression, modifiedStatus: HashMap<String, Any?>, daoObject: DAOObject): Boolean {
        // Stores the outcome on the ConditionExpression as well as returning it.
        ce.result = this.mInterpreter?.evaluateExpression(ce.expression) ?: false
        return ce.result
    }

    /**
     * Hook for subclasses that runs after the other two passes. Its strings go unchanged into the
     * third part of ValidationResult, and the default adds nothing.
     */
    open suspend fun additionalValidations(daoObject: DAOObject): List<String> {
        return ArrayList(0)
    }
}
