/*
 * Single-button dialog that says a submit (or un-submit) cannot be done offline. The new factory
 * stores which of the two cases applies in the arguments, and onCreate reads it back.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import android.os.Bundle
import com.soldenix.clickmobile.marsupials.R

private const val EXTRA_IS_SUBMIT = "isSubmit"

class CantSubmitOffline : BaseDialog() {

    init {
        positiveButtonText = R.string.ok
    }

    var isSubmit = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the default true is kept. If arguments exist but lack the key,
        // getBoolean gives false.
        arguments?.getBoolean(EXTRA_IS_SUBMIT) ?.let { isSubmit = it }
    }

    override fun getTitle() = R.string.submit_confirmation_offline_title

    /**
     * isSubmit picks between the offline-submit and offline-un-submit messages.
     */
    override fun getMsg() = if(isSubmit) {
        resources.getString(R.string.submit_offline)
    } else {
        resources.getString(R.string.un_submit_offline)
    }

    companion object {
        fun new( isSubmit : Boolean ) = CantSubmitOffline().apply {
            arguments = Bundle().also { it.putBoolean(EXTRA_IS_SUBMIT, isSubmit) }
        }
    }
}
