package com.soldenix.clickmobile.marsupials.UI.Fragments

// Reloads the list so that displayed times follow the new time zone.
internal fun refreshAfterTimeZoneChange(fragment: SingleCollectionFragment) {
    // Uses the same full reload as after a sync.
    fragment.refreshAfterSync()
}
