package com.soldenix.clickmobile.marsupials.activityreport.submit

/**
 * Key for saving whether the submit confirmation was showing.
 */
private const val STATE_IS_IN_SUBMITTING_CONFIRMATION = "is_in_submitting_confirmation"
