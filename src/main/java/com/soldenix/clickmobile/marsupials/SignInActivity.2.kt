package com.soldenix.clickmobile.marsupials

/**
 * Step values are fixed integers, so they can be stored under KEY_STEP and compared after restore.
 */
const val KEY_STEP = "step"

const val STEP_USER_NAME = 1
const val STEP_PASSWORD = 2
const val STEP_ADD_FINGER_PRINT = 3
const val STEP_FINGER_PRINT_AUTH = 4
const val STEP_LOADING = 5
const val STEP_SMS_VERIFICATION = 6
const val STEP_PHONE_NOT_REGISTERED = 7

/**
 * Numbering continues without gaps after STEP_PHONE_NOT_REGISTERED; a new step needs an unused
 * value.
 */
const val STEP_SMS_NOT_RECEIVED = 8
const val STEP_USER_BLOCKED = 9
const val STEP_USER_IS_SSO = 10
const val STEP_CHANGE_PASSWORD = 11
const val STEP_CHANGE_PASSWORD_SUCCESS = 12

private const val LOGIN_METRIC_FEATURE = "MobileLoginDetails"
private const val LOGIN_METRIC_PLATFORM = "Android"
private const val USER_TYPE_SSO = "SSO"
private const val USER_TYPE_MFA = "MFA"
private const val USER_TYPE_BASIC = "Basic"
private var mixPanelUserName = ""
private val authenticationMethod: String = "Authentication Method"
private var mixPanelUserType: String = ""
