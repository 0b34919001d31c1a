package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Pair;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB.DataType;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Handles the local databases: opening the log and user stores, reading and writing
// last-updated times, and creating, changing and dropping the tables for business objects and logs.
public class DAL{
	public static final String CUSTOM_DB = "CUSTOM";
	public static final String LOG_DB = "LOG";

	public static final String SETTINGS_NAME = "Settings_Name";
    public static final String SETTINGS_VALUE = "Settings_Value";
    public static final String CM_ISINDIRECT = "CM_isIndirect";

    private static final int ACTION_TYPE_CREATE = 1;
    private static final int ACTION_TYPE_UPDATE = 2;
    private static final int ACTION_TYPE_DELETE = 3;

    final String TAG = "DAL";
    private static final String GO_FLAG_IS_DIRTY = "CM_isDirty";
    private static final String GO_FLAG_IS_DELETED = "CM_isDeleted";
    private static final String GO_FLAG_IS_VIEWED = "CM_isViewed";

    private SQLiteDB DB_M_LOG, DB_M_CUSTOM;

    private static final String STR_LAST_UPDATE_TIME = "CM_Last_Updated";
    private static final String STR_LAST_UPDATE_TIME_ILC = "CM_Last_Updated_ILC";

    private static final String STR_COLUMN_NAME_SCHEME = "Scheme";
    private static final String STR_COLUMN_NAME_LAST_PURGED = "CM_LastPurged";


    private static final String STR_COLLECTIONS_TABLE_NAME = "Collections";
    private static final String STR_COLLECTION_KEY = "Collection_ID";
    private static final String STR_COLLECTION_NAME = "Collection_Name";

    private static final String STR_SETTINGS_TABLE_NAME = "Settings";
    private static final String STR_LOCATIONS_TABLE_NAME = "Locations";
    private static final String STR_METRICS_TABLE_NAME = "Metrics";

    private static final String TABLE_CREATED_OBJECT = "CreatedObject";
    private static final String TABLE_DIRTY_PROPERTIES = "DirtyProperties";
    private static final String TABLE_DRAFT = "Draft";
    private static final String TABLE_LOCAL_PUSH = "LocalPushMessages";
    private static final String TABLE_TEMP_KEY_REFERENCE = "TempKeyReference";

    private static final String COLUMN_NAME_CHILD_KEY = "ChildKey";
    private static final String COLUMN_NAME_PARENT_KEY = "ParentKey";
    private static final String CREATED_OBJECT_NEW_KEY = "NewKey";
    private static final String DIRTY_PROPS_COL_PROPERTY_VALUE = "PropertyValue";
    private static final String OBJECT_KEY = "ObjectKey";
    private static final String REVISION_IN_SO = "CM_RevisionInSO";

    private static final String DRAFT_FIELD_DATA = "JsonData";
    private static final String DRAFT_FIELD_IDENTIFIER = "Identifier";
    private static final String DRAFT_FIELD_OBJECT_KEY = "ObjectKey";
    private static final String DRAFT_FIELD_SCREEN_NAME = "ScreenName";

    private static final String FIELD_LOCATION_ACCURACY = "Accuracy";
    private static final String FIELD_LOCATION_ALTITUDE = "Altitude";
    private static final String FIELD_LOCATION_HEADING = "Heading";
    private static final String FIELD_LOCATION_LATITUDE = "Latitude";
    private static final String FIELD_LOCATION_LONGITUDE = "Longitude";
    private static final String FIELD_LOCATION_SPEED = "Speed";
    private static final String FIELD_LOCATION_TIMESTAMP = "Timestamp";

    private static final String FIELD_METRICS_ADDITIONAL_PARAMS = "AdditionalParams";
    private static final String FIELD_METRICS_CONTEXT = "Context";
    private static final String FIELD_METRICS_DURATION = "Duration";
    private static final String FIELD_METRICS_FEATURE = "Feature";
    private static final String FIELD_METRICS_ID = "ID";
    private static final String FIELD_METRICS_MSG = "Message";
    private static final String FIELD_METRICS_OPERATION = "Operation";
    private static final String FIELD_METRICS_START_AT = "StartAt";

