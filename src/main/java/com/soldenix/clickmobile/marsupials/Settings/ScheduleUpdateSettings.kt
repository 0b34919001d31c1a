/*
 * Immutable schedule-update settings: active flag, policy, policy name and horizon duration.
 */
package com.soldenix.clickmobile.marsupials.Settings

class ScheduleUpdateSettings(val isActive: Boolean, val policy: ScheduleUpdatePolicy, val policyName: String, val schedulingHorizonDuration: Long)
