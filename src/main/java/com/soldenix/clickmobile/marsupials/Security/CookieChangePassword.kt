/*
 * Reads a colon-separated "notification" cookie from the shared cookie store and turns it into
 * password-expiry decisions: how many days to report (or -1 for nothing to report) and whether an
 * update is forced. A boolean in default shared preferences, true unless set, switches the
 * days-limit comparison on or off for cookies flagged "true". Both decision methods parse the
 * cookie again on each call, and nothing is cached.
 */
package com.soldenix.clickmobile.marsupials.Security

import androidx.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage
import java.net.HttpCookie

private const val NOTIFICATION_NAME ="notification"
/**
 * Preference key under which the days-limit switch is stored.
 */
private const val CHANGE_PSW_DAY_LIMIT ="c_p_d_l"

class CookieChangePassword: IChangePasswordHandler {

    companion object {
        const val TAG = "CookieChangePassword"
    }

    /**
     * Returns true when the key was never written, so the limit check applies by default.
     */
    fun considerDaysLimit(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getBoolean(
            CHANGE_PSW_DAY_LIMIT, true)
    }

    fun setConsiderDaysLimit(consider: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).edit().putBoolean(
            CHANGE_PSW_DAY_LIMIT, consider).apply()
    }

    /**
     * Takes the first cookie named "notification"; null means no such cookie exists, which sends
     * both callers to their fallback return.
     */
    private fun getNotificationCookie(): HttpCookie? {
        val storage = CookiesStorage.getInstance()
        val cookies = storage.cookies
        return cookies.toMutableList().firstOrNull { c->
            c.name == NOTIFICATION_NAME
        }
    }

    // Cookie value is colon-separated; field 1 holds the days left, field 2 a "true"/"false" flag
    override fun getPasswordExpiryDays(): Int {
        val notificationCookie = getNotificationCookie()
        notificationCookie?.let{
            var cookieValue : String = it.value
            var cookieDetails :List<String> = cookieValue.split(":")
            if(cookieDetails.isNotEmpty()){
                LogManager.getLogManager().WriteLog(TAG,LogManager.LogLevel.info,"Password Expiry days Left : ${cookieDetails[1]}")

                // First field 0 with flag "false" always yields -1, e.g. "0:5:false" gives -1.
                if(cookieDetails[0].toInt() == 0 && "false" == cookieDetails[2]){
                    return -1
                } else if(cookieDetails[0].toInt() != 0 && "false" == cookieDetails[2] && (cookieDetails[0].toInt() == cookieDetails[1].toInt()
                            || cookieDetails[1].toInt() == 2)){
                    // E.g. "5:5:false" gives 5 and "7:2:false" gives 2, while "7:4:false" matches
                    // no branch and ends at -1.
                    return cookieDetails[1].toInt()
                } else if(cookieDetails[0].toInt() != 0 && "true" == cookieDetails[2] && (!considerDaysLimit()
                            || cookieDetails[0].toInt() >= cookieDetails[1].toInt())){
                    // E.g. "5:3:true" gives 3, while "3:5:true" gives 5 only when the days-limit
                    // switch is off.
                    return cookieDetails[1].toInt()
                }
            }
        }
        // Reached when there is no cookie or when no branch matched.
        return -1
    }

    override fun forcePasswordUpdate(): Boolean {
        val notificationCookie = getNotificationCookie()
        notificationCookie?.let{
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "Change password cookie value : "+it.value)
            var cookieValue : String = it.value
            var cookieDetails :List<String> = cookieValue.split(":")
            if(cookieDetails.isNotEmpty()){
                if(cookieDetails[0].toInt() == 0 && "false" == cookieDetails[2]){
                    return false
                }else if(cookieDetails[1].toInt() == 1){
                    // A second field of 1 forces the update, e.g. "4:1:true", but "0:1:false" is
                    // caught by the earlier check and returns false.
                    return true
                }
            }
        }
        return false
    }

}
