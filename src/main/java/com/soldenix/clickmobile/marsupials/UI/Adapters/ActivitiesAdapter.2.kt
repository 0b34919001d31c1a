package com.soldenix.clickmobile.marsupials.UI.Adapters

private const val NORMAL = android.R.color.white
/**
 * Kept as a raw number rather than an R reference, so it only matches the resource table it was
 * built against.
 */
private const val SELECTED = 2131099887
