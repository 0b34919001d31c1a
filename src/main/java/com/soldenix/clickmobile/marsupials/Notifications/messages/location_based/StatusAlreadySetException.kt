package com.soldenix.clickmobile.marsupials.Notifications.messages.location_based

/**
 * Exception to be thrown when encountering an existing status and is not allowed to overwrite it
 */
class StatusAlreadySetException : Exception("Status already set")
