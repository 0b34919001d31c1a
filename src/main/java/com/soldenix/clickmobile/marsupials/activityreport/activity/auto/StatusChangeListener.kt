/*
 * Logs every task status change and hands it to ActivityHandler.createActivityByStatusChanged with
 * the same task and both status codes.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity.auto

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ITaskStatusChanged
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val TAG = "StatusChangeListener"

class StatusChangeListener : ITaskStatusChanged {

    override fun onTaskStatusChanged(task: DAOObject, fromStatus: Int, toStatus: Int) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onTaskStatusChanged: task key = ${task.key}, from status = $fromStatus, to status: $toStatus")
        // The coroutine is launched in GlobalScope, so this method returns at once and any
        // activity creation happens later, not tied to any screen lifecycle.
        GlobalScope.launch { ActivityHandler.createActivityByStatusChanged(task, fromStatus, toStatus) }
    }
}
