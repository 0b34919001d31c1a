/*
 * Saves a list item's status change, first adding time-report values for items whose collection is
 * "Task". For a Task, it asks BusinessSettings for TimeReportSettings asynchronously and fills a
 * name/value map from calcTimeProperties before calling ItemSaveHandler.saveChanges. Any other
 * item is saved at once with an empty map.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.TimeReportSettings

import java.util.HashMap

private const val TAG = "SingleCollectiomRecyclerAdapter"

internal class ChangeStatusTask(
    val outer: ItemSaveHandler,
    val adapterItem: DAOObject,
    val daoObject: DAOObject,
    val prevKey: Int
) : Runnable {
    override fun run() {
        // The map starts empty and stays empty for non-Task items, null settings or a failed
        // settings request, so saveChanges always receives a map, never null.
        val timeReportChanges = HashMap<String, String>(2)
        if (adapterItem.GetCollectionName().equals("Task", ignoreCase = true)) {
            BusinessSettings.getInstance().getTimeReportSettings(object : ICallback<TimeReportSettings> {
                override fun onSuccess(result: TimeReportSettings?) {
                    if (result != null) {
                        // A missing Duration counts as 0 minutes, so calcTimeProperties still runs
                        // with the new object's name.
                        val duration = adapterItem.GetPropertyValue("Duration") as Int? ?: 0
                        result.calcTimeProperties(daoObject.name, duration.toLong())
                        { name, value -> timeReportChanges[name] = value }
                    }

                    // saveChanges runs on both the success and error paths, so the save is not
                    // skipped when the time-report settings cannot be loaded.
                    outer.saveChanges(daoObject, adapterItem, prevKey, timeReportChanges)
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(
                        TAG,
                        LogManager.LogLevel.error,
                        "get time report settings failed: ${error?.message}"
                    )
                    outer.saveChanges(daoObject, adapterItem, prevKey, timeReportChanges)
                }

            })
        } else {
            outer.saveChanges(daoObject, adapterItem, prevKey, timeReportChanges)
        }
    }
}
