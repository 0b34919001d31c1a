/*
 * Lists the submit button states that ISubmitView.setSubmitButtonState receives.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

enum class SubmitButtonState {
    SUBMIT,
    OPEN_DISABLED,
    SUBMITTING,
    SUBMITTED_DISABLED,
    UN_SUBMIT,
    UN_SUBMITTING,
    REJECTED,
    REJECTED_DISABLED,
    APPROVED
}
