/*
 * Holds the activity flows that ActivityReportSettings parses; null until set.
 */
package com.soldenix.clickmobile.marsupials.Settings

class ActivityFlows {
    var activityFlowsArray: ArrayList<Flow>? = null
}
