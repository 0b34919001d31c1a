/*
 * Opens one user's time sheet preferences; the file name is toSha256 of the user name plus
 * "_t_sheet", and mode 0 is MODE_PRIVATE.
 */
package com.soldenix.clickmobile.marsupials.activityreport.timesheet

import android.content.SharedPreferences

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Security.Encryption

fun getTimeSheetPrefs(userName: String): SharedPreferences {
    val prefsName = Encryption().toSha256(userName) + "_t_sheet"
    return ClickMobileApplication.getAppContext().getSharedPreferences(prefsName, 0)
}
