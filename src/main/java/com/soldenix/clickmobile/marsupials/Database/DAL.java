/*
 * Keeps the app's local stores behind one class: a log store, a custom store, and a per-user store
 * named from the signed-in user, each opened by the constructor for the DBType values it receives.
 * A business object is a row whose columns come from its collection's scheme. Each MultiValue
 * property also gets MVRelated_ link tables of parent and child keys. Local edits are recorded as
 * DirtyProperties rows grouped by change set. Objects created offline carry temporary keys below
 * -1; CreatedObject and TempKeyReference rows record where such a key sits, so replaceTempKey can
 * later swap in the server key. Settings, scheme and purge times, logs, locations, metrics, drafts
 * and local push messages have tables of their own. Most methods answer through ICallback, and
 * methods that return a list or object directly fill it inside a select callback.
 */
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
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import android.text.TextUtils;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Logs.CenterLog;
import com.soldenix.clickmobile.marsupials.Logs.Report;
import java.text.ParseException;
import org.json.JSONObject;
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DirtyPropertySet;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import com.soldenix.clickmobile.marsupials.DAO.CreatedObject;
import com.soldenix.clickmobile.marsupials.DAO.ScheduleUpdateData;
import com.soldenix.clickmobile.marsupials.DAO.TempKeyReference;
import java.util.Iterator;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager.Draft;
import com.soldenix.clickmobile.marsupials.analytics.Metric;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import android.util.SparseArray;
import com.soldenix.clickmobile.marsupials.DAO.TypeSummary;
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState;
import com.soldenix.clickmobile.marsupials.Settings.IndirectProperty;
import java.util.Arrays;

// Handles the local databases: opening the log and user stores, reading and writing
// last-updated times, and creating, changing and dropping the tables for business objects and logs.
public class DAL{
	/**
	 * Names passed to SQLiteDB for the shared custom and log stores. The user store is named from
	 * the signed-in user instead, so each user name gives a different store name.
	 */
	public static final String CUSTOM_DB = "CUSTOM";
	public static final String LOG_DB = "LOG";

	/**
	 * Column names of the Settings table. Each row holds a setting's name and its JSON text, and
	 * its update time goes to CM_Last_Updated.
	 */
	public static final String SETTINGS_NAME = "Settings_Name";
    public static final String SETTINGS_VALUE = "Settings_Value";
    /**
     * Flag column added to every business-object table and written to DirtyProperties. It holds
     * the text true or false, which is why getExistKeys filters on CM_isIndirect = 'true'.
     */
    public static final String CM_ISINDIRECT = "CM_isIndirect";

    /**
     * Codes stored in the Action column of DirtyProperties. CheckIfObjectExistsAndUpdateOrInsert
     * passes the literals 1 and 2 directly, and getDirtyPropertiesCreateSets filters on Action =
     * 1, so these numbers must keep their values.
     */
    private static final int ACTION_TYPE_CREATE = 1;
    private static final int ACTION_TYPE_UPDATE = 2;
    private static final int ACTION_TYPE_DELETE = 3;

    final String TAG = "DAL";
    /**
     * Bookkeeping columns of the business-object tables. Their values are stored as the text true
     * or false, so filters compare with the quoted text 'true' and not with a number.
     */
    private static final String GO_FLAG_IS_DIRTY = "CM_isDirty";
    private static final String GO_FLAG_IS_DELETED = "CM_isDeleted";
    private static final String GO_FLAG_IS_VIEWED = "CM_isViewed";

    /**
     * Log and custom stores. Each stays null unless its DBType was passed to the constructor, and
     * the log and custom methods use them without a null check.
     */
    private SQLiteDB DB_M_LOG, DB_M_CUSTOM;

    /**
     * Collections columns. CM_Last_Updated holds the last scheme or object update time;
     * CM_Last_Updated_ILC holds a second time that only the ILC getter and setter read and write.
     */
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


    /**
     * Collection for which addDirtyProperties may also save schedule-update data; that method
     * compares with the literal Task, ignoring case.
     */
    public static final String TASK_COLLECTION_NAME = "Task";


	/**
	 * Selects which stores the constructor opens. One DAL can hold any mix of the three.
	 */
	public enum DBType {
        LOG,
        USER,
        CUSTOM,
    }

    private LogManager logManager;
    /**
     * Public handle to the current user's store. It is null when USER was not requested or opening
     * it threw. Code in this class reaches it through getUserDb, so a missing store does not cause
     * a NullPointerException.
     */
    public IDBManager USER_DB ;
    /**
     * Returned by getUserDb while no user store is open, so callers always get a non-null
     * IDBManager.
     */
    IDBManager userUnAuthorizedDbManager = new UserUnAuthorizedDbManager();

