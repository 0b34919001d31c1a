/*
 * Builds the error dialog for a failed activity report submit or un-submit. The factory stores the
 * chosen title and message resource ids in the argument bundle, and getTitle and getMsg read them
 * back from it.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

class SubmitFailedDialog : BaseDialog() {
    init {
        positiveButtonText = R.string.ok
    }

    companion object {
        /**
         * When isSubmit is true the submit-failed strings are used; when it is false the
         * un-submit-failed strings are used.
         */
        fun new(isSubmit: Boolean): SubmitFailedDialog {
            return SubmitFailedDialog().apply {
                arguments = Bundle().apply {
                    if (isSubmit) {
                        putInt(ARG_TITLE, R.string.activity_report_submit_failed_title)
                        putInt(ARG_MSG, R.string.activity_report_submit_failed_msg)
                    } else {
                        putInt(ARG_TITLE, R.string.activity_report_un_submit_failed_title)
                        putInt(ARG_MSG, R.string.activity_report_un_submit_failed_msg)
                    }
                }
            }
        }
    }

    override fun getTitle(): Int? = arguments?.getInt(ARG_TITLE)

    /**
     * The submit-failed message is the fallback only when no arguments bundle is set.
     */
    override fun getMsg(): String =
        ClickMobileApplication.getAppContext()
            .getString(arguments?.getInt(ARG_MSG) ?: R.string.activity_report_submit_failed_msg)
}

private const val ARG_TITLE = "title"
private const val ARG_MSG = "msg"
