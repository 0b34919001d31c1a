/*
 * Saves one business object through the data gateway and suspends until its callback answers.
 * Failures are swallowed there, so save() returns normally either way.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import kotlin.coroutines.suspendCoroutine

internal class ObjectSaver(
    private val dao: DAOObject
) {

    suspend fun save() {
        suspendCoroutine { continuation ->
            DataGateway.getInstance().updateBussinessObject(
                dao,
                SaveObjectCallback(continuation)
            )
        }
    }
}
