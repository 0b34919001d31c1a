/*
 * Lists the two policy values that ScheduleUpdateSettings carries.
 */
package com.soldenix.clickmobile.marsupials.Settings

enum class ScheduleUpdatePolicy {
    SCHEDULE_UPDATE,
    SCHEDULE_IDLE_RESOURCE
}
