/*
 * Applies the default rules to a DAO object: for new objects only, it sets the indirect flag from
 * the ILC settings and reports whether that flag changed. run decides whether the rule applies.
 * handleIndirect blocks the calling thread with runBlocking until getILCSettings turns the
 * callback-based settings lookup into a suspend result. A failed lookup yields null, which leaves
 * the flag untouched.
 */
package com.soldenix.clickmobile.marsupials.DAO.rules

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.SettingsILC
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "BasicRules"
open class DefaultRules : IObjectRules {
    /**
     * Returns true only when the object is new and its indirect flag actually changed; existing
     * objects always return false.
     */
    override fun run(dao: DAOObject): Boolean {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "run default rules started")

        //Indirect rule, should run only if dao object new
        val isHandled = if (dao.isNewObject) {
            val isIndirect = handleIndirect(dao)
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "is indirect flag handled, result: isIndirect = ${dao.isIndirect()}")
            isIndirect
        } else {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "dao object not new object, skip rules: Indirect")
            false
        }

        return isHandled
    }

    /**
     * If the settings come back null, the object is not modified and the result is false.
     */
    private fun handleIndirect(dao: DAOObject): Boolean = runBlocking {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Check if the object should be signed as indirect object")
        val ilcSettings = getILCSettings()
        ilcSettings?.let {
            val prevIsIndirect = dao.isIndirect()
            // The indirect map is keyed by collection name. A missing entry or an empty list
            // clears the flag, while a list with two properties sets it.
            val indirectProperties = ilcSettings.getIndirectMap()[dao.GetCollectionName()]
            dao.setIndirect((indirectProperties?.size ?: 0) > 0)
            // Reports a change, not the new value: an object that was already indirect and stays
            // indirect gives false.
            prevIsIndirect != dao.isIndirect()
        } ?: false
    }

    private suspend fun getILCSettings() : SettingsILC? = suspendCoroutine { continuation ->
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get ilc settings")
        BusinessSettings.getInstance().getILCSettings(object : ICallback<SettingsILC> {
            override fun onSuccess(result: SettingsILC) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Get ilc settings succeeded")
                continuation.resume(result)
            }

            override fun onError(error: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Get ilc settings failed: $error")
                // Resuming with null instead of an exception keeps the failure from propagating
                // out of runBlocking.
                continuation.resume(null)
            }

        })
    }

}
