/*
 * Base for data objects. It keeps the source data given to the constructor and a schema, and
 * offers two key helpers: a random GUID string, and a negative temporary key drawn from a counter
 * stored in SharedPreferences, so numbering carries on after a restart.
 */
package com.soldenix.clickmobile.marsupials.DAO;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;

import java.util.UUID;

import org.json.JSONArray;

@SuppressWarnings({"SpellCheckingInspection", "unused", "SameParameterValue"})
public class DAOBase
{
    private final static String PREF_NAME = "NegativeKeyCounter";
    private static final String KEY_TEMP_KEY = "key";
    // Static, so every instance and subclass shares this one lock around the counter's read and
    // write.
    private static final Object syncObj = new Object();
    private final Object jsonData;//Source Data
    private String objectType; //Source Type Name
    private DAOSchema objectScheme = null;


    public DAOBase(Object inputData)
    {
        jsonData = inputData;
    }

    public void SetDAOScheme(JSONArray inputScheme)
    {
        objectScheme = new DAOSchema(inputScheme);
    }

    public void SetDAOScheme(DAOSchema inputScheme)
    {
        objectScheme = inputScheme;
    }

    public DAOSchema GetDAOScheme()
    {
        return objectScheme;
    }

    /**
     * Get JSON data
     */
    public Object GetJsonData()
    {
        return jsonData;
    }

    public String GetGuid()
    {
        String guid;

        guid = UUID.randomUUID().toString();

        return guid;
    }

    // Hands out decreasing negative keys, persisted across runs
    protected static int generateTempKey()
    {
        int key;
        synchronized (syncObj)
        {
            Context context = ClickMobileApplication.getAppContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing stored value counts as -2. The method stores key - 1 and returns that same
            // number, so the first call yields -3 and the next -4.
            key = sharedPreferences.getInt(KEY_TEMP_KEY, -2);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next call, made under the lock, already reads the new value.
            editor.putInt(KEY_TEMP_KEY, key - 1).apply();
            syncObj.notifyAll();
        }
        return key - 1;
    }
}
