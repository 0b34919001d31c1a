/*
 * Single-OK dialog saying the submit collection was updated. The new factory only creates an
 * instance and passes no arguments.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R

class SubmitCollectionUpdated : BaseDialog() {

    init {
        positiveButtonText = R.string.ok
    }

    override fun getTitle() = R.string.submit_collection_updated_title

    override fun getMsg() = ClickMobileApplication.getAppContext().getString(R.string.submit_collection_updated_msg)

    companion object {
        fun new() = SubmitCollectionUpdated()
    }
}
