/*
 * Exception thrown with a fixed message when a status-flow transition is violated.
 */
package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

class StatusFlowTransitionException : Exception("Status flow transition violated")
