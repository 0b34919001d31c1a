/*
 * Listener given to IHardwareAuthentication.setHelpTipsListener; onHelpTipCreated receives each
 * help tip as plain text.
 */
package com.soldenix.clickmobile.marsupials.Security

interface HelpListener {
    fun onHelpTipCreated (help: String)
}
