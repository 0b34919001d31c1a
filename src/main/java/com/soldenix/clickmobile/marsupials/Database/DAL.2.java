package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Pair;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB.DataType;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DAL {

    private LogManager logManager;

    private SQLiteDB DB_M_LOG;
    private SQLiteDB DB_M_CUSTOM;

    /**
     * Drops the log table named after the object's collection; the callback gets null on success.
     */
    public void DeleteLogsTable(DAOObject table, final ICallback callback) {
        String tableName = table.GetCollectionName();
        DB_M_LOG.DropTable(tableName, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor obj) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    // region Manage Tables

    public void CreateCustomTable(DAOObject table, final ICallback callback) {
        String tableName = table.GetCollectionName();
        // The schema properties are converted to SQL column types before the table is created.
        HashMap tableScheme = ConvertSchemeHashMapToSQLType(table.GetDAOScheme().GetSchemePropertiesList());
        DB_M_CUSTOM.CreateTable(tableName, tableScheme, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor obj) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    public void ChangeCustomTable(DAOObject table, final ICallback callback) {
        String tableName = table.GetCollectionName();
        HashMap tableScheme = ConvertSchemeHashMapToSQLType(table.GetDAOScheme().GetSchemePropertiesList());
        // The table is changed to match the current schema of the object, with types converted the
        // same way as on creation.
        DB_M_CUSTOM.ChangeTable(tableName, tableScheme, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor obj) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    public void DeleteCustomTable(DAOObject table, final ICallback callback) {
        String tableName = table.GetCollectionName();
        // Drops the custom table named after the object's collection; the callback gets null on
        // success.
        DB_M_CUSTOM.DropTable(tableName, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor obj) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    // ##########################################################################################
    // Business objects region
    // #########################################################################################
    // region Business objects

    public void GetBussinessObjects(QueryObject queryObject, final ICallback<DAOArray> callback) {

        final String tableName = queryObject.get_ObjectType();
        final ArrayList<String> columnsList = CreateColumnsList(queryObject.get_properties());
        final ArrayList<Object> filterList = queryObject.get_filterList();
        // The order-by map is built only when the query defines an ordering; null means the rows
        // come back unordered.
        final HashMap orderBy = queryObject.get_orderBy() != null ? ConvertToSQLOrderBy(queryObject) : null;

        ICallback<ArrayList<HashMap<String, String>>> selectCallback = new ICallback<ArrayList<HashMap<String, String>>>() {

            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> obj) {
                DAOArray resultList = new DAOArray();
                try {

                    // One converter instance is shared by all rows of this result.
                    EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                    for (int i = 0; i < obj.size(); i++) {
                        resultList.add(CreateDAOObjectFromDBData(obj.get(i), tableName, engineerTimeZoneConversion));
                    }
                    callback.onSuccess(resultList);
                } catch (Exception e) {
                    callback.onError(e);
                }

            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        };

        try {

            // Without page info the whole filtered result is selected; with it, offset and limit
            // restrict the rows returned.
            if (queryObject.getPageInfo() == null) {
                getUserDb().SelectData(tableName, columnsList, filterList, orderBy, selectCallback);
            } else {
                getUserDb()
                        .SelectData(tableName, columnsList, filterList, orderBy, queryObject.getPageInfo().getOffset(),
                                queryObject.getPageInfo().getLimit(), selectCallback);
            }
        } catch (Exception e) {
            // Exceptions thrown while starting the select are only logged here; the callback is
            // not called for them.
            logManager.WriteLog("DAL", LogManager.LogLevel.error, "error in get select data: ", e.getStackTrace(), e);
        }

    }

    public void GetBusinessObject(final QueryObject queryObject, final ICallback<DAOObject> callback) {

        final String tableName = queryObject.get_ObjectType();
        final ArrayList<String> columnsList = CreateColumnsList(queryObject.get_properties());
        final ArrayList<Object> filterList = queryObject.get_filterList();
        final HashMap orderBy = queryObject.get_orderBy() != null ? ConvertToSQLOrderBy(queryObject) : null;
        getUserDb()
                .SelectData(tableName, columnsList, filterList, orderBy,
                        new ICallback<ArrayList<HashMap<String, String>>>() {
                            @Override
                            public void onSuccess(final ArrayList<HashMap<String, String>> resultList) {
                                if (Cache.getInstance().getScheme(tableName) == null) {// CM_Make sure call to scheme will be called only if scheme is needed and null
                                    QueryObject schemeQuery = CreateQueryObjectForGetScheme(tableName);
                                    GetScheme(schemeQuery, new ICallback<DAOSchema>() {

                                        @Override
                                        public void onSuccess(DAOSchema obj) {
                                            try {
                                                Cache.getInstance().setScheme(tableName, obj);

                                                // A null result object is passed on when no row
                                                // matches and the key is not a temporary negative
                                                // key.
                                                DAOObject resultObject = null;
                                                if (resultList.isEmpty()) {
                                                    // A negative key is a temporary key of a locally created object
                                                    if (queryObject.get_ObjectKey() < 0) {
                                                        ArrayList<String> TempKey = new ArrayList<>();
                                                        // MobileKey is appended to the shared column list so
                                                        // the CreatedObject lookup returns it; the same
                                                        // extended list is then reused for the follow-up
                                                        // select on the business table.
                                                        columnsList.add("MobileKey");
                                                        // Filters are flat triples of column, operator and
                                                        // value, here matching the temporary negative key
                                                        // stored in CreatedObject.
                                                        ArrayList<Object> tempKey = new ArrayList<>();
                                                        tempKey.add("TempKey");
                                                        tempKey.add("=");
                                                        tempKey.add(queryObject.get_ObjectKey());
                                                        getUserDb()
                                                                .SelectData("CreatedObject", columnsList, tempKey, null,
                                                                        new ICallback<ArrayList<HashMap<String, String>>>() {
                                                                            @Override
                                                                            public void onSuccess(
                                                                                    ArrayList<HashMap<String, String>> list2) {
                                                                                if (!list2.isEmpty()) {
                                                                                    // Only the first matching CreatedObject row is used;
                                                                                    // its MobileKey links the temporary key to the row
                                                                                    // stored in the business table.
                                                                                    String mobileKey = list2.get(0)
                                                                                            .get("MobileKey");
                                                                                    ArrayList<Object> extractedByMobileKey = new ArrayList<>();
                                                                                    extractedByMobileKey
                                                                                            .add("MobileKey");
                                                                                    extractedByMobileKey
                                                                                            .add("=");
                                                                                    extractedByMobileKey
                                                                                            .add("\"" + String.valueOf(mobileKey).replace("\"", "\"\"") + "\"");
                                                                                    getUserDb()
                                                                                            .SelectData(tableName,
                                                                                                    columnsList,
                                                                                                    extractedByMobileKey,
                                                                                                    null,
                                                                                                    new ICallback<ArrayList<HashMap<String, String>>>() {
                                                                                                        @Override
                                                                                                        public void onSuccess(
                                                                                                                ArrayList<HashMap<String, String>> list3) {
                                                                                                            DAOObject resultObject = null;
                                                                                                            try {
                                                                                                                // An empty result leaves resultObject null, so the
                                                                                                                // caller receives null rather than an error.
                                                                                                                if (!list3.isEmpty()) {
                                                                                                                    EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                                                                                                                    resultObject = CreateDAOObjectFromDBData(
                                                                                                                            list3
                                                                                                                                    .get(0),
                                                                                                                            tableName,
                                                                                                                            engineerTimeZoneConversion);
                                                                                                                }

                                                                                                            } catch (
                                                                                                                    JSONException e) {
                                                                                                                e.printStackTrace();

                                                                                                            }
                                                                                                            callback.onSuccess(
                                                                                                                    resultObject);
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onError(
                                                                                                                Exception exc) {

                                                                                                        }
                                                                                                    });

                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onError(Exception exc) {

                                                                            }
                                                                        });
                                                    }

                                                } else {
                                                    // Only the first row is turned into a DAOObject, so
                                                    // the filter is expected to match at most one row.
                                                    EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                                                    resultObject = CreateDAOObjectFromDBData(resultList.get(0),
                                                            tableName, engineerTimeZoneConversion);
                                                }
                                                callback.onSuccess(resultObject);
                                            } catch (Exception e) {
                                                callback.onError(e);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception exc) {
                                            callback.onError(exc);
                                            exc.printStackTrace();
                                            logManager.WriteLog("DAL", LogManager.LogLevel.error,
                                                    "Error on Select Data" + tableName + ", " + filterList.toString());
                                        }
                                    });

                                }
                                try {
                                    // An empty result is reported as success with null, not as an
                                    // error.
                                    if (!resultList.isEmpty()) {
                                        EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                                        DAOObject daoObject = CreateDAOObjectFromDBData(resultList.get(0), tableName,
                                                engineerTimeZoneConversion);
                                        callback.onSuccess(daoObject);
                                    } else {
                                        callback.onSuccess(null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onError(e);
                                }
                            }

                            @Override
                            public void onError(Exception exc) {
                                callback.onError(exc);
                            }
                        });
    }

    public void UpdateBussinessObjects(List<DAOObject> daoList, final boolean isDirty, final boolean isFullSync,
                                       final boolean isAutomaticUpdate, final ICallback<DAOObject> callback) {
        // A null or empty list is reported through onError; otherwise every object is updated
        // separately and the callback fires once per object.
        if (daoList != null && daoList.size() > 0) {
            for (final DAOObject daoObject : daoList) {
                UpdateBussinessObject(daoObject, isDirty, isFullSync, isAutomaticUpdate,
                        new ICallback<DAOObject>() {

                            @Override
                            public void onSuccess(DAOObject obj) {
                                callback.onSuccess(obj);
                            }

                            @Override
                            public void onError(Exception exc) {
                                callback.onError(exc);
                            }
                        });
            }
        } else {
            callback.onError(new Exception("daoList is null"));
        }

    }

    public void insertGenericObjectAsBulk(final DAOArray daoList, boolean updateVersion,
                                          boolean isViewed, final ICallback<Boolean> callback) {
        if (daoList != null && daoList.size() > 0) {
            final ArrayList<HashMap<String, Pair<?, DataType>>> arrBulkMegaMap = new ArrayList<>();
            final HashMap<DAOObject, ArrayList<String>> multiValues = new HashMap<>();

            // The collection name and the schema are taken from the first element, so every object
            // in the list is expected to belong to the same collection.
            String collectionName = daoList.get(0).GetCollectionName();
            // A schema already set on the list wins; otherwise the cached schema is used, and only
            // when neither exists is it fetched.
            if (daoList.GetDAOScheme() == null) {
                if (Cache.getInstance().getScheme(collectionName) != null) {
                    daoList.SetDAOScheme(Cache.getInstance().getScheme(collectionName));
                } else {
                    QueryObject scheme = CreateQueryObjectForGetScheme(daoList.get(0).GetCollectionName());
                    GetScheme(scheme, new ICallback<DAOSchema>() {
                        @Override
                        public void onSuccess(DAOSchema obj) {

                            daoList.SetDAOScheme(obj);

                        }

                        @Override
                        public void onError(Exception exc) {
                            logManager.WriteLog("DAL", LogManager.LogLevel.error,
                                    "error getting Scheme in the updateBO",
                                    exc.getStackTrace(),
                                    exc);
                            callback.onError(exc);
                        }
                    });

                }
            }

            // The time zone converter is created only when updateVersion is set; otherwise null is
            // passed to the column conversion for every object.
            EngineerTimeZoneConversion engineerTimeZoneConversion = null;
            if (updateVersion) {
                engineerTimeZoneConversion = new EngineerTimeZoneConversion();
            }
            for (DAOObject daoObject : daoList) {
                // Each object receives the list's schema so the column conversion below can
                // resolve property types per object.
                daoObject.SetDAOScheme(daoList.GetDAOScheme());
                HashMap<String, Pair<?, DataType>> convertedMap = ConvertColumnsToSQLType(daoObject,
                        engineerTimeZoneConversion);
                ArrayList<String> multiValuesString = new ArrayList<>();
                for (Map.Entry<String, Pair<?, DataType>> entry : convertedMap.entrySet()) {
                    String propName = entry.getKey();
                    // The property type comes from the schema by column name, so every converted
                    // column must be known to the schema.
                    String propType = daoList.GetDAOScheme().GetPropertyType(propName);
                    if (propType.equals("MultiValue")) {
                        // A MultiValue column holding the empty JSON array "[]" is not recorded,
                        // so no multi-value rows are written for it.
                        if (!entry.getValue().first.equals("[]")) {
                            multiValuesString.add(propName);
                        }
                    } else if (propType.equals("String")) {
                        Pair<?, DataType> pair = entry.getValue();
                        // String properties are stored as their textual form; String.valueOf keeps
                        // a null value as the text null.
                        String newValue = String.valueOf(pair.first);
                        entry.setValue(new Pair<Object, DataType>(newValue, pair.second));
                    } else if (propType.equals("Boolean")) {
                        Pair<?, DataType> pair = entry.getValue();
                        Object newValue = pair.first;
                        entry.setValue(new Pair<Object, DataType>(newValue, pair.second));
                    }
                }

                // CM_isViewed is false only when neither updateVersion nor isViewed is set; any
                // other combination marks the row as viewed.
                if (!updateVersion && !isViewed) {
                    convertedMap
                            .put("CM_isViewed", new Pair<Object, DataType>(String.valueOf(false), ConvertToSQLType("Boolean")));
                } else {
                    convertedMap
                            .put("CM_isViewed", new Pair<Object, DataType>(String.valueOf(true), ConvertToSQLType("Boolean")));
                }
                arrBulkMegaMap.add(convertedMap);
                // Multi-value column names are kept per object so the multi-value table can be
                // updated after the bulk insert is issued.
                multiValues.put(daoObject, multiValuesString);

            }

            // All rows of the collection go to the database in one bulk insert; only a failure is
            // reported to the caller from here.
            getUserDb().InsertDataAsBulk(collectionName, arrBulkMegaMap, new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor obj) {
                    //ALL INSERTED SUCCESSFULLY
                }

                @Override
                public void onError(Exception exc) {
                    callback.onError(exc);
                }
            });
            for (Map.Entry<DAOObject, ArrayList<String>> daoObject : multiValues.entrySet()) {
                if (!multiValues.isEmpty()) {
                    UpdateMultiValueTable(daoObject.getKey(), daoObject.getValue(),
                            new ICallback<DAOObject>() {
                                @Override
                                public void onSuccess(DAOObject obj) {

                                }

                                @Override
                                public void onError(Exception exc) {
                                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "error when updating object in DB - " + exc);
                                    callback.onError(exc);
                                }
                            });

                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(null);
                }
            }
            arrBulkMegaMap.clear();
            multiValues.clear();
        } else {
            callback.onError(new Exception("daoList is null"));
        }

    }

    public void UpdateBussinessObject(final DAOObject daoObject, final boolean isDirty, final boolean isFullSync,
                                      final boolean isAutomaticUpdate, final ICallback<DAOObject> callback) {
        try {
            final String tableName = daoObject.GetCollectionName();
            if (daoObject.GetDAOScheme() == null) {

                if (Cache.getInstance().getScheme(daoObject.GetCollectionName()) != null) {
                    // With a cached schema the object is checked and written without fetching the
                    // schema again.
                    CheckIfObjectExistsAndUpdateOrInsert(daoObject, isDirty, isFullSync, isAutomaticUpdate, callback, tableName);
                } else {
                    QueryObject queryObject = CreateQueryObjectForGetScheme(daoObject.GetCollectionName());
                    GetScheme(queryObject, new ICallback<DAOSchema>() {
                        @Override
                        public void onSuccess(DAOSchema obj) {
                            try {
                                // The schema's creation string is parsed as a JSON array; if it is
                                // not valid JSON the write is skipped and the JSONException goes
                                // to the callback.
                                new JSONArray(obj.GetCreationString());

                                CheckIfObjectExistsAndUpdateOrInsert(daoObject, isDirty, isFullSync, isAutomaticUpdate, callback,
                                        tableName);
                            } catch (JSONException e) {
                                logManager.WriteLog("DAL", LogManager.LogLevel.error,
                                        "error getting Scheme in the updateBO",
                                        e.getStackTrace(),
                                        e);
                                callback.onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception exc) {
                            logManager.WriteLog("DAL", LogManager.LogLevel.error,
                                    "error getting Scheme in the updateBO",
                                    exc.getStackTrace(),
                                    exc);
                            callback.onError(exc);
                        }
                    });
                }
            } else {
                CheckIfObjectExistsAndUpdateOrInsert(daoObject, isDirty, isFullSync, isAutomaticUpdate, callback,
                        tableName);
            }
        } catch (Exception ex) {
            // Any exception thrown while starting the update is logged with a localized message
            // and passed to the callback.
            logManager.WriteLog("DAL", LogManager.LogLevel.error,
                    ClickMobileApplication.getAppContext().getString(R.string.Error_DAL_UpdateBussinessObject_Exception),
                    ex.getStackTrace(), ex);
            callback.onError(ex);
        }
    }

    public void DeleteBusinessObject(DAOObject daoObject, final ICallback callback) {

        try {
            // The entity key is read from the object's JSON data; getInt throws when Key is
            // missing or not numeric, which is caught below.
            DeleteBusinessObject(daoObject.GetCollectionName(), daoObject.GetJsonData().getInt("Key"), new ICallback() {
                @Override
                public void onSuccess(Object obj) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception exc) {
                    callback.onError(exc);
                }
            });
        } catch (Exception ex) {
            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error on Delete Business Objects - " + ex);
            callback.onError(ex);
        }

    }

    public void DeleteBusinessObject(String tableName, int entityKey, final ICallback<Integer> callback) {
        // The delete filter matches the single row whose Key column equals entityKey.
        ArrayList<Object> key = new ArrayList<>();
        key.add("Key");
        key.add("=");
        key.add(entityKey);
        getUserDb().DeleteData(tableName, key, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                callback.onSuccess(obj);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    public void DeleteBusinessObjects(List<DAOObject> daoList, final ICallback callback) {
        // Each object is deleted by its own call, so the callback can be invoked once per object
        // plus once after the loop.
        for (int i = 0; i < daoList.size(); i++) {
            DeleteBusinessObject(daoList.get(i), new ICallback() {
                @Override
                public void onSuccess(Object obj) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception exc) {
                    callback.onError(exc);
                }
            });
        }

        callback.onSuccess(null);
    }

    public void deleteBusinessObjects(final String objectName, final ICallback<Integer> iCallback) {
        // A null filter deletes every row of the object table; the object's multi-value data is
        // removed only after that delete succeeds.
        getUserDb().DeleteData(objectName, null, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                deleteAllDataFromMVByObjectName(objectName, iCallback);
            }

            @Override
            public void onError(Exception exc) {
                iCallback.onError(exc);
            }
        });
    }

    public void deleteBusinessObjects(final int entityKey, final String objectName,
                                      final ICallback<Integer> iCallback) {
        ArrayList<Object> key = new ArrayList<>();
        key.add("Key");
        key.add("=");
        key.add(entityKey);
        getUserDb().DeleteData(objectName, key, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                // Multi-value data of the entity is removed only after its main row was deleted; a
                // failing main delete leaves it untouched.
                deleteDataFromMV(objectName, entityKey, iCallback);
            }

            @Override
            public void onError(Exception exc) {
                iCallback.onError(exc);
            }
        });
    }

    public void deleteBusinessObjects(final QueryObject queryObject, final ICallback<Integer> iCallback) {
        // The query's object type and filter list are used directly as table name and where
        // clause, so an empty filter list may affect all rows.
        getUserDb().DeleteData(queryObject.get_ObjectType(), queryObject.get_filterList(), new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                iCallback.onSuccess(obj);
            }

            @Override
            public void onError(Exception exc) {
                iCallback.onError(exc);
            }
        });
    }

    public void updateIsIndirect(QueryObject queryObject, boolean isIndirect, final ICallback<Boolean> callback) {
        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info, "updateIsIndirect executed");

        // Only the single CM_isIndirect column is written, as the text true or false with the
        // Boolean SQL type.
        HashMap<String, Pair<?, DataType>> newValues = new HashMap<>(1);
        newValues.put("CM_isIndirect", new Pair<Object, DataType>(String.valueOf(isIndirect),
                ConvertToSQLType("Boolean")));

        // Every row matching the query's filter gets the new flag; the callback receives true on
        // success without a row count.
        getUserDb().UpdateData(queryObject.get_ObjectType(), newValues, queryObject.get_filterList(),
                new ICallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor c) {
                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info, "updateIsIndirect succeeded");
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onError(Exception exc) {
                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info, "updateIsIndirect failed: " + exc);
                        callback.onError(exc);
                    }
                });
    }


    public void deleteObjectType(String collectionName, final ICallback callback) {
        ArrayList<Object> whereParam = new ArrayList<>();
        whereParam.add("Collection_Name");
        whereParam.add("=");
        // The collection name is escaped and single-quoted before it goes into the filter;
        // String.valueOf turns a null name into the text null rather than throwing.
        whereParam.add(DatabaseUtils.sqlEscapeString(String.valueOf(collectionName)));

        // Removing the entry from the Collections table deletes only the registration row for this
        // collection, not the collection's own table.
        getUserDb().DeleteData("Collections", whereParam, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer succeeded) {
                callback.onSuccess(succeeded);
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

}
