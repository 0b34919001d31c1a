/*
 * Builds timesheet and activity report settings from one JSON object, all in the init block, and
 * then answers queries about them through small accessor methods. Each key is read only when it is
 * present and not JSON null; otherwise its field keeps the declared default. Boolean flags come
 * from the literal string "True", and numbers come from string parsing that falls back to the
 * default. Nested sections (flows, derivations, groups, NA mappings) accept either one object or
 * an array. Keys are read in a fixed order inside one try block, so a JSONException stops all
 * later reads.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "ActivityReportSettings"

/**
 * The JSON object is kept on the instance, but parsing runs once in init, so changing
 * timesheetSettings later re-reads no field.
 */
class ActivityReportSettings(var timesheetSettings: JSONObject) {


    companion object {
        /**
         * These are the results of getPeriod; anything but Daily or Weekly maps to monthly.
         */
        const val PERIOD_DAILY = 0
        const val PERIOD_WEEKLY = 1
        const val PERIOD_MONTHLY = 2

        private const val PERIOD_DAILY_STR = "Daily"
        private const val PERIOD_WEEKLY_STR = "Weekly"
        private const val PERIOD_MONTHLY_STR = "Monthly"

        /**
         * These are the expected values of validationType; runTimeSheetValidations tests only for
         * None.
         */
        const val VALIDATION_TYPE_NONE = "None"
        const val VALIDATION_TYPE_WARN = "Warn"
        const val VALIDATION_TYPE_PREVENT = "Prevent"

        const val VALIDATION_GROUP_TOTAL = "Total"
    }

    /**
     * These defaults are used when a key is missing, JSON null or unparsable. The types are
     * nullable, but parsing never assigns null to them, because each boolean is the result of a
     * comparison and each number falls back to its current value.
     */
    var limitDisplayHorizon: Boolean? = false
    var displayHorizonDays: Int? = 35
    var activityRounding: Int? = 1
    var splitActivityOnMidnight: Boolean? = false
    var activityNudging: Boolean? = false
    var clockOutButton: Boolean? = false
    var clockOutOnLogOut: Boolean? = false
    var createIdleActivities: Boolean? = false
    var mergeIdleButton: Boolean? = false
    var mergeIdleMaxDur: Int? = 0
    var showDeleteButton: Boolean? = false
    var allowActivityEdit: Boolean? = false
    var showSubmitButton: Boolean? = false
    var showUnsubmitButton: Boolean? = false
    var showResubmitButton: Boolean? = false
    var markGaps: Boolean? = false
    var showManagerComment: Boolean? = false
    var managerCommentRejectionOnly: Boolean? = false
    var preventOverlap: Boolean? = false
    var validateHours: Boolean? = false
    var validateHoursMin: Int? = 4
    var validateHoursMax: Float? = 10f
    var manualOrphans: Boolean? = false
    var automaticOrphans: Boolean? = false
    var activateNa: Boolean? = false


    /**
     * These fields stay null unless their key is present and non-null; each nested section is
     * created only when its key exists.
     */
    var timesheetPeriod: String? = null
    /**
     * The weekly and monthly day are kept as raw strings; no parsing or range check happens here.
     */
    var timesheetWeeklyDay: String? = null
    var timesheetMonthlyDay: String? = null
    var activityTitle: String? = null
    var logInActivityType: String? = null
    var activityFlows: ActivityFlows? = null
    var clockOutActivityType: String? = null
    var idleActivityType: String? = null
    var mergeIdleDirection: String? = null
    var derivations: Derivations? = null
    var managerCommentLabel: String? = null
    var activityGroups: ActivityGroups? = null
    var validationType: String? = null
    var validateHoursGroup: String? = null
    var naDefaultActivityType: String? = null
    var na: ActivityReportNA? = null


