/*
 * Receives the settings group for a module and writes a one-entry order-by map into the
 * QueryObject it was built with. It reads the property to sort on from the settings named after
 * the query's object type.
 */
package com.soldenix.clickmobile.marsupials.UI

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import java.util.HashMap

class GetAttachmentsSortCallback(private val queryObject : QueryObject) : ICallback<SettingsGroup> {

    override fun onSuccess(result: SettingsGroup) {
        val orderByMap: HashMap<String, QueryObject.QueryOrderByType> = HashMap()

        // Get sort settings for the queried object type.
        val sortSettings: Settings = result.getSettingsByName(
            queryObject._ObjectType
        )

        // A propertySortType of 1 means ascending; every other value sorts descending.
        if (sortSettings.propertySortType == 1) {
            val sortProperty = sortSettings.propertySortProperty
            orderByMap[sortProperty] = QueryObject.QueryOrderByType.ASC
        } else {
            val sortProperty = sortSettings.propertySortProperty
            orderByMap[sortProperty] = QueryObject.QueryOrderByType.DESC
        }

        try {
            // only here we update the query object with order by settings .
            this.queryObject._orderBy = orderByMap
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure, this callback sets no order-by, so the query runs with whatever ordering it
     * already had.
     */
    override fun onError(error: Exception) {
        // Do nothing.
    }
}
