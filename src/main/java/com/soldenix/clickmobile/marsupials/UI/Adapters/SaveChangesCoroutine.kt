/*
 * Saves a change of one reference property (propertyName) on an adapter item so that it points at
 * daoObject's key. The item is validated first. A valid item gets a partial JSON update with its
 * type, key, new reference and time-report values, which is sent through DataGateway. On success
 * the time-report values are copied into the displayed item, and module settings decide whether
 * the list's sort listener fires before the refresh. On a save failure or exception the property
 * goes back to prevKey. An invalid item opens the form screen prefilled with the pending values.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.os.Bundle

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.BuildConfig
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.TaskStatusChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup

import java.util.HashMap

import org.json.JSONObject

internal suspend fun ItemSaveHandler.saveChangesSuspend(
    adapterItem: DAOObject, daoObject: DAOObject,
    timeReportChanges: HashMap<String, String>?, prevKey: Int
) {
    try {
        // With no validator set, copiedObj is null and the item takes the invalid branch, opening
        // the form screen instead of saving.
        val copiedObj = adapter.mObjectValidator?.validate(adapterItem)
        if (copiedObj != null && copiedObj.isValid) {
            val jsonObject = JSONObject()
            // Only these fields are sent. For example, propertyName "Status" and daoObject key 5
            // give {"@objectType":"Task","Key":<item key>,"Status":5}, plus any time-report
            // entries.
            jsonObject.put("@objectType", adapterItem.GetCollectionName())
            jsonObject.put("Key", adapterItem.key)
            jsonObject.put(propertyName, daoObject.key)
            //add time report changes if exists.
            timeReportChanges?.forEach { (name, value) -> jsonObject.put(name, value) }

            val finalObjectToSave = DAOObject(jsonObject)
            finalObjectToSave.SetObjectModifited()
            DataGateway.getInstance().updateBussinessObject(
                finalObjectToSave,
                object : ICallback<DAOObject> {
                    override fun onSuccess(result: DAOObject) {
                        // A task's saved status change starts the activity report's automation.
                        if (BuildConfig.AUTO_ACTIVITY_REPORT_TASK_STATUS_CHANGED_ENABLED && adapterItem.GetCollectionName() == "Task")
                            // The event carries both keys, prevKey and daoObject.key, so handlers
                            // can see the old and new values of the property.
                            Events.getInstance().post(TaskStatusChangedEvent(adapterItem, prevKey, daoObject.key))
                        try {
                            if (timeReportChanges != null) {
                                for (changedEntry in timeReportChanges) {
                                    // The item is looked up by position on every entry; if getItem
                                    // returns null, that entry is skipped without an error.
                                    val itemToUpdate: DAOObject? = adapter.getItem(position)
                                    itemToUpdate?.run { this.SetPropertyValue(changedEntry.key, changedEntry.value) }
                                }
                            }

                            LogManager.getLogManager().WriteLog(
                                TAG!!,
                                LogManager.LogLevel.debug,
                                "get module settings (for check if sort property changed)"
                            )
                            BusinessSettings.getInstance()
                                .getModuleSettings(adapter.objectName, object : ICallback<SettingsGroup?> {
                                    override fun onSuccess(settingsGroup: SettingsGroup?) {
                                        LogManager.getLogManager().WriteLog(
                                            TAG!!,
                                            LogManager.LogLevel.debug,
                                            "get module settings succeeded)"
                                        )
                                        val settings: Settings? =
                                            settingsGroup?.getSettingsByName(adapter.objectName)
                                        // With no settings group or no matching settings, the sort
                                        // property falls back to an empty name.
                                        val propertySortProperty: String = settings?.getPropertySortProperty() ?: ""
                                        // The sort counts as changed only when the sort property
                                        // is one of the keys written into jsonObject. For example,
                                        // sort property "Status" with propertyName "Status" gives
                                        // true, so the listener is told before the list is
                                        // refreshed.
                                        refreshUi(jsonObject.has(propertySortProperty))
                                    }

                                    override fun onError(e: Exception?) {
                                        LogManager.getLogManager().WriteLog(
                                            TAG!!,
                                            LogManager.LogLevel.error,
                                            "error while getting module settings (for check if sort property changed)"
                                        )
                                        // If the settings cannot be loaded, the list is still
                                        // refreshed, but the sort listener is not told.
                                        refreshUi()
                                    }

                                    private fun refreshUi(sortPropertyChanged: Boolean = false) {
                                        // Listener calls and notifyDataSetChanged are posted to
                                        // mMainHandler, so they run on that handler's thread and
                                        // not on the callback's thread.
                                        adapter.mMainHandler.post {
                                            if (sortPropertyChanged) {
                                                adapter.listener
                                                    ?.onSortPropertyChanged()
                                            }
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                })

                        } catch (e: Exception) {
                            // This catch only covers the item update and the settings request. The
                            // save has already succeeded, so nothing is reverted here.
                            LogManager.getLogManager().WriteLog(
                                TAG!!,
                                LogManager.LogLevel.error,
                                "error while updating time report changes",
                                e.stackTrace,
                                e
                            )
                        }
                    }

                    override fun onError(error: Exception) {
                        LogManager.getLogManager().WriteLog(
                            TAG!!,
                            LogManager.LogLevel.error,
                            "Save failed: " + error.message
                        )
                        // The failed save is undone on the displayed item by putting prevKey back
                        // into propertyName, then the list is redrawn.
                        adapter.mMainHandler.post {
                            try {
                                val obj: DAOObject? = adapter.getItem(position)
                                obj?.run {
                                    SetPropertyValue(propertyName, prevKey)
                                }
                                adapter.notifyDataSetChanged()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
        } else {
            LogManager.getLogManager().WriteLog(
                TAG!!,
                LogManager.LogLevel.error,
                "Object is not valid for save"
            )
            // The object is not saved here; the form screen opens instead, prefilled with the
            // pending values.
            adapter.mMainHandler.post(Runnable {
                //local variable for displaying childs.
                val childsMap = Bundle()
                //save main property changes.
                childsMap.putInt(propertyName, daoObject.getKey())

                //must add the time report changes.
                if (timeReportChanges != null) {
                    for (changedEntry in timeReportChanges) {
                        childsMap.putString(changedEntry.key, changedEntry.value)
                    }
                }
                UI.getInstance()
                    .initFormScreen(adapter.fm, adapterItem.GetCollectionName(), adapterItem.key, childsMap, true)
            })
        }
    } catch (e: Exception) {
        // Any exception during validation, JSON building or the update call ends here, and the
        // item at position is reverted to prevKey just as for a failed save.
        LogManager.getLogManager().WriteLog(
            TAG!!,
            LogManager.LogLevel.error,
            "Can't create new object with dirty properties."
        )
        adapter.mMainHandler.post {
            try {
                val itemToUpdate: DAOObject? = adapter.getItem(position)
                itemToUpdate?.run { this.SetPropertyValue(propertyName, prevKey) }
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
