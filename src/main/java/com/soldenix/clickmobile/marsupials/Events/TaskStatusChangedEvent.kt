/*
 * Carries a task's status change, the old and new status codes plus the task object, in an Android
 * Intent and back. One constructor takes the values directly, and the other fills the fields by
 * running fromIntent on a received intent.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent
import android.os.Parcelable

import com.soldenix.clickmobile.marsupials.DAO.DAOObject

private const val EXTRA_TASK = "task_obj"
private const val EXTRA_FROM_STATUS = "from_status"
private const val EXTRA_TO_STATUS = "to_status"

class TaskStatusChangedEvent: IEvent {
    override fun getAction()= "TaskStatusChanged"
    var task:DAOObject? = null
    var fromStatus=-1
    var toStatus=-1
    constructor(intent: Intent){
        fromIntent(intent)
    }
    constructor(task:DAOObject, fromStatus:Int, toStatus:Int){
        this.task = task
        this.fromStatus = fromStatus
        this.toStatus = toStatus;
    }

    override fun toIntent(): Intent {
        val out  = Intent()
        // The task is stored only if it implements Parcelable; otherwise the extra holds null and
        // a reader gets a null task back.
        out.putExtra(EXTRA_TASK,task as? Parcelable)
        out.putExtra(EXTRA_FROM_STATUS,fromStatus)
        out.putExtra(EXTRA_TO_STATUS,toStatus)
        return out;
    }

    override fun fromIntent(intent: Intent?) {
        task = intent?.getParcelableExtra<Parcelable>(EXTRA_TASK) as? DAOObject
        // A null intent or a missing extra gives -1 for either status.
        fromStatus = intent?.getIntExtra(EXTRA_FROM_STATUS,-1)?:-1
        toStatus = intent?.getIntExtra(EXTRA_TO_STATUS,-1)?:-1
    }
}