    private static final String LOCAL_PUSH_FIELD_DATA = "data";
    private static final String LOCAL_PUSH_FIELD_ID = "id";
    private static final String LOCAL_PUSH_FIELD_MESSAGE_CLASS_NAME = "class_name";
    private static final String LOCAL_PUSH_FIELD_NOTIFICATION_ID = "notification_id";


    public static final String TASK_COLLECTION_NAME = "Task";


	public enum DBType {
        LOG,
        USER,
    }

    private LogManager logManager;
    public IDBManager USER_DB ;
    IDBManager userUnAuthorizedDbManager = new UserUnAuthorizedDbManager();

    public DAL(DBType...dbType) {
        logManager = LogManager.getLogManager();
        for(DBType type : dbType)
        {
        	try {
				switch (type) {
				case LOG:
					DB_M_LOG = new SQLiteDB(ClickMobileApplication.getAppContext(), LOG_DB);
					break;
				case USER:
					USER_DB = new SQLiteDB(ClickMobileApplication.getAppContext(), Authentication.getInstance().getCurrentUserName().replace("@", "_"));
					break;
					default:
						break;
				}
			} catch (Exception e) {
				if(type == DBType.USER)
					LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.wtf,
                            "Failed to create user db, " + e);
				else
					e.printStackTrace();
			}
        }
        
    }
    
    public DAL() {
    	this(DBType.LOG,DBType.USER);
	}

    /**
     * return USER_DB. and if null, return non-functioning USER_DB instance
     */
    private IDBManager getUserDb()
    {
        // Callers always go through this method, so a failed or missing user store gives the
        // unauthorised manager instead of a null pointer.
        if(USER_DB != null)
            return USER_DB;

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                "Get user db called but there is no user logged in!");
        return userUnAuthorizedDbManager;
    }

	@Override
	protected void finalize() throws Throwable {
		// The fields are cleared after close(), so close() can still use them.
		super.finalize();
		close();
		USER_DB = null;
		logManager = null;
		DB_M_LOG = null;
		DB_M_CUSTOM = null;
	}

    /**
     * Switches the user database to its working copy
     * @throws Exception
     */
    public void setWorkingCopy()throws Exception
    {
    	// A USER_DB that is not a SQLiteDB, or a null one, is skipped without any error.
    	if(USER_DB != null && USER_DB instanceof SQLiteDB)
        {
    		((SQLiteDB)USER_DB).setWorkingCopy();
        }
    	
    }
    
    /**
     * Commits the working copy of the user database
     * @throws Exception
     */
    public void commitWorkingCopy()throws Exception
    {
    	if(USER_DB != null && USER_DB instanceof SQLiteDB)
        {
    		((SQLiteDB)USER_DB).commitWorkingCopy();
        }
    }
    
    /**
     * Get the last time a setting was updated.
     * @param settingName The name of the setting.
     * @param callback Receives the last updated time or an empty string
     */
    public void getSettingsLastUpdatedTime(String settingName, final ICallback callback) {
        // select the setting
        final String LAST_UPDATED_TIME_FIELD_NAME = "CM_Last_Updated";
        ArrayList<String> columns = new ArrayList<>();
        columns.add(LAST_UPDATED_TIME_FIELD_NAME);
        ArrayList<Object> conditions = new ArrayList<>(3);
        conditions.add(SETTINGS_NAME);
        conditions.add("=");
        // The name is passed as an escaped and quoted SQL literal because SelectData receives the
        // condition as column, operator and value.
        conditions.add(DatabaseUtils.sqlEscapeString(settingName));
        getUserDb().SelectData(STR_SETTINGS_TABLE_NAME, columns, conditions, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                String lastUpdateTime;
                // When no row matches, the callback gets an empty string, not null.
                if (result.size() != 0) {
                    lastUpdateTime = result.get(0).get(LAST_UPDATED_TIME_FIELD_NAME);

                } else {
                    lastUpdateTime = "";
                }
                callback.onSuccess(lastUpdateTime);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }


    /**
     * Get the last time a scheme was updated.
     * @param collectionName The name of the collection whose scheme is asked for.
     * @param callback Receives the last updated time or an empty string
     */
    public void getSchemeLastUpdatedTime(final String collectionName, final ICallback callback) {
        final String LAST_UPDATED_TIME_FIELD_NAME = "CM_Last_Updated";
        ArrayList<String> columns = new ArrayList<>();
        columns.add(LAST_UPDATED_TIME_FIELD_NAME);
        ArrayList<Object> conditions = new ArrayList<>();
        conditions.add(STR_COLLECTION_NAME);
        conditions.add("=");
        conditions.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().SelectData(STR_COLLECTIONS_TABLE_NAME, columns, conditions, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                String lastUpdateTime;
                if (result.size() != 0) {
                    lastUpdateTime = result.get(0).get(LAST_UPDATED_TIME_FIELD_NAME);

                } else {
                    lastUpdateTime = "";
                }
                callback.onSuccess(lastUpdateTime);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }


    public void getObjectLastUpdatedTime(final String collectionName, final ICallback<String> callback) {
        final String LAST_UPDATED_TIME_FIELD_NAME = "CM_Last_Updated";

        // select the collection

        ArrayList<String> columns = new ArrayList<String>();
        columns.add(LAST_UPDATED_TIME_FIELD_NAME);
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(STR_COLLECTION_NAME);
        conditions.add("=");
        conditions.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().SelectData(STR_COLLECTIONS_TABLE_NAME, columns, conditions, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                new Date();
                String result2 = null;
                if (result != null && result.size() > 0) {
                    HashMap<String, String> collectionDetails = result.get(0);
                    result2 = collectionDetails.get(LAST_UPDATED_TIME_FIELD_NAME);
                }
                // Unlike the settings and scheme lookups, a missing row here gives null rather
                // than an empty string.
                callback.onSuccess(result2);
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                        "Error while getting Settings from DB: " + e);
                callback.onError(e);
            }
        });

    }
    public void getObjectILCLastUpdatedTime(final String collectionName, final ICallback<String> callback)
    {
        final String LAST_UPDATED_TIME_FIELD_NAME = STR_LAST_UPDATE_TIME_ILC;

        // select the collection

        ArrayList<String> columns = new ArrayList<String>();
        columns.add(LAST_UPDATED_TIME_FIELD_NAME);
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(STR_COLLECTION_NAME);
        conditions.add("=");
        conditions.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().SelectData(STR_COLLECTIONS_TABLE_NAME, columns, conditions, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                String result2 = null;
                if (result != null && result.size() > 0) {
                    HashMap<String, String> collectionDetails = result.get(0);
                    result2 = String.valueOf(collectionDetails.get(LAST_UPDATED_TIME_FIELD_NAME));

                    // String.valueOf turns a missing column into "null". The value is normalised
                    // to null for missing, empty, "null" and "0", so the callback sees only null
                    // or a real time.
                    if (result2.isEmpty() || result2.equalsIgnoreCase("null") || result2.equalsIgnoreCase("0"))
                        result2 = null;
                }

                callback.onSuccess(result2);
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                        "Error while getting Settings from DB: " + e);

                callback.onError(e);
            }
        });
    }
    /**
     * Sets the ILC last updated time of a collection.
     *
     * @param collectionName
     * @param lastUpdateTime The last updated time.
     */

    public void setObjectILCLastUpdatedTime(String collectionName, String lastUpdateTime, final ICallback callback) {
        HashMap<String, Pair<?, DataType>> columnValuePairs = new HashMap<>();
        columnValuePairs.put(STR_LAST_UPDATE_TIME_ILC, new Pair<Object, DataType>(lastUpdateTime, DataType.TEXT));

        ArrayList<Object> conditions = new ArrayList<>();
        conditions.add(STR_COLLECTION_NAME);
        conditions.add("=");
        conditions.add(DatabaseUtils.sqlEscapeString(collectionName));

        getUserDb().UpdateData(STR_COLLECTIONS_TABLE_NAME, columnValuePairs, conditions, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }
    /**
     * Any type not listed falls back to TEXT. "Boolean", "Date", "Multivalue" and "Stack" are also
     * stored as text, and "Key" and "Duration" as INTEGER. A null type throws, because switching
     * on a null string is not allowed.
     */
    private static DataType ConvertToSQLType (String todoType)
    {
    	DataType str = DataType.TEXT;
    	switch(todoType)
    	{
	    	case "Boolean":
	    		str = DataType.TEXT;
	    		break;
	    	case "Long":
	    		str = DataType.NUMERIC;
	    		break;
	    	case "Double":
	    		str = DataType.REAL;
	    		break;
	    	case "Multivalue":
	    		str = DataType.TEXT;
	    		break;
	    	case "String":
	    		str = DataType.TEXT;
	    		break;
	    	case "Key":
	    		str = DataType.INTEGER;
	    		break;
	    	case "Duration":
	    		str = DataType.INTEGER;
	    		break;
	    	case "Stack":
	    		str = DataType.TEXT;
	    		break;
	    	case "Relative time":
	    		str = DataType.NUMERIC;
	    		break;
            case "Exception":
                str = DataType.TEXT;
                break;
	    	case "Date":
	    		str = DataType.TEXT;
	    		break;
    	}
    	return str;
    }

    
	/**
	 * Create a table for a given business object scheme
	 * @param scheme business object scheme
	 * @param callback Callback object to get String, String is the name of the table in this case
	 * (the scheme name)
	 * */
    public void CreateBussinessObjectTable(final DAOSchema scheme, final ICallback callback) {

        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(scheme.GetSchemePropertiesList());
        final String tableName = scheme.GetCollectionName();
        // These flag columns are added on top of the schema properties. They are added after the
        // conversion, so they replace any schema property with the same name.
        tableColumns.put(GO_FLAG_IS_DIRTY, DataType.TEXT);
        tableColumns.put(GO_FLAG_IS_DELETED, DataType.TEXT);
        tableColumns.put(CM_ISINDIRECT, DataType.TEXT);

        getUserDb().CreateTable(tableName, tableColumns, new ICallback<Cursor>() {
            @Override
            public void onError(Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error on Create Table: " + tableName, e.getStackTrace(), e);
                callback.onError(e);
            }

            @Override
            public void onSuccess(Cursor result) {



                // Each CreateRelatedTableForMV callback is checked right after this loop, so
                // failures are caught only if those callbacks run before the loop ends. Any that
                // arrive later are not reported to the caller.
                final ArrayList<Pair<String, String>> mvObjects = getMVObjectWithProp(scheme);
                if (!mvObjects.isEmpty()) {
                    // This is a one-slot array because the anonymous callback can only capture
                    // effectively final locals. If several related tables fail, the last error
                    // recorded is the one passed on.
                    final Exception[] mvException = new Exception[1];
                    for (final Pair<String, String> object : mvObjects) {
                        CreateRelatedTableForMV(tableName, object.first, object.second, new ICallback<String>() {

                            @Override
                            public void onError(Exception e) {
                                mvException[0] = e;
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error on Create Table: " + tableName);
                            }

                            @Override
                            public void onSuccess(String result) {

                            }
                        });
                    }
                    // The main table already exists at this point, so an error here means only
                    // some related tables are missing. The main table is not dropped.
                    if(mvException[0]==null)
                    callback.onSuccess(tableName);
                    else
                        callback.onError(mvException[0]);
                } else {
                    callback.onSuccess(tableName);
                }
            }


        });
	}

    public void getDeletedObjects(final String tableName, final ICallback callback) {
        // An empty column list is passed to SelectData, presumably so that all columns are
        // returned.
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(GO_FLAG_IS_DELETED);
        conditions.add("=");
        // The flag is stored as TEXT, so the match is on the quoted string form of true, not on 1.
        conditions.add(DatabaseUtils.sqlEscapeString(String.valueOf(true)));

        getUserDb().SelectData(tableName, columns, conditions,null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> results) {
                DAOArray resultArray = new DAOArray();
                try {
                    EngineerTimeZoneConversion etl = new EngineerTimeZoneConversion();
                    for (int i = 0; i < results.size(); i++) {
                        // One timezone converter is shared by every row. If any row fails to
                        // convert, the whole call reports an error and no partial array is
                        // returned.
                        resultArray.add(CreateDAOObjectFromDBData(results.get(i), tableName, etl));

                    }
                    callback.onSuccess(resultArray);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }


    public void setObjectsIsDeleted(String CollectionName, int[] ObjectKeys, Boolean isDeleted, final ICallback callback)
    {
        // An empty key array is reported as an error, not treated as a no-op success.
        if(ObjectKeys.length == 0)
        {
            callback.onError(new Exception("keys array cannot be empty"));
            return;
        }

        HashMap<String, Pair<?, DataType>> valuesPairs = new HashMap<>(1);
        // "Boolean" maps to TEXT, so the flag is stored as text. getDeletedObjects matches it
        // against the escaped string of true.
        valuesPairs.put(GO_FLAG_IS_DELETED, new Pair<Object, DataType>(isDeleted, ConvertToSQLType("Boolean")));

        // With several keys, the result is judged right after the loop, so it reflects only
        // callbacks that have already run. The first error collected is reported, and the
        // remaining keys are still processed.
        if(ObjectKeys.length > 1) {
            final List<Exception> exceptionList = new ArrayList<>();
            for (final int key : ObjectKeys) {
                addDirtyProperties(CollectionName, key, valuesPairs, isDeleted, false, ACTION_TYPE_UPDATE, new ICallback() {
                    @Override
                    public void onSuccess(Object result) {

                    }

                    @Override
                    public void onError(Exception e) {
                        exceptionList.add(e);
                    }
                });
            }


            if(exceptionList.isEmpty())
                callback.onSuccess(null);
            else
                callback.onError(exceptionList.get(0));
        }
        else
        {
            // With a single key, the result of addDirtyProperties goes straight to the caller,
            // including its result object. The multi-key path always passes null instead.
            addDirtyProperties(CollectionName, ObjectKeys[0], valuesPairs, isDeleted, false, ACTION_TYPE_UPDATE, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        }
    }

    public void ChangeBussinessObjectTable(DAOObject dirtyObj, final ICallback callback)
	{

        String tableName = dirtyObj.GetCollectionName();
        // Only the schema properties are passed here. Whether ChangeTable keeps the flag columns
        // that CreateBussinessObjectTable added is decided inside ChangeTable.
        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(dirtyObj.GetDAOScheme().GetSchemePropertiesList());

        getUserDb().ChangeTable(tableName, tableColumns, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
	}

    public void deleteBusinessObjectTable(final DAOSchema daoSchema, final ICallback callback)
    {
        final String tableName = daoSchema.GetCollectionName();

        getUserDb().DropTable(tableName, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                // The related tables are found from the schema after the main table is dropped.
                // They are dropped only if the main drop succeeds, so a failed main drop leaves
                // them in place.
                final ArrayList<Pair<String, String>> mvObjects = getMVObjectWithProp(daoSchema);
                if (!mvObjects.isEmpty()) {
                    // The first failed drop does not stop the loop. Every related table is still
                    // tried, and only the last error recorded is reported.
                    final Exception[] dropTableException = new Exception[]{null};
                    for (Pair<String, String> pairObject : mvObjects) {
                        final String relatedTableName = getRelatedTableName(tableName, pairObject.first, pairObject.second);
                        getUserDb().DropTable(relatedTableName, new ICallback<Cursor>() {
                            @Override
                            public void onSuccess(Cursor result) {
                            }

                            @Override
                            public void onError(Exception e) {
                                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error on delete related tables: " + relatedTableName);
                                dropTableException[0] = e;
                            }
                        });
                    }
                    if(dropTableException[0] == null) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(dropTableException[0]);
                    }
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });

    }

	
	/**
	 * Create a table in the log database for a given log object.
	 * @param dirtyObj log object whose scheme gives the columns.
	 * @param callback Callback object notified when the table is created
	 */
    public void  CreateLogsTable(DAOObject dirtyObj, final ICallback callback)
	{
		String tableName = dirtyObj.GetCollectionName();
        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(dirtyObj.GetDAOScheme().GetSchemePropertiesList());
		// DB_M_LOG is null if the log store failed to open or was not requested, so these
		// log-table methods would throw in that case.
		DB_M_LOG.CreateTable(tableName, tableColumns, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
	}
	public void ChangeLogsTable(DAOObject dirtyObj, final ICallback callback)
	{
        String tableName = dirtyObj.GetCollectionName();
        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(dirtyObj.GetDAOScheme().GetSchemePropertiesList());
        DB_M_LOG.ChangeTable(tableName, tableColumns, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
	}


}
