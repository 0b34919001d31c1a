/*
 * Resolves a validator for the adapter's object name and stores it on the adapter, then requests
 * that object's form settings through a callback that wraps the adapter.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory

private suspend fun SingleCollectiomRecyclerAdapter.setQuickActionEnabled() {
    // A failed validator lookup is logged and leaves the adapter without a validator
    mObjectValidator = try {
        ValidatorsFactory.getValidator(this.objectName)
    } catch (e: Exception) {
        LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, "get object validator failed!, e: " + e)
        null
    }

    // The settings request is sent even when the validator lookup failed.
    BusinessSettings.getInstance().getFormSettings(this.objectName, QuickActionSettingsCallback(QuickActionEnabledRequest(this)))
}
