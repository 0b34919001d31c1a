/*
 * Suspends until the data gateway finds the activity type object named by typeValue, then resumes
 * through GetTypeKeyCallback with that DAO object, or with null when the lookup returns nothing or
 * fails. The object name is resolved from the activity's type property, so the lookup follows that
 * relation rather than a fixed object name.
 */
package com.soldenix.clickmobile.marsupials.activityreport.activity

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.QueryObject

import java.util.HashMap

import kotlin.coroutines.suspendCoroutine

/**
 * Get activity type key as SuspendCoroutine
 *
 * @param typeValue String
 * @return DAOObject?
 */
suspend fun getTypeKey(typeValue: String) = suspendCoroutine<DAOObject?> { continuation ->
    // get the related activity type object name
    val objectName = DataGateway.getInstance()
        .getRelatedObjectName(ReportActivity.OBJECT_NAME, ReportActivity.PROPERTY_ACTIVITY_TYPE)

    // Only the Key property is requested, typed as a string.
    val propertiesToRetrieve = HashMap<String, QueryObject.PropertyType>()
    propertiesToRetrieve["Key"] =
        QueryObject.PropertyType.String
    DataGateway.getInstance()
        .getObjectByName(
            objectName,
            typeValue,
            propertiesToRetrieve,
            GetTypeKeyCallback(continuation)
        )
}
