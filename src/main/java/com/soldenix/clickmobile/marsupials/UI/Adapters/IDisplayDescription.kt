package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.Settings.Settings

/**
 * Display description for view holder
 */

interface IDisplayDescription {
    /**
     * Gives the holder the settings it uses to render its description.
     */
    fun onDisplaySettingsSet(settings: Settings)
}
