/*
 * Keeps one user's record as a single JSON object: setters write fields into it and getters read
 * them back, falling back to "", -1 or an empty map when a key is missing or unreadable. The
 * password and the analytics-provider map are encrypted with keys built from the user name, stored
 * as the text of the encrypted byte array, and turned back into bytes before decrypting.
 * Decryption builds its key from the stored user name, so that name must stay what it was when the
 * secret fields were written. save writes the whole JSON text into the default shared preferences
 * under the user name, and the string constructor rebuilds a user from that text.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Encryption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickUser {
    private static final String TAG = "ClickUser";
    /**
     * The only store for every field. toString and save write it out as a whole, including the
     * encrypted fields.
     */
    private JSONObject mJsonData;
    private Encryption encryption = new Encryption();

    // private members
    final static private String USER_NAME = "userName";
    /**
     * Holds the text form of the encrypted password bytes written by setPsw, for example "[12, -3,
     * 7]".
     */
    final static private String PSW = "hashedPsw";
    final static private String USER_FULL_NAME = "userFullName";
    final static private String MOBILE_SETTINGS_NAME = "mobileSettingsName";
    final static private String ENGINEER_KEY = "engineerKey";
    final static private String USER_PRINCIPAL_NAME = "userPrincipalName";
    /**
     * Holds the text form of the encrypted JSON object built from the analytics-provider map.
     */
    final static private String ANALYTICS = "an_providers";


    /**
     * Rebuilds a user from text produced by toString or save. Malformed JSON throws JSONException,
     * and no key is checked to be present.
     */
    public ClickUser(String user) throws JSONException {
        mJsonData = new JSONObject(user);
    }

    /**
     * Takes the password in plain form and stores only its encrypted bytes, keyed by the user name
     * plus a fixed suffix. If encryption throws, the constructor throws and no user is made.
     */
    public ClickUser(String userName, String userFullName, String psw, String userPrincipalName,
                     HashMap<String, String> analyticsProviders,
                     String mobileSettingsName, int engineerKey) throws Exception {
        mJsonData = new JSONObject();
        setUserName(userName);
        setUserPrincipalName(userPrincipalName);
        setPsw(encryption.encrypt(userName + "key", psw));

        // A map of "a" to "b" becomes the text {"a":"b"}, and that text is what gets encrypted.
        String an_providers = new JSONObject(analyticsProviders).toString();
        setAnalyticsProviders(encryption.encrypt(userName + "_analytics_providers_key", an_providers));

        setUserFullName(userFullName);
        setMobileSettingsName(mobileSettingsName);
        setEngineerKey(engineerKey);
    }

    public String getUserName() {
        String userName = "";

        try {
            // A missing key throws here, and the catch leaves the result as "".
            userName = mJsonData.getString(USER_NAME);

        } catch (JSONException e) {
        }

        return userName;
    }

    /**
     * Reads text such as "[12, -3]", parses it as a JSON array, copies each number into a byte and
     * decrypts with the current user name's key. Any failure on the way, including a missing key,
     * bad text or a failed decryption, returns "".
     */
    public String getPsw() {
        String psw = "";
        try {
            String bytes = mJsonData.getString(PSW);
            JSONArray arr = new JSONArray(bytes);
            byte[] b = new byte[arr.length()];

            // Each index is filled exactly once, so the backward order does not change the bytes.
            // A number outside -128..127 makes Byte.valueOf throw, which ends in the "" result.
            for (int i = b.length - 1; i >= 0; i--) {
                b[i] = Byte.valueOf(String.valueOf(arr.getInt(i)));
            }
            String userName = getUserName();
            // The key must match the one used when the password was stored, so calling setUserName
            // with a different name afterwards makes this decryption use another key.
            return encryption.decrypt(userName + "key", b);

        } catch (Exception e) {
        }

        return psw;
    }

    private void setPsw(byte[] psw) {
        try {
            // Arrays.toString gives text such as "[1, 2, 3]", which is exactly the form getPsw
            // parses back with JSONArray.
            mJsonData.put(PSW, Arrays.toString(psw));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserPrincipalName(String principalName) {
        try {
            mJsonData.put(USER_PRINCIPAL_NAME, principalName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserPrincipalName() {
        try {
            return mJsonData.getString(USER_PRINCIPAL_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String toString() {
        return mJsonData.toString();
    }

    public void setUserName(String userName) {
        try {
            mJsonData.put(USER_NAME, userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserFullName(String fullName) {
        try {
            mJsonData.put(USER_FULL_NAME, fullName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserFullName() {
        try {
            return mJsonData.getString(USER_FULL_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setMobileSettingsName(String mobileSettingsName) {
        try {
            mJsonData.put(MOBILE_SETTINGS_NAME, mobileSettingsName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEngineerKey(int key) {
        try {
            mJsonData.put(ENGINEER_KEY, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMobileSettingsName() {
        try {
            return mJsonData.getString(MOBILE_SETTINGS_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns -1 when the key is missing or its value cannot be read as an int.
     */
    public int getEngineerKey() {
        try {
            return mJsonData.getInt(ENGINEER_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void setAnalyticsProviders(byte[] providers) {
        try {
            // Uses the same array-text format as setPsw, so getAnalyticsProviders can decode it
            // the same way.
            mJsonData.put(ANALYTICS, Arrays.toString(providers));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the stored bytes as getPsw does, decrypts them with the analytics key, and copies
     * each key of the resulting JSON object into the map as a string. Any failure returns an empty
     * map.
     */
    public HashMap<String, String> getAnalyticsProviders() {
        HashMap<String, String> providers = new HashMap<>();

        try {
            String bytes = mJsonData.getString(ANALYTICS);
            JSONArray arr = new JSONArray(bytes);
            byte[] b = new byte[arr.length()];

            for (int i = b.length - 1; i >= 0; i--) {
                b[i] = Byte.valueOf(String.valueOf(arr.getInt(i)));
            }
            String userName = getUserName();
            String provider = encryption.decrypt(userName + "_analytics_providers_key", b);
            // An empty or null decryption result is treated as an empty object, giving an empty
            // map.
            if(provider == null || provider.isEmpty())
                provider = "{}";
            JSONObject an_providers = new JSONObject(provider);

            Iterator<String> iter = an_providers.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = an_providers.getString(key);
                providers.put(key, value);
            }
        } catch (Exception e) {
        }

        return providers;
    }

    public String getTenantName() {
        try {
            String userPrincipalName = getUserPrincipalName();
            String[] arr = userPrincipalName.split("@");
            if (arr.length > 1)
                return arr[1];

            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getTenantName failed: split result not valid");
        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getTenantName failed: " + e);
        }

        return "";
    }

    /**
     * Stores the record under its user name, so saving again with the same name replaces the
     * earlier entry. apply writes in the background and does not report failures.
     */
    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        prefs.edit().putString(getUserName(), toString()).apply();
    }
}
