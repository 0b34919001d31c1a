package com.soldenix.clickmobile.marsupials.UI.Fragments

/**
 * Bundle key under which the presenter state is saved and restored.
 */
private const val STATE_PRESENTER = "presenter"
