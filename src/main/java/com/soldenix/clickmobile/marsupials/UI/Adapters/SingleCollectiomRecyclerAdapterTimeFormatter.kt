/*
 * Keeps one local time format, built lazily from the application context the first time it is
 * read.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils

import java.text.DateFormat

private val timeFormatter: DateFormat by lazy { TimeUtils.getLocalTimeFormat(ClickMobileApplication.getAppContext())}
