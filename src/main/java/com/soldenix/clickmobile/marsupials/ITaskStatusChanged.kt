/*
 * Callback receiving a task object together with its previous and new status codes.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.DAO.DAOObject

interface ITaskStatusChanged{
    fun onTaskStatusChanged(task: DAOObject, fromStatus: Int, toStatus: Int)
}
