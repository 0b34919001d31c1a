/*
 * Callback contract through which an adapter receives loaded display settings, or the exception
 * when loading fails.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.Settings.Settings

/**
* Retrieve display settings.
 */
interface IDisplayDescriptionAdapter{
    fun onDisplaySettingsSet(settings: Settings)
    fun onDisplaySettingsFailed(error: Exception)
}
