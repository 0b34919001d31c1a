/*
 * Loads the time sheet starting at the given date on StartTime_SO and passes it to onSuccess; a
 * failure thrown while loading propagates and never reaches onError.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.StartAtFilter
import com.soldenix.clickmobile.marsupials.ICallback

suspend fun fetchTimeSheet(startDate: String, callback: ICallback<DAOObject>) =
    callback.onSuccess(
        TimeSheetHandler.getTimeSheet(
            StartAtFilter("StartTime_SO", startDate)
        )
    )
