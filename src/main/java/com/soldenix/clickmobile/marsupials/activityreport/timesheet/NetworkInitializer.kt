/*
 * Creates a new Network on every call, for use wherever a () -> Network factory is expected.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import com.soldenix.clickmobile.marsupials.Networking.Network

internal object NetworkInitializer : () -> Network {
    override fun invoke(): Network {
        return Network()
    }
}
