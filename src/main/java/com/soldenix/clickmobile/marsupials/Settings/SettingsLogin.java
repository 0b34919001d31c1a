/*
 * Reads and writes login settings in a private SharedPreferences file, which is opened through the
 * application context on every call, so the class keeps no state of its own. Server and login URLs
 * come from stored custom values when a custom server URL is present. Otherwise they come from two
 * string-array resources indexed by one stored list position. It also stores a reset-password URL,
 * a per-user fingerprint flag and a custom-environment flag.
 */
package com.soldenix.clickmobile.marsupials.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.R;

public class SettingsLogin
{
    public static final String PREF_NAME = "SOServerDetails";

    public static final String KEY_SERVER_LIST_SELECTION = "server_list_selection";
    public static final String KEY_USE_FINGER_PRINT = "ufp";
    public static final String KEY_VERSION = "version";

    public static final String KEY_CUSTOM_SERVER_URL = "custom_server_url";
    public static final String KEY_CUSTOM_LOGIN_SERVER_URL = "custom_login_server_url";

    private static final String KEY_IS_CUSTOM_ENV = "isCustomEnv";

    public static final String KEY_RESET_PASSWORD_URL = "reset_Password_url";


    private SharedPreferences getSharedPreferences()
    {
        return ClickMobileApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private int getSelectedServerPosition()
    {
        // The position is stored as a string and parsed, and defaults to "0" when absent; a
        // non-numeric value throws NumberFormatException.
        return Integer.valueOf(getSharedPreferences().getString(KEY_SERVER_LIST_SELECTION, "0"));
    }

    private String[] getStringArray(int resId)
    {
        return ClickMobileApplication.getAppContext().getResources().getStringArray(resId);
    }

    public String getResetPasswordUrl()
    {
        return getSharedPreferences().getString(KEY_RESET_PASSWORD_URL, "");
    }

    public String getLoginUrl()
    {
        // Custom mode depends only on the custom server URL, so an empty stored custom login URL
        // is returned as is.
        if (isCustomUrl())
        {
            return getCustomLoginUrl();
        }

        // Both resource arrays share one position, so their entries must stay in the same order; a
        // position past the end throws ArrayIndexOutOfBoundsException.
        return getStringArray(R.array.so_login_servers_list_values)[getSelectedServerPosition()];
    }

    public String getSoUrl()
    {
        if (isCustomUrl())
        {
            return getCustomUrl();
        }

        return getStringArray(R.array.so_servers_list_values)[getSelectedServerPosition()];
    }

    private String getCustomUrl()
    {
        return getSharedPreferences().getString(KEY_CUSTOM_SERVER_URL, "");
    }

    private String getCustomLoginUrl()
    {
        return getSharedPreferences().getString(KEY_CUSTOM_LOGIN_SERVER_URL, "");
    }

    public boolean isCustomUrl()
    {
        return !getCustomUrl().isEmpty();
    }

    @Override
    public String toString()
    {
        return "Login url: " + getLoginUrl() + ", So path: " + getSoUrl() + ", is custom url: " + isCustomUrl();
    }

    /**
     * resetPasswordUrl must be non-null, and so must loginServerUrl when resetPasswordUrl is
     * empty; storing an empty soServerUrl turns custom mode off, and apply() writes to disk
     * asynchronously.
     */
    public void setCustomUrls(String loginServerUrl, String soServerUrl, String resetPasswordUrl)
    {
        if (resetPasswordUrl.isEmpty()) {
            resetPasswordUrl = extractResetUrlFromLogin(loginServerUrl);
        }
        getSharedPreferences().edit()
                .putString(KEY_CUSTOM_LOGIN_SERVER_URL, loginServerUrl)
                .putString(KEY_CUSTOM_SERVER_URL, soServerUrl)
                .putString(KEY_RESET_PASSWORD_URL, resetPasswordUrl)
                .apply();
    }

    public boolean useFingerPrint(String username)
    {
        // The key is the lower-cased username plus the "ufp" suffix, so "Alice" and "alice" share
        // one flag, which defaults to true when never set.
        return getSharedPreferences().getBoolean(username.toLowerCase() + KEY_USE_FINGER_PRINT, true);
    }

    public void setUseFingerPrint(String username, boolean useFingerPrint)
    {
        getSharedPreferences().edit().putBoolean(username.toLowerCase() + KEY_USE_FINGER_PRINT, useFingerPrint).apply();
    }

    public void setCustomEnv(boolean newStatus)
    {
        getSharedPreferences().edit().putBoolean(KEY_IS_CUSTOM_ENV, newStatus).apply();
    }

    public boolean isCustomEnv()
    {
        return getSharedPreferences().getBoolean(KEY_IS_CUSTOM_ENV, false);
    }

    private String extractResetUrlFromLogin(String loginServerUrl){
        return loginServerUrl.split(".cloud.vendor.example")[0]+"-reset.cloud.vendor.example";
    }
}