    init {
        try {
            // isNull also covers JSONObject.NULL, so an explicit null keeps the default just as a
            // missing key does.
            if (timesheetSettings.has("TimesheetPeriod") && !timesheetSettings.isNull("TimesheetPeriod")) {
                timesheetPeriod = timesheetSettings.getString("TimesheetPeriod")
            }
            if (timesheetSettings.has("TimesheetWeeklyDay") && !timesheetSettings.isNull("TimesheetWeeklyDay")) {
                timesheetWeeklyDay = timesheetSettings.getString("TimesheetWeeklyDay")
            }
            if (timesheetSettings.has("TimesheetMonthlyDay") && !timesheetSettings.isNull("TimesheetMonthlyDay")) {
                timesheetMonthlyDay = timesheetSettings.getString("TimesheetMonthlyDay")
            }
            if (timesheetSettings.has("ActivityTitle") && !timesheetSettings.isNull("ActivityTitle")) {
                activityTitle = timesheetSettings.getString("ActivityTitle")
            }
            if (timesheetSettings.has("LimitDisplayHorizon") && !timesheetSettings.isNull("LimitDisplayHorizon")) {
                // Only the exact string "True" sets a flag; "true", "1" or any other value sets it
                // to false rather than keeping the default.
                limitDisplayHorizon = timesheetSettings.getString("LimitDisplayHorizon") == "True"
            }
            if (timesheetSettings.has("DisplayHorizonDays") && !timesheetSettings.isNull("DisplayHorizonDays")) {
                // A value that is not a whole number, such as "35.0", keeps the default.
                displayHorizonDays = timesheetSettings.getString("DisplayHorizonDays").toIntOrNull() ?: displayHorizonDays
            }
            if (timesheetSettings.has("ActivityRounding") && !timesheetSettings.isNull("ActivityRounding")) {
                // A value that is not a whole number, such as "1.5", keeps the default of 1.
                activityRounding = timesheetSettings.getString("ActivityRounding").toIntOrNull() ?: activityRounding
            }
            if (timesheetSettings.has("LogInActivityType") && !timesheetSettings.isNull("LogInActivityType")) {
                logInActivityType = timesheetSettings.getString("LogInActivityType")
            }
            if (timesheetSettings.has("SplitActivityOnMidnight") && !timesheetSettings.isNull("SplitActivityOnMidnight")) {
                splitActivityOnMidnight = timesheetSettings.getString("SplitActivityOnMidnight") == "True"
            }
            if (timesheetSettings.has("ActivityNudging") && !timesheetSettings.isNull("ActivityNudging")) {
                activityNudging = timesheetSettings.getString("ActivityNudging") == "True"
            }
            // The list is created before "Flow" is read. A Flow value that is neither an object
            // nor an array leaves an empty list, while a missing Flow key throws JSONException and
            // ends all parsing.
            if (timesheetSettings.has("ActivityFlows") && !timesheetSettings.isNull("ActivityFlows")) {
                activityFlows = ActivityFlows()
                activityFlows?.activityFlowsArray = ArrayList()

                // One flow arrives as an object and several arrive as an array; both shapes end up
                // in activityFlowsArray, in document order.
                if (timesheetSettings.getJSONObject("ActivityFlows").get("Flow") is JSONObject) {
                    val flow = Flow()
                    flow.activityFrom = timesheetSettings.getJSONObject("ActivityFlows").getJSONObject("Flow").getString("From")
                    flow.activityTo = timesheetSettings.getJSONObject("ActivityFlows").getJSONObject("Flow").getString("To")
                    flow.activityType = timesheetSettings.getJSONObject("ActivityFlows").getJSONObject("Flow").getString("ActivityType")
                    activityFlows?.activityFlowsArray?.add(flow)
                } else if (timesheetSettings.getJSONObject("ActivityFlows").get("Flow") is JSONArray) {
                    // The cast holds because this branch has already checked the type.
                    val array : JSONArray = timesheetSettings.getJSONObject("ActivityFlows").get("Flow") as JSONArray
                    for (i in 0 until array.length()) {
                        // Every entry needs From, To and ActivityType; a missing one throws, and
                        // the flows already added stay in the list.
                        val item = array.getJSONObject(i)
                        val flow =  Flow()
                        flow.activityFrom = item.getString("From")
                        flow.activityTo = item.getString("To")
                        flow.activityType = item.getString("ActivityType")

                        activityFlows?.activityFlowsArray?.add(flow)
                    }
                }
            }
            if (timesheetSettings.has("ClockOutButton") && !timesheetSettings.isNull("ClockOutButton")) {
                clockOutButton = timesheetSettings.getString("ClockOutButton") == "True"
            }
            if (timesheetSettings.has("ClockOutOnLogOut") && !timesheetSettings.isNull("ClockOutOnLogOut")) {
                clockOutOnLogOut = timesheetSettings.getString("ClockOutOnLogOut") == "True"
            }
            if (timesheetSettings.has("ClockOutActivityType") && !timesheetSettings.isNull("ClockOutActivityType")) {
                clockOutActivityType = timesheetSettings.getString("ClockOutActivityType")
            }
            if (timesheetSettings.has("CreateIdleActivities") && !timesheetSettings.isNull("CreateIdleActivities")) {
                createIdleActivities = timesheetSettings.getString("CreateIdleActivities") == "True"
            }

            if (timesheetSettings.has("IdleActivityType") && !timesheetSettings.isNull("IdleActivityType")) {
                idleActivityType = timesheetSettings.getString("IdleActivityType")
            }
            if (timesheetSettings.has("MergeIdleButton") && !timesheetSettings.isNull("MergeIdleButton")) {
                mergeIdleButton = timesheetSettings.getString("MergeIdleButton") == "True"
            }
            // The direction is stored as given; no check of its value happens here.
            if (timesheetSettings.has("MergeIdleDirection") && !timesheetSettings.isNull("MergeIdleDirection")) {
                mergeIdleDirection = timesheetSettings.getString("MergeIdleDirection")
            }
            if (timesheetSettings.has("MergeIdleMaxDur") && !timesheetSettings.isNull("MergeIdleMaxDur")) {
                mergeIdleMaxDur = timesheetSettings.getString("MergeIdleMaxDur").toIntOrNull() ?: mergeIdleMaxDur
            }
            if (timesheetSettings.has("Derivations") && !timesheetSettings.isNull("Derivations")) {
                // This inner catch means a bad Derivations value is only logged, and parsing goes
                // on with the next keys, unlike in the other sections.
                try {
                    // One Item object is wrapped in a one-element array, so the loop below handles
                    // both shapes the same way.
                    val jsonDerivations = timesheetSettings.getJSONObject("Derivations").get("Item") as? JSONObject
                    val derivationsItemsList : JSONArray? = if (jsonDerivations != null) {
                        val derList = JSONArray()
                        derList.put(jsonDerivations)
                        derList
                    } else {
                        // This is null when Item is neither an object nor an array.
                        timesheetSettings.getJSONObject("Derivations").get("Item") as? JSONArray

                    }

                    // Derivations is created only after Item has been read, so a missing Item key
                    // throws first and leaves derivations null.
                    derivations = Derivations()
                    derivations?.derivationsItems = ArrayList()

                    // An empty array or a null list adds nothing, which leaves derivations with an
                    // empty list.
                    derivationsItemsList?.let { list ->
                        if(list.length() > 0){
                            for(i in 0 until list.length()){
                                val item = list.getJSONObject(i)
                                val derivationItem = DerivationsItem()
                                // A failing entry stops the loop, and the items already added
                                // stay, since derivations was assigned before the loop.
                                derivationItem.derivationFrom = item.getString("From")
                                derivationItem.derivationTo = item.getString("To")
                                derivations?.derivationsItems?.add(derivationItem)
                            }
                        }
                    }
                }catch (e : Exception){
                    // The failure is logged at error level with the exception text, and
                    // derivations stays null if the failure came before it was created.
                    LogManager.getLogManager().WriteLog("ActivityReportSettings", LogManager.LogLevel.error, "parse derivation settings failed: " + e)

                }
            }
            if (timesheetSettings.has("ShowDeleteButton") && !timesheetSettings.isNull("ShowDeleteButton")) {
                showDeleteButton = timesheetSettings.getString("ShowDeleteButton") == "True"
            }
            if (timesheetSettings.has("AllowActivityEdit") && !timesheetSettings.isNull("AllowActivityEdit")) {
                allowActivityEdit = timesheetSettings.getString("AllowActivityEdit") == "True"
            }
            if (timesheetSettings.has("ShowSubmitButton") && !timesheetSettings.isNull("ShowSubmitButton")) {
                showSubmitButton = timesheetSettings.getString("ShowSubmitButton") == "True"
            }
            if (timesheetSettings.has("ShowUnsubmitButton") && !timesheetSettings.isNull("ShowUnsubmitButton")) {
                showUnsubmitButton = timesheetSettings.getString("ShowUnsubmitButton") == "True"
            }
            if (timesheetSettings.has("ShowResubmitButton") && !timesheetSettings.isNull("ShowResubmitButton")) {
                showResubmitButton = timesheetSettings.getString("ShowResubmitButton") == "True"
            }
            if (timesheetSettings.has("MarkGaps") && !timesheetSettings.isNull("MarkGaps")) {
                markGaps = timesheetSettings.getString("MarkGaps") == "True"
            }
            if (timesheetSettings.has("ShowManagerComment") && !timesheetSettings.isNull("ShowManagerComment")) {
                showManagerComment = timesheetSettings.getString("ShowManagerComment") == "True"
            }
            if (timesheetSettings.has("ManagerCommentLabel") && !timesheetSettings.isNull("ManagerCommentLabel")) {
                managerCommentLabel = timesheetSettings.getString("ManagerCommentLabel")
            }
            if (timesheetSettings.has("ManagerCommentRejectionOnly") && !timesheetSettings.isNull("ManagerCommentRejectionOnly")) {
                managerCommentRejectionOnly = timesheetSettings.getString("ManagerCommentRejectionOnly") == "True"
            }
            // Groups take the same object-or-array shape as ActivityFlows, and each group's
            // Type_SO string becomes an array in propertie.
            if (timesheetSettings.has("ActivityGroups") && !timesheetSettings.isNull("ActivityGroups")) {
                activityGroups = ActivityGroups()
                activityGroups?.activityGroupsArray = ArrayList()

                if(timesheetSettings.getJSONObject("ActivityGroups").get("Group") is JSONObject){
                    val group = Group()
                    group.title = timesheetSettings.getJSONObject("ActivityGroups").getJSONObject("Group").getString("Title")

                    group.propertie = Properties()

                    // The split is on commas with no trimming, so "A,B, C" gives "A", "B" and "
                    // C".
                    val type_so = timesheetSettings.getJSONObject("ActivityGroups").getJSONObject("Group").getJSONObject("Properties").getString("Type_SO").split(",")
                    group.propertie?.type_so = type_so.toTypedArray()

                    activityGroups?.activityGroupsArray?.add(group)
                } else if(timesheetSettings.getJSONObject("ActivityGroups").get("Group") is JSONArray){

                    val array : JSONArray = timesheetSettings.getJSONObject("ActivityGroups").get("Group") as JSONArray

                    for (i in 0 until array.length()) {
                        val group = Group()
                        // Each entry is looked up again from the root object, and a group missing
                        // Title or Properties.Type_SO throws JSONException and ends all parsing.
                        group.title = timesheetSettings.getJSONObject("ActivityGroups").getJSONArray("Group").getJSONObject(i).getString("Title")

                        group.propertie = Properties()

                        val type_so = timesheetSettings.getJSONObject("ActivityGroups").getJSONArray("Group").getJSONObject(i).getJSONObject("Properties").getString("Type_SO").split(",")
                        // Groups are added in array order, so one failing entry leaves the earlier
                        // groups in the list.
                        group.propertie?.type_so = type_so.toTypedArray()

                        activityGroups?.activityGroupsArray?.add(group)
                    }
                }

            }
            /************* validation *************/
            if (timesheetSettings.has("ValidationType") && !timesheetSettings.isNull("ValidationType")) {
                // This is left null when the key is absent, and runTimeSheetValidations treats
                // null as validation switched on.
                validationType = timesheetSettings.getString("ValidationType")
            }
            if (timesheetSettings.has("PreventOverlap") && !timesheetSettings.isNull("PreventOverlap")) {
                preventOverlap = timesheetSettings.getString("PreventOverlap") == "True"
            }
            if (timesheetSettings.has("ValidateHours") && !timesheetSettings.isNull("ValidateHours")) {
                validateHours = timesheetSettings.getString("ValidateHours") == "True"
            }
            if (timesheetSettings.has("ValidateHoursGroup") && !timesheetSettings.isNull("ValidateHoursGroup")) {
                validateHoursGroup = timesheetSettings.getString("ValidateHoursGroup")
            }
            if (timesheetSettings.has("ValidateHoursMin") && !timesheetSettings.isNull("ValidateHoursMin")) {
                validateHoursMin = timesheetSettings.getString("ValidateHoursMin").toIntOrNull() ?: validateHoursMin
            }
            if (timesheetSettings.has("ValidateHoursMax") && !timesheetSettings.isNull("ValidateHoursMax")) {
                // Only the maximum is parsed as a Float. The minimum must be a whole number, so a
                // value such as "4.5" keeps its default there.
                validateHoursMax = timesheetSettings.getString("ValidateHoursMax").toFloatOrNull() ?: validateHoursMax
            }

            if (timesheetSettings.has("ManualOrphans") && !timesheetSettings.isNull("ManualOrphans")) {
                manualOrphans = timesheetSettings.getString("ManualOrphans") == "True"
            }

            if (timesheetSettings.has("AutomaticOrphans") && !timesheetSettings.isNull("AutomaticOrphans")) {
                automaticOrphans = timesheetSettings.getString("AutomaticOrphans") == "True"
            }

            if (timesheetSettings.has("ActivateNa") && !timesheetSettings.isNull("ActivateNa")) {
                activateNa = timesheetSettings.getString("ActivateNa") == "True"
            }

            if (timesheetSettings.has("NaDefaultActivityType") && !timesheetSettings.isNull("NaDefaultActivityType")) {
                naDefaultActivityType = timesheetSettings.getString("NaDefaultActivityType")
            }

            // Only one of naItem and naItems gets filled: naItem for one object, naItems for an
            // array. An Item of any other type leaves both null.
            if (timesheetSettings.has("NA") && !timesheetSettings.isNull("NA")) {
                na = ActivityReportNA()

                if(timesheetSettings.getJSONObject("NA").get("Item") is JSONObject){
                    na?.naItem = NAItem()
                    na?.naItem?.fromNaType = timesheetSettings.getJSONObject("NA").getJSONObject("Item").getString("FromNaType")
                    na?.naItem?.toNaType = timesheetSettings.getJSONObject("NA").getJSONObject("Item").getString("ToActivityType")

                } else if(timesheetSettings.getJSONObject("NA").get("Item") is JSONArray){
                    val array = timesheetSettings.getJSONObject("NA").get("Item") as JSONArray
                    na?.naItems = ArrayList()

                    for(i in 0 until array.length()){
                        val item = NAItem()
                        // The key "ToActivityType" is stored in toNaType, the same as in the
                        // single-item case.
                        item.fromNaType =  timesheetSettings.getJSONObject("NA").getJSONArray("Item").getJSONObject(i).getString("FromNaType")
                        item.toNaType =  timesheetSettings.getJSONObject("NA").getJSONArray("Item").getJSONObject(i).getString("ToActivityType")
                        na?.naItems?.add(item)
                    }
                }
            }
        } catch (e: JSONException) {
            // Only JSONException is caught, so any other exception still leaves the constructor.
            // Fields parsed before the failure keep their values, and all later ones keep their
            // defaults; this is logged at debug level, unlike derivation failures.
            LogManager.getLogManager().WriteLog("ActivityReportSettings", LogManager.LogLevel.debug, e)
        }
    }