    /**
     * Opens each requested store in turn. A failure on one store is caught inside the loop, so the
     * remaining stores are still opened. Only a user-store failure is written to the log, at the
     * wtf level; other failures are printed. Passing the same type twice opens that store twice
     * and keeps the later handle.
     */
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
					// The store name is the current user name with each @ replaced by _, so
					// name@host becomes name_host. A null user name makes this line throw, and the
					// catch below logs it as a user-store failure.
					USER_DB = new SQLiteDB(ClickMobileApplication.getAppContext(), Authentication.getInstance().getCurrentUserName().replace("@", "_"));
					break;
				case CUSTOM:
					DB_M_CUSTOM = new SQLiteDB(ClickMobileApplication.getAppContext(), CUSTOM_DB);
					break;
					default:
						break;
				}
			} catch (Exception e) {
				// Only the user store's failure is logged. A failing log or custom store is
				// printed, and the method using it later throws NullPointerException on the null
				// handle.
				if(type == DBType.USER)
					LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.wtf,
                            "Failed to create user db, " + e);
				else
					e.printStackTrace();
			}
        }
        
    }
    
    /**
     * Opens the log and user stores only. The custom-table methods need a DAL built with
     * DBType.CUSTOM, because DB_M_CUSTOM stays null here.
     */
    public DAL() {
    	this(DBType.LOG,DBType.USER);
	}

    /**
     * return USER_DB. and if null, return non-functioning USER_DB instance
     */
    private IDBManager getUserDb()
    {
        // Never returns null. Without an open user store it logs an error and returns the fallback
        // manager, and every user-store method in this class then runs against that object.
        if(USER_DB != null)
            return USER_DB;

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,
                "Get user db called but there is no user logged in!");
        return userUnAuthorizedDbManager;
    }

	/**
	 * When the collector finalizes this object, the stores are closed and the references dropped.
	 * close goes through getUserDb, so a DAL without a user store also logs the missing-user error
	 * here.
	 */
	@Override
	protected void finalize() throws Throwable {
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
    	// Acts only when the user store is the SQLiteDB implementation. With no store, or with the
    	// fallback manager, the call does nothing.
    	if(USER_DB != null && USER_DB instanceof SQLiteDB)
        {
    		((SQLiteDB)USER_DB).setWorkingCopy();
    		// The copy starts without the local state that the settings rebuild copies into it from
    		// the live database (BusinessSettings), so none of it is doubled.
    		for (String table : new String[]{"DirtyProperties", "Locations", "Metrics", "Draft"}) {
    			// A null where clause removes every row of the table. Failures are only logged, so
    			// the method can return without throwing even if a table was not cleared.
    			USER_DB.DeleteData(table, null, new ICallback<Integer>() {
    				@Override
    				public void onSuccess(Integer result) {
    				}

    				@Override
    				public void onError(Exception e) {
    					LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "clear working copy failed: " + e.getMessage());
    				}
    			});
    		}
        }
    	
    }
    
    /**
     * Commits the working copy of the user database
     * @throws Exception
     */
    public void commitWorkingCopy()throws Exception
    {
    	// Same guard as setWorkingCopy: only a SQLiteDB user store is committed; otherwise nothing
    	// happens.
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
        // Conditions are passed as a column, operator, value triple. sqlEscapeString wraps the
        // value in single quotes and doubles any quote inside, so a setting named a'b is matched
        // as 'a''b'.
        ArrayList<String> columns = new ArrayList<>();
        columns.add(LAST_UPDATED_TIME_FIELD_NAME);
        ArrayList<Object> conditions = new ArrayList<>(3);
        conditions.add(SETTINGS_NAME);
        conditions.add("=");
        conditions.add(DatabaseUtils.sqlEscapeString(settingName));
        getUserDb().SelectData(STR_SETTINGS_TABLE_NAME, columns, conditions, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                String lastUpdateTime;
                // Only the first matching row is read. With no row the callback gets an empty
                // string, so an unknown setting reports "" and not null.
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
        // Reads the same Collections column as getObjectLastUpdatedTime. The two differ only when
        // no row matches: this method reports an empty string, the other null.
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


    /**
     * Reports the CM_Last_Updated text of the first Collections row matching the name, or null
     * when the result is null or empty. Select errors are logged before being passed on.
     */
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
        // Reads the ILC time column instead of CM_Last_Updated; the rest of the lookup matches
        // getObjectLastUpdatedTime.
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
                    // String.valueOf turns a missing column value into the text null, which the
                    // next check then treats as an unset time.
                    result2 = String.valueOf(collectionDetails.get(LAST_UPDATED_TIME_FIELD_NAME));

                    // Empty text, the text null in any case, and 0 all mean no ILC time is stored,
                    // so each is reported as null. A stored 0 yields null, while a stored 1500 is
                    // passed on as the text 1500.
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
        // Sets only the ILC column of rows that match the collection name. This method adds no
        // row, so the collection must already be in Collections for the value to be kept. The
        // cursor is dropped and the callback gets null.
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
     * Maps a scheme property type name to a column type; names not listed fall through to TEXT.
     * The schemes read elsewhere in this class use MultiValue with a capital V, which matches no
     * case and takes the TEXT default, the same type the Multivalue case gives. The name must not
     * be null, since a switch on a null string throws NullPointerException.
     */
    private static DataType ConvertToSQLType (String soType)
    {
    	DataType sqlType = DataType.TEXT;
    	switch(soType)
    	{
	    	// Booleans are stored as text, which is why the flag columns hold the words true and
	    	// false.
	    	case "Boolean":
	    		sqlType = DataType.TEXT;
	    		break;
	    	case "Long":
	    		sqlType = DataType.NUMERIC;
	    		break;
	    	case "Double":
	    		sqlType = DataType.REAL;
	    		break;
	    	case "Multivalue":
	    		sqlType = DataType.TEXT;
	    		break;
	    	case "String":
	    		sqlType = DataType.TEXT;
	    		break;
	    	// Key and Duration map to INTEGER. ConvertColumnsToSQLType relies on this to reduce a
	    	// referenced object given as JSON to its Key number.
	    	case "Key":
	    		sqlType = DataType.INTEGER;
	    		break;
	    	case "Duration":
	    		sqlType = DataType.INTEGER;
	    		break;
	    	case "Stack":
	    		sqlType = DataType.TEXT;
	    		break;
	    	case "Relative time":
	    		sqlType = DataType.NUMERIC;
	    		break;
            case "Exception":
                sqlType = DataType.TEXT;
                break;
	    	// Dates are kept as text, either as the caller passes them or after
	    	// ConvertColumnsToSQLType has moved them into the engineer's time zone.
	    	case "Date":
	    		sqlType = DataType.TEXT;
	    		break;
    	}
    	return sqlType;
    }

    
	/**
	 * Create a table for a given business object scheme
	 * @param scheme business object scheme
	 * @param callback Callback object to get String, String is the name of the table in this case
	 * (the scheme name)
	 * */
    public void CreateBussinessObjectTable(final DAOSchema scheme, final ICallback callback) {

        // Columns come from the scheme's name-to-type map, plus three flag columns that every
        // business-object table carries.
        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(scheme.GetSchemePropertiesList());
        final String tableName = scheme.GetCollectionName();
        tableColumns.put(GO_FLAG_IS_DIRTY, DataType.TEXT);
        tableColumns.put(GO_FLAG_IS_DELETED, DataType.TEXT);
        tableColumns.put(CM_ISINDIRECT, DataType.TEXT);

        // The main table is created first. Link tables are created only from its success callback,
        // so a failed main table leaves no link tables behind.
        getUserDb().CreateTable(tableName, tableColumns, new ICallback<Cursor>() {
            @Override
            public void onError(Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error on Create Table: " + tableName, e.getStackTrace(), e);
                callback.onError(e);
            }

            @Override
            public void onSuccess(Cursor result) {



                // One link table per MultiValue property, named
                // MVRelated_<table>_<RelationTo>_<property>. deleteBusinessObjectTable rebuilds
                // the same names to drop them.
                final ArrayList<Pair<String, String>> mvObjects = getMVObjectWithProp(scheme);
                if (!mvObjects.isEmpty()) {
                    // Holder so the anonymous callback can record an error. The check after the
                    // loop sees only errors reported before CreateRelatedTableForMV returned, and
                    // the last such error is the one kept.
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
                    // The caller gets the table name on success, or the recorded link-table error.
                    // A link-table error does not drop the main table, which has already been
                    // created.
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

    /**
     * Selects the rows whose CM_isDeleted holds 'true' and rebuilds them as DAOObjects through the
     * scheme in the cache, so the collection's scheme must be cached first.
     */
    public void getDeletedObjects(final String tableName, final ICallback callback) {
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<Object> conditions = new ArrayList<Object>();
        conditions.add(GO_FLAG_IS_DELETED);
        conditions.add("=");
        // String.valueOf(true) gives the text true and sqlEscapeString quotes it, so the filter
        // compares with 'true', the same form in which the flag is written.
        conditions.add(DatabaseUtils.sqlEscapeString(String.valueOf(true)));

        getUserDb().SelectData(tableName, columns, conditions,null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> results) {
                DAOArray resultArray = new DAOArray();
                try {
                    // One conversion instance serves the whole batch. CreateDAOObjectFromDBData
                    // uses it to move stored dates back out of the engineer's time zone.
                    EngineerTimeZoneConversion etl = new EngineerTimeZoneConversion();
                    for (int i = 0; i < results.size(); i++) {
                        // CreateDAOObjectFromDBData returns null instead of throwing for most
                        // failures, such as an uncached scheme, so the array can hold null
                        // entries.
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


    /**
     * Marks objects deleted or undeleted by writing a CM_isDeleted dirty-property set for each
     * key. When isDeleted is true, addDirtyProperties also removes the object's row and its
     * schedule-update data once the set is stored.
     */
    public void setObjectsIsDeleted(String CollectionName, int[] ObjectKeys, Boolean isDeleted, final ICallback callback)
    {
        // An empty key array is reported as an error and nothing is written.
        if(ObjectKeys.length == 0)
        {
            callback.onError(new Exception("keys array cannot be empty"));
            return;
        }

        // One map is shared by every key. addDirtyProperties strips only other bookkeeping columns
        // from it, so the CM_isDeleted entry survives each call.
        HashMap<String, Pair<?, DataType>> valuesPairs = new HashMap<>(1);
        valuesPairs.put(GO_FLAG_IS_DELETED, new Pair<Object, DataType>(isDeleted, ConvertToSQLType("Boolean")));

        // With several keys, the per-key results are not passed on. The caller gets one answer
        // after the loop: null on success, or the first error reported before the loop ended.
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
            // With a single key, addDirtyProperties' own result is passed straight through to the
            // caller.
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

    /**
     * Alters the object's table to the columns of its scheme's properties. Unlike table creation,
     * the map passed to ChangeTable holds no CM_ flag columns, and this method creates no link
     * tables.
     */
    public void ChangeBussinessObjectTable(DAOObject dirtyObj, final ICallback callback)
	{

        String tableName = dirtyObj.GetCollectionName();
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

        // The main table is dropped first. The link tables are dropped only after that succeeds.
        getUserDb().DropTable(tableName, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                // The link tables to drop are found from the scheme passed in, so it must still
                // list the MultiValue properties the tables were created from.
                final ArrayList<Pair<String, String>> mvObjects = getMVObjectWithProp(daoSchema);
                if (!mvObjects.isEmpty()) {
                    // Collects a drop failure from any link table. As on the create path, only
                    // failures reported before DropTable returns are seen by the check after the
                    // loop.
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
		// Log tables live in DB_M_LOG, which must have been opened with DBType.LOG; otherwise this
		// call throws NullPointerException.
		String tableName = dirtyObj.GetCollectionName();
        HashMap<String, DataType> tableColumns = ConvertSchemeHashMapToSQLType(dirtyObj.GetDAOScheme().GetSchemePropertiesList());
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
	/**
	 * Alters a log table to the columns of the object's scheme, in the log store.
	 */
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





    /**
     * Drops the log table named by the object's collection and reports null on success.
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
        // Custom tables live in DB_M_CUSTOM, which is opened only when DBType.CUSTOM was passed to
        // the constructor; the default constructor does not open it.
        String tableName = table.GetCollectionName();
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

        // The table is the query's object type, and the selected columns are the keys of its
        // property map.
        final String tableName = queryObject.get_ObjectType();
        final ArrayList<String> columnsList = CreateColumnsList(queryObject.get_properties());
        final ArrayList<Object> filterList = queryObject.get_filterList();
        // Sort directions are translated to SQLiteDB's enum; with no order given, the select is
        // unsorted.
        final HashMap orderBy = queryObject.get_orderBy() != null ? ConvertToSQLOrderBy(queryObject) : null;

        // Each row becomes a DAOObject through the cached scheme for the table. A thrown exception
        // turns the whole result into one error.
        ICallback<ArrayList<HashMap<String, String>>> selectCallback = new ICallback<ArrayList<HashMap<String, String>>>() {

            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> obj) {
                DAOArray resultList = new DAOArray();
                try {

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

        // An exception thrown while starting the select is only logged, and the callback is not
        // called in that case.
        try {

            // With page info, offset and limit are passed so that only one page of rows is read.
            if (queryObject.getPageInfo() == null) {
                getUserDb().SelectData(tableName, columnsList, filterList, orderBy, selectCallback);
            } else {
                getUserDb()
                        .SelectData(tableName, columnsList, filterList, orderBy, queryObject.getPageInfo().getOffset(),
                                queryObject.getPageInfo().getLimit(), selectCallback);
            }
        } catch (Exception e) {
            logManager.WriteLog("DAL", LogManager.LogLevel.error, "error in get select data: ", e.getStackTrace(), e);
        }

    }

    /**
     * Reads one object: the first row of the select, or null. If the scheme is not cached, it is
     * loaded first. When the key is negative and no row matches, the object is looked up through
     * CreatedObject by its mobile key.
     */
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
                                // The scheme is needed to turn the row into a DAOObject, so it is
                                // loaded from Collections and cached before the row is converted.
                                if (Cache.getInstance().getScheme(tableName) == null) {// CM_Make sure call to scheme will be called only if scheme is needed and null
                                    QueryObject schemeQuery = CreateQueryObjectForGetScheme(tableName);
                                    GetScheme(schemeQuery, new ICallback<DAOSchema>() {

                                        @Override
                                        public void onSuccess(DAOSchema obj) {
                                            try {
                                                Cache.getInstance().setScheme(tableName, obj);

                                                DAOObject resultObject = null;
                                                // No row under the requested key can mean the key
                                                // was a temporary one that has since been replaced;
                                                // CreatedObject links that temp key to the object's
                                                // mobile key.
                                                if (resultList.isEmpty()) {
                                                    // A negative key is a temporary key of a locally created object
                                                    if (queryObject.get_ObjectKey() < 0) {
                                                        ArrayList<String> TempKey = new ArrayList<>();
                                                        // MobileKey is appended to the shared column list,
                                                        // which is then used both for the CreatedObject
                                                        // lookup and for the second select on the object's
                                                        // own table.
                                                        columnsList.add("MobileKey");
                                                        ArrayList<Object> tempKey = new ArrayList<>();
                                                        tempKey.add("TempKey");
                                                        tempKey.add("=");
                                                        // Matches the CreatedObject row whose TempKey is the
                                                        // negative key asked for.
                                                        tempKey.add(queryObject.get_ObjectKey());
                                                        getUserDb()
                                                                .SelectData("CreatedObject", columnsList, tempKey, null,
                                                                        new ICallback<ArrayList<HashMap<String, String>>>() {
                                                                            @Override
                                                                            public void onSuccess(
                                                                                    ArrayList<HashMap<String, String>> list2) {
                                                                                if (!list2.isEmpty()) {
                                                                                    String mobileKey = list2.get(0)
                                                                                            .get("MobileKey");
                                                                                    ArrayList<Object> extractedByMobileKey = new ArrayList<>();
                                                                                    extractedByMobileKey
                                                                                            .add("MobileKey");
                                                                                    extractedByMobileKey
                                                                                            .add("=");
                                                                                    // The mobile key is wrapped in double quotes, with
                                                                                    // any double quote inside it doubled, before the
                                                                                    // object's table is searched by it.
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
                                                                                                            // The row found by mobile key is converted like any
                                                                                                            // other row. A JSON error leaves the result null,
                                                                                                            // which is still reported.
                                                                                                            DAOObject resultObject = null;
                                                                                                            try {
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
                                                    EngineerTimeZoneConversion engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                                                    resultObject = CreateDAOObjectFromDBData(resultList.get(0),
                                                            tableName, engineerTimeZoneConversion);
                                                }
                                                // Reports the object built from the first row, or
                                                // null if no row was found.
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
                                    // The scheme branch answers through its own callbacks, so the
                                    // cached path below must not run as well.
                                    return;
                                }
                                // The scheme is already cached: the first row is converted, or
                                // null is reported when there is no row.
                                try {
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

    /**
     * Runs UpdateBussinessObject for each object and forwards every answer to the same callback,
     * so the caller hears once per object. A null or empty list is reported as an error.
     */
    public void UpdateBussinessObjects(List<DAOObject> daoList, final boolean isDirty, final boolean isFullSync,
                                       final boolean isAutomaticUpdate, final ICallback<DAOObject> callback) {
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

    /**
     * Bulk-inserts objects of one collection. Each object is converted with the list's scheme and
     * given a CM_isViewed value; all rows go in one InsertDataAsBulk call; then link rows are
     * written for non-empty MultiValue properties. The first object's collection names the table
     * for all of them.
     */
    public void insertGenericObjectAsBulk(final DAOArray daoList, boolean updateVersion,
                                          boolean isViewed, final ICallback<Boolean> callback) {
        if (daoList != null && daoList.size() > 0) {
            final ArrayList<HashMap<String, Pair<?, DataType>>> arrBulkMegaMap = new ArrayList<>();
            final HashMap<DAOObject, ArrayList<String>> multiValues = new HashMap<>();

            String collectionName = daoList.get(0).GetCollectionName();
            // A scheme already on the list wins, then the cached one. Otherwise it is loaded, and
            // the code below continues with whatever scheme the list holds once GetScheme returns.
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

            EngineerTimeZoneConversion engineerTimeZoneConversion = null;
            // Dates are moved into the engineer's time zone only when updateVersion is set.
            // Otherwise the conversion stays null and date text is stored as given.
            if (updateVersion) {
                engineerTimeZoneConversion = new EngineerTimeZoneConversion();
            }
            for (DAOObject daoObject : daoList) {
                // Each object takes the list's scheme so that ConvertColumnsToSQLType can read its
                // property types.
                daoObject.SetDAOScheme(daoList.GetDAOScheme());
                // The converted map holds only properties present in the scheme, so the type
                // lookup below finds each name.
                HashMap<String, Pair<?, DataType>> convertedMap = ConvertColumnsToSQLType(daoObject,
                        engineerTimeZoneConversion);
                ArrayList<String> multiValuesString = new ArrayList<>();
                for (Map.Entry<String, Pair<?, DataType>> entry : convertedMap.entrySet()) {
                    String propName = entry.getKey();
                    String propType = daoList.GetDAOScheme().GetPropertyType(propName);
                    // A MultiValue value was converted with the TEXT default, so an empty array
                    // appears as the text [] and is left out. A value such as [{"Key":4}] is kept
                    // for the link table.
                    if (propType.equals("MultiValue")) {
                        if (!entry.getValue().first.equals("[]")) {
                            multiValuesString.add(propName);
                        }
                    } else if (propType.equals("String")) {
                        // String values are rewritten through String.valueOf, so a null value is
                        // stored as the text null.
                        Pair<?, DataType> pair = entry.getValue();
                        String newValue = String.valueOf(pair.first);
                        entry.setValue(new Pair<Object, DataType>(newValue, pair.second));
                    } else if (propType.equals("Boolean")) {
                        Pair<?, DataType> pair = entry.getValue();
                        Object newValue = pair.first;
                        entry.setValue(new Pair<Object, DataType>(newValue, pair.second));
                    }
                }

                // CM_isViewed is false only when both updateVersion and isViewed are false; every
                // other combination stores true.
                if (!updateVersion && !isViewed) {
                    convertedMap
                            .put("CM_isViewed", new Pair<Object, DataType>(String.valueOf(false), ConvertToSQLType("Boolean")));
                } else {
                    convertedMap
                            .put("CM_isViewed", new Pair<Object, DataType>(String.valueOf(true), ConvertToSQLType("Boolean")));
                }
                arrBulkMegaMap.add(convertedMap);
                multiValues.put(daoObject, multiValuesString);

            }

            // The insert's success is not reported here; the loop below gives the caller its
            // answers.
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
            // Each map entry writes its object's link rows and then reports true, so the caller
            // hears success once per entry. This includes objects with no MultiValue values, whose
            // property list is empty and writes nothing.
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
            // Both collections are emptied once the calls above have returned.
            arrBulkMegaMap.clear();
            multiValues.clear();
        } else {
            callback.onError(new Exception("daoList is null"));
        }

    }

    /**
     * Makes sure the object has a scheme, taking it from the cache or loading it, and then hands
     * over to CheckIfObjectExistsAndUpdateOrInsert. Any exception is logged and reported.
     */
    public void UpdateBussinessObject(final DAOObject daoObject, final boolean isDirty, final boolean isFullSync,
                                      final boolean isAutomaticUpdate, final ICallback<DAOObject> callback) {
        try {
            final String tableName = daoObject.GetCollectionName();
            if (daoObject.GetDAOScheme() == null) {

                if (Cache.getInstance().getScheme(daoObject.GetCollectionName()) != null) {
                    daoObject.SetDAOScheme(Cache.getInstance().getScheme(daoObject.GetCollectionName()));
                    CheckIfObjectExistsAndUpdateOrInsert(daoObject, isDirty, isFullSync, isAutomaticUpdate, callback, tableName);
                } else {
                    QueryObject queryObject = CreateQueryObjectForGetScheme(daoObject.GetCollectionName());
                    GetScheme(queryObject, new ICallback<DAOSchema>() {
                        @Override
                        public void onSuccess(DAOSchema obj) {
                            try {
                                // The creation string is parsed only to check that it is a JSON
                                // array. A JSONException ends the update with an error, and the
                                // scheme is not attached.
                                new JSONArray(obj.GetCreationString());
                                daoObject.SetDAOScheme(obj);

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
            logManager.WriteLog("DAL", LogManager.LogLevel.error,
                    ClickMobileApplication.getAppContext().getString(R.string.Error_DAL_UpdateBussinessObject_Exception),
                    ex.getStackTrace(), ex);
            callback.onError(ex);
        }
    }

    public void DeleteBusinessObject(DAOObject daoObject, final ICallback callback) {

        try {
            // The key comes from the object's JSON Key member. A missing or non-integer Key
            // throws, and the catch below reports it.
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

    /**
     * Deletes the table rows whose Key equals the given key. Link-table rows are left alone,
     * unlike in deleteBusinessObjects with a key.
     */
    public void DeleteBusinessObject(String tableName, int entityKey, final ICallback<Integer> callback) {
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

    /**
     * Deletes each object in turn. The callback gets success once per successful delete and once
     * more after the loop, so two objects deleted without error produce three success calls.
     */
    public void DeleteBusinessObjects(List<DAOObject> daoList, final ICallback callback) {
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

    /**
     * Empties the collection's table, then every link table of its cached scheme. With no cached
     * scheme there are no link tables to clear.
     */
    public void deleteBusinessObjects(final String objectName, final ICallback<Integer> iCallback) {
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

    /**
     * Deletes the object's row, then its link rows whose ParentKey equals the key. The caller's
     * answer comes from the link-table step.
     */
    public void deleteBusinessObjects(final int entityKey, final String objectName,
                                      final ICallback<Integer> iCallback) {
        ArrayList<Object> key = new ArrayList<>();
        key.add("Key");
        key.add("=");
        key.add(entityKey);
        getUserDb().DeleteData(objectName, key, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                deleteDataFromMV(objectName, entityKey, iCallback);
            }

            @Override
            public void onError(Exception exc) {
                iCallback.onError(exc);
            }
        });
    }

    /**
     * Deletes the rows matched by the query's filter; link tables are not touched.
     */
    public void deleteBusinessObjects(final QueryObject queryObject, final ICallback<Integer> iCallback) {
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

        HashMap<String, Pair<?, DataType>> newValues = new HashMap<>(1);
        // The flag is stored as the text true or false in every row that the query's filter
        // matches.
        newValues.put("CM_isIndirect", new Pair<Object, DataType>(String.valueOf(isIndirect),
                ConvertToSQLType("Boolean")));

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


    /**
     * Removes only the Collections row that holds the scheme and the times; the object table
     * itself stays.
     */
    public void deleteObjectType(String collectionName, final ICallback callback) {
        ArrayList<Object> whereParam = new ArrayList<>();
        whereParam.add("Collection_Name");
        whereParam.add("=");
        whereParam.add(DatabaseUtils.sqlEscapeString(String.valueOf(collectionName)));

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




    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Logs

    public void AddLogItem(Report report, final ICallback callback)
    {
          // Builds one Logs row from the report. Values that may be null go through String.valueOf
          // and are stored as the text null. DB_M_LOG must be open.
          HashMap<String, Pair<?,SQLiteDB.DataType>> colList = new HashMap<>();

          colList.put("UserName", new Pair<>(report.mUserName, SQLiteDB.DataType.TEXT));
          colList.put("Log_Level", new Pair<>(String.valueOf(report.mLogLevel), SQLiteDB.DataType.TEXT));
          try {
              // The date is stored in the DAO date-string form that getLogs compares through
              // datetime(). If formatting fails, the Date.toString form is stored instead.
              colList.put("Date", new Pair<>(TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(),report.mCurrentDate), SQLiteDB.DataType.TEXT));
          } catch (ParseException e) {
              e.printStackTrace();
              colList.put("Date", new Pair<>(new Date(report.mCurrentDate).toString(), SQLiteDB.DataType.TEXT));
          }
          colList.put("DeviceInfo", new Pair<>(String.valueOf(report.mDeviceInfo), SQLiteDB.DataType.TEXT));
          colList.put("Error_Message", new Pair<>(String.valueOf(report.mLogMessage), SQLiteDB.DataType.TEXT));
          // A missing stack is stored as the text null; otherwise the stack elements are joined
          // with newlines.
          colList.put("Stack", new Pair<>(report.stackTraceElement == null ? "null" : TextUtils.join("\n", report.stackTraceElement), SQLiteDB.DataType.TEXT));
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
     * Reads one user's log rows, optionally within a date range and at or above a level, in
     * ascending Primery_Key order. The where list holds whole SQL fragments, and each one after
     * the first starts with AND.
     */
    public void getLogs(String userName,Date date1,Date date2,String level, final ICallback<ArrayList<CenterLog>> callback){

        ArrayList<Object> where = new ArrayList<>(0);
        where.add("UserName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)));
        // Each bound compares datetime(Date) with the bound formatted like the stored dates. If
        // formatting fails, that bound is skipped and that side of the range stays open.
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
        // byMinLevel gives the level names to accept, and they are joined into an IN list; names A
        // and B give Log_Level IN ('A','B').
        if (level!= null && !level.isEmpty())
            where.add(" AND Log_Level IN ("+"'"+TextUtils.join("','",LogManager.LogLevel.byMinLevel(level))+"')");

        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>(0);
        // Primery_Key is the column name as the Logs table spells it.
        orderBy.put("Primery_Key", QueryObject.QueryOrderByType.ASC);

        try {
            DB_M_LOG.SelectData("Logs", new ArrayList<String>(0), where, orderBy, new ICallback<ArrayList<HashMap<String, String>>>() {

                @Override
                public void onSuccess(ArrayList<HashMap<String, String>> logs) {
                    ArrayList<CenterLog> logItems = new ArrayList<>(logs.size());

                    for (HashMap<String, String> dbLog : logs) {
                        // Missing columns become the text null through String.valueOf, and the
                        // level text is turned back into a LogLevel.
                        CenterLog log = new CenterLog(String.valueOf(dbLog.get("UserName")),
                                LogManager.LogLevel.fromString(String.valueOf(dbLog.get("Log_Level"))),
                                String.valueOf(dbLog.get("Date")),
                                String.valueOf(dbLog.get("Error_Message")),
                                String.valueOf(dbLog.get("Origin")));


                        // DeviceInfo, Stack and Exception are passed on as extra fields named
                        // NetworkState, StackTrace and Exception.
                        log.addAdditional("NetworkState", String.valueOf(dbLog.get("DeviceInfo")));
                        log.addAdditional("StackTrace",   String.valueOf(dbLog.get("Stack")));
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
     * Deletes the log rows that match the query's type and filter; the outcome is not reported.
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
     * Counts every row of the Logs table through a COUNT(*) column and passes the rows to the
     * callback as SelectData returns them. Failures are logged, and the callback is not called.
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



    /**
     * Lists the collection names in Collections. An empty result gives an empty list; if the first
     * row lacks Collection_Name, the callback is not called.
     */
    public void getObjectTypesList(final ICallback<ArrayList<String>> callback) {
        ArrayList<String> colList = new ArrayList<>();
        colList.add("Collection_Name");
        getUserDb().SelectData("Collections", colList, null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                try {
                    if ((dbRes != null) && (dbRes.size() > 0) ){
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

    /**
     * Adds a Collections row with ids.second as the name and ids.first as the ID. UpdateSchema and
     * the time setters later change this row by name.
     */
    public void setObjectType(Pair<Integer,String> ids,final ICallback callback) {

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

    /**
     * Builds a map from collection name to scheme over all Collections rows. A row whose Scheme is
     * missing or does not parse maps to null. With no rows at all, the callback is not called.
     */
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

    /**
     * Reports CM_LastPurged of the first matching Collections row; with no row, the callback is
     * not called.
     */
    public void getCollectionLastPurged(String objectType,final ICallback<String> callback){
        ArrayList<String> cols = new ArrayList<>();
        cols.add("CM_LastPurged");

        ArrayList<Object> where = new ArrayList<>();
        where.add("Collection_Name");
        where.add("=");
        where.add(DatabaseUtils.sqlEscapeString(objectType));

        getUserDb().SelectData("Collections", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> nameValuePairsList) {
                try {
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

    /**
     * Writes CM_LastPurged to the rows matching the collection name; no row is added.
     */
    public void setCollectionLastPurged(String objectType,String purged,final ICallback<?> callback){
        HashMap<String,Pair<?,SQLiteDB.DataType>> cols = new HashMap<>();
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
     * Rewrites the name, the scheme JSON and the update time of the matching Collections row. No
     * row is inserted, so the collection must already exist there, for example through
     * setObjectType.
     */
    public void UpdateSchema(final String collectionName, String schema, String lastUpdated, final ICallback callback) {
        final HashMap<String, Pair<?,SQLiteDB.DataType>> colList = new HashMap<>();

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

    /**
     * Selects from Collections with the query's columns and filter, whatever object type the query
     * names, and builds a DAOSchema from the first row's Scheme text.
     */
    public void GetScheme(final QueryObject query, final ICallback<DAOSchema> callback) {
        ArrayList<String> cols = CreateColumnsList(query.get_properties());
        ArrayList<Object> where = query.get_filterList();
        getUserDb().SelectData("Collections", cols, where, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> dbRes) {
                try {
                    if ((dbRes != null) && (dbRes.size() > 0) ){
                        // If rows come back without a Scheme column, neither success nor error is
                        // reported.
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
     * Builds the query GetScheme expects: Scheme as the only property, and a filter of the text
     * Collection_Name = followed by the escaped name. Returns null if building it throws.
     */
    public QueryObject CreateQueryObjectForGetScheme(String objectType) {
        QueryObject queryObject = new QueryObject();
        try {
            queryObject.set_ObjectType("Collection");
            HashMap<String, QueryObject.PropertyType> cols = new HashMap<>();
            Pair<String, QueryObject.PropertyType> value1Pair = new Pair<>(null, QueryObject.PropertyType.String);
            cols.put("Scheme", value1Pair.second);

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



    /**
     * Collects every setting except General as {Name, json} objects, parsing each stored value as
     * a JSON object. No rows gives null; a value that is not a JSON object ends with an error.
     */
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
        // mainScreen is not a stored row. It is assembled from all the other settings under a
        // modules member.
        if ("mainScreen".equals(settingName)){

            getSettingsMainScreen(new ICallback<JSONArray>(){
                @Override
                public void onSuccess(JSONArray item) {
                    try {
                        JSONObject setting = new JSONObject();
                        // JSONObject.put with a null value removes the name, so with no settings
                        // this reports an empty object, not null.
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
                        // One row becomes {Name, json}. No row gives null, which setSetting takes
                        // to mean the setting is not yet stored.
                        if ((dbRes != null) && (dbRes.size() > 0)) {
                            HashMap<String, String> settingsData = dbRes.get(0);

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

    /**
     * Inserts the setting if getSettings finds none and updates it otherwise. For mainScreen,
     * getSettings never reports null, so that name always goes to updateSetting. If the lookup
     * fails, an insert is tried.
     */
    public void setSetting(final String settingName,final JSONObject settings,String lastUpdateTime,final ICallback<?> callback) {
        try {
            Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(settingName, SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value2Pair = new Pair<>(settings.toString(), SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value3Pair = new Pair<>(lastUpdateTime, SQLiteDB.DataType.TEXT);

            final HashMap<String, Pair<?, SQLiteDB.DataType>> settingsMap = new HashMap<>();

            settingsMap.put("Settings_Name", value1Pair);
            settingsMap.put("Settings_Value", value2Pair);
            settingsMap.put("CM_Last_Updated", value3Pair);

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

    /**
     * Rewrites the name, the JSON text and the time of rows whose Settings_Name matches; no row is
     * inserted.
     */
    public void updateSetting(final String settingName,final JSONObject settings,String lastUpdateTime,final ICallback<?> callback) {
        try {
            Pair<String,SQLiteDB.DataType> value1Pair = new Pair<>(settingName, SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value2Pair = new Pair<>(settings.toString(), SQLiteDB.DataType.TEXT);
            Pair<String,SQLiteDB.DataType> value3Pair = new Pair<>(lastUpdateTime, SQLiteDB.DataType.TEXT);

            HashMap<String, Pair<?, SQLiteDB.DataType>> settingsMap = new HashMap<>();

            settingsMap.put("Settings_Name", value1Pair);
            settingsMap.put("Settings_Value", value2Pair);
            settingsMap.put("CM_Last_Updated", value3Pair);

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




    public void deleteSetting(String setting_name, final ICallback<Integer> callback) {
        // Deletes the Settings rows with this name and reports how many were removed.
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

    public void deleteSettings(final ICallback<Integer> callback) {
        // A null where clause clears every setting.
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
     * Checks whether any Collections row has this Category, reporting 1 if so and null otherwise;
     * no time value is read.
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
     * Sets CM_Last_Updated on the Collections rows that match the name.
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

    public void setCollectionsLastModified(String value, final ICallback callback)
    {
        HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = new HashMap<>();
        columnsWithValue.put("CM_Last_Updated", new Pair<Object, SQLiteDB.DataType>(value, SQLiteDB.DataType.TEXT));

        // With a null where clause, the time is written to every Collections row.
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

    public void setSettingsLastModified(String lastModified, final ICallback callback)
    {
        HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = new HashMap<>();
        columnsWithValue.put("CM_Last_Updated", new Pair<Object, SQLiteDB.DataType>(lastModified, SQLiteDB.DataType.TEXT));

        // Writes the same time to every Settings row.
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
     * Writes one object into its table. It updates or inserts depending on whether a row exists,
     * decides CM_isViewed and CM_isIndirect, rewrites the link tables of MultiValue properties,
     * records dirty properties for local edits, and for one insert path registers the object in
     * CreatedObject. tableName must be the object's collection.
     */
    private void CheckIfObjectExistsAndUpdateOrInsert(final DAOObject daoObject, final boolean isDirty, final boolean isFullSync,
                                                      final boolean isAutomaticUpdate, final ICallback<DAOObject> callback, final String tableName)
    {
        BusinessSettings.getInstance().getFormSettings(daoObject.GetCollectionName(), new ICallback<SettingsForm>()
        {
            // Filled by the form-settings call. It stays null if that call fails, and doAfter then
            // matches the object by Key alone.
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
                // The filter matches Key, or also the form's mobile key property when the object
                // has a value there.
                final QueryObject queryObject = CreateQueryObjectFromDOAObject(daoObject, form);

                EngineerTimeZoneConversion engineerTimeZoneConversion = null;
                // Only dirty objects have their dates moved into the engineer's time zone before
                // they are stored.
                if (isDirty) engineerTimeZoneConversion = new EngineerTimeZoneConversion();
                final HashMap<String, Pair<?, SQLiteDB.DataType>> columnsWithValue = ConvertColumnsToSQLType(daoObject, engineerTimeZoneConversion);

                // save the multi value attributes in a different collection
                final ArrayList<String> multiValueNames = new ArrayList<>();
                // MultiValue properties are noted for the link tables. Their text form also stays
                // in columnsWithValue and is written to the main table.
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
                            // String values are rewrapped through String.valueOf, so a null value
                            // becomes the text null.
                            Pair<?, SQLiteDB.DataType> pair = entry.getValue();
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

                // The object's own indirect flag is used for inserts; the update branch replaces
                // it with the stored row's flag.
                if (daoObject.isIndirect())
                {
                    columnsWithValue.put("CM_isIndirect", new Pair<Object, SQLiteDB.DataType>(String.valueOf(true), ConvertToSQLType("Boolean")));
                }
                else
                {
                    columnsWithValue.put("CM_isIndirect", new Pair<Object, SQLiteDB.DataType>(String.valueOf(false), ConvertToSQLType("Boolean")));
                }

                // The existing row decides between update and insert. A failed lookup takes the
                // insert path in onError.
                GetBusinessObject(queryObject, new ICallback<DAOObject>()
                {
                    @Override
                    public void onSuccess(DAOObject objectFromDB)
                    {
                        if (objectFromDB != null)
                        {
                            // unless the object was modified locally, only overwrite a row holding an older revision
                            ArrayList<Object> filterList = queryObject.get_filterList();
                            // For an object not modified locally with Key 42 and Revision 7, the
                            // filter becomes Key=42, AND, Revision, <, '7', so a row that already
                            // holds revision 7 or later does not change.
                            if (!daoObject.GetObjectModifited())
                            {
                                filterList.add(" AND ");
                                filterList.add(" Revision ");
                                filterList.add(" < ");
                                filterList.add(DatabaseUtils.sqlEscapeString(String.valueOf((Object) daoObject.GetPropertyValue("Revision"))));
                            }

                            // A stored row not yet viewed keeps its CM_isViewed value when a
                            // non-dirty write updates it, because no value is put in the map.
                            if (!objectFromDB.isViewed() && !isDirty)
                            {}
                            else
                            {
                                // On sync updates the row counts as viewed only if nothing but
                                // Revision changed. If compare returns Revision and Status, one
                                // difference remains after removing Revision, and CM_isViewed
                                // becomes false.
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
                            // The stored row's indirect flag wins over the incoming object's, and
                            // the object is set to match.
                            daoObject.setIndirect(objectFromDB.isIndirect());
                            columnsWithValue.put("CM_isIndirect",new Pair<>(String.valueOf(daoObject.isIndirect()), ConvertToSQLType("Boolean")));
                            // The filter can carry the revision condition, so this update may
                            // match no row.
                            getUserDb().UpdateData(tableName, columnsWithValue, filterList, new ICallback<Cursor>()
                            {
                                @Override
                                public void onSuccess(Cursor result)
                                {
                                    // Link rows are rewritten from the current MultiValue values;
                                    // link-table errors go to the caller's onError.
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
                                        // Action 2 marks an update. columnsWithValue is handed
                                        // over as it is, and addDirtyProperties removes the
                                        // bookkeeping columns from it before writing. The caller's
                                        // answer waits for that write.
                                        addDirtyProperties(daoObject.GetCollectionName(), daoObject.getKey(),
                                            columnsWithValue, false, daoObject.isIndirect(), 2, answerWithObject(daoObject, callback));
                                    }
                                    else
                                    {
                                        // A sync update needs no dirty properties, so the object
                                        // is reported right away.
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
                                // An object created by sync starts unviewed. A dirty or full-sync
                                // insert starts viewed, unless isAutomaticUpdate is set.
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
                                    // Holds the object to report. UpdateMultiValueTable answers
                                    // with null, so the reload below is what fills it.
                                    final DAOObject[] finalObject = new DAOObject[1];

                                    // Link rows are written for each MultiValue property before
                                    // the dirty properties and the CreatedObject record.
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
                                        // Action 1 marks a create. The result of this write is not
                                        // awaited, and its errors are dropped.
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

                                    // The recorded error comes only from link-table work that
                                    // reported before this point.
                                    if (exception[0] != null)
                                    {
                                        callback.onError(exception[0]);
                                    }
                                    else
                                    {
                                        // With no object recorded, the row is read back by key so
                                        // that the caller gets its stored form.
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
                                                callback.onError(e);
                                            }
                                        }

                                        // The reloaded object is here only if GetBusinessObject
                                        // answered before returning; otherwise null is reported.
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
                        // Same viewed rule as the insert branch above. This path writes no
                        // CreatedObject record.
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
                                    // The caller hears of success only after the dirty
                                    // properties are written.
                                    addDirtyProperties(daoObject.GetCollectionName(), daoObject.getKey(),
                                        columnsWithValue, false, daoObject.isIndirect(), 1, answerWithObject(daoObject, callback));
                                }
                                else
                                {
                                    // Objects that are not dirty are reported right after the
                                    // insert, without waiting for link-table work.
                                    callback.onSuccess(daoObject);
                                }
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
        // Returns every DirtyProperties row as raw column-to-text maps. setDirtyProperties can
        // write such rows back.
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
        // Counts all DirtyProperties rows; the empty list means no filter.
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
     * Rewrites raw rows, such as those from getAllDirtyProperties, into typed column values and
     * inserts them in one bulk call. The id column is not copied, and a missing PropertyValue is
     * stored as the text null.
     */
    public void setDirtyProperties(ArrayList<HashMap<String, String>> data,
                                   final ICallback<Boolean> callback)
    {
        ArrayList<HashMap<String, Pair<?, SQLiteDB.DataType>>> columnsWithValue = new ArrayList<>(data.size());

        for (final HashMap<String, String> row : data)
        {
            HashMap<String, Pair<?, SQLiteDB.DataType>> newRow = new HashMap<>(row.size());

            // Values stay the strings read from the rows; only the declared column types differ,
            // with ObjectKey, ChangeSet and Action as INTEGER.
            newRow.put("Collection_ID", new Pair<Object, SQLiteDB.DataType>(row.get("Collection_ID"), SQLiteDB.DataType.TEXT));
            newRow.put("ObjectKey", new Pair<Object, SQLiteDB.DataType>(row.get("ObjectKey"), SQLiteDB.DataType.INTEGER));
            newRow.put("PropertyID", new Pair<Object, SQLiteDB.DataType>(row.get("PropertyID"), SQLiteDB.DataType.TEXT));
            newRow.put("PropertyValue", new Pair<Object, SQLiteDB.DataType>(String.valueOf(row.get("PropertyValue")), SQLiteDB.DataType.TEXT));
            newRow.put("ChangeSet", new Pair<Object, SQLiteDB.DataType>(row.get("ChangeSet"), SQLiteDB.DataType.INTEGER));
            newRow.put("CM_isDeleted", new Pair<Object, SQLiteDB.DataType>(row.get("CM_isDeleted"), SQLiteDB.DataType.TEXT));
            newRow.put("Action", new Pair<Object, SQLiteDB.DataType>(row.get("Action"), SQLiteDB.DataType.INTEGER));
            newRow.put("CM_isIndirect", new Pair<Object, SQLiteDB.DataType>(row.get("CM_isIndirect"), SQLiteDB.DataType.INTEGER));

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
     * Reads DirtyProperties rows and groups them into one DirtyPropertySet per change set. Each
     * set carries a DAOObject with the object type, the Key and the changed property values. The
     * sets come out in ascending change-set order because they are kept in a TreeMap.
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
                            // No rows gives an empty list, not null.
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
                                    // id and ChangeSet are parsed outside the inner try, so every
                                    // row must carry both as numbers or onSuccess throws.
                                    int id = Integer.parseInt(data.get("id"));
                                    int changeSet = Integer.parseInt(data.get("ChangeSet"));
                                    // Rows (set 3, Status), (set 1, Name), (set 3, Priority) give
                                    // two sets: set 1 holding Name, then set 3 holding Status and
                                    // Priority. Each set's id comes from the first of its rows
                                    // read.
                                    DirtyPropertySet dirtyPropertySet = dirtyPropertySets.get(changeSet);

                                    try
                                    {
                                        String collectionName = data.get("Collection_ID");

                                        // The first row of a change set creates the set, taking
                                        // its deleted flag and the object's type and Key from that
                                        // row.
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
                                        // A CM_isDeleted row sets the set's deleted flag from its
                                        // value instead of adding a property; a missing value
                                        // counts as not deleted.
                                        if (property.equals("CM_isDeleted"))
                                        {
                                            Object value = parseValueByType(property, "Boolean", data.get("PropertyValue"));
                                            dirtyPropertySet.setDeleted(value == null ? false : (Boolean) value);
                                        }
                                        else
                                        {
                                            // Other properties are typed from the cached scheme.
                                            // An uncached scheme or unknown property throws, and
                                            // only that row is logged and skipped.
                                            String type = Cache.getInstance().getScheme(collectionName).GetPropertyType(property);
                                            Object value = parseValueByType(property, type, data.get("PropertyValue"));
                                            dirtyPropertySet.getDaoObject().SetPropertyValue(property, value);
                                        }

                                        // The indirect flag is read only when the column was
                                        // selected and is not null. Each row overwrites it, so the
                                        // last row read decides.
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

                                // Copied into a list in ascending change-set order before the map
                                // is cleared.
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
     * Selects the columns the grouping reads, with no filter, so every pending set is returned.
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

    /**
     * Counts all rows of any table in the user store.
     */
    public void getRowCountByTableName(String tableName, ICallback<Integer> callback) {

        ArrayList<String> whereClause = new ArrayList<>(0);

        getUserDb().SelectRowCount(tableName, whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {

                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void getDirtyPropertiesCreateSets(ICallback<List<DirtyPropertySet>> callback) {

        ArrayList<String> whereConditions = new ArrayList<>();
        // Action = 1 keeps only the rows written for object creation.
        whereConditions.add("Action = 1");
        getDirtyPropertiesSets(
                whereConditions,
                new ArrayList<String>(0),
                callback
        );
    }

    /**
     * The callback for a dirty-property write: the caller hears of its object once the properties
     * are written, or of the write's error.
     */
    private ICallback answerWithObject(final DAOObject daoObject, final ICallback<DAOObject> callback)
    {
        return new ICallback()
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
        };
    }

    /**
     * Writes one DirtyProperties row per property in the map through a single
     * InsertBulkDataWithChangeSet call; all rows share the collection, key, deleted flag, indirect
     * flag and action. Temporary keys found along the way are recorded in TempKeyReference. After
     * the write, a delete also removes the object's row, and a saved Task may get schedule-update
     * data.
     */
    private void addDirtyProperties(final String collectionName, final int objectKey,
                                    final HashMap<String, Pair<?, SQLiteDB.DataType>> insertHashMap,
                                    final boolean isDeleted, final boolean isIndirect, final int action,
                                    final ICallback callback) {

        final ArrayList<HashMap> insertBulk = new ArrayList<>();
        DAOSchema scheme;
        String propertyID;
        Object propertyValue;

        // For edits, the bookkeeping columns and Key, Revision and Stamp are removed, which
        // changes the caller's map. A delete keeps the map as given, for example the single
        // CM_isDeleted entry from setObjectsIsDeleted.
        if (!isDeleted) {
            insertHashMap.remove("CM_isIndirect");
            insertHashMap.remove("CM_isViewed");
            insertHashMap.remove("CM_isDirty");
            insertHashMap.remove("Key");
            insertHashMap.remove("Revision");
            insertHashMap.remove("Stamp");
        }

        for (Map.Entry<String, Pair<?, SQLiteDB.DataType>> entry : insertHashMap.entrySet()) {
            HashMap<String, Pair<?, SQLiteDB.DataType>> hashMap = new HashMap<>();
            // A fresh flag for each property; only the Key-typed branch sets it.
            final boolean[] isTempKeyInserted = {false};
            propertyID = entry.getKey();
            propertyValue = entry.getValue().first;
            hashMap.put("Collection_ID", new Pair<>(collectionName, SQLiteDB.DataType.TEXT));
            hashMap.put("ObjectKey", new Pair<>(objectKey, SQLiteDB.DataType.INTEGER));
            hashMap.put("PropertyID", new Pair<>(propertyID, SQLiteDB.DataType.TEXT));
            // Every value is stored as text; String.valueOf turns a null value into the text null.
            hashMap.put("PropertyValue", new Pair<>(String.valueOf(propertyValue), SQLiteDB.DataType.TEXT));
            hashMap.put("CM_isDeleted", new Pair<>(String.valueOf(isDeleted), SQLiteDB.DataType.TEXT));
            hashMap.put("CM_isIndirect", new Pair<>(String.valueOf(isIndirect), SQLiteDB.DataType.TEXT));
            hashMap.put("Action", new Pair<>(action, SQLiteDB.DataType.INTEGER));

            insertBulk.add(hashMap);
            // The collection's scheme must be cached, since its property types are read below.
            scheme = Cache.getInstance().getScheme(collectionName);

            // temp keys of Key properties are referenced directly, MultiValue properties hold them inside a JSON array
            if (scheme.GetPropertyType(propertyID).equals("Key") && !propertyID.contentEquals("Key")) {
                //insert entry to temp key reference
                // A temp key is a whole number below -1; an empty reference (JSON null) is none.
                if (propertyValue instanceof Integer && (int) propertyValue < -1) {
                    int tempKey = (int) propertyValue;
                    ICallback internalCallback = new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            isTempKeyInserted[0] = true;
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    };
                    // Records that DirtyProperties.PropertyValue holds this temp key, so
                    // replaceTempKey can rewrite it. A reference property holding -7 adds the row
                    // (-7, DirtyProperties, PropertyValue).
                    insertTempKeyReference(tempKey, "", "DirtyProperties", "PropertyValue", internalCallback);
                }
            } else if (!isTempKeyInserted[0] && scheme.GetPropertyType(propertyID).equals("MultiValue") && (propertyValue != null && !propertyValue.toString().isEmpty())) {
                try {
                    // A MultiValue value is a JSON array of objects with a Key. Each key below -1
                    // gets its own reference; an element without a Key reads as 0 and is skipped.
                    JSONArray jsa = new JSONArray(propertyValue.toString());
                    for (int i = 0; i < jsa.length(); i++) {
                        int id = jsa.getJSONObject(i).optInt("Key");
                        if (id < -1) {
                            //insert entry to temp key reference
                            ICallback internalCallback = new ICallback() {
                                @Override
                                public void onSuccess(Object result) {
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            };
                            insertTempKeyReference(id, "", "DirtyProperties", "PropertyValue", internalCallback);
                        }
                    }

                } catch (JSONException e) {
                    // Text that is not a JSON array records no references, but its dirty row is
                    // still written.
                    e.printStackTrace();
                }
            }
        }

        // The object's own temp key is referenced through the ObjectKey column. -1 and
        // non-negative keys are not treated as temporary here.
        if (objectKey < -1) {
            //insert entry to temp key reference
            ICallback internalCallback = new ICallback() {
                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onError(Exception e) {

                }
            };
            insertTempKeyReference(objectKey, "", "DirtyProperties", "ObjectKey", internalCallback);
        }

        // The rows and the column name ChangeSet go to InsertBulkDataWithChangeSet. The Integer it
        // reports is passed on to the callback and to ScheduleUpdateData.save.
        getUserDb().InsertBulkDataWithChangeSet("DirtyProperties", collectionName,
                insertBulk, "ChangeSet", new ICallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {

                        //remove all schedule updates for deleted objects
                        if (isDeleted) {

                            // delete schedule update data for this key (in case it exists and correct)
                            new ScheduleUpdateData().removeByKey(objectKey);

                            // continue to delete the business object itself
                            DeleteBusinessObject(collectionName, objectKey, new ICallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    callback.onSuccess(result);
                                }

                                @Override
                                public void onError(Exception error) {
                                    callback.onError(error);
                                }
                            });
                        } else {
                            // for a saved task whose AssignmentStart / AssignmentFinish changed,
                            // add schedule update data aside of the regular implementation
                            // of update business object
                            try {
                                // Schedule data is kept only for Task objects with a key above 0
                                // whose set changed AssignmentStart or AssignmentFinish, and only
                                // if the scheme has AssignmentFinish. These checks read
                                // insertHashMap after the bookkeeping columns were removed.
                                if (collectionName.equalsIgnoreCase("Task") && objectKey > 0) {
                                    if (insertHashMap.containsKey("AssignmentStart") || insertHashMap.containsKey("AssignmentFinish")) {
                                        if (Cache.getInstance().getScheme(collectionName).containProperty("AssignmentFinish")) {

                                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: task dirty properties set saved with AssignmentStart / AssignmentFinish");
                                            // The finish time is taken from the set itself when it
                                            // is there, in its text form.
                                            if (insertHashMap.containsKey("AssignmentFinish")) {
                                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: AssignmentFinish in dirty properties set, continue to save schedule update");
                                                String sAssignmentFinish = String.valueOf(insertHashMap.get("AssignmentFinish").first);
                                                new ScheduleUpdateData().save(objectKey, sAssignmentFinish, result);
                                            } else {
                                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: AssignmentFinish not included in dirty properties set, get the task object from db");
                                                // Only the start changed, so the finish is read from
                                                // the stored task. This lookup is not awaited.
                                                QueryObject queryObject = new QueryObject();
                                                queryObject.set_ObjectType(collectionName);
                                                queryObject.set_ObjectKey(objectKey);

                                                GetBusinessObject(queryObject, new ICallback<DAOObject>() {
                                                    @Override
                                                    public void onSuccess(DAOObject taskObject) {
                                                        if (taskObject != null) {
                                                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: getting task from db succeeded, get the assignment finish from result and continue to save schedule update");
                                                            String sAssignmentFinish = String.valueOf((Object) taskObject.GetPropertyValue("AssignmentFinish"));
                                                            new ScheduleUpdateData().save(objectKey, sAssignmentFinish, result);
                                                        } else {
                                                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "schedule update: getting assignment finish value failed: result is null");
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "schedule update: getting assignment finish value failed: " + e.getMessage());
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure here is only logged; the dirty set is already stored,
                                // and success is still reported.
                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "schedule update: getting error while check and save schedule update");
                            }

                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Deletes the dirty rows of one object, limited to one change set when changeSet is not
     * negative. Task, 42, 3 gives Collection_ID = 'Task' AND ObjectKey = 42 AND ChangeSet = 3; a
     * changeSet of -1 removes all of the object's sets.
     */
    public void deleteDirtyProperties(String collectionName, int objectKey, int changeSet, ICallback callback) {

        ArrayList<String> whereClause = new ArrayList<>();
        whereClause.add(" Collection_ID ");
        whereClause.add(" = ");
        // The collection name is placed between single quotes as given.
        whereClause.add("'" + collectionName + "'");
        whereClause.add(" AND ");
        whereClause.add(" ObjectKey ");
        whereClause.add(" = ");
        whereClause.add(String.valueOf(objectKey));

        if (changeSet > -1) {
            whereClause.add(" AND ");
            whereClause.add(" ChangeSet ");
            whereClause.add(" = ");
            whereClause.add(String.valueOf(changeSet));
        }

        getUserDb().DeleteData("DirtyProperties", whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }

        });
    }

    public void deleteDirtyProperties(String collectionName, int objectKey, ICallback callback) {
        // -1 selects every change set of the object.
        deleteDirtyProperties(collectionName, objectKey, -1, callback);
    }

    public void deleteDirtyProperties(DirtyPropertySet dirty, ICallback<Integer> callback) {
        // Wraps one set in a list so that the IN delete below handles it.
        List<DirtyPropertySet> list = new ArrayList<>(1);
        list.add(dirty);
        deleteDirtyProperties(list, callback);
    }

    public void deleteDirtyProperties(List<DirtyPropertySet> dirty, ICallback<Integer> callback) {
        // Sets with change sets 3 and 5 give ChangeSet IN (3,5). Only the change-set numbers are
        // used, not the collection or the key.
        Integer[] changeSets = new Integer[dirty.size()];
        int index = 0;
        for (DirtyPropertySet tmpDirty : dirty) {
            changeSets[index] = tmpDirty.getChangeSet();
            index++;
        }

        ArrayList<String> whereClause = new ArrayList<>();
        whereClause.add("ChangeSet IN (" + TextUtils.join(",", changeSets) + ")");

        getUserDb().DeleteData("DirtyProperties", whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Swaps a temporary key for the server key. It stores NewKey on the CreatedObject row,
     * rewrites every place TempKeyReference lists, removes those references, and rewrites the
     * Draft columns, which are searched whether or not any reference names them.
     */
    public void replaceTempKey(final int tempKey, final int newKey, final ICallback<?> callback) {
        final HashMap<String, Pair<?, SQLiteDB.DataType>> updatedHashMap = new HashMap<>(1);
        updatedHashMap.put("NewKey", new Pair<>(Integer.valueOf(newKey), SQLiteDB.DataType.INTEGER));

        ArrayList<String> whereClauses = new ArrayList<>(1);
        whereClauses.add("TempKey = " + tempKey);
        getUserDb().UpdateData("CreatedObject", updatedHashMap, whereClauses, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                //For each table in the Temp Key Reference table,
                ArrayList<TempKeyReference> references = getTempKeyReferences(tempKey);
                // getTempKeyReferences returns a list filled in its select callback, so this loop
                // sees rows only when that select has answered before returning.
                for (TempKeyReference reference : references) {
                    //we want to replace the old key with the new key in the relevant column & table.
                    replaceKey(reference.getRelevantTable(), reference.getRelevantColumn(), tempKey, newKey);
                }
                // The references are removed right after the rewrites are started, so a later call
                // with the same temp key finds nothing to rewrite.
                deleteTempKeyReference(tempKey);
                //replace key in Draft table
                String[] columnsNames = {"JsonData", "Identifier", "ObjectKey", "ScreenName"};
                for (String col : columnsNames) {
                    replaceKey("Draft", col, tempKey, newKey);
                }
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "replaceTempKey, update created object failed: " + e.getMessage(), e.getStackTrace());
                callback.onError(e);
            }
        });
        // Both collections are cleared once UpdateData returns, so UpdateData must be done with
        // them by then.
        updatedHashMap.clear();
        whereClauses.clear();
    }

    private void replaceKey(final String tableName, final String columnName, final int tempKey, final int newKey) {

        // The temp key is replaced where it stands as a whole number, in a plain integer column as
        // well as inside JSON text, and not where its digits start a longer key (-3 in -31) or sit
        // in a date ("2024-12-31").
        final Pattern keyPattern = Pattern.compile("(?<!\\d)" + tempKey + "(?!\\d)");
        // With temp key -3 and new key 120, [{"Key":-3},{"Key":-31}] becomes
        // [{"Key":120},{"Key":-31}], and a plain column holding -3 becomes 120.
        for (Map.Entry<String, String> row : getRowsWithKey(tableName, columnName, keyPattern, tempKey).entrySet()) {
            final HashMap<String, Pair<?, SQLiteDB.DataType>> updatedHashMap = new HashMap<>(1);
            // The rewritten value is written as TEXT, even for a column that held a plain number.
            updatedHashMap.put(columnName, new Pair<>(keyPattern.matcher(row.getValue()).replaceAll(String.valueOf(newKey)), SQLiteDB.DataType.TEXT));

            ArrayList<String> whereClauses = new ArrayList<>(1);
            // Each row is updated by its rowid, so only the row that was read is changed.
            whereClauses.add("rowid = " + row.getKey());
            getUserDb().UpdateData(tableName, updatedHashMap, whereClauses, new ICallback<Cursor>() {

                @Override
                public void onSuccess(Cursor result) {
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "Replace keys in " + tableName + " succeeded");
                }

                @Override
                public void onError(Exception e) {
                    LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Replace keys in " + tableName + " failed: " + e.getMessage(), e.getStackTrace());
                }
            });
        }
    }

    /**
     * The rows (rowid to value) of a table whose column holds the key as a whole number; the LIKE
     * filter finds the candidates, the pattern keeps those where the key is not part of a longer
     * number.
     */
    private HashMap<String, String> getRowsWithKey(String tableName, String columnName, final Pattern keyPattern, int key) {
        final HashMap<String, String> rows = new HashMap<>();
        ArrayList<String> columns = new ArrayList<>(2);
        // The aliases give the result map fixed keys, CM_rowid and CM_value, whatever the column
        // is called.
        columns.add("rowid AS CM_rowid");
        columns.add(columnName + " AS CM_value");
        ArrayList<String> whereClauses = new ArrayList<>(1);
        // LIKE '%-3%' also finds -31 and 12-3; the pattern check below drops rows where the key is
        // only part of a longer number.
        whereClauses.add(columnName + " LIKE '%" + key + "%'");
        getUserDb().SelectData(tableName, columns, whereClauses, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                for (HashMap<String, String> row : result) {
                    if (row.get("CM_value") != null && keyPattern.matcher(row.get("CM_value")).find()) {
                        rows.put(row.get("CM_rowid"), row.get("CM_value"));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "Find key in " + tableName + " failed: " + e.getMessage(), e.getStackTrace());
            }
        });
        // The map is filled inside the select callback, so it holds rows only if SelectData
        // answered before returning.
        return rows;
    }

    /**
     * Undoes a locally created object. It removes the object's CreatedObject row, deletes every
     * row that a TempKeyReference names as holding the key, then removes the references.
     */
    public void deleteNewObject(final int newObjectKey, final ICallback<?> callback) {
        ArrayList<String> whereClause = new ArrayList<>(1);
        whereClause.add("TempKey = " + newObjectKey);
        getUserDb().DeleteData("CreatedObject", whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                ArrayList<TempKeyReference> tables = getTempKeyReferences(newObjectKey);
                for (TempKeyReference reference : tables) {
                    // The same where list is reused for each referenced table and is cleared
                    // first.
                    whereClause.clear();
                    String tableName = reference.getRelevantTable();
                    String columnName = reference.getRelevantColumn();
                    // A row referencing the key, alone or inside a JSON array, is deleted as a
                    // whole; a longer key that starts with the same digits does not match.
                    Pattern keyPattern = Pattern.compile("(?<!\\d)" + newObjectKey + "(?!\\d)");
                    // Key -4 in table T, column C deletes the T rows whose C holds -4 as a whole
                    // number, such as [{"Key":-4}], but not those holding -41.
                    whereClause.add("rowid IN (" + TextUtils.join(",", getRowsWithKey(tableName, columnName, keyPattern, newObjectKey).keySet()) + ")");
                    getUserDb().DeleteData(tableName, whereClause, new ICallback<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug,
                                    "deleteNewObject, delete temp key reference succeeded, " + result + " entries deleted");
                        }

                        @Override
                        public void onError(Exception e) {
                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug,
                                    "deleteNewObject, delete temp key reference failed: " + e.getMessage(), e.getStackTrace());
                        }
                    });
                }
                deleteTempKeyReference(newObjectKey);
                whereClause.clear();
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * This method will add new create object table with new key set to 0,
     * add entry to temp key reference table to indicate that the "Key"
     * property are holding the temp key of this object.
     *
     * @param newObjectDAO the object we want to insert to the temp key reference.
     * @param callback     callback to return the result of the operation.
     */
    public void insertToCreatedObject(final DAOObject newObjectDAO, final ICallback callback) {
        final String collectionName = newObjectDAO.GetCollectionName();
        final int newObjectKey = newObjectDAO.getKey();
        BusinessSettings.getInstance().getFormSettings(collectionName, new ICallback<SettingsForm>() {
            @Override
            public void onSuccess(SettingsForm mobileFormSettings) {
                HashMap<String, Pair<?, SQLiteDB.DataType>> createdObjectHashmap = new HashMap<>();
                // The mobile key is read from the form's mobile key property and is cast, so it
                // must be a String or null.
                final String mobileKey = (String) newObjectDAO.GetPropertyValue(mobileFormSettings.getMobileKeyProperty());
                createdObjectHashmap.put("TempKey", new Pair<>(newObjectKey, SQLiteDB.DataType.INTEGER));
                createdObjectHashmap.put("MobileKey", new Pair<>(mobileKey, SQLiteDB.DataType.TEXT));
                createdObjectHashmap.put("NewKey", new Pair<>(Integer.valueOf(0), SQLiteDB.DataType.INTEGER));
                createdObjectHashmap.put("Collection", new Pair<>(collectionName, SQLiteDB.DataType.TEXT));
                getUserDb().InsertData("CreatedObject",
                        createdObjectHashmap,
                        new ICallback<Cursor>() {
                            @Override
                            public void onSuccess(Cursor result) {
                                ICallback internalCallback = new ICallback() {
                                    @Override
                                    public void onSuccess(Object result) {

                                    }

                                    @Override
                                    public void onError(Exception e) {

                                    }
                                };
                                // The reference records that the collection's own Key column holds
                                // the temp key; its result is not awaited.
                                insertTempKeyReference(newObjectDAO.getKey(), mobileKey, collectionName, "Key", internalCallback);
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        });
            }

            // If the form settings cannot be read, nothing is written and the callback is not
            // called.
            @Override
            public void onError(Exception e) {

            }
        });
    }

    public void updateCreatedObject(final DAOObject relatedData, final int newKey, final ICallback callback) {
        final String collection = relatedData.GetCollectionName();
        relatedData.getKey();
        BusinessSettings.getInstance().getFormSettings(collection, new ICallback<SettingsForm>() {
            @Override
            public void onSuccess(SettingsForm mobileFormSettings) {
                HashMap<String, Pair<?, SQLiteDB.DataType>> createdObjectHashmap = new HashMap<>();
                createdObjectHashmap.put("NewKey", new Pair<>(newKey, SQLiteDB.DataType.INTEGER));
                ArrayList<String> whereClauses = new ArrayList<>(1);
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    /**
     * Removes the CreatedObject rows for this mobile key; results are ignored.
     */
    public void deleteCreatedObject(String mobileKey) {
        ArrayList<String> whereClauses = new ArrayList<>();
        whereClauses.add("MobileKey");
        whereClauses.add("=");
        whereClauses.add(DatabaseUtils.sqlEscapeString(String.valueOf(mobileKey)));
        getUserDb().DeleteData("CreatedObject", whereClauses, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Returns the created objects whose temp key is still negative.
     *
     * @return the list the select callback fills
     */
    public List<CreatedObject> getCreatedObjects() {
        List<CreatedObject> createdObjects = new ArrayList<>();
        ArrayList<String> createdObjectCols = new ArrayList<>();
        createdObjectCols.add("id");
        createdObjectCols.add("TempKey");
        createdObjectCols.add("MobileKey");
        createdObjectCols.add("NewKey");
        createdObjectCols.add("Collection");

        ArrayList<String> whereClause = new ArrayList<>();
        // Only rows whose TempKey is below 0 are read.
        whereClause.add("TempKey");
        whereClause.add("<");
        whereClause.add("0");
        getUserDb().SelectData("CreatedObject", createdObjectCols, whereClause, null,
                new ICallback<ArrayList<HashMap<String, String>>>() {
                    @Override
                    public void onSuccess(ArrayList<HashMap<String, String>> result) {
                        CreatedObject object;
                        int id;
                        int tempKey;
                        int newTempKey;
                        String mobileKey;
                        String collection;

                        for (HashMap<String, String> hashmap : result) {
                            id = Integer.parseInt(hashmap.get("id"));
                            tempKey = Integer.parseInt(hashmap.get("TempKey"));
                            // NewKey is 0 until replaceTempKey stores the server key.
                            newTempKey = Integer.parseInt(hashmap.get("NewKey"));
                            collection = hashmap.get("Collection");
                            mobileKey = hashmap.get("MobileKey");
                            object = new CreatedObject(id, tempKey, mobileKey, newTempKey, collection);
                            createdObjects.add(object);
                        }

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        // Filled in the select callback, so it is empty unless SelectData answered before
        // returning.
        return createdObjects;
    }

    public void insertTempKeyReference(int tempKey, String key, String relevantTable, String relevantColumn, final ICallback callback) {

        HashMap<String, Pair<?, SQLiteDB.DataType>> insertHashMap = new HashMap<>();
        // Adds a row recording that relevantColumn of relevantTable holds tempKey; replaceTempKey
        // and deleteNewObject read these rows.
        insertHashMap.put("TempKey", new Pair<>(tempKey, SQLiteDB.DataType.INTEGER));
        insertHashMap.put("RelevantTable", new Pair<>(relevantTable, SQLiteDB.DataType.TEXT));
        insertHashMap.put("RelevantColumn", new Pair<>(relevantColumn, SQLiteDB.DataType.TEXT));
        getUserDb().InsertData("TempKeyReference", insertHashMap, callback);
    }

    public void deleteTempKeyReference(int tempKey) {
        // Removes every reference for the temp key; results are ignored.
        ArrayList<String> whereClauses = new ArrayList<>();
        whereClauses.add("TempKey");
        whereClauses.add("=");
        whereClauses.add(tempKey + "");
        getUserDb().DeleteData("TempKeyReference", whereClauses, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    public ArrayList<TempKeyReference> getTempKeyReferences(int tempKey) {
        // Reads the references for one temp key into TempKeyReference objects. The list is filled
        // in the select callback and returned as it stands at that point.
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("TempKey");
        columns.add("RelevantTable");
        columns.add("RelevantColumn");

        ArrayList<String> whereClauses = new ArrayList<>();
        whereClauses.add("TempKey");
        whereClauses.add("=");
        whereClauses.add(tempKey + "");

        final ArrayList<TempKeyReference> responseList = new ArrayList<>();
        getUserDb().SelectData("TempKeyReference", columns, whereClauses, null,
                new ICallback<ArrayList<HashMap<String, String>>>() {
                    @Override
                    public void onSuccess(ArrayList<HashMap<String, String>> result) {
                        TempKeyReference reference;
                        int id;
                        int tempKey;
                        String table;
                        String column;

                        for (HashMap<String, String> hashmap : result) {
                            id = Integer.parseInt(hashmap.get("id"));
                            tempKey = Integer.parseInt(hashmap.get("TempKey"));
                            table = hashmap.get("RelevantTable");
                            column = hashmap.get("RelevantColumn");
                            reference = new TempKeyReference(id, tempKey, table, column);
                            responseList.add(reference);
                        }

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        return responseList;
    }


	/*
     	Rewrites the related multi-value tables of the given properties from the object's values,
     	and records temp key references for keys below -1
     */
	private void UpdateMultiValueTable(final DAOObject daoObject, final ArrayList<String> mvProperties, final ICallback<DAOObject> Callback)
	{
		try
		{
			// Each property is handled on its own: its old link rows for this parent are deleted,
			// then one row per element of the current array is added.
			for (final String mvPropName: mvProperties)
			{
				final String parentName = daoObject.GetCollectionName();
				final String childName = GetRelatedObjectNameFromKeyOrMV(daoObject.GetDAOScheme(), mvPropName);
				// The parent key is the object's Key, which may be a negative temporary key.
				final Integer parentKey = (Integer) daoObject.GetPropertyValue("Key");

				deleteDataFromMVPerProp(parentName, childName, mvPropName, parentKey,
                          new ICallback()
                          {
                              @Override
                              public void onSuccess(Object data)
							  {

								final String objectName = daoObject.GetCollectionName();
								BusinessSettings.getInstance().getFormSettings(objectName, new ICallback<SettingsForm>()
								{
									@Override
									public void onSuccess(SettingsForm settings)
									{
										try
										{
											// The form's mobile key value is stored with any temp
											// key references made below.
											final String mobileKey = (String) daoObject.GetPropertyValue(settings.getMobileKeyProperty());
											// The property must hold a JSONArray object here, not
											// its text form. Any other type throws and is reported
											// as an error.
											JSONArray mvPropertyValue = (JSONArray) daoObject.GetPropertyValue(mvPropName);
											for (int i = 0; i < mvPropertyValue.length(); i++)
											{
												// Each element must have an integer Key. A missing
												// Key throws and ends this property with an error.
												final int childKey = mvPropertyValue.getJSONObject(i).getInt("Key");
												AddDataToMultiValue(parentName, childName, mvPropName, parentKey, childKey,
														new ICallback<DAOObject>()
														{
															@Override
															public void onSuccess(DAOObject data)
															{
																// Callback gets null after each added link, so the
																// caller hears success once per element.
																Callback.onSuccess(null);

																// Temporary keys are those below -1. If both are
																// temporary, parent then child is recorded; parent
																// only, the parent; parent not temporary and child
																// temporary, the child. A parent of exactly -1 with
																// a temporary child records nothing.
																if (parentKey < -1 && childKey < -1)
																{ //insert temp key for parent, and child
																	insertTempKeyReference(parentKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ParentKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																					insertTempKeyReference(childKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ChildKey",
																							new ICallback()
																							{
																								@Override
																								public void onSuccess(Object data)
																								{
																								}

																								@Override
																								public void onError(Exception e)
																								{
																								}
																							}

																					);
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}
																	);

																} else if (parentKey < -1)
																{ //insert temp key for parent
																	insertTempKeyReference(parentKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ParentKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}
																	);
																} else if (parentKey > -1 && childKey < -1)
																{ //insert temp key for child
																	insertTempKeyReference(childKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ChildKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}

																	);
																}
															}

															@Override
															public void onError(Exception exception)
															{
																LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "error adding Multi Value Item - " + exception);
																Callback.onError(exception);
															}
														}
												);

											}
										}
										catch (Exception e)
										{
											// JSON or cast failures for this property end with an
											// error, and link rows already deleted are not
											// restored.
											Callback.onError(e);
										}
									}

									@Override
									public void onError(Exception e)
									{
									}
								});
							  }

							  @Override
							  public void onError(Exception exception)
							  {
								  Callback.onError(exception);
							  }
						  }
				);
			}
		}
		catch (Exception e)
		{
			LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.ERROR_MESSAGE_UPDATE_MULTIVALUE) + " - " + e);
			Callback.onError(e);
		}
	}

	private void deleteAllDataFromMVByObjectName(String objectName, final ICallback<Integer> iCallback)
	{
		// An uncached scheme makes getMVObjectWithProp return an empty list, so the caller just
		// gets success.
		final DAOSchema scheme = Cache.getInstance().getScheme(objectName);

		ArrayList<Pair<String, String>> mvObjectWithProp = getMVObjectWithProp(scheme);
		if (!mvObjectWithProp.isEmpty())
		{
			for (Pair<String, String> objectWithProp: mvObjectWithProp)
			{
				String parentName = objectName,
						childName = objectWithProp.first,
						mvPropertyName = objectWithProp.second;
				// Every row of each link table is removed, for all parents.
				final String relatedTableName = getRelatedTableName(parentName, childName, mvPropertyName);

				getUserDb().DeleteData(relatedTableName, null, new ICallback<Integer>()
				{
					@Override
					public void onSuccess(Integer data)
					{
					}

					@Override
					public void onError(Exception e)
					{
						logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on delete data from table Table: " + relatedTableName);
						iCallback.onError(e);
					}
				});
			}
			// Success is reported once the deletes have been started; link-table errors reported
			// before then reach onError first.
			iCallback.onSuccess(null);

		} else
		{
			iCallback.onSuccess(null);
		}
	}

	private void deleteDataFromMV(String objectName, int key, final ICallback<Integer> callback)
	{
		final DAOSchema scheme = Cache.getInstance().getScheme(objectName);

		ArrayList<Pair<String, String>> mvObjectWithProp = getMVObjectWithProp(scheme);
		if (!mvObjectWithProp.isEmpty())
		{
			for (Pair<String, String> objectWithProp: mvObjectWithProp)
			{
				String parentName = objectName,
						childName = objectWithProp.first,
						mvPropertyName = objectWithProp.second;
				// callback is called once per MultiValue property; a collection without any gets
				// 0.
				deleteDataFromMVPerProp(parentName, childName, mvPropertyName, key, callback);
			}
		} else
		{
			callback.onSuccess(0);
		}
	}

	private void deleteDataFromMVPerProp(String parentName, String childName, String mvPropName,
                                         int parentKey, final ICallback iCallback)
	{
		// Removes the link rows of one parent for one property.
		final String relatedTableName = getRelatedTableName(parentName, childName, mvPropName);

		ArrayList<Object> deleteList = new ArrayList<Object>();
		deleteList.add("ParentKey");
		deleteList.add("=");
		deleteList.add(parentKey);

		getUserDb().DeleteData(relatedTableName, deleteList, new ICallback()
		{
			@Override
			public void onSuccess(Object data)
			{
				iCallback.onSuccess(null);
			}

			@Override
			public void onError(Exception e)
			{
				logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on delete data from table Table: " + relatedTableName);
				iCallback.onError(e);
			}
		});
	}

	private void AddDataToMultiValue(final String parentName, final String childName, final String mvPropertyName,
                                     int parentKey, int childKey, final ICallback<DAOObject> Callback)
	{
		// Adds one (ParentKey, ChildKey) row to the property's link table; the callback gets null
		// on success.
		HashMap<String, Pair<?, SQLiteDB.DataType>> params = new HashMap<>();
		params.put("ParentKey", new Pair(parentKey, SQLiteDB.DataType.INTEGER));
		params.put("ChildKey", new Pair(childKey, SQLiteDB.DataType.INTEGER));
		//table name
		final String tableName = getRelatedTableName(parentName, childName, mvPropertyName);

		getUserDb().InsertData(tableName, params, new ICallback<Cursor>()
		{
			@Override
			public void onSuccess(Cursor data)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, ClickMobileApplication.getAppContext().getString(R.string.Message_MultiValueAddedToTable) + parentName + " - " + childName + " - " + mvPropertyName);
				Callback.onSuccess(null);
			}

			@Override
			public void onError(Exception e)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.ERROR_MESSAGE_ErrorAddingItemsToMultiValueTable) + tableName + " - " + e);
				Callback.onError(e);
			}
		});
	}

	/*
    Function to read the child keys of a multi-value property from its related table
     */
	public List<Long> getChildrenKeysFromMultiValueTable(String objectType, int parentKey, String mvPropertyName)
	{
		// Reads the ChildKey values of one parent from the property's link table, named through
		// the cached scheme's RelationTo. The list is filled in the select callback; with no
		// cached scheme it is returned empty.
		final List<Long> childrenKeys = new ArrayList<>(0);
		DAOSchema schema = Cache.getInstance().getScheme(objectType);

		if (schema != null)
		{
			final String mvTableName = getRelatedTableName(objectType, GetRelatedObjectNameFromKeyOrMV(schema, mvPropertyName), mvPropertyName);

			ArrayList<String> columns = new ArrayList<>(1);
			columns.add("ChildKey");

			ArrayList<Object> whereList = new ArrayList<>(3);
			whereList.add("ParentKey");
			whereList.add("=");
			whereList.add(String.valueOf(parentKey));

			getUserDb().SelectData(mvTableName, columns, whereList, null, new ICallback<ArrayList<HashMap<String, String>>>()
			{
				@Override
				public void onSuccess(ArrayList<HashMap<String, String>> rows)
				{
					if (rows != null)
					{
						for (HashMap<String, String> row : rows)
						{
							String childKey = row.get("ChildKey");
							if (childKey != null && !childKey.isEmpty())
							{
								try
								{
									// Keys are parsed as long; an unparsable value is logged and
									// skipped.
									childrenKeys.add(Long.parseLong(childKey));
								}
								catch (Exception e)
								{
									LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query result error: " + e.getMessage(), e.getStackTrace());
								}
							}
							else
							{
								LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query result, child key is null or empty");
							}
						}
					}
				}

				@Override
				public void onError(Exception e)
				{
					LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query failed, mv table name: " + mvTableName + ", error: " + e.getMessage(), e.getStackTrace());
				}
			});
		}
		else
		{
			LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable can't perform, the schema is null from cache, object type: " + objectType);
		}

		return childrenKeys;
	}

	/**
	 * Turns a Collections row into a DAOSchema from its Scheme JSON array text. Missing data, a
	 * missing Scheme or a parse error give null, and the declared JSONException is caught here.
	 */
	private DAOSchema CreateDAOSchemeFromDBData(HashMap<String, String> itemData) throws JSONException
	{
		DAOSchema result;

		if (itemData != null)
		{
			try
			{
				if (itemData.get("Scheme") != null)
				{
					final JSONArray jsonSchema = new JSONArray(itemData.get("Scheme"));
					result = new DAOSchema(jsonSchema);
					return result;
				}
				else
				{
					logManager.WriteLog("DAL", LogManager.LogLevel.info, "Scheme is null for object: " + itemData.get("Collection_Name"));
				}
			}
			catch (Exception e)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "error while creating scheme in CreateDAOSchemeFromDBData - " + e);
			}
		}

		return null;
	}

	/**
	 * Rebuilds a DAOObject from a row using the cached scheme. Each scheme property is parsed by
	 * type, MultiValue properties are read back from link tables, dates are converted back, and
	 * the CM_ flags are set. Any exception, such as an uncached scheme, gives null.
	 */
	private DAOObject CreateDAOObjectFromDBData(HashMap<String, String> itemData, String objectType, EngineerTimeZoneConversion engineerTimeZoneConversion) throws JSONException
	{
		Object parsedObj = null;
		try
		{
			final DAOSchema schema = Cache.getInstance().getScheme(objectType);
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("@objectType", schema.GetCollectionName());
			HashMap<String, String> schemaPropertiesList = schema.GetSchemePropertiesList();

			for (Map.Entry<String, String> entry : schemaPropertiesList.entrySet())
			{
				final String propertyName = entry.getKey();
				final String type = entry.getValue();
				JSONArray multiValueObject;

				if (type.equals("MultiValue"))
				{
					// MultiValue values come from the link table when the row has a Key, as an
					// array of {"Key": n} objects; child keys 4 and 9 give [{"Key":4},{"Key":9}].
					String key = itemData.get("Key");
					if (key != null && !key.isEmpty())
					{
						List<Long> childrenKeys = getChildrenKeysFromMultiValueTable(objectType, Integer.parseInt(key), propertyName);
						multiValueObject = new JSONArray();
						for (long child: childrenKeys)
						{
							final JSONObject jsonChild = new JSONObject();
							jsonChild.put("Key", child);
							multiValueObject.put(jsonChild);
						}
						parsedObj = multiValueObject;
					}
					else
					{
						// Without a Key, the stored column text is parsed as the array instead.
						LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "CreateDAOObjectFromDBData, object key not exist build mv value from related table can't be performed");
						parsedObj = GetDataFromCursorInSOType(itemData, propertyName, type);
					}
				}
				else if ("Date".equalsIgnoreCase(type))
				{
					parsedObj = GetDataFromCursorInSOType(itemData, propertyName, type);
					// Stored dates are in the engineer's time zone and are converted back here.
					// ConvertColumnsToSQLType does the reverse when writing; a date that was null
					// is stored as the text "null" and read back as no value.
					if ("null".equals(parsedObj))
						parsedObj = null;
					else if (parsedObj != null && !String.valueOf(parsedObj).isEmpty())
						parsedObj = engineerTimeZoneConversion.fromEngineerTimeZone(String.valueOf(parsedObj));
				}
				else
				{
					parsedObj = GetDataFromCursorInSOType(itemData, propertyName, type);
				}

				// A null value makes JSONObject.put drop the name, so such properties are absent
				// from the rebuilt object.
				jsonObject.put(propertyName, parsedObj);
			}

			final DAOObject result = new DAOObject(jsonObject);

			// Only the text true, in any case, sets these flags; a missing value reads as false.
			result.setIsViewed(String.valueOf(itemData.get("CM_isViewed")).equalsIgnoreCase("true"));
			result.setIndirect(String.valueOf(itemData.get("CM_isIndirect")).equalsIgnoreCase("true"));
			String revisionInSO = String.valueOf(itemData.get("CM_RevisionInSO"));
			// A missing or null revision becomes 0; the text 12 gives 12.
			result.setRevisionInSO((revisionInSO.isEmpty() || revisionInSO.equals("null")) ? 0 : Integer.parseInt(revisionInSO));

			return result;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private Object GetDataFromCursorInSOType(HashMap<String, String> itemData, String propertyName, String type)
	{
		Object parsedObj;
		String objString = itemData.get(propertyName);

		// A missing column gives null.
		parsedObj = parseValueByType(propertyName, type, objString);
		return parsedObj;
	}

	/**
	 * Parses stored text by scheme type name; names not listed return the text unchanged.
	 */
	private Object parseValueByType(String propertyName, String type, String objString)
	{
		if (objString == null)
			return null;

		try
		{
			switch (type)
			{
				// Only the text true, in any case, gives true; any other text gives false.
				case "Boolean":
					return Boolean.parseBoolean(String.valueOf(objString));

				case "MultiValue":
					return (Object) new JSONArray(objString);

				case "Double":
					return Double.valueOf(objString);

				case "Key":
				case "Duration":
				case "Long":
					// Key, Duration and Long are all read as int. Text outside the int range, such
					// as 3000000000, throws, and the method returns null after logging.
					return Integer.valueOf(objString);

				case "String":
				case "Relative time":
				case "Date":
				default:
					return objString;
			}
		}
		catch (Exception e)
		{
			// Parse failures return null instead of throwing.
			e.printStackTrace();
			logManager.WriteLog("DAL", LogManager.LogLevel.error, String.format("Error in GetDataFromCoarserInSOType %s:%s - ", propertyName, type));
		}
		return null;
	}

	private HashMap ConvertToSQLOrderBy(QueryObject queryData)
	{
		// Copies the query's order map, turning each direction into SQLiteDB's enum by its name.
		HashMap<String, QueryObject.QueryOrderByType> orderBy = queryData.get_orderBy();
		HashMap orderBySQL = new HashMap();
		for (Map.Entry entry : orderBy.entrySet())
		{
			orderBySQL.put(entry.getKey().toString(), ConvertOrderByType(entry.getValue().toString()));
		}
		return orderBySQL;
	}

	private SQLiteDB.OrderByType ConvertOrderByType(String orderBy)
	{
		switch (orderBy)
		{
			case "ASC":
				return SQLiteDB.OrderByType.ASC;
			case "DESC":
				return SQLiteDB.OrderByType.DESC;
			// Any direction other than ASC or DESC sorts ascending.
			default:
				return SQLiteDB.OrderByType.ASC;
		}
	}

	private HashMap<String, Pair<?, SQLiteDB.DataType>> ConvertColumnsToSQLType(DAOObject modelData, EngineerTimeZoneConversion engineerTimeZoneConversion)
	{
		// Builds column-to-(value, type) pairs from the object's JSON members that appear in its
		// scheme; @objectType and unknown members are skipped. Returns null if anything throws,
		// for example when the object has no scheme.
		try
		{
			Object object;
			HashMap<String, JSONObject> scheme = modelData.GetDAOScheme().GetSchemaMap();
			HashMap<String, Pair<?, SQLiteDB.DataType>> columnsInSQLType = new HashMap<>();

			Iterator<String> i = modelData.GetJsonData().keys();
			while (i.hasNext())
			{
				String col = i.next();
				if ("@objectType".equals(col) || scheme.get(col) == null)
				{
					continue;
				}
				// The scheme entry gives the property type name, which picks the column type.
				Pair<String, JSONObject> schemeCol = ConvertJsonObjectToPair(scheme.get(col));
				SQLiteDB.DataType colType = ConvertToSQLType(schemeCol.first);

				// TEXT types store the value's text. INTEGER types given a JSON object, such as a
				// reference {"Key":17}, store its Key, 17. Other types keep the raw value.
				if (colType == SQLiteDB.DataType.TEXT)
				{
					Object value = modelData.GetPropertyValue(col);
					// For a JSON null, toString gives the text null, and the date conversion below
					// is skipped for it.
					object = value != null ? value.toString() : null;
					// Dates are moved into the engineer's time zone only when a conversion is
					// passed; empty dates are kept as they are.
					if (engineerTimeZoneConversion != null && "Date".equalsIgnoreCase(schemeCol.first) && value != JSONObject.NULL)
					{
						object = modelData.GetPropertyValue(col);
						if (object != null && !String.valueOf(object).isEmpty())
							object = engineerTimeZoneConversion.toEngineerTimeZone(String.valueOf(object));
					}
				}
				else if (((colType == SQLiteDB.DataType.INTEGER) && (modelData.GetPropertyValue(col) != null) &&
						(modelData.GetPropertyValue(col) instanceof JSONObject)))
					object = ((JSONObject) modelData.GetPropertyValue(col)).getInt("Key");
				else
					object = modelData.GetPropertyValue(col);

				columnsInSQLType.put(col, new Pair<>(object, colType));
			}

			return columnsInSQLType;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Turns a name-to-type-name map into name-to-column-type through ConvertToSQLType. Returns
	 * null if a value is null or anything else throws.
	 */
	private HashMap ConvertSchemeHashMapToSQLType(HashMap schemeMap)
	{
		try
		{
			HashMap schemeSqlType = new HashMap();

			for (Object name : schemeMap.entrySet())
			{
				Map.Entry nameEntry = (Map.Entry) name;
				SQLiteDB.DataType colType = ConvertToSQLType(nameEntry.getValue().toString());
				schemeSqlType.put(nameEntry.getKey().toString(), colType);
			}

			return schemeSqlType;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/*
	Function to convert the JSONObject to Pair <type, scheme>, where type is the value of "PropertyType"
	 */
	private Pair<String, JSONObject> ConvertJsonObjectToPair(JSONObject scheme)
	{
		try
		{
			// remove is called with the type value, so it drops a member named like the type, not
			// PropertyType. The pair holds the type name and the same scheme object.
			String key = scheme.getString("PropertyType");
			scheme.remove(key);
			return new Pair<>(key, scheme);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/*
    Function To create array list of columns
     */
	private ArrayList<String> CreateColumnsList(HashMap params)
	{
		// Only the map's keys are used, and an empty map gives an empty list.
		ArrayList<String> columns = new ArrayList<>();
		for (Object name : params.entrySet())
		{
			Map.Entry nameEntry = (Map.Entry) name;
			columns.add((String) nameEntry.getKey());
		}

		return columns;
	}

	/*
    Function to create queryObject from dao object
     */
	private QueryObject CreateQueryObjectFromDOAObject(DAOObject data, SettingsForm settings)
	{
		// Returns null if building the filter throws; CheckIfObjectExistsAndUpdateOrInsert uses
		// the result directly.
		QueryObject queryObject = new QueryObject();
		try
		{
			queryObject.set_ObjectType(data.GetCollectionName());
			queryObject.set_filterList(CreateWhereListFromDAOObject(data, settings));
			queryObject.set_orderBy(null);
			return queryObject;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}



    private ArrayList<Object> CreateWhereListFromDAOObject(DAOObject object, SettingsForm schema){
        ArrayList<Object> whereValue = new ArrayList<Object>();
        try {
            // Key 42 with mobile key property P holding a'b gives (Key=42 or P='a''b'). With no
            // form, no property or an empty value, the filter is Key=42.
            String whereKey = "Key=" + object.getKey();
            // Also match by the form's mobile key property when it has a value
            if (schema != null && schema.getMobileKeyProperty() != null && !schema.getMobileKeyProperty().isEmpty() &&
                    object.GetPropertyValue(schema.getMobileKeyProperty()) != null && !String.valueOf((Object) object.GetPropertyValue(schema.getMobileKeyProperty())).isEmpty()) {
                String whereVal = schema.getMobileKeyProperty() + "='" + String.valueOf((Object) object.GetPropertyValue(schema.getMobileKeyProperty())).replace("'", "''") + "'";
                whereKey = "(" + whereKey + " or " + whereVal + ")";
            }
            whereValue.add(whereKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return whereValue;
    }

    public String GetRelatedObjectNameFromKeyOrMV(DAOSchema schema, String RelatedPropNameOrPropKey) {
         try {
             // Reads RelationTo from the property's scheme entry. A missing entry or member is
             // logged and gives null.
             JSONObject propSchema  = (JSONObject) (schema.GetSchemaMap().get(RelatedPropNameOrPropKey));
             return propSchema.getString("RelationTo");
         } catch (Exception e) {
             logManager.WriteLog("DAL", LogManager.LogLevel.error, "Can't get Relation object Name from scheme: " + (schema!= null ? schema.GetCollectionName() : "null") + " - " + RelatedPropNameOrPropKey);
         }
        return null;
    }

    public String GetRelatedStringIdentifierFromKeyOrMV(DAOSchema schema, String RelatedPropNameOrPropKey) {
        try {
            // The same lookup as above, for StringIdentifier.
            JSONObject propSchema  = (JSONObject) (schema.GetSchemaMap().get(RelatedPropNameOrPropKey));
            return propSchema.getString("StringIdentifier");
        } catch (Exception e) {
            logManager.WriteLog("DAL", LogManager.LogLevel.error, "Can't get Relation object String Identifier from scheme: " + (schema!= null ? schema.GetCollectionName() : "null") + " - " + RelatedPropNameOrPropKey);
        }
        return null;
    }

    public void setObjectViewed(final String collection, final int objectKey, boolean isViewed, final ICallback callback) {

        HashMap<String, Pair<?, DataType>> insertedValues = new HashMap<String, Pair<?, DataType>>(1);
        // The flag is passed as a Boolean object with TEXT type, while the other writers pass the
        // strings true and false.
        insertedValues.put("CM_isViewed", new Pair<Object, DataType>(isViewed, ConvertToSQLType("Boolean")));

        ArrayList<Object> where = new ArrayList<Object>(1);
        where.add("Key = " + objectKey);

       getUserDb().UpdateData(collection, insertedValues, where, new ICallback<Cursor>() {
           @Override
           public void onSuccess(Cursor cursor) {
               try {
                   QueryObject queryObject = new QueryObject();
                   queryObject.set_ObjectType(collection);
                   queryObject.set_ObjectKey(objectKey);

                   // After the update, the object is read back and handed to the callback.
                   GetBusinessObject(queryObject, callback);
               }catch (Exception e) {
                   e.printStackTrace();
                   callback.onError(e);
               }
           }

           @Override
           public void onError(Exception e) {
               callback.onError(e);
           }
       });
    }

    public void updateObjectRevisionInSO(String collection, final int key, int revisionInSO) {

        HashMap<String, Pair<?, DataType>> insertedValues = new HashMap<String, Pair<?, DataType>>(1);
        // Stored as NUMERIC; failures are only logged.
        insertedValues.put("CM_RevisionInSO", new Pair<Object, DataType>(revisionInSO, ConvertToSQLType("Long")));
        ArrayList<Object> where = new ArrayList<Object>(1);
        where.add("Key = " + key);

        getUserDb().UpdateData(collection, insertedValues, where, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor cursor) {
                return;
            }

            @Override
            public void onError(Exception e) {
                logManager.WriteLog("DAL", LogManager.LogLevel.error, "error while update object RevisionInSO: " + e.getMessage(), e.getStackTrace());
            }
        });
    }

    public void CreateRelatedTableForMV(String fatherObjectName, String mvSchemaObject, String mvMobileKey, final ICallback callback ) {
        HashMap<String, DataType> propertyList = new HashMap<String, DataType>();
        propertyList.put("ParentKey", DataType.INTEGER);
        propertyList.put("ChildKey", DataType.INTEGER);
        // Parent, Child and Prop give MVRelated_Parent_Child_Prop. Callers pass the related
        // collection second and the property name third.
        final String tableName = getRelatedTableName(fatherObjectName, mvSchemaObject, mvMobileKey);

        getUserDb().CreateTable(tableName, propertyList,new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(tableName);
            }

            @Override
            public void onError(Exception e) {
                logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on create related table: " + tableName);
                callback.onError(e);
            }
        });
    }

    private String getRelatedTableName(String fatherObjectName, String mvSchemaObject, String mvMobileKey) {
        return "MVRelated_" + fatherObjectName + "_" + mvSchemaObject + "_" + mvMobileKey;
    }

    private ArrayList<Pair<String,String>> getMVObjectWithProp(DAOSchema schema) {
        ArrayList<Pair<String, String>> mvList = new ArrayList<Pair<String, String>>();
        try {
            // The pairs are (RelationTo, property name) for each MultiValue entry. A parse error
            // or a null scheme is logged, and the pairs found so far are returned.
            Map schemaMap = schema.GetSchemaMap();
            Iterator it = schemaMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                JSONObject obj = (JSONObject) pair.getValue();

                if ("MultiValue".equals(obj.getString("PropertyType"))) {
                    Pair<String, String> p = new Pair<String, String>(obj.getString("RelationTo"), (String) pair.getKey());
                    mvList.add(p);
                }
            }
        } catch (Exception e){
            logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on parse json for get related props.");
        }
        return mvList;
    }

    // region Location methods

    public void setLocations(List<LocationUnit> locations, final ICallback<Boolean> callback) {
        final String locTableName = "Locations";
        ArrayList<HashMap<String, Pair<?, DataType>>> items = new ArrayList<>(locations.size());

        for (LocationUnit location : locations) {
            HashMap<String, Pair<?, DataType>> item = new HashMap<>(7);
            item.put("Latitude", new Pair<Object, DataType>(location.getLatitude(), DataType.REAL));
            item.put("Longitude", new Pair<Object, DataType>(location.getLongitude(), DataType.REAL));
            item.put("Altitude", new Pair<Object, DataType>(location.getAltitude(), DataType.REAL));
            item.put("Heading", new Pair<Object, DataType>(location.getHeading(), DataType.REAL));
            item.put("Speed", new Pair<Object, DataType>(location.getSpeed(), DataType.REAL));
            item.put("Accuracy", new Pair<Object, DataType>(location.getAccuracy(), DataType.REAL));
            // Timestamp is the fix time in epoch milliseconds, stored as REAL; deleteLocations and
            // getLocations read it back as a number.
            item.put("Timestamp", new Pair<Object, DataType>(location.getDateTaken().getTime(), DataType.REAL));
            items.add(item);
        }

        getUserDb().InsertDataAsBulk(locTableName, items, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) { callback.onSuccess(true);}

            @Override
            public void onError(Exception e) { callback.onError(e); }
        });
    }

    public void saveLocation(LocationUnit loc, final ICallback<Boolean> callback) {
        String locTableName = "Locations";
        // Saves one fix with the same columns as setLocations.
        HashMap<String, Pair<?, DataType>> locationInfo = new HashMap<>(7);
        locationInfo.put("Latitude", new Pair<Object, DataType>(loc.getLatitude(), DataType.REAL));
        locationInfo.put("Longitude", new Pair<Object, DataType>(loc.getLongitude(), DataType.REAL));
        locationInfo.put("Altitude", new Pair<Object, DataType>(loc.getAltitude(), DataType.REAL));
        locationInfo.put("Heading", new Pair<Object, DataType>(loc.getHeading(), DataType.REAL));
        locationInfo.put("Speed", new Pair<Object, DataType>(loc.getSpeed(), DataType.REAL));
        locationInfo.put("Accuracy", new Pair<Object, DataType>(loc.getAccuracy(), DataType.REAL));
        locationInfo.put("Timestamp", new Pair<Object, DataType>(loc.getDateTaken().getTime(), DataType.REAL));
        getUserDb().InsertData(locTableName, locationInfo, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) {
                callback.onSuccess(true);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void deleteLocations(final ICallback<Integer> callback) {
        String fromClause = "Locations";
        getUserDb().DeleteData(fromClause, null, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer i) {
                // A null count is reported as 0.
                callback.onSuccess(i != null ? i : 0);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Deletes the locations taken up to the given time (epoch milliseconds), so fixes saved since
     * then stay for the next batch.
     */
    public void deleteLocations(long upToTimestamp, final ICallback<Integer> callback) {
        // Timestamp <= ? binds the bound, so a bound of 5000 removes rows with Timestamp 5000 and
        // earlier.
        getUserDb().DeleteData("Locations", "Timestamp <= ?", new String[]{String.valueOf(upToTimestamp)}, callback);
    }

    public void getLocations(final ICallback<List<LocationUnit>> callback) {
        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>(1);
        // Rows come oldest first.
        orderBy.put("Timestamp", QueryObject.QueryOrderByType.ASC);
        getUserDb().SelectData("Locations", new ArrayList<String>(0), null, orderBy, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                List<LocationUnit> locations = new ArrayList<>(0);
                if (result != null && result.size() > 0) {
                    for (HashMap<String, String> res : result) {
                        LocationUnit loc = new LocationUnit();
                        for (Map.Entry<String, String> entry : res.entrySet()) {
                            float locationValue = 0;
                            double timestamp = 0;
                            // Every column is parsed both ways; text that fails leaves both values
                            // 0.
                            try { locationValue = Float.parseFloat(entry.getValue());
                                timestamp = Double.parseDouble(entry.getValue());
                            } catch (Exception e) { }
                            switch (entry.getKey()) {
                                case "Latitude": loc.setLatitude(locationValue); break;
                                case "Longitude": loc.setLongitude(locationValue); break;
                                case "Altitude": loc.setAltitude(locationValue); break;
                                case "Heading": loc.setHeading(locationValue); break;
                                case "Speed": loc.setSpeed(locationValue); break;
                                case "Accuracy": loc.setAccuracy(locationValue); break;
                                // The timestamp goes through double because a float cannot hold
                                // millisecond times: around 1.7e12 a float only resolves steps of
                                // 131072 ms.
                                case "Timestamp": loc.setDateTaken(new Date((long)timestamp)); break;
                            }
                        }
                        locations.add(loc);
                    }
                }
                callback.onSuccess(locations);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    // endregion

    // region Metrics methods

    public void insertMetric(Metric metric, final ICallback<Boolean> callback) {
        String metricsTableName = "Metrics";
        // Stores one metric with its feature and message; AdditionalParams is stored as its JSON
        // text. The ID column is not set here.
        HashMap<String, Pair<?, DataType>> metricData = new HashMap<>(3);
        metricData.put("Duration", new Pair<Object, DataType>(metric.getDuration(), DataType.INTEGER));
        metricData.put("Context", new Pair<Object, DataType>(metric.getContext(), DataType.TEXT));
        metricData.put("Operation", new Pair<Object, DataType>(metric.getOperation(), DataType.TEXT));
        metricData.put("AdditionalParams", new Pair<Object, DataType>(metric.getAdditionalParams().toString(), DataType.TEXT));
        metricData.put("StartAt", new Pair<Object, DataType>(metric.getStartAt(), DataType.INTEGER));
        metricData.put("Feature", new Pair<Object, DataType>(metric.getFeature(), DataType.TEXT));
        metricData.put("Message", new Pair<Object, DataType>(metric.getMsg(), DataType.TEXT));

        getUserDb().InsertData(metricsTableName, metricData, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) { callback.onSuccess(true); }

            @Override
            public void onError(Exception e) { callback.onError(e); }
        });
    }

    public void deleteMetrics(final Integer[] ids, final ICallback<Integer> callback) {
        String fromClause = "Metrics";
        ArrayList<Object> whereClause = new ArrayList<>();
        whereClause.add("ID");
        whereClause.add("IN");
        // Ids 3, 5 and 8 give ID IN (3,5,8).
        whereClause.add("(" + TextUtils.join(",", ids) + ")");
        getUserDb().DeleteData(fromClause, whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer i) {
                callback.onSuccess(i != null ? i : 0);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void getMetrics(final ICallback<List<Metric>> callback) {
    HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>();
        // Metrics come in ascending ID order.
        orderBy.put("ID", QueryObject.QueryOrderByType.ASC);
        getUserDb().SelectData("Metrics", new ArrayList<String>(0), null, orderBy, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                List<Metric> metrics = null;
                if (result != null) {
                    metrics = new ArrayList<>(result.size());
                    for (HashMap<String, String> res : result) {
                        Metric metric = new Metric();
                        for (Map.Entry<String, String> entry : res.entrySet()) {
                            switch (entry.getKey()) {
                                case "ID":
                                    // ID, Duration and StartAt must be numeric text, or parsing
                                    // throws out of the callback.
                                    metric.setId(Integer.parseInt(entry.getValue()));
                                    break;
                                case "Duration":
                                    metric.setDuration(Long.parseLong(entry.getValue()));
                                    break;
                                case "Context":
                                    metric.setContext(entry.getValue());
                                    break;
                                case "Operation":
                                    metric.setOperation(entry.getValue());
                                    break;
                                case "StartAt":
                                    metric.setStartAt(Long.parseLong(entry.getValue()));
                                    break;
                                case "AdditionalParams":
                                    String params = entry.getValue();
                                    // Empty parameter text is read as an empty JSON object;
                                    // invalid JSON is printed and skipped.
                                    if (params.isEmpty()) {
                                        params = "{}";
                                    }
                                    try {
                                        metric.addAdditionalParams(new JSONObject(params));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "Feature":
                                    metric.setFeature(String.valueOf(entry.getValue()));
                                    break;
                                case "Message":
                                    metric.setMsg(String.valueOf(entry.getValue()));
                                    break;
                            }
                        }
                        metrics.add(metric);
                    }
                } else {
                    metrics = new ArrayList<>(0);
                }
                callback.onSuccess(metrics);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void setMetrics(List<Metric> metrics, final ICallback<Boolean> callback) {
        String metricsTableName = "Metrics";
        // Unlike insertMetric, Feature and Message are not written for these rows.
        ArrayList<HashMap<String, Pair<?, DataType>>> items = new ArrayList<>(metrics.size());
        for (Metric metric : metrics) {
            HashMap<String, Pair<?, DataType>> metricData = new HashMap<>(3);
            metricData.put("Duration", new Pair<Object, DataType>(metric.getDuration(), DataType.INTEGER));
            metricData.put("Context", new Pair<Object, DataType>(metric.getContext(), DataType.TEXT));
            metricData.put("Operation", new Pair<Object, DataType>(metric.getOperation(), DataType.TEXT));
            metricData.put("AdditionalParams", new Pair<Object, DataType>(metric.getAdditionalParams().toString(), DataType.TEXT));
            metricData.put("StartAt", new Pair<Object, DataType>(metric.getStartAt(), DataType.INTEGER));
            items.add(metricData);
        }

        getUserDb().InsertDataAsBulk(metricsTableName, items, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) { callback.onSuccess(true); }

            @Override
            public void onError(Exception e) { callback.onError(e); }
        });
    }

    // endregion

    public void saveDraft(String identity, String screenName, int objectKey, JSONObject data) {
        // Inserts the draft, or updates it if getDraft finds one with the same identifier;
        // getDraft's answer comes from its select callback. Both writes ignore their results.
        HashMap<String, Pair<?, DataType>> draftData = new HashMap<>(3);
        draftData.put("Identifier", new Pair<Object, DataType>(identity, DataType.TEXT));
        draftData.put("ScreenName", new Pair<Object, DataType>(screenName, DataType.TEXT));
        draftData.put("ObjectKey", new Pair<Object, DataType>(objectKey, DataType.INTEGER));
        draftData.put("JsonData", new Pair<Object, DataType>(data.toString(), DataType.TEXT));

        Draft draft = getDraft(identity);
        if (draft == null) {
            getUserDb().InsertData("Draft", draftData, new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor result) { }

                @Override
                public void onError(Exception e) { }
            });
        } else {
            ArrayList<Object> whereClause = new ArrayList<>(2);
            // Quotes in the identifier are doubled, so a'b becomes 'a''b'.
            whereClause.add("Identifier = '" + String.valueOf(identity).replace("'", "''") + "'");
            getUserDb().UpdateData("Draft", draftData, whereClause,new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor result) { }

                @Override
                public void onError(Exception e) { }
            });
        }
    }

    public void saveDrafts(List<Draft> drafts) {
        // An empty list returns at once. Otherwise every draft is inserted, without checking for
        // existing identifiers.
        if (drafts.size() == 0) {
            return;
        }
        ArrayList<HashMap<String, Pair<?, DataType>>> items = new ArrayList<>();
        for (Draft d : drafts) {
            HashMap<String, Pair<?, DataType>> entry = new HashMap<>();
            entry.put("Identifier", new Pair<Object, DataType>(d.getIdentifier(), DataType.TEXT));
            entry.put("JsonData", new Pair<Object, DataType>(d.getData().toString(), DataType.TEXT));
            entry.put("ObjectKey", new Pair<Object, DataType>(d.getObjectKey(), DataType.INTEGER));
            entry.put("ScreenName", new Pair<Object, DataType>(d.getScreenName(), DataType.TEXT));
            items.add(entry);
        }

        getUserDb().InsertDataAsBulk("Draft", items, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor result) { }

            @Override
            public void onError(Exception e) { }
        });
    }

    public void deleteDraft(String identifier) {
        ArrayList<Object> objects = new ArrayList<>(2);
        objects.add("Identifier = '" + String.valueOf(identifier).replace("'", "''") + "'");
        getUserDb().DeleteData("Draft", objects, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) { }

            @Override
            public void onError(Exception e) { }
        });
    }

    public void clearDrafts() {
        // Removes every draft.
        getUserDb().DeleteData("Draft", null, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) { }

            @Override
            public void onError(Exception e) { }
        });
    }

    public Draft getDraft(String identifier) {
        // Holder filled by the select callback
        final Draft[] draft = new Draft[1];
        ArrayList<Object> objects = new ArrayList<>(2);
        objects.add("Identifier = '" + String.valueOf(identifier).replace("'", "''") + "'");
        getUserDb().SelectData("Draft", new ArrayList<String>(0), objects, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                if (result != null && result.size() > 0) {
                    HashMap<String, String> res = result.get(0);
                    String ident = res.get("Identifier");
                    String screen = res.get("ScreenName");
                    // ObjectKey must be numeric text, since it is parsed outside the try.
                    int key = Integer.parseInt(res.get("ObjectKey"));
                    String jsonData = res.get("JsonData");
                    try {
                        draft[0] = new Draft(ident, screen, key, new JSONObject(jsonData));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception e) { }
        });
        // Null unless a matching row was read before SelectData returned.
        return draft[0];
    }


    public List<DraftsManager.Draft> getDrafts(){
        // Filled in the select callback; rows with invalid JSON are skipped.
        final List<DraftsManager.Draft> results = new ArrayList<>();

        String tableName = "Draft";

        getUserDb().SelectData(tableName, new ArrayList<String>(0), null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                if (serverReply != null && serverReply.size() > 0) {
                    for (HashMap<String, String> row : serverReply) {
                        String identifier = row.get("Identifier");
                        String screenName = row.get("ScreenName");
                        int objectKey = Integer.parseInt(row.get("ObjectKey"));
                        String jsonData = row.get("JsonData");
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            DraftsManager.Draft draft = new DraftsManager.Draft(identifier,
                                    screenName, objectKey, jsonObject);
                            results.add(draft);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {

            }
        });

        return results;
    }


    public void addLocalMessage(LocalMessageState msg) {
        // the local message db can hold only one message!
        clearLocalMessages();

        // clearLocalMessages is started before the single row is inserted.
        HashMap<String, Pair<?, SQLiteDB.DataType>> record = new HashMap<>(3);
        String table = "LocalPushMessages";

        record.put("notification_id", new Pair<Object, SQLiteDB.DataType>(msg.getNotificationId(), SQLiteDB.DataType.INTEGER));
        record.put("class_name", new Pair<Object, SQLiteDB.DataType>(msg.getClassName(), SQLiteDB.DataType.TEXT));
        record.put("data", new Pair<Object, SQLiteDB.DataType>(msg.getData().toString(), SQLiteDB.DataType.TEXT));

        getUserDb().InsertData(table, record, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor serverReply) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "add local message to local db: " + msg);
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "add local message to local db failed, msg: " + msg + ", err: " + error);

            }
        });
    }

    public void addLocalMessages(final List<LocalMessageState> msgs) {
        if (msgs.size() == 0) {
            return; // nothing to do
        }

        // the local message db can hold only one message!
        clearLocalMessages();

        // After clearing, every message in the list is written in one bulk insert.
        ArrayList<HashMap<String, Pair<?, SQLiteDB.DataType>>> records = new ArrayList<>();
        String table = "LocalPushMessages";

        for (LocalMessageState msg : msgs) {

            HashMap<String, Pair<?, SQLiteDB.DataType>> record = new HashMap<>(3);
            record.put("notification_id", new Pair<Object, SQLiteDB.DataType>(msg.getNotificationId(), SQLiteDB.DataType.INTEGER));
            record.put("class_name", new Pair<Object, SQLiteDB.DataType>(msg.getClassName(), SQLiteDB.DataType.TEXT));
            record.put("data", new Pair<Object, SQLiteDB.DataType>(msg.getData().toString(), SQLiteDB.DataType.TEXT));

            records.add(record);
        }

        getUserDb().InsertDataAsBulk(table, records, new ICallback<Cursor>() {
            @Override
            public void onSuccess(Cursor serverReply) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "add local messages bulk to local db: " + Arrays.toString(msgs.toArray()));
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "add local messages bulk to local db failed, list: " + Arrays.toString(msgs.toArray()) + ", err: " + error);

            }
        });
    }

    public void removeLocalMessage(final int id) {
        String table = "LocalPushMessages";
        ArrayList<String> where = new ArrayList<>(2);
        where.add("id = " + id);

        // Deletes by the table's own id; removeLocalMessageByNotificationId deletes by
        // notification_id instead.
        getUserDb().DeleteData(table, where, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer serverReply) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "delete local message with id: " + id);
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "delete local message failed, id : " + id + ", err: " + error);

            }
        });
    }public void removeLocalMessageByNotificationId(final int id) {
        String table = "LocalPushMessages";
        ArrayList<String> where = new ArrayList<>(2);
        where.add("notification_id = " + id);

        getUserDb().DeleteData(table, where, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer serverReply) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "delete local message with id: " + id);
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "delete local message failed, id : " + id + ", err: " + error);
            }
        });
    }

    public void clearLocalMessages() {

        String table = "LocalPushMessages";

        // A null where clause removes every message row.
        getUserDb().DeleteData(table, null, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer serverReply) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "clear all local messages from local db");

            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "clear all local messages from local db failed: " + error);

            }
        });
    }

    public List<LocalMessageState> getLocalMessages() {

        final List<LocalMessageState> messageStateList = new ArrayList<>();
        String table = "LocalPushMessages";

        getUserDb().SelectData(table, new ArrayList<String>(0), null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                if (serverReply != null && serverReply.size() > 0) {
                    for (HashMap<String, String> row : serverReply) {
                        // id and notification_id must be numeric text; rows with invalid JSON data
                        // are skipped.
                        int id = Integer.valueOf(row.get("id"));
                        int notId = Integer.valueOf(row.get("notification_id"));
                        String className = row.get("class_name");
                        String data = row.get("data");

                        try {
                            messageStateList.add(new LocalMessageState(id, notId, className, new JSONObject(data)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.info,
                        "get local messaged succeeded, result: " + Arrays.toString(messageStateList.toArray()));
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "get local messaged failed: " + error);
            }
        });

        return messageStateList;
    }

    public ArrayList<Integer> getMissingKeysFromDB(String tableName, List<Integer> keys) {
        // Keys [1,2,3] with [2] stored give [1,3]. The stored keys come from getExistKeys'
        // callback-filled list.
        List<Integer> existKeys = getExistKeys(tableName, keys, false);
        ArrayList<Integer> missingKeys;

        missingKeys = new ArrayList<>(keys.size());
        missingKeys.addAll(keys);
        missingKeys.removeAll(existKeys);

        return missingKeys;
    }

    /**
     * this method runs a query and returns all the Keys that exist for this collection
     *
     * @param tableName
     * @param keys
     * @return
     */
    public List<Integer> getExistKeys(String tableName, List<Integer> keys, boolean onlyIndirect) {
        final String keyField = "Key";
        String where;
        //build query:
        ArrayList<String> columns = new ArrayList<>(1);
        columns.add(keyField);
        ArrayList<String> whereClause = new ArrayList<>(1);

        // onlyIndirect with keys [4,9] gives the parts CM_isIndirect = 'true', AND, Key IN (4,9).
        // Null or empty keys drop the key filter, so all stored keys, or all indirect ones, come
        // back.
        if (onlyIndirect) {
            whereClause.add("CM_isIndirect = 'true' ");
        }

        if (keys != null && !keys.isEmpty()) {
            if (!whereClause.isEmpty()) {
                whereClause.add(" AND ");
            }
            where = "Key IN (" + TextUtils.join(",", keys) + ")";
            whereClause.add(where);
        }

        final ArrayList<Integer> resultKeyList = new ArrayList<>();


        getUserDb().SelectData(tableName, columns, whereClause, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                if (serverReply != null) {
                    for (HashMap<String, String> entry : serverReply) {
                        // Rows without a Key, or with one that does not parse, are logged and
                        // skipped.
                        String sKey = entry.get(keyField);//Field names are case sensitive!
                        try {
                            if (sKey == null) {
                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                                        "Get missing keys: key field not found in entry map " + entry);
                                continue;
                            }
                            int nKey = Integer.parseInt(sKey);
                            resultKeyList.add(nKey);
                        } catch (Exception ex) {
                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                                    "Get missing keys: parse" + sKey + " to int failed");
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "Get missing keys: query failed: " + error);

            }
        });
        return resultKeyList;
    }


    /**
     * basically we need to return for ex.: customer.invoices for all invoices
     *
     * @param indProp - the indirect property that needs to be refreshed
     * @param appTKey - the parent key which we need to refresh indirect props for (if '-1' it will be for all parents)
     * @return
     */
    public List<Integer> getAllIndirectKeys(IndirectProperty indProp, int appTKey) {
        // MultiValue properties are read from a link table, and one-to-one ones from a key column
        // of the collection.
        if (indProp.isMultiValue()) {
            return getAllIndirectKeysMV(indProp.getCollectionName(), indProp.getParentCollection(), indProp.getPropName(), appTKey);
        } else {
            return getAllIndirectKeysO2O(indProp.getCollectionName(), indProp.getPropName(), appTKey);
        }
    }

    /**
     * default call (for all parents)
     *
     * @param indProp
     * @return
     */
    public List<Integer> getAllIndirectKeys(IndirectProperty indProp) {
        if (indProp.isMultiValue()) {
            // -1 means every parent.
            return getAllIndirectKeysMV(indProp.getCollectionName(), indProp.getParentCollection(), indProp.getPropName(), -1);
        } else {
            return getAllIndirectKeysO2O(indProp.getCollectionName(), indProp.getPropName(), -1);

        }
    }


    /**
     * this method receives the indirect MultiValue property to collect keys for and returns the list of keys pulled from the mapping table
     *
     * @param targetCollectionName
     * @param sourceCollectionName
     * @param propName
     * @return
     */
    private List<Integer> getAllIndirectKeysMV(String targetCollectionName, String sourceCollectionName, String propName, int appTKey) {
        // Reads ChildKey from the link table named from the target collection, source collection
        // and property. A parent key other than -1 limits the read to that parent.
        String tableName = getRelatedTableName(targetCollectionName, sourceCollectionName, propName);
        final String keyField = "ChildKey";
        ArrayList<String> columns = new ArrayList<>(1);
        columns.add(keyField);
        final ArrayList<Integer> resultKeyList = new ArrayList<>();
        ArrayList<String> whereClause = new ArrayList<>(1);

        if (appTKey != -1) {
            String parentKey = "ParentKey";
            whereClause.add(parentKey + " = " + appTKey);
        }

        //query db
        getUserDb().SelectData(tableName, columns, whereClause, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                for (HashMap<String, String> entry : serverReply) {
                    String sKey = entry.get(keyField);
                    if (sKey != null && !sKey.isEmpty()) {
                        try {
                            int nKey = Integer.parseInt(sKey);
                            resultKeyList.add(nKey);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "getAllIndirectKeysMV: Build query failed: " + error);

            }
        });

        // Filled in the callback and returned as it stands when SelectData returns.
        return resultKeyList;
    }

    /**
     * Collects the positive values of keyField across the collection, or from one row when appTKey
     * is not -1; keyField P with appTKey 7 gives P > 0 AND Key = 7.
     */
    private List<Integer> getAllIndirectKeysO2O(String collectionName, String keyField, int appTKey) {
        String where;
        ArrayList<String> whereClause = new ArrayList<>(1);

        // collect the positive values of the key field of the collection
        where = keyField + " > 0 ";
        whereClause.add(where);
        if (appTKey != -1) {
            whereClause.add(" AND Key = " + appTKey);
        }
        where = null;

        ArrayList<String> columns = new ArrayList<>(1);
        columns.add(keyField);
        final ArrayList<Integer> resultKeyList = new ArrayList<>();

        getUserDb().SelectData(collectionName, columns, whereClause, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                for (HashMap<String, String> entry : serverReply) {
                    String sKey = entry.get(keyField);
                    if (sKey != null && !sKey.isEmpty()) {
                        try {
                            int nKey = Integer.parseInt(sKey);
                            resultKeyList.add(nKey);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "getAllIndirectKeysO2O: Build query failed: " + error);
            }
        });


        // Filled in the callback and returned as it stands when SelectData returns.
        return resultKeyList;
    }

    public SparseArray<TypeSummary> getActivitiesSummary(final DataFilter select) {

        // Sums activity counts and durations per Type_SO over the Activity_SO rows that are not
        // marked deleted and match the filter, keyed by type in a SparseArray.
        final String TABLE = "Activity_SO";
        final String SecondsSum = "sum_seconds";
        final String Count = "activities_count";
        final String TypeId = "Type_SO";

        final SparseArray<TypeSummary> typesMap = new SparseArray<>(0);

        ArrayList<String> conditions = new ArrayList<>(1);
        // is not 'true' keeps rows whose flag is false or null; a plain <> 'true' would drop the
        // null ones.
        conditions.add("CM_isDeleted is not 'true'"); // skip deleted activities
        conditions.add(" AND " + select.toSql()); // apply requested select filter
        // strftime('%s') gives epoch seconds, so the difference is the duration in seconds; 08:00
        // to 09:30 on one day adds 5400. A row whose finish is not after its start adds 0.
        String durationExp =
                "CASE WHEN " + "FinishTime_SO" + " > " + "StartTime_SO" +
                        " THEN " + "cast(strftime('%s', " + "FinishTime_SO" + ")" + " as int)" +
                        " - " +    "cast(strftime('%s', " + "StartTime_SO" + ")" + " as int)" +
                        " ELSE 0 END";
        ArrayList<String> selectedFields = new ArrayList<>(1);
        selectedFields.add(TypeId);
        selectedFields.add("count(Key) as " + Count); // built-in aggregate is used
        selectedFields.add("sum(" + durationExp + ") As " + SecondsSum); // built-in aggregate is applied to get sum of durations
        ArrayList<String> groupFields = new ArrayList<>(1);
        groupFields.add(TypeId);


        getUserDb().SelectData(TABLE, selectedFields, conditions, null, groupFields, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                for (HashMap<String, String> row : serverReply) {

                    String type = row.get(TypeId);
                    String cnt = row.get(Count);
                    String seconds = row.get(SecondsSum);

                    // Rows missing the type, count or sum are skipped, and a negative sum is
                    // stored as 0.
                    if(seconds==null || seconds.isEmpty() || type == null || type.isEmpty() || cnt == null || cnt.isEmpty() ){
                        continue;
                    }
                    try {
                        long secs = Long.parseLong(seconds);
                        if (secs < 0) {
                            secs = 0;
                        }

                        typesMap.put(Integer.parseInt(type), new TypeSummary(Integer.parseInt(cnt), secs, Integer.parseInt(type)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getActivitiesSummary: failed: " + error);

            }
        });

        return typesMap;
    }

    /**
     * this method returns a sparse array of activities which collisions was found
     * we get a list of keys where the Key is the located Activity
     * the value of the list of keys is all activities that collides with him
     *
     * @param keys - is the list of keys for which we want collisions to be found
     * @return sparse array of mapped between Activity key to the list of all collisions for him
     */
    public SparseArray<ArrayList<Integer>> findActivitiesCollisions(final List<Integer> keys) {
        final SparseArray<ArrayList<Integer>> results = new SparseArray<>();
        final String TABLE = "Activity_SO";


        ArrayList<String> columns = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The table is joined to itself under the alias Collision, so each result row pairs an
        // origin activity with one it overlaps.
        sb.append(TABLE);
        sb.append(".");
        sb.append("Key");
        sb.append(" AS ");
        sb.append("origin_id");
        columns.add(sb.toString());

        sb.setLength(0);
        sb.append("Collision");
        sb.append(".");
        sb.append("Key");
        sb.append(" AS ");
        sb.append("coll_id");
        columns.add(sb.toString());

        sb.setLength(0);
        sb.append("Collision");
        sb.append(".");
        sb.append("StartTime_SO");
        sb.append(" AS ");
        sb.append("coll_start");
        columns.add(sb.toString());

        sb.setLength(0);
        sb.append("Collision");
        sb.append(".");
        sb.append("FinishTime_SO");
        sb.append(" AS ");
        sb.append("coll_end");
        columns.add(sb.toString());
        sb.setLength(0);

        ArrayList<String> join = new ArrayList<>();

        // The LEFT JOIN keeps an origin with no overlap as one row whose coll_id is null.
        sb.append(" LEFT JOIN ");
        sb.append(TABLE);
        sb.append(" ");
        sb.append("Collision");
        sb.append(" ON ");

        // this is the general condition which controls which IDs to collide; an activity still
        // running has no finish yet (empty), so it is compared by its start only, as the origin
        sb.append("coll_id");
        // coll_id <> origin_id stops an activity from matching itself.
        sb.append(" <> ");
        sb.append("origin_id");
        sb.append(" AND coll_end <> ''");
        sb.append(" AND ");

        // this is the logical expression which defines time range overlapping in all possible ways
        sb.append("( ");
        sb.append(" (");         // the origin activity starts inside the collision range
        sb.append(TABLE);
        sb.append('.');
        sb.append("StartTime_SO");
        sb.append(" > ");
        sb.append("coll_start");
        sb.append(" AND ");
        sb.append(TABLE);
        sb.append('.');
        sb.append("StartTime_SO");
        sb.append(" < ");
        sb.append("coll_end");
        sb.append(") ");

        sb.append(" OR ");      // the origin activity finishes inside the collision range
        sb.append(" (");
        sb.append(TABLE);
        sb.append('.');
        sb.append("FinishTime_SO");
        sb.append(" > ");
        sb.append("coll_start");
        sb.append(" AND ");
        sb.append(TABLE);
        sb.append('.');
        sb.append("FinishTime_SO");
        sb.append(" < ");
        sb.append("coll_end");
        sb.append(") ");

        sb.append(" OR ");            // the origin activity covers the whole collision range
        sb.append(" (");
        sb.append(TABLE);
        sb.append('.');
        sb.append("StartTime_SO");
        sb.append(" <= ");
        sb.append("coll_start");
        sb.append(" AND ");
        sb.append(TABLE);
        sb.append('.');
        sb.append("FinishTime_SO");
        sb.append(" >= ");
        sb.append("coll_end");
        sb.append(") ");

        // Origin 10:00-11:00 overlaps 10:30-12:00 through its finish and 10:15-10:45 by covering
        // it. It does not overlap 11:00-12:00, because the bounds are strict; an identical range
        // counts through the covering case.
        sb.append(" ) ");

        join.add(sb.toString());

        // Keys 4 and 9 give origin_id IN (4,9).
        String csIds = TextUtils.join(",", keys);

        ArrayList<String> where = new ArrayList<>();
        where.add(" origin_id IN (" + csIds + ") ");

        getUserDb().SelectData(TABLE, columns, where, join, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                // fill array of collision based on the response from DB
                if (serverReply != null) {
                    try {
                        for (HashMap<String, String> row : serverReply) {
                            int originId = Integer.parseInt(String.valueOf(row.get("origin_id")));
                            // The LEFT JOIN gives an origin with no overlap one row with a null
                            // coll_id: it has no collision to add.
                            if (row.get("coll_id") == null) {
                                continue;
                            }
                            int colId = Integer.parseInt(String.valueOf(row.get("coll_id")));

                            // request from sparse array collision array this activity collided with
                            ArrayList<Integer> collisions = results.get(originId);

                            // A new list is made the first time an origin is seen, and put stores
                            // it back each time.
                            if (collisions == null) {
                                collisions = new ArrayList<>();
                            }

                            // add our collided activity to the list
                            collisions.add(colId);

                            // update our collision keys in sparse array
                            results.put(originId, collisions);
                        }

                    } catch (Exception ex) {
                        // One unparsable row ends the loop, and the collisions gathered so far are
                        // kept.
                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "findActivitiesCollisions: parse failed:" + ex);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "findActivitiesCollisions: failed:" + error);
            }
        });


        // Filled in the callback and returned as it stands.
        return results;
    }


    public void getObjectByName(String resource, String name, HashMap<String, QueryObject.PropertyType> properties, ICallback<DAOObject>callback) {

        try {
            QueryObject queryObject = new QueryObject();
            queryObject.set_ObjectType(resource);
            if (properties != null && properties.size() > 0) {
                queryObject.set_properties(properties);
            }
            ArrayList<String> whereClause = new ArrayList<>(1);
            // quotes in the name are doubled so that it stays one SQL literal
            whereClause.add("Name = '" + (name == null ? null : name.replace("'", "''")) + "'");
            // A null name gives the filter Name = 'null'.
            queryObject.set_filterList(whereClause);
            // Only the first matching row is returned.
            GetBusinessObject(queryObject, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                    "getObjectByName failed: " + e
            );
            callback.onError(e);
        }
    }

    /**
     * release DB resources
     */
    public void close() {
        // getUserDb never returns null, so this always closes something: the user store, or the
        // fallback manager after an error is logged.
        if (getUserDb() != null) {
            getUserDb().CloseDB(null);
        }

        if (DB_M_LOG != null) {
            DB_M_LOG.CloseDB(null);
        }
        if (DB_M_CUSTOM != null) {
            DB_M_CUSTOM.CloseDB(null);
        }
    }

    public void GetUserSettings() {
        //TODO: Implement
    }

    public void SetUserSettings() {
        //TODO: Implement
    }

    public void DeleteUserSettings() {
        //TODO: Implement
    }

}
