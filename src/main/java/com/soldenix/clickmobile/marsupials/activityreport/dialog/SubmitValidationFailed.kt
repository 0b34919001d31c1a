package com.soldenix.clickmobile.marsupials.activityreport.dialog

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

import java.io.Serializable

class SubmitValidationFailed : BaseDialog() {
    var positiveAction: (() -> Unit) = {}
    var negativeAction: (() -> Unit) = {}
    var prevent: Boolean = true
    var errors: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are read in onCreate so that the actions and flags are restored from the
        // bundle when the dialog is recreated. Missing actions keep the ones already set on the
        // instance (no-op by default) and a missing prevent falls back to true.
        positiveAction = arguments?.getSerializable(ARG_POSITIVE) as? (() -> Unit) ?: positiveAction
        negativeAction = arguments?.getSerializable(ARG_NEGATIVE) as? (() -> Unit) ?: negativeAction
        prevent = arguments?.getBoolean(ARG_PREVENT) ?: true
        errors = arguments?.getStringArray(ARG_ERRORS)
        // When prevent is set, a single acknowledge button is shown; otherwise the user can still
        // submit the report or cancel.
        if (prevent) {
            positiveButtonText = R.string.got_it
        } else {
            positiveButtonText = R.string.submit_report
            negativeButtonText = R.string.cancel
        }
    }

    override fun getTitle(): Int? = R.string.submit_validation_failed_dialog_title

    /**
     * The message shows only the first error, then a space and a suffix. For example, errors
     * ["Missing hours"] with prevent gives "Missing hours " followed by the prevent suffix. Null
     * or empty errors leave a leading space.
     */
    override fun getMsg(): String =
        (if (errors == null || errors?.isEmpty() == true) ""
        else {
            errors?.get(0) ?: ""
        }) + " " + if (prevent) {
            ClickMobileApplication.getAppContext().getString(R.string.activity_report_validation_prevent_suffix)
        } else {
            ClickMobileApplication.getAppContext().getString(R.string.activity_report_validation_warn_suffix)
        }

    /**
     * The base handling runs first, then the stored action.
     */
    override fun onNegativeButtonClicked() {
        super.onNegativeButtonClicked()
        negativeAction()
    }

    /**
     * The base handling runs first, then the stored action.
     */
    override fun onPositiveButtonClicked() {
        super.onPositiveButtonClicked()
        positiveAction()
    }

    companion object {
        fun new(errors: List<String>, prevent: Boolean, positiveAction: (() -> Unit), negativeAction: (() -> Unit)): SubmitValidationFailed =
            SubmitValidationFailed().apply {
                arguments = Bundle().apply {
                    putStringArray(ARG_ERRORS, errors.toTypedArray())
                    putBoolean(ARG_PREVENT, prevent)
                    // Only actions that really serialize are saved; the others stay on the instance
                    (positiveAction as? Serializable)?.let { putSerializable(ARG_POSITIVE, it) }
                    (negativeAction as? Serializable)?.let { putSerializable(ARG_NEGATIVE, it) }
                }
                this.positiveAction = positiveAction
                this.negativeAction = negativeAction
            }
    }
}

/**
 * The key strings match those in SubmitConfirmation but are private to each file.
 */
private const val ARG_PREVENT = "prevent"
private const val ARG_POSITIVE = "positive"
private const val ARG_NEGATIVE = "negative"
private const val ARG_ERRORS = "errors"
