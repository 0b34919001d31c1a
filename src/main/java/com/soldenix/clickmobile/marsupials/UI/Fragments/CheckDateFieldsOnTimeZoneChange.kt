/*
 * Decides whether a time zone change affects what the fragment shows. It collects the property
 * names that the settings' title, secondary title and description reference, and looks them up in
 * the cached scheme of the fragment's object. When any of them is of type "Date", it schedules
 * refreshDateFields on the main thread. Any exception is logged rather than thrown.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun SingleCollectionFragment.checkDateFieldsOnTimeZoneChange() {

    try {
        val allVisibleFields = arrayListOf<String>()

        // With no settings the list stays empty, so nothing is refreshed.
        this.settings?.apply {

            allVisibleFields.addAll(Keywords.extractProperties(this.titleSplit))
            allVisibleFields.addAll(Keywords.extractProperties(this.secondaryTitleSplit))
            allVisibleFields.addAll(Keywords.extractProperties(this.descriptionSplit))
        }

        var shouldRefresh = false
            Cache.getInstance()?.let {

                it.getScheme(this.objectName)?.let {

                    //Tries to find a date field
                    for (i in 0 until allVisibleFields.size) {

                        // One date field is enough to need a refresh, so the scan stops at the
                        // first match.
                        if (it.GetPropertyType(allVisibleFields.get(i)) == "Date") {
                            shouldRefresh = true
                            break
                        }
                    }
                }
            }

            if (shouldRefresh) {

                //Refresh date fields on the main thread
                GlobalScope.launch(Dispatchers.Main) {
                    refreshDateFields()
                }
            }

    }
    catch (ex : Exception) {

        LogManager.getLogManager().WriteLog(this.TAG, LogManager.LogLevel.error, "onTimeZoneChanged: exception: $ex")
    }
}