    fun isSubmitButtonEnabled(): Boolean {
        // Null counts as hidden.
        return showSubmitButton ?: false
    }

    fun runTimeSheetValidations(): Boolean {
        // This is true for Warn, Prevent, any other text and null; only the exact string "None"
        // turns validations off.
        return validationType != VALIDATION_TYPE_NONE
    }

    fun validateTimeSpent(): Boolean {
        // Null and false both give false.
        return validateHours == true
    }

    fun timeSpentGroup(): String? {
        // This is null when ValidateHoursGroup was absent.
        return validateHoursGroup
    }

    fun timeSpentMax(): Float? {
        // This is never null after parsing; an absent or unparsable value returns the default of
        // 10.
        return validateHoursMax
    }

    fun getPeriod(): Int {
        // For example, "Daily" gives 0 and "Weekly" gives 1, while "Monthly", "daily", an unknown
        // value or null all give 2.
        return when (timesheetPeriod) {
            PERIOD_DAILY_STR -> PERIOD_DAILY
            PERIOD_WEEKLY_STR -> PERIOD_WEEKLY
            else -> PERIOD_MONTHLY
        }
    }

    fun canCreateActivityInSubmittedTimeFrame_manual(): Boolean {
        // Reflects ManualOrphans, and null counts as not allowed.
        return manualOrphans == true
    }

    fun canCreateActivityInSubmittedTimeFrame_auto(): Boolean {
        // The same rule applies to AutomaticOrphans.
        return automaticOrphans == true
    }
}
