/*
 * Exception with a fixed "Tenant not found" message and no other data.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class TenantNotFoundException : Exception("Tenant not found")
