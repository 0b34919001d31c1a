package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus

// Applies the loaded module settings only while the fragment is still attached.
internal fun postModuleSettings(
    async: SingleCollectionFragment.GetModuleSettingsAsync,
    result: SettingsTaskStatus
) {
    // The fragment may have been detached or the task cancelled while settings loaded; touching it
    // then would fail.
    if (async.isCancelled || !async.fragment.isAdded || async.fragment.context == null) return
    async.fragment.setSettings(async.moduleSettings?.getSettingsByName(async.fragment.objectName), result)
    // Re-running the search before getData keeps an open search filter applied to the reload.
    if (async.fragment.isSearchExpanded) async.fragment.invokeSearch()
    async.fragment.getData()
}
