/*
 * Reads start and finish status names from JSON and, when a task enters one of those statuses,
 * reports assignment times through a callback. Statuses are matched by Name, and the callback
 * receives each key with a DAO-formatted date string, Start before Finish.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class TimeReportSettings(jsonTrs : JSONObject) {
    var jStartStatuses : JSONArray = jsonTrs.optJSONArray("StartStatuses")
    var jFinishStatuses : JSONArray = jsonTrs.optJSONArray("FinishStatuses")
    var adjustFinish        = jsonTrs.optBoolean("AdjustFinishAccordingToDuration")
    var ONE_MINUTE_IN_MILLIS=60000
    var startStatuses = ArrayList<String>()
    var finishStatuses = ArrayList<String>()

    init {
        for (i in 0 until jStartStatuses.length()) {
            startStatuses.add(jStartStatuses.getJSONObject(i).optString("Name"))
        }
        for (i in 0 until jFinishStatuses.length()) {
            finishStatuses.add(jFinishStatuses.getJSONObject(i).optString("Name"))
        }
    }
    /**
     * A status in both lists is handled only as a start status. With adjustFinish and durationSec
     * 1800, Finish is getCurrentTime plus 1,800,000 ms, and a durationSec of 0 falls back to one
     * minute.
     */
    fun calcTimeProperties(status : String ,durationSec : Long, calcBlock: (key: String, value: String) -> Unit) {
        if(startStatuses.contains(status)) {
            calcBlock("AssignmentStart", convert(TimeUtils.getCurrentTime()))
            if(adjustFinish) {
                if(durationSec == 0L)
                    calcBlock("AssignmentFinish",convert(TimeUtils.getCurrentTime() + ONE_MINUTE_IN_MILLIS))
                else
                    calcBlock("AssignmentFinish",convert(TimeUtils.getCurrentTime() + TimeUnit.SECONDS.toMillis(durationSec)))
            }
        }
        else
        if(finishStatuses.contains(status))
            // A finish status also reports one minute after getCurrentTime, not the current time
            // itself.
            calcBlock("AssignmentFinish",convert(TimeUtils.getCurrentTime() + ONE_MINUTE_IN_MILLIS))

    }

    private fun convert(time: Long) : String
    {
        return TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), time)
    }

}
