/*
 * Stores the settings that a callback delivers in the async task's moduleSettings, which
 * postModuleSettings reads later; an error leaves that field unchanged.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup

class ModuleSettingsCallback internal constructor(private val async: SingleCollectionFragment.GetModuleSettingsAsync) : ICallback<SettingsGroup> {
    override fun onSuccess(settings: SettingsGroup?) {
        async.moduleSettings = settings
    }

    override fun onError(error: Exception) {

    }

}
