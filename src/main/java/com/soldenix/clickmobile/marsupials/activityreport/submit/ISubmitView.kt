/*
 * Declares what a timesheet submission view must present: totals, loading state, success and
 * failure messages, validation dialogs and the submit button state. A SubmitPresenter is attached
 * through setPresenter, and each dialog method takes a nullable FragmentManager.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import androidx.fragment.app.FragmentManager

interface ISubmitView {
    fun show()

    fun hide()

    fun showTotal(total: String?, filteredTotal: String?)

    /**
     * Unlike warnTimeSheetValidationError, it takes no callbacks, so the caller gets no hook to
     * continue the submit.
     */
    fun preventTimeSheetSubmit(fragmentManager: FragmentManager?, errors: List<String>)

    /**
     * submitAnyWay and cancel are the caller's continuations for the two choices offered alongside
     * the errors.
     */
    fun warnTimeSheetValidationError(
        fragmentManager: FragmentManager?,
        errors: List<String>,
        submitAnyWay: () -> Unit,
        cancel: () -> Unit
    )

    fun setPresenter(presenter: SubmitPresenter)


    fun showOfflineLimit(fragmentManager: FragmentManager?, submit: Boolean)

    fun showUnSubmitFailed(fragmentManager: FragmentManager?, msg: String)

    fun showUnSubmitSucceeded()
    fun showActivitiesValidationError(fragmentManager: FragmentManager?)
    fun showSubmitSucceeded()

    fun showLoadSettingsError()
    fun showSubmitFailed(fragmentManager: FragmentManager?, msg: String)

    fun showCollectionUpdated(fragmentManager: FragmentManager?, collection: String)
    fun showSubmitConfirmation(
        fragmentManager: FragmentManager?,
        hasRunningActivity: Boolean,
        submit: () -> Unit,
        cancel: () -> Unit
    )

    fun showLoadingTimeSheet()
    fun hideLoadingTimeSheet()

    fun setSubmitButtonState(state: SubmitButtonState)
}
