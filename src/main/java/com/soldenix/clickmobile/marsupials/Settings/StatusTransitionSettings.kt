/*
 * Builds status transition rules from a JSON array and answers which target status keys are
 * allowed, either for creation or when leaving a given source status. The constructor turns each
 * entry into an InnerStatusSettingsObject, and allowedStatus filters those objects by type and
 * source key and merges the target keys of every match.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import org.json.JSONArray

class StatusTransitionSettings(jsonSettings: JSONArray) {

    var statusSettingsList: ArrayList<InnerStatusSettingsObject> = ArrayList()
    var isActive = false

    init {
        if (jsonSettings.length() > 0) {
            for (i in 0 until jsonSettings.length()) {
                // Each entry has its own try, so an entry that throws, such as one missing
                // TargetStatuses, is logged and skipped while the loop goes on.
                try {
                    val settingsObject = InnerStatusSettingsObject()
                    settingsObject.statusTransitionType = jsonSettings.getJSONObject(i).optString("StatusTransitionType")
                    if(!jsonSettings.getJSONObject(i).isNull("SourceStatus")){
                        settingsObject.sourceStatusName = jsonSettings.getJSONObject(i).getJSONObject("SourceStatus").optString("Name")
                        settingsObject.sourceStatusKey = jsonSettings.getJSONObject(i).getJSONObject("SourceStatus").optInt("Key")
                        // isActive stays true even if this entry later fails on TargetStatuses and
                        // is dropped.
                        isActive = true
                    }
                    for (z in 0 until jsonSettings.getJSONObject(i).getJSONArray("TargetStatuses").length()) {
                        // Despite the list's name, it stores each target's Key integer, and optInt
                        // gives 0 when Key is absent.
                        settingsObject.targetStatusesNames.add(jsonSettings.getJSONObject(i).getJSONArray("TargetStatuses").getJSONObject(z).optInt("Key"))
                    }
                    statusSettingsList.add(settingsObject)
                } catch (exp: Exception) {
                    LogManager.getLogManager().WriteLog("Extensions",LogManager.LogLevel.error, "error in building StatusTransitionSettings",exp.stackTrace,exp)
                }
            }
        }
    }

    fun allowedStatus(statusKey: Int, statusForCreation: Boolean = false): ArrayList<Int>? {

        // Creation ignores statusKey. A status change needs an AllowStatusChange rule whose
        // sourceStatusKey equals statusKey, so rules without SourceStatus (key null) never match.
        val allowedStatusList: List<InnerStatusSettingsObject> =
                if (statusForCreation) {
                    statusSettingsList.filter { it.statusTransitionType.equals("AllowCreate") || it.statusTransitionType.equals("DefaultCreate") }
                } else {
                    statusSettingsList.filter { it.statusTransitionType.equals("AllowStatusChange") }.filter { it.sourceStatusKey == statusKey }
                }

        // Null means no rule matched. Matched rules with targets [3,5] and [5] give [3,5,5], with
        // duplicates kept in rule order.
        if(allowedStatusList.isEmpty()){
            return null
        }else {
            val allowedStatusesReturned : ArrayList <Int> = ArrayList(1)
            for (st in allowedStatusList) {
                allowedStatusesReturned.addAll(st.targetStatusesNames)
            }
            return allowedStatusesReturned
        }
    }

    open inner class InnerStatusSettingsObject{
        var statusTransitionType: String = ""
        var sourceStatusName : String? = null
        var sourceStatusKey : Int? = null
        var targetStatusesNames : ArrayList<Int> = ArrayList()
    }
}
