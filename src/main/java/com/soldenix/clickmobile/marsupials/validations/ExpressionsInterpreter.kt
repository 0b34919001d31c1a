/*
 * Evaluates BeanShell expressions that return validation results. Each instance lazily creates one
 * interpreter and binds itself to it under the name FormFragment, so expressions can call
 * getValueForExpression, expressionsRegEx and isLinkEmpty. Property reads use pending changes
 * before stored DAO values, and each value is converted by the property type in the DAO scheme. An
 * unset Key becomes -1, so link checks can treat negative keys as empty.
 */
package com.soldenix.clickmobile.marsupials.validations

import bsh.EvalError
import bsh.Interpreter

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import org.json.JSONArray

/**
 * Evaluates BeanShell validation expressions against the properties of a DAO object
 */
class ExpressionsInterpreter(daoObject: DAOObject, changedProperties: HashMap<String, Any?>? = null) {

    private val logManager = LogManager.getLogManager()
    val TAG: String = "ExpressionsInterpreter"
    private var mDaoObject: DAOObject? = daoObject
    private var mChangedProperties: HashMap<String, Any?>? = changedProperties

    private var mInterpreter: Interpreter? = null

    /**
     * The interpreter is created on first use and then reused, so variables one expression sets
     * stay visible to later evaluations on the same instance.
     */
    private fun getInterpreterInstance(): Interpreter {
        if (mInterpreter == null) { // Create a new interpreter
            mInterpreter = Interpreter()
            mInterpreter!!.set("FormFragment", this)

        }
        return mInterpreter!!

    }

    /**
     * @param propName The property name
     * @return the value for the property name, changed values taking precedence; date values are converted by TimeUtils
     */
    @Suppress("UNUSED")
    fun getValueForExpression(propName: String): Any? {

        try {
            val ret: Any?

            ret = try {
                // Changed properties win even when the mapped value is null, because the key's
                // presence is checked, not its value.
                if (mChangedProperties?.containsKey(propName) == true)
                    mChangedProperties!![propName]
                else mDaoObject?.GetPropertyValue(propName)

            } catch (e: Exception) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e)
                return null
            }
            try {
                // For example, a Long property stored as "42" returns 42L and a null Key returns
                // -1; any conversion error is logged and the unconverted value is returned
                // instead.
                val propType = mDaoObject?.GetDAOScheme()?.GetPropertyType(propName)
                if (propType != null) {
                    when (propType) {
                        "Key" -> if (ret == null) {
                            return -1
                        }
                        "Double" -> return ret as Double?
                        "Date" -> return TimeUtils.convertDAOObjectDateStringExpressions(ClickMobileApplication.getAppContext(), ret as String?, true)
                    }
                    // A Key with a non-null value falls through this check and is returned
                    // unchanged.
                    if ("Long" == propType) {
                        return ret.toString().toLong()
                    }
                }

            } catch (e: Exception) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e)
            }
            return ret
        } catch (e: Exception) {
        }
        return null
    }

    fun expressionsRegEx(pattern: String, value: Any?): Boolean {
        var isMatch = false
        try {
            if (value == null) {
                logManager.WriteLog(TAG, LogManager.LogLevel.debug, "The given value is null")
            } else {
                val regex = Regex(pattern)
                // containsMatchIn finds the pattern anywhere in the text, so an unanchored pattern
                // such as "[0-9]" matches "ab1"; an invalid pattern is caught below and leaves the
                // result false.
                isMatch = regex.containsMatchIn(value.toString())
            }
        } catch (e: Exception) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error in checking if regex matches value: $pattern' $value", e.stackTrace, e)
        }
        return isMatch
    }

    fun evaluateExpression(expressionString: String): Boolean {
        var result = false
        try {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, expressionString)
            // An expression that yields null or a non-Boolean gives false, as does an EvalError.
            result = (getInterpreterInstance().eval(expressionString) as? Boolean) ?: false
        } catch (e: EvalError) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Error evaluating expressions: $expressionString", e.stackTrace, e)
        }
        return result
    }

    /**
     * A Key link is empty when it is null or negative, which includes the -1 that
     * getValueForExpression gives an unset key; a MultiValue link is empty when it is null or has
     * no elements; any other or unknown type is reported as not empty.
     */
    fun isLinkEmpty(linkedPropName: String): Boolean {
        val value = getValueForExpression(linkedPropName)
        var isLinkEmpty = false
        val propType = mDaoObject?.GetDAOScheme()?.GetPropertyType(linkedPropName)

        if (propType.equals("MultiValue", ignoreCase = true)) {
            val jsonArray = value as JSONArray?
            isLinkEmpty = jsonArray?.isEmpty() ?: true
        } else if (propType.equals("Key", ignoreCase = true)) {
            val key = value as Int?
            isLinkEmpty = key?.isEmpty() ?: true
        }
        return isLinkEmpty
    }

    fun JSONArray.isEmpty(): Boolean {
        return this.length() <= 0
    }

    fun Int.isEmpty(): Boolean {
        return this < 0
    }

}
