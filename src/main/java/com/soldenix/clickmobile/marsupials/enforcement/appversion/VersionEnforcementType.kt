/*
 * Outcome of a version check: no upgrade, an upgrade to suggest, or one to force.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion

enum class VersionEnforcementType {
    NONE,
    SUGGEST,
    FORCE
}
