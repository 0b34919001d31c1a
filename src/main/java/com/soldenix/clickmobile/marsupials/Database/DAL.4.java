package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DirtyPropertySet;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONObject;

public class DAL
{
    private LogManager logManager;


    /**
     * Deletes the Settings rows whose Settings_Name matches. The name is quoted with
     * sqlEscapeString before it goes into the where list, so quotes inside it cannot end the
     * literal. A null name becomes the text "null" through String.valueOf.
     */
    public void deleteSetting(String setting_name, final ICallback<Integer> callback) {
        ArrayList<String> where = new ArrayList<>();
        where.add("Settings_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(String.valueOf(setting_name)));

        getUserDb().DeleteData("Settings", where, new ICallback<Integer>() {
            @Override
            public void onSuccess(final Integer count) {
                callback.onSuccess(count);
            }

            @Override
            public void onError(final Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Passing a null where list deletes every row in the Settings table.
     */
    public void deleteSettings(final ICallback<Integer> callback) {
        getUserDb().DeleteData("Settings", null, new ICallback<Integer>() {
            @Override
            public void onSuccess(final Integer count) {
                callback.onSuccess(count);
            }

            @Override
            public void onError(final Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Reports 1 when at least one Collections row has a Category equal to the given name, and null
     * when none does. The columns read are never returned, only whether rows exist.
     */
    public void getSettingLastModified(String setting_name, final ICallback<Integer> callback) {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("Name");
        columns.add("Category");
        columns.add("Key");

        ArrayList<String> where = new ArrayList<>();
        where.add("Category");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(String.valueOf(setting_name)));


        getUserDb().SelectData("Collections", columns, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                // An exception thrown by the caller's own onSuccess is caught here, logged and
                // passed to onError, so the callback can be reached twice.
                try {
                    if (result != null && result.size() > 0) {

                        callback.onSuccess(1);
                    } else {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error in getSettings - " + e);
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Error while getting Settings from DB: " + exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * Sets CM_Last_Updated on the one Collections row named collectionName. The value is stored as
     * TEXT as given, and the callback always receives null on success.
     */
    public void setCollectionLastModified(String collectionName, String value, final ICallback callback){
        HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = new HashMap<>();
        columnsWithValue.put("CM_Last_Updated", new Pair<Object, SQLiteDB.DataType>(value, SQLiteDB.DataType.TEXT));

        ArrayList<String> where = new ArrayList<>();
        where.add("Collection_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().UpdateData("Collections", columnsWithValue, where, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result)
            {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exception)
            {
                callback.onError(exception);
            }
        });
    }

    /**
     * A null where list means every Collections row gets the same CM_Last_Updated value.
     */
    public void setCollectionsLastModified(String value, final ICallback callback)
    {
        HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = new HashMap<>();
        columnsWithValue.put("CM_Last_Updated", new Pair<Object, SQLiteDB.DataType>(value, SQLiteDB.DataType.TEXT));

        getUserDb().UpdateData("Collections", columnsWithValue, null, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result)
            {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exception)
            {
                callback.onError(exception);
            }
        });
    }

    /**
     * Like setCollectionsLastModified, but updates every Settings row.
     */
    public void setSettingsLastModified(String lastModified, final ICallback callback)
    {
        HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = new HashMap<>();
        columnsWithValue.put("CM_Last_Updated", new Pair<Object, SQLiteDB.DataType>(lastModified, SQLiteDB.DataType.TEXT));

        getUserDb().UpdateData("Settings", columnsWithValue, null, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result)
            {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception exception)
            {
                callback.onError(exception);
            }
        });
    }

    /**
     * Writes daoObject into tableName. It updates the row when GetBusinessObject finds the object
     * and inserts otherwise, including when the lookup fails. The CM_isViewed flag follows the
     * same rule on every path. Sync writes (not dirty and not full sync), and any automatic
     * update, leave the object unviewed. Local dirty writes and full sync mark it viewed. The
     * update path also allows for an already viewed object that is unchanged apart from Revision.
     */
    private void CheckIfObjectExistsAndUpdateOrInsert(final DAOObject daoObject, final boolean isDirty, final boolean isFullSync,
                                                      final boolean isAutomaticUpdate, final ICallback<DAOObject> callback, final String tableName)
    {
        BusinessSettings.getInstance().getFormSettings(daoObject.GetCollectionName(), new ICallback<SettingsForm>()
        {
            SettingsForm form = null;

            @Override
            public void onSuccess(SettingsForm result)
            {
                form = result;

                doAfter();
            }

            @Override
            public void onError(Exception e)
            {
                doAfter();
            }

            void doAfter()
            {
                final QueryObject queryObject = CreateQueryObjectFromDOAObject(daoObject, form);

                // Time zone conversion is built only for dirty (locally edited) objects. Values
                // coming from sync are converted with a null converter.
                EngineerTimeZoneConversion engineerTimeZoneConversion = null;
                if (isDirty) engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                final HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = ConvertColumnsToSQLType(daoObject, engineerTimeZoneConversion);

                // save the multi value attributes in a different collection
                final ArrayList<String> multiValueNames = new ArrayList<>();
                // Multi-value properties are only collected here. They still stay in
                // columnsWithValue, and UpdateMultiValueTable writes them to their own table after
                // the main row succeeds.
                if (columnsWithValue != null)
                {
                    for (Map.Entry<String, Pair<?, SQLiteDB.DataType>> entry : columnsWithValue.entrySet())
                    {
                        String name = entry.getKey();
                        String propertyType = daoObject.GetDAOScheme().GetPropertyType(name);
                        if (propertyType.equals("MultiValue"))
                            multiValueNames.add(name);
                        else if (propertyType.equals("String"))
                        {
                            Pair<?, SQLiteDB.DataType> pair = entry.getValue();
                            // String properties are re-wrapped with the value as text. A null
                            // value becomes the text "null".
                            String currentString = String.valueOf(pair.first);
                            Pair<String, SQLiteDB.DataType> decryptPair = new Pair<String, SQLiteDB.DataType>(currentString, pair.second);
                            entry.setValue(decryptPair);
                        }
                        else if (propertyType.equals("Boolean"))
                        {
                            Pair<?, SQLiteDB.DataType> pair = entry.getValue();
                            Object currentBoolean = pair.first;
                            entry.setValue(new Pair<>(currentBoolean, pair.second));
                        }
                    }
                }

                // This default is replaced on the update path by the flag already stored for the
                // object.
                if (daoObject.isIndirect())
                {
                    columnsWithValue.put("CM_isIndirect", new Pair<Object, SQLiteDB.DataType>(String.valueOf(true), ConvertToSQLType("Boolean")));
                }
                else
                {
                    columnsWithValue.put("CM_isIndirect", new Pair<Object, SQLiteDB.DataType>(String.valueOf(false), ConvertToSQLType("Boolean")));
                }

                GetBusinessObject(queryObject, new ICallback<DAOObject>()
                {
                    @Override
                    public void onSuccess(DAOObject objectFromDB)
                    {
                        if (objectFromDB != null)
                        {
                            // unless the object was modified locally, only overwrite a row holding an older revision
                            ArrayList<String> filterList = queryObject.get_filterList();
                            if (!daoObject.GetObjectModifited())
                            {
                                filterList.add(" AND ");
                                filterList.add(" Revision ");
                                filterList.add(" < ");
                                filterList.add(DatabaseUtils.sqlEscapeString(String.valueOf(daoObject.GetPropertyValue("Revision"))));
                            }

                            // An unviewed row receiving a sync update keeps its CM_isViewed value,
                            // because the column is not set here.
                            if (!objectFromDB.isViewed() && !isDirty)
                            {}
                            else
                            {
                                // A sync or automatic update keeps the object viewed only when
                                // nothing but Revision differs. Any real change makes it unviewed
                                // again.
                                if ((!isDirty && !isFullSync) || isAutomaticUpdate)
                                {
                                    HashSet<String> propertiesToUpdate = objectFromDB.compare(daoObject);
                                    propertiesToUpdate.remove("Revision");
                                    columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(propertiesToUpdate.size() == 0), ConvertToSQLType("Boolean")));
                                }
                                else
                                {
                                    // dirty object or full sync - mark it as viewed
                                    columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(true), ConvertToSQLType("Boolean")));
                                }
                            }
                            // The stored indirect flag wins over the incoming one, on both the
                            // object and the row being written.
                            daoObject.setIndirect(objectFromDB.isIndirect());
                            columnsWithValue.put("CM_isIndirect",new Pair<>(String.valueOf(daoObject.isIndirect()), ConvertToSQLType("Boolean")));
                            getUserDb().UpdateData(tableName, columnsWithValue, filterList, new ICallback<Cursor>()
                            {
                                @Override
                                public void onSuccess(Cursor result)
                                {
                                    // The multi-value update is started but not awaited. Its
                                    // success is ignored, and its failure also reaches
                                    // callback.onError, possibly after onSuccess.
                                    if (!multiValueNames.isEmpty())
                                    {
                                        UpdateMultiValueTable(daoObject, multiValueNames, new ICallback<DAOObject>()
                                        {
                                            @Override
                                            public void onSuccess(DAOObject result)
                                            {

                                            }

                                            @Override
                                            public void onError(Exception e)
                                            {
                                                e.printStackTrace();
                                                callback.onError(e);
                                            }
                                        });
                                    }
                                    // when creating dirty object with update, also need to be added as dirty properties
                                    if (isDirty)
                                    {
                                        // The update path records dirty properties with 2 as the
                                        // last numeric argument, while the insert paths use 1. The
                                        // caller hears of success only after this completes.
                                        addDirtyProperties(daoObject.GetCollectionName(), daoObject.getKey(),
                                            columnsWithValue, false, daoObject.isIndirect(), 2, new ICallback()
                                            {
                                                @Override
                                                public void onSuccess(Object result)
                                                {
                                                    callback.onSuccess(daoObject);
                                                }

                                                @Override
                                                public void onError(Exception e)
                                                {
                                                    callback.onError(e);
                                                }
                                            });
                                    }
                                    else
                                    {
                                        callback.onSuccess(daoObject);
                                    }
                                }

                                @Override
                                public void onError(Exception e)
                                {
                                    e.printStackTrace();
                                    callback.onError(e);
                                }
                            });
                        }
                        else
                        {
                            // When an object is created through sync we are setting it as viewed = false.
                            // Otherwise (for dirty object that was created locally, or when running fullSync) we need to be set as viewed = true
                            if ((!isDirty && !isFullSync) || isAutomaticUpdate)
                            {
                                columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(false), ConvertToSQLType("Boolean")));
                            }
                            else
                            {
                                columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(true), ConvertToSQLType("Boolean")));
                            }

                            getUserDb().InsertData(tableName, columnsWithValue, new ICallback<Cursor>()
                            {
                                @Override
                                public void onSuccess(final Cursor result)
                                {
                                    //if insert is successful it is not a new object anymore
                                    daoObject.setNewObject(false);

                                    // errors are collected here and reported at the end
                                    final Exception[] exception = new Exception[1];
                                    final DAOObject[] finalObject = new DAOObject[1];

                                    if (!multiValueNames.isEmpty())
                                    {
                                        UpdateMultiValueTable(daoObject, multiValueNames, new ICallback<DAOObject>()
                                        {
                                            @Override
                                            public void onSuccess(DAOObject result)
                                            {
                                                finalObject[0] = result;
                                            }

                                            @Override
                                            public void onError(Exception e)
                                            {
                                                exception[0] = e;

                                                logManager.WriteLog("DAL",
                                                    LogManager.LogLevel.debug,
                                                    "error when updating object in DB" + e.getMessage(),
                                                    e.getStackTrace());
                                            }
                                        });
                                    }

                                    // when creating dirty object with insert, also need to be added as dirty properties
                                    if (isDirty)
                                    {
                                        // The results of this dirty-property write are ignored on
                                        // this path. Failures are not reported to the caller.
                                        addDirtyProperties(daoObject.GetCollectionName(), daoObject.getKey(),
                                            columnsWithValue, false, daoObject.isIndirect(), 1, new ICallback()
                                            {
                                                @Override
                                                public void onSuccess(Object result)
                                                {

                                                }

                                                @Override
                                                public void onError(Exception e)
                                                {

                                                }
                                            });
                                    }

                                    // record the object as created
                                    insertToCreatedObject(daoObject, new ICallback()
                                    {
                                        @Override
                                        public void onSuccess(Object result)
                                        {

                                        }

                                        @Override
                                        public void onError(Exception e)
                                        {

                                        }
                                    });

                                    if (exception[0] != null)
                                    {
                                        callback.onError(exception[0]);
                                    }
                                    else
                                    {
                                        // When no multi-value result was produced, the object is
                                        // read back by collection name and key. Whatever has been
                                        // read by then is returned, which may be null.
                                        if (finalObject[0] == null)
                                        {
                                            try
                                            {
                                                QueryObject queryObject = new QueryObject();
                                                queryObject.set_ObjectType(daoObject.GetCollectionName());
                                                queryObject.set_ObjectKey(daoObject.getKey());

                                                GetBusinessObject(queryObject, new ICallback<DAOObject>()
                                                {
                                                    @Override
                                                    public void onSuccess(DAOObject obj)
                                                    {
                                                        finalObject[0] = obj;
                                                    }

                                                    @Override
                                                    public void onError(Exception e)
                                                    {
                                                        logManager.WriteLog("DAL",
                                                            LogManager.LogLevel.debug,
                                                            "error when getting object after insert " + e.getMessage(),
                                                            e.getStackTrace());
                                                    }
                                                });
                                            }
                                            catch (Exception e)
                                            {
                                                logManager.WriteLog("DAL",
                                                    LogManager.LogLevel.debug,
                                                    "error when create query to get object after insert " + e.getMessage(),
                                                    e.getStackTrace());
                                                // The code after this catch still runs, so onSuccess
                                                // also follows this onError.
                                                callback.onError(e);
                                            }
                                        }

                                        callback.onSuccess(finalObject[0]);
                                    }
                                }

                                @Override
                                public void onError(Exception e)
                                {
                                    callback.onError(e);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        // A failed lookup is treated as a missing object. The row is inserted with
                        // the same viewed rule as a new sync or local object.
                        if ((!isDirty && !isFullSync) || isAutomaticUpdate)
                            columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(false), ConvertToSQLType("Boolean")));
                        else
                            columnsWithValue.put("CM_isViewed", new Pair<>(String.valueOf(true), ConvertToSQLType("Boolean")));
                        getUserDb().InsertData(tableName, columnsWithValue, new ICallback<Cursor>()
                        {
                            @Override
                            public void onSuccess(Cursor result)
                            {
                                if (multiValueNames != null && !multiValueNames.isEmpty())
                                {
                                    UpdateMultiValueTable(daoObject, multiValueNames, new ICallback<DAOObject>()
                                    {
                                        @Override
                                        public void onSuccess(DAOObject result)
                                        {

                                        }

                                        @Override
                                        public void onError(Exception e)
                                        {
                                            String msg = "error when updating object in DB: " + e;
                                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, msg);
                                            callback.onError(e);
                                        }
                                    });
                                }

                                // when creating dirty object with insert, also need to be added as dirty properties
                                if (isDirty)
                                {
                                    // The caller's callback is passed straight through here, and
                                    // onSuccess is also called just below. A dirty insert can
                                    // therefore notify the caller twice.
                                    addDirtyProperties(daoObject.GetCollectionName(), daoObject.getKey(),
                                        columnsWithValue, false, daoObject.isIndirect(), 1, callback);
                                }

                                callback.onSuccess(daoObject);
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                callback.onError(e);
                            }
                        });
                    }
                });
            }
        });
    }

