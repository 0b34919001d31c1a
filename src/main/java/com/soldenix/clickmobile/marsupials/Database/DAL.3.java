package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.CenterLog;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Logs.Report;
import com.soldenix.clickmobile.marsupials.QueryObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DAL {

    private LogManager logManager;

    private SQLiteDB DB_M_LOG;

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Logs

    public void AddLogItem(Report report, final ICallback callback)
    {
          // Every value is stored as TEXT, including the log level, which getLogs later compares
          // as quoted strings in its IN list.
          HashMap<String, Pair<String,SQLiteDB.DataType>> colList = new HashMap<>();

          colList.put("UserName", new Pair<>(report.mUserName, SQLiteDB.DataType.TEXT));
          colList.put("Log_Level", new Pair<>(String.valueOf(report.mLogLevel), SQLiteDB.DataType.TEXT));
          // If the date cannot be formatted for the DAO, Date.toString() is stored instead. That
          // text will not be recognised by the datetime() range filters in getLogs, so such rows
          // drop out of any date-bounded query.
          try {
              colList.put("Date", new Pair<>(TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(),report.mCurrentDate), SQLiteDB.DataType.TEXT));
          } catch (ParseException e) {
              e.printStackTrace();
              colList.put("Date", new Pair<>(new Date(report.mCurrentDate).toString(), SQLiteDB.DataType.TEXT));
          }
          colList.put("DeviceInfo", new Pair<>(String.valueOf(report.mDeviceInfo), SQLiteDB.DataType.TEXT));
          colList.put("Error_Message", new Pair<>(String.valueOf(report.mLogMessage), SQLiteDB.DataType.TEXT));
          colList.put("Stack", new Pair<>(String.valueOf(report.stackTraceElement), SQLiteDB.DataType.TEXT));
          colList.put("Exception", new Pair<>(String.valueOf(report.mException), SQLiteDB.DataType.TEXT));
          colList.put("Origin", new Pair<>(String.valueOf(report.mOrigin), SQLiteDB.DataType.TEXT));
          DB_M_LOG.InsertData("Logs", colList, new ICallback<Cursor>() {

            @Override
            public void onSuccess(Cursor item) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        });
    }

    /**
     * Builds a WHERE list whose first entry is always the user clause, so each optional filter can
     * start with " AND ". A null userName becomes the literal string "null" and matches only rows
     * stored with that text.
     */
    public void getLogs(String userName,Date date1,Date date2,String level, final ICallback<ArrayList<CenterLog>> callback){

        ArrayList<Object> where = new ArrayList<>(0);
        where.add("UserName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)));
        // If either bound cannot be formatted, that bound is skipped and the query runs with a
        // wider range rather than failing.
        if (date1!= null ){
            try {
                where.add(" AND datetime(Date) >= datetime('"+TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(),date1.getTime())+"') ");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date2!= null ){
            try {
                where.add(" AND datetime(Date) <= datetime('"+TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(),date2.getTime())+"')");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // byMinLevel expands one level name into the set of names at or above it. The names are
        // joined into a quoted list, e.g. 'error','fatal' gives Log_Level IN ('error','fatal').
        if (level!= null && !level.isEmpty())
            where.add(" AND Log_Level IN ("+"'"+TextUtils.join("','",LogManager.LogLevel.byMinLevel(level))+"')");

        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>(0);
        // The key is the column name spelled exactly as "Primery_Key"; it must match the table
        // column, so ascending order follows insertion order.
        orderBy.put("Primery_Key", QueryObject.QueryOrderByType.ASC);

        try {
            DB_M_LOG.SelectData("Logs", new ArrayList<String>(0), where, orderBy, new ICallback<ArrayList<HashMap<String, String>>>() {

                @Override
                public void onSuccess(ArrayList<HashMap<String, String>> logs) {
                    ArrayList<CenterLog> logItems = new ArrayList<>(logs.size());

                    for (HashMap<String, String> dbLog : logs) {
                        // String.valueOf turns a missing column into the text "null" rather than a
                        // null reference, so CenterLog fields are never null here.
                        CenterLog log = new CenterLog(String.valueOf(dbLog.get("UserName")),
                                LogManager.LogLevel.fromString(String.valueOf(dbLog.get("Log_Level"))),
                                String.valueOf(dbLog.get("Date")),
                                String.valueOf(dbLog.get("Error_Message")),
                                String.valueOf(dbLog.get("Origin")));


                        log.addAdditional("NetworkState", String.valueOf(dbLog.get("DeviceInfo")));
                        // This reads "StackTrace", while AddLogItem writes the stack into a column
                        // named "Stack". The value therefore comes out as "null" unless the table
                        // really has a StackTrace column.
                        log.addAdditional("StackTrace",   String.valueOf(dbLog.get("StackTrace")));
                        log.addAdditional("Exception",  String.valueOf(dbLog.get("Exception")));

                        logItems.add(log);
                        }

                        callback.onSuccess(logItems);
                    }
                    @Override
                    public void onError (Exception ex){
                        callback.onError(ex);
                    }
                });
            }
            catch (Exception ex){
                callback.onError(ex);
            }

    }

    /**
     * Deletes rows in the query's object type using its filter list, as given. Results and errors
     * are both discarded, so the caller gets no confirmation.
     */
    public void DeleteLogItems(QueryObject query) {
        DB_M_LOG.DeleteData(query.get_ObjectType(), query.get_filterList(), new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer item) {

            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    /**
     * The count arrives as a single row whose key is the expression text "COUNT(*)". The query
     * argument is not used, and on failure the error is only logged and the callback is never
     * called.
     */
    public void SelectLogDBRowsCount(QueryObject query, final ICallback<ArrayList<HashMap<String, String>>> callback) {
        ArrayList<String> colList = new ArrayList<>();
        colList.add("COUNT(*)");

        DB_M_LOG.SelectData("Logs", colList, null, null, new ICallback<ArrayList<HashMap<String, String>>> () {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> item) {
                callback.onSuccess(item);
            }

            @Override
            public void onError(Exception ex) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error getting count of Logs table",null,ex);
            }
        });
    }



    public void getObjectTypesList(final ICallback<ArrayList<String>> callback) {
        ArrayList<String> colList = new ArrayList<>();
        colList.add("Collection_Name");
        getUserDb().SelectData("Collections", colList, null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                try {
                    if ((dbRes != null) && (dbRes.size() > 0) ){
                        // Only the first row is checked for the column; if it is missing, no
                        // callback fires. An empty or null result yields an empty list instead.
                        if (dbRes.get(0).containsKey("Collection_Name")){
                            ArrayList<String> names = new ArrayList<String>();
                            for (HashMap<String, String> row : dbRes) {
                                names.add(row.get("Collection_Name"));
                            }
                            callback.onSuccess(names);
                        }
                    }
                    else
                        callback.onSuccess(new ArrayList<String>(0));
                }
                catch (Exception ex){
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error in GetScheme - " + ex);
                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex) {
                logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error while getting ObjectTypes from DB: ", ex.getStackTrace().clone(), ex);
                callback.onError(ex);
            }
        });
    }

    public void setObjectType(Pair<Integer,String> ids,final ICallback callback) {

        // The raw map lets the TEXT name and the INTEGER id pairs share one map despite their
        // different value types.
        HashMap colList = new HashMap<>();

        Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(ids.second,SQLiteDB.DataType.TEXT);
        Pair<Integer,SQLiteDB.DataType> value2Pair = new Pair<>(ids.first,SQLiteDB.DataType.INTEGER);
        colList.put("Collection_Name", value1Pair);
        colList.put("Collection_ID", value2Pair);

        getUserDb().InsertData("Collections",colList,new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor item) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception ex) {
                logManager.WriteLog("DAL", LogManager.LogLevel.error, ex.getMessage());
                callback.onError(ex);
            }
        });
    }

    public void getAllScheme(final ICallback<HashMap<String,DAOSchema>> callback) {
        ArrayList<String> colList = new ArrayList<>();
        colList.add("Collection_Name");
        colList.add("Scheme");

        try {
            getUserDb().SelectData("Collections", colList, null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
                @Override
                public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                    try {
                        logManager.WriteLog("DAL", LogManager.LogLevel.info, "Get Scheme list from db");
                        // An empty or null result calls no callback at all. Duplicate
                        // Collection_Name rows keep the last schema read, since put replaces
                        // earlier entries.
                        if ((dbRes != null) && (dbRes.size() > 0)) {

                            HashMap<String, DAOSchema> schemeMap = new HashMap<>();

                            for (HashMap<String, String> schemeData : dbRes) {
                                DAOSchema scheme = CreateDAOSchemeFromDBData(schemeData);
                                schemeMap.put(schemeData.get("Collection_Name"), scheme);
                            }
                            callback.onSuccess(schemeMap);
                        }
                    } catch (Exception ex) {
                        callback.onError(ex);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    callback.onError(ex);
                }
            });
        }
        catch (Exception ex){
            callback.onError(ex);
        }


    }

    public void getCollectionLastPurged(String objectType,final ICallback<String> callback){
        ArrayList<String> cols = new ArrayList<>();
        cols.add("CM_LastPurged");

        // This where list uses three separate parts (column, operator, escaped value), unlike
        // getLogs' full clause strings and CreateQueryObjectForGetScheme's two-part form. Each
        // caller must match the form SelectData expects.
        ArrayList<Object> where = new ArrayList<>();
        where.add("Collection_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(objectType));

        getUserDb().SelectData("Collections", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> nameValuePairsList) {
                try {
                    // With no matching row the callback is never invoked, so callers must not
                    // block on a reply for an unknown collection.
                    if (nameValuePairsList != null && nameValuePairsList.size() > 0) {
                        HashMap<String, String> line = nameValuePairsList.get(0);
                        String purged = line.get("CM_LastPurged");

                        callback.onSuccess(purged);
                    }
                }
                catch (Exception ex){
                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        });
    }

    public void setCollectionLastPurged(String objectType,String purged,final ICallback<?> callback){
        HashMap<String,Pair<String,SQLiteDB.DataType>> cols = new HashMap<>();
        cols.put("CM_LastPurged",new Pair<>(purged, SQLiteDB.DataType.TEXT));

        ArrayList<Object> where = new ArrayList<>();
        where.add("Collection_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(objectType));

        getUserDb().UpdateData("Collections",cols,where,new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor item) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        });
    }

    /**
     * Updates an existing row only; there is no insert, so a collection without a Collections row
     * is left unchanged while the callback still reports success if UpdateData succeeds.
     */
    public void UpdateSchema(final String collectionName, String schema, String lastUpdated, final ICallback callback) {
        final HashMap<String, Pair<String,SQLiteDB.DataType>> colList = new HashMap<>();

        Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(collectionName, SQLiteDB.DataType.TEXT);
        Pair<String,SQLiteDB.DataType> value2Pair = new Pair<>(schema, SQLiteDB.DataType.TEXT);
        Pair<String,SQLiteDB.DataType> value3Pair = new Pair<>(lastUpdated, SQLiteDB.DataType.TEXT);

        colList.put("Collection_Name", value1Pair);
        colList.put("Scheme", value2Pair);
        colList.put("CM_Last_Updated", value3Pair);

        ArrayList<Object> where = new ArrayList<>();
        where.add("Collection_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().UpdateData("Collections",colList,where,new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor item) {
                logManager.WriteLog("DAL", LogManager.LogLevel.info, "Update Scheme to db: " + collectionName);
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        });
    }

    public void GetScheme(final QueryObject query, final ICallback<DAOSchema> callback) {
        ArrayList<String> cols = CreateColumnsList(query.get_properties());
        ArrayList<Object> where = query.get_filterList();
        getUserDb().SelectData("Collections", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                try {
                    if ((dbRes != null) && (dbRes.size() > 0) ){
                        // When rows come back but the first lacks a "Scheme" column, neither
                        // callback is called, so the caller waits forever. Only an empty or null
                        // result reaches onError.
                        if (dbRes.get(0).containsKey("Scheme")){
                           DAOSchema scheme = CreateDAOSchemeFromDBData(dbRes.get(0));
                            callback.onSuccess(scheme);
                        }
                    }
                    else
                        onError(new Exception("returned result from db did not contain Scheme: " + query.get_ObjectType()));
                }
                catch (Exception ex){
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error in GetScheme - " + ex);
                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex) {
                logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error while getting Scheme from DB: ", ex.getStackTrace().clone(), ex);
                callback.onError(ex);
            }
        });
    }

    /**
     * Returns null if building the object throws, so callers must check before passing it on. The
     * Scheme property value is null because only the column name is used when selecting.
     */
    public QueryObject CreateQueryObjectForGetScheme(String objectType) {
        QueryObject queryObject = new QueryObject();
        try {
            queryObject.set_ObjectType("Collection");
            HashMap<String, Pair<String, QueryObject.PropertyType>> cols = new HashMap<>();
            Pair<String, QueryObject.PropertyType> value1Pair = new Pair<>(null, QueryObject.PropertyType.String);
            cols.put("Scheme", value1Pair);

            ArrayList<Object> where = new ArrayList<>();
            where.add("Collection_Name = ");
            where.add(DatabaseUtils.sqlEscapeString(objectType));
            queryObject.set_filterList(where);
            queryObject.set_properties(cols);
        }
        catch (Exception ex){
            ex.printStackTrace();
            queryObject = null;
        }

        return queryObject;
    }



    public void getSettingsMainScreen(final ICallback<JSONArray> callback) {
        ArrayList<String> cols = new ArrayList<>();
        cols.add("Settings_Name");
        cols.add("Settings_Value");

        ArrayList<Object> where = new ArrayList<>();
        where.add("Settings_Name");
        where.add("!=");
        where.add(DatabaseUtils.sqlEscapeString("General"));

        getUserDb().SelectData("Settings", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                try {
                    if ((dbRes != null) && (dbRes.size() > 0) ){

                            JSONArray modules = new JSONArray();

                            for (HashMap<String, String> moduleSett : dbRes) {

                                // A Settings_Value that is not valid JSON throws here, which
                                // aborts the whole list and reports an error rather than skipping
                                // that module.
                                JSONObject set = new JSONObject(moduleSett.get("Settings_Value"));
                                String name = String.valueOf(moduleSett.get("Settings_Name"));

                                JSONObject module = new JSONObject();
                                module.put("Name",name);
                                module.put("json",set);

                                modules.put(module);
                            }
                            callback.onSuccess(modules);

                    }
                    else
                        callback.onSuccess( null );
                }
                catch (Exception ex){
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error in getSettings - " + ex);

                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error while getting Settings from DB: " + ex);

                callback.onError(ex);
            }
        });
    }

    public void getSettings(final String settingName,final ICallback<JSONObject> callback){
        // "mainScreen" is not a stored row name; it is assembled from every Settings row except
        // "General", and the result is wrapped as {"modules": [...]}. When no such rows exist the
        // modules value is null.
        if ("mainScreen".equals(settingName)){

            getSettingsMainScreen(new ICallback<JSONArray>(){
                @Override
                public void onSuccess(JSONArray item) {
                    try {
                        JSONObject setting = new JSONObject();
                        setting.put("modules",item);

                        callback.onSuccess(setting);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }
                @Override
                public void onError(Exception ex) {
                    callback.onError(ex);
                }
            });
        }
        else {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("Settings_Name");
            cols.add("Settings_Value");

            ArrayList<Object> where = new ArrayList<>();
            where.add("Settings_Name");
            where.add("=");
            where.add(DatabaseUtils.sqlEscapeString(settingName));

            getUserDb().SelectData("Settings", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
                @Override
                public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                    try {
                        if ((dbRes != null) && (dbRes.size() > 0)) {
                            HashMap<String, String> settingsData = dbRes.get(0);

                            // A null Settings_Value makes the JSONObject constructor throw, so the
                            // row is reported through onError instead of being returned.
                            JSONObject settingsJson = new JSONObject(settingsData.get("Settings_Value"));
                            String name = String.valueOf(settingsData.get("Settings_Name"));

                            JSONObject setting = new JSONObject();
                            setting.put("Name", name);
                            setting.put("json", settingsJson);


                            callback.onSuccess(setting);
                        } else
                            callback.onSuccess(null);
                    } catch (Exception ex) {
                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error in getSettings - " + ex);

                        callback.onError(ex);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error while getting Settings from DB: " + ex);

                    callback.onError(ex);
                }

            });
        }
    }

    public void setSetting(final String settingName,final JSONObject settings,String lastUpdateTime,final ICallback<?> callback) {
        try {
            Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(settingName, SQLiteDB.DataType.TEXT);
            // settings must not be null; toString() would throw, and the error would go to the
            // callback through the outer catch.
            Pair<String,SQLiteDB.DataType> value2Pair = new Pair<>(settings.toString(), SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value3Pair = new Pair<>(lastUpdateTime, SQLiteDB.DataType.TEXT);

            final HashMap<String, Pair<String, SQLiteDB.DataType>> settingsMap = new HashMap<>();

            settingsMap.put("Settings_Name", value1Pair);
            settingsMap.put("Settings_Value", value2Pair);
            settingsMap.put("CM_Last_Updated", value3Pair);

            // Insert-or-update is decided by reading first: getSettings returns null only when no
            // row matches, which leads to InsertData; any row found leads to updateSetting, which
            // rewrites all three columns by name.
            getSettings(settingName, new ICallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject itemToUpdate) {
                    if (itemToUpdate == null){
                        getUserDb().InsertData("Settings", settingsMap, new ICallback<Cursor>() {
                            @Override
                            public void onSuccess(Cursor item) {
                                callback.onSuccess(null);
                            }

                            @Override
                            public void onError(Exception ex) {
                                callback.onError(ex);
                            }
                        });
                    }else {
                        updateSetting(settingName, settings, lastUpdateTime, callback);
                    }
                }

                // A failed lookup is treated as "not found": the setting is inserted as a new row
                // rather than the error being passed on, so a lookup failure for an existing name
                // can add a second row with the same Settings_Name.
                @Override
                public void onError(Exception ex) {
                    // the lookup failed, so the setting is inserted as a new row
                    getUserDb().InsertData("Settings", settingsMap, new ICallback<Cursor>() {
                        @Override
                        public void onSuccess(Cursor item) {
                            callback.onSuccess(null);
                        }

                        @Override
                        public void onError(Exception ex) {
                            callback.onError(ex);
                        }
                    });
                }
            });
         } catch (Exception e) {
            callback.onError(e);
        }
    }

    public void updateSetting(final String settingName,final JSONObject settings,String lastUpdateTime,final ICallback<?> callback) {
        try {
            Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(settingName, SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value2Pair = new Pair<>(settings.toString(), SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value3Pair = new Pair<>(lastUpdateTime, SQLiteDB.DataType.TEXT);

            HashMap<String, Pair<String, SQLiteDB.DataType>> settingsMap = new HashMap<>();

            settingsMap.put("Settings_Name", value1Pair);
            settingsMap.put("Settings_Value", value2Pair);
            settingsMap.put("CM_Last_Updated", value3Pair);

            // Matches by escaped name, so every row with this Settings_Name is overwritten, and
            // the name column is rewritten with its own value.
            ArrayList<Object> where = new ArrayList<>();
            where.add("Settings_Name");
            where.add("=");
            where.add(DatabaseUtils.sqlEscapeString(settingName));

            getUserDb().UpdateData("Settings", settingsMap, where, new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor item) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception ex) {
                    callback.onError(ex);
                }
            });
        }
        catch (Exception ex){
            callback.onError(ex);
        }
    }


    }
