/*
 * Picks an ObjectValidator subclass by object name and returns it either as a suspend result or
 * through a callback. Each validator is constructed with a listener that links its callback to the
 * waiting coroutine: success resumes with the validator, while an error is logged and resumes with
 * an exception. The callback overload runs the suspend version on GlobalScope and forwards its
 * outcome. Builder assembles the ValidatorExtras passed to the validators.
 */
package com.soldenix.clickmobile.marsupials.validations

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ValidatorsFactory {
    companion object {
        private const val TAG = "ValidatorsFactory"
        private const val TIMESHEET = "Timesheet_SO"
        private const val ACTIVITY = "Activity_SO"

        private const val EXCEPTION_STRING = "get object validator failed, returned error exception is null"

        suspend fun getValidator(objectName: String, extras: ValidatorExtras? = null): ObjectValidator {
            // The coroutine stays suspended until the constructed validator calls the listener.
            return suspendCoroutine { continuation ->
                val listener = object : ICallback<ObjectValidator> {
                    override fun onSuccess(result: ObjectValidator) {
                        continuation.resume(result)
                    }

                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get object validator failed: $error")
                        // A null error is replaced so the caller still gets an exception.
                        continuation.resumeWithException(error ?: Exception(EXCEPTION_STRING))
                    }
                }

                // Any other name falls back to the base ObjectValidator. For example,
                // "Timesheet_SO" yields a TimesheetValidator. The created object is not kept here;
                // it delivers itself through the listener.
                when (objectName) {
                    TIMESHEET -> TimesheetValidator(objectName, listener, extras)
                    ACTIVITY ->  ActivitiesValidator(objectName, listener, extras)
                    else -> ObjectValidator(objectName, listener, extras)
                }
            }
        }

        fun getValidator(objectName: String, extras: ValidatorExtras? = null, listener: ICallback<ObjectValidator>) {
            GlobalScope.launch {
                try {
                    // Errors reported to the inner listener come back here as thrown exceptions,
                    // so they are logged a second time before onError runs.
                    listener.onSuccess(getValidator(objectName, extras))
                } catch (e: Exception) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get validator object failed")
                    listener.onError(e)
                }
            }
        }
    }

    /**
     * isNewObject is fixed at creation, while the other fields stay mutable so Builder can set
     * them afterward.
     */
    data class ValidatorExtras(val isNewObject: Boolean, var isFromAutoProcess: Boolean = false, var children: DAOArray? = null)

    class Builder(isNewObject: Boolean) {
        /**
         * Builder mutates this one instance, so every build call returns the same object, and
         * later setter calls also change extras that were already built.
         */
        private val extras: ValidatorExtras = ValidatorExtras(isNewObject)

        fun setIsFromAutomaticProcess(isFromAutoProcess: Boolean) : Builder {
            extras.isFromAutoProcess = isFromAutoProcess
            return this
        }

        fun setChildrenList(children: DAOArray) {
            extras.children = children
        }

        fun build() : ValidatorExtras{
            return extras
        }
    }
}
