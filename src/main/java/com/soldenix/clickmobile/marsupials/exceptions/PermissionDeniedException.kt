/*
 * Exception with a fixed "Permission denied" message and no other data.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class PermissionDeniedException : Exception("Permission denied")
