/*
 * Holds the activity groups that ActivityReportSettings parses; null until set.
 */
package com.soldenix.clickmobile.marsupials.Settings

class ActivityGroups {
    var activityGroupsArray: ArrayList<Group>? = null
}
