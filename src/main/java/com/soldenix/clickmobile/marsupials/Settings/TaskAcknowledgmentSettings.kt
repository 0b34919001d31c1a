/*
 * Immutable acknowledgment flag with its from and to status names.
 */
package com.soldenix.clickmobile.marsupials.Settings

data class TaskAcknowledgmentSettings (val isActive: Boolean, val fromStatus: String, val toStatus: String)