    // get all rows of the DirtyProperties table
    public void getAllDirtyProperties(final ICallback<ArrayList<HashMap<String, String>>> callback)
    {
        // An empty column list is passed so that every column of every DirtyProperties row is
        // returned.
        getUserDb().SelectData("DirtyProperties", new ArrayList<String>(0), null, null,
                new ICallback<ArrayList<HashMap<String, String>>>()
        {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result)
            {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e)
            {
                callback.onError(e);
            }
        }
        );
    }

    /*
     *  Get the count of rows in the DirtyProperties table
     */
    public void getDirtyPropertyCount(final ICallback<Integer> callback) {
        // Counts all rows, because the filter list is empty.
        getUserDb().SelectRowCount("DirtyProperties", new ArrayList<String>(0), new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                callback.onSuccess(count);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Copies each row's fields into typed columns and inserts them all in one bulk call. Missing
     * keys give null values. The exception is PropertyValue, which becomes the text "null" through
     * String.valueOf. An empty data list still makes the bulk call.
     */
    public void setDirtyProperties(ArrayList<HashMap<String, String>> data,
                                   final ICallback<Boolean> callback)
    {
        ArrayList<HashMap<String, Pair<?, SQLiteDB.DataType>>> columnsWithValue = new ArrayList<>(data.size());

        for (final HashMap<String, String> row : data)
        {
            HashMap<String, Pair<?, SQLiteDB.DataType>> newRow = new HashMap<>(row.size());

            newRow.put("Collection_ID", new Pair<Object, SQLiteDB.DataType>(row.get("Collection_ID"), SQLiteDB.DataType.TEXT));
            newRow.put("ObjectKey", new Pair<Object, SQLiteDB.DataType>(row.get("ObjectKey"), SQLiteDB.DataType.INTEGER));
            newRow.put("PropertyID", new Pair<Object, SQLiteDB.DataType>(row.get("PropertyID"), SQLiteDB.DataType.TEXT));
            newRow.put("PropertyValue", new Pair<Object, SQLiteDB.DataType>(String.valueOf(row.get("PropertyValue")), SQLiteDB.DataType.TEXT));
            newRow.put("ChangeSet", new Pair<Object, SQLiteDB.DataType>(row.get("ChangeSet"), SQLiteDB.DataType.INTEGER));
            newRow.put("CM_isDeleted", new Pair<Object, SQLiteDB.DataType>(row.get("CM_isDeleted"), SQLiteDB.DataType.TEXT));
            newRow.put("Action", new Pair<Object, SQLiteDB.DataType>(row.get("Action"), SQLiteDB.DataType.INTEGER));

            columnsWithValue.add(newRow);
        }

        getUserDb().InsertDataAsBulk("DirtyProperties", columnsWithValue, new ICallback<Cursor>()
        {
            @Override
            public void onSuccess(Cursor cursor)
            {
                callback.onSuccess(true);
            }

            @Override
            public void onError(Exception e)
            {
                callback.onError(e);
            }
        });

    }

    /**
     * Turns DirtyProperties rows into one DirtyPropertySet per ChangeSet, returned in ascending
     * ChangeSet order because of the TreeMap. An empty result gives an empty list.
     */
    private void getDirtyPropertiesSets(ArrayList<String> where, ArrayList<String> columnList, final ICallback<List<DirtyPropertySet>> callback)
    {
        try
        {
            getUserDb().SelectData("DirtyProperties", columnList, where, null,
                    new ICallback<ArrayList<HashMap<String, String>>>()
                    {
                        @Override
                        public void onSuccess(ArrayList<HashMap<String, String>> resultSet)
                        {
                            if (resultSet.size() < 1)
                            {
                                callback.onSuccess(new ArrayList<DirtyPropertySet>(0));
                            }
                            else
                            {
                                // rows are grouped into one set per change set
                                TreeMap<Integer, DirtyPropertySet> dirtyPropertySets = new TreeMap<>();
                                for (HashMap<String, String> data : resultSet)
                                {
                                    // The id and ChangeSet values are parsed outside the per-row
                                    // try. A missing or non-numeric value there is not caught by
                                    // the per-row handler.
                                    int id = Integer.parseInt(data.get("id"));
                                    int changeSet = Integer.parseInt(data.get("ChangeSet"));
                                    DirtyPropertySet dirtyPropertySet = dirtyPropertySets.get(changeSet);

                                    try
                                    {
                                        String collectionName = data.get("Collection_ID");

                                        // The first row seen for a ChangeSet sets the set's id,
                                        // deleted flag, collection and key. Later rows of that
                                        // ChangeSet only add properties.
                                        if (dirtyPropertySet == null)
                                        {
                                            dirtyPropertySet = new DirtyPropertySet(id);
                                            dirtyPropertySet.setChangeSet(changeSet);
                                            dirtyPropertySet.setDeleted(Boolean.parseBoolean(data.get("CM_isDeleted")));
                                            JSONObject daoObject = new JSONObject();
                                            daoObject.put("@objectType", collectionName);
                                            daoObject.put("Key", Integer.parseInt(data.get("ObjectKey")));
                                            dirtyPropertySet.setDaoObject(new DAOObject(daoObject));
                                            dirtyPropertySets.put(changeSet, dirtyPropertySet);
                                        }

                                        String property = data.get("PropertyID");
                                        // A CM_isDeleted property row overrides the deleted flag.
                                        // A value that parses to null counts as false.
                                        if (property.equals("CM_isDeleted"))
                                        {
                                            Object value = parseValueByType(property, "Boolean", data.get("PropertyValue"));
                                            dirtyPropertySet.setDeleted(value == null ? false : (Boolean) value);
                                        }
                                        else
                                        {
                                            // Other properties are typed by the cached scheme of
                                            // their collection. A missing scheme or a parse error
                                            // only skips this row, after logging it.
                                            String type = Cache.getInstance().getScheme(collectionName).GetPropertyType(property);
                                            Object value = parseValueByType(property, type, data.get("PropertyValue"));
                                            dirtyPropertySet.getDaoObject().SetPropertyValue(property, value);
                                        }

                                        // The indirect flag is applied only when the column was
                                        // selected and is not null. The last such row in a
                                        // ChangeSet decides the flag.
                                        if (data.containsKey("CM_isIndirect"))
                                        {
                                            String indirect = data.get("CM_isIndirect");
                                            if (indirect != null)
                                            {
                                                dirtyPropertySet.setIndirect(Boolean.parseBoolean(indirect));
                                            }
                                        }
                                    }
                                    catch (Exception cacheException)
                                    {
                                        cacheException.printStackTrace();
                                        logManager.WriteLog("DAL", LogManager.LogLevel.error, cacheException);
                                    }
                                }

                                Collection<DirtyPropertySet> allDirtyPropertySets = dirtyPropertySets.values();
                                ArrayList<DirtyPropertySet> forReturn = new ArrayList<>(allDirtyPropertySets.size());
                                forReturn.addAll(allDirtyPropertySets);

                                dirtyPropertySets.clear();

                                callback.onSuccess(forReturn);
                            }
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            callback.onError(e);
                        }
                    });
            }
        catch (Exception e)
        {
            callback.onError(e);
        }

    }

    /**
     * Selects exactly the columns the grouping above reads. With no where list, it uses every
     * DirtyProperties row.
     */
    public void getDirtyPropertiesSets(final ICallback<List<DirtyPropertySet>> callback)
    {
        ArrayList<String> columnList = new ArrayList<>();
        columnList.add("id");
        columnList.add("PropertyID");
        columnList.add("PropertyValue");
        columnList.add("ObjectKey");
        columnList.add("Collection_ID");
        columnList.add("ChangeSet");
        columnList.add("CM_isDeleted");
        columnList.add("CM_isIndirect");

        getDirtyPropertiesSets(null, columnList, callback);
    }

}
