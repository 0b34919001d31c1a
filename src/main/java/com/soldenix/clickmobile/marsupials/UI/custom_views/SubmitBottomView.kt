package com.soldenix.clickmobile.marsupials.UI.custom_views

/**
 * These are raw resource identifiers written as numbers, so they only match while the generated
 * resource table keeps the same ids.
 */
private const val TEXT_SMALL_TV_FORMAT = 2131755447
private const val TEXT_WAITING_FOR_APPROVAL = 2131755479
private const val TEXT_REJECTED = 2131755364
private val TEXT_COLOR_GRAY = 2131099900
private val TEXT_COLOR_REJECTED = 2131099899
private val TEXT_COLOR_BLUE = 2131099702
