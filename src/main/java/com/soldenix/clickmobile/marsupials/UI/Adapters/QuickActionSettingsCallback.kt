/*
 * Searches every tab and field of the form settings for the field named by the adapter's status
 * property, and copies that field's visibility condition onto the adapter. Whether the search
 * succeeds or fails, the adapter then closes its quick action popup and redraws the list on the
 * main thread. A failed settings fetch is only logged, so the adapter is left unchanged.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Carries the adapter whose status visibility is set from the form settings.
 */
internal class QuickActionEnabledRequest(val adapter: SingleCollectiomRecyclerAdapter?)

internal class QuickActionSettingsCallback(private val request: QuickActionEnabledRequest) : ICallback<SettingsForm> {

    override fun onSuccess(result: SettingsForm) {
        try{
            for (tab in result.tabs) {
                for (field in tab.fields) {


                    // Every matching field overwrites the value, so the last match wins. A null
                    // status property matches fields whose propertyName is null. A null adapter
                    // throws here, and the exception is caught below.
                    if (field.propertyName == request.adapter!!.recyclerViewSettings?.getPropertyStatusProperty()) {
                        request.adapter!!.statusPropertyVisibility = field.properties.visibilityCondition
                    }
                }
            }}catch(ex:Exception)
            {
                LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, "Checking form settings for knowing if quick action for status property enabled, Failed: " + ex.message, ex.stackTrace)
            }
        GlobalScope.launch (Dispatchers.Main) {
            request.adapter?.closeQuickActionPopup()
            request.adapter?.notifyDataSetChanged()
        }

    }

    /**
     * This path neither closes the popup nor refreshes the list.
     */
    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, "get form settings for status property visiblity settings failed: $error")

    }
}
