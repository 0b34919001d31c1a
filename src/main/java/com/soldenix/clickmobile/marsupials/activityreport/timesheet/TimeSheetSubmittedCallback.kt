/*
 * Turns a DAO lookup result into a Boolean saying whether the timesheet is submitted, and passes
 * errors on unchanged.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class TimeSheetSubmittedCallback(private val callback: ICallback<Boolean>): ICallback<DAOObject> {

    override fun onSuccess(result: DAOObject?) {

        // A null result counts as not submitted and is answered at once on the caller's thread.
        if (result != null)
            // A non-null result is checked inside a GlobalScope coroutine, so the wrapped callback
            // runs later, off this thread.
            GlobalScope.launch {
                callback.onSuccess(TimeSheet.isSubmitted(result))
            }
        else
            callback.onSuccess(false)
    }

    override fun onError(exception: Exception?) {

        callback.onError(exception)
    }
}
