/*
 * Front for draft storage: each public method first refuses to run on the Android main thread by
 * throwing DbOnMainThreadException, then forwards to the DataGateway singleton. Draft is the value
 * type returned by reads and can turn its JSON payload into a Bundle.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.os.Bundle;
import android.os.Looper;

import com.soldenix.clickmobile.marsupials.exceptions.DbOnMainThreadException;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftsManager {
    private final static String OBJECT_KEY = "screen_name";
    private final static String IDENTIFIER = "identifier";
    private final static String DATA = "data";
    private static DraftsManager mInstance;

    /**
     * Lazily created single instance; the constructor is private, so this is the only way to
     * obtain one.
     */
    public static DraftsManager getInstance() {
        if (mInstance == null) {
            mInstance = new DraftsManager();
        }
        return mInstance;
    }

    private DraftsManager() {

    }

    /**
     * Writes and deletes are synchronized on the manager instance, so two background threads
     * cannot interleave them; the read methods are not synchronized.
     */
    public synchronized void saveDraft(String screenName, String identifier, int objectKey, JSONObject data) throws DbOnMainThreadException {
        throwIfOnMainThread();
        DataGateway.getInstance().saveDraft(screenName, identifier, objectKey, data);
    }

    public synchronized void deleteDraft(String screenName) throws DbOnMainThreadException {
        throwIfOnMainThread();
        DataGateway.getInstance().deleteDraft(screenName);
    }

    public Draft getDraft(String screenName) throws DbOnMainThreadException {
        throwIfOnMainThread();
        return DataGateway.getInstance().getDraft(screenName);
    }

    public List<Draft> getDrafts() throws DbOnMainThreadException {
        throwIfOnMainThread();
        return DataGateway.getInstance().getDrafts();
    }

    public boolean hasDraft() throws DbOnMainThreadException {
        throwIfOnMainThread();
        // Loads every draft just to test whether the list is non-empty.
        return getDrafts().size() > 0;
    }

    public boolean hasDraft(String identifier) throws DbOnMainThreadException {
        throwIfOnMainThread();
        // True when getDraft finds a draft for the given value.
        return getDraft(identifier) != null;
    }


    public void clear() throws DbOnMainThreadException {
        throwIfOnMainThread();
        DataGateway.getInstance().clearDrafts();
    }

    private void throwIfOnMainThread() throws DbOnMainThreadException {
        // Comparing the current thread's looper with the main looper detects the UI thread; a
        // background thread without a looper gets null here and passes.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new DbOnMainThreadException();
        }
    }

    public static class Draft {

        String identifier;
        String screenName;
        int objectKey;
        JSONObject data;

        public Draft(String identifier, String screenName, int objectKey, JSONObject data) {
            this.identifier = identifier;
            this.screenName = screenName;
            this.objectKey = objectKey;
            this.data = data;
        }

        public String getScreenName() {
            return screenName;
        }

        public String getIdentifier() {
            return identifier;
        }

        public JSONObject getData() {
            return data;
        }

        public int getObjectKey() {
            return objectKey;
        }

        /**
         * Copies each top-level JSON entry into a Bundle under the same key, going through its
         * string form. Strings and nested objects or arrays are stored as their JSON text; Long,
         * Integer, Double and Boolean keep their type; any other value, such as JSONObject.NULL,
         * is skipped. For example {"a":1,"b":{"c":2}} gives int a = 1 and string b = {"c":2}.
         */
        public Bundle getDataAsBundle() throws Exception {
            Bundle bundle = new Bundle();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = data.get(key);
                String valueString = String.valueOf(value);
                if (value instanceof String || value instanceof JSONObject || value instanceof JSONArray) {
                    bundle.putString(key, valueString);
                } else if (value instanceof Long) {
                    bundle.putLong(key, Long.parseLong(valueString));
                } else if (value instanceof Integer) {
                    bundle.putInt(key, Integer.parseInt(valueString));
                } else if (value instanceof Double) {
                    bundle.putDouble(key, Double.parseDouble(valueString));
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, Boolean.valueOf(valueString));
                }
            }
            return bundle;
        }
    }
}
