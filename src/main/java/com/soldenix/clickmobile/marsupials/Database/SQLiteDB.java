/*
 * Gives the app a SQLCipher-encrypted database behind IDBManager. Each public data method builds
 * SQL text from caller-supplied lists and maps, runs it on a connection that is opened on first
 * use, and reports the outcome through an ICallback's onSuccess or onError rather than throwing.
 * The connection is opened through a helper that is bound to the current database name. Switching
 * names closes both the connection and the helper so that the next call reopens them for the new
 * name. setWorkingCopy and commitWorkingCopy use this switch to work on a copied file and then
 * move it back over the original. checkForDbUpgrade and onUpgrade bring a stored schema version up
 * to DATABASE_VERSION in a single transaction.
 */
package com.soldenix.clickmobile.marsupials.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Security.IDBEncryption;
import com.soldenix.clickmobile.marsupials.Security.SQLCipherEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class SQLiteDB implements IDBManager
{

    private static final String TAG = "SQLiteDB";

    /**
     * Appended to the original name to name the working-copy file in the app's database directory;
     * for example "Orders" becomes "Orders_DuplicatedDB_temp".
     */
    public static final String DUPLICATE_DB_NAME_EXTENSION = "_DuplicatedDB_temp";
    private final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    /**
     * Used to resolve database file paths and to build the encryption helper.
     */
    private Context context;

    /**
     * Target schema version: checkForDbUpgrade compares it with the version stored in the file,
     * and it is also handed to SQLCipherEncryption. Raising it needs a matching "oldVersion < N"
     * block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Bound to the database_name in force when it was created; clearDbHelper sets it to null so
     * that getDbHelper builds a fresh helper for whatever name is current.
     */
    private IDBEncryption<SQLiteDatabase> dbHelper;
    /**
     * Null, or closed, between CloseDB and the next data call; only getSqLiteDatabase reopens it.
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * The file currently in use, which is the working copy while setWorkingCopy is active;
     * orig_database_name keeps the name given to the constructor.
     */
    private String database_name;
    private String orig_database_name;
    /**
     * Number of rows per INSERT statement in InsertDataAsBulk.
     */
    private static final int BULK_SIZE = 150;

    /**
     * Runs the schema scripts in order; a failing script ends the run with the error.
     */
    @Override
    public void UpgradeDB(ArrayList<String> statements, ICallback<Cursor> callback)
    {
        // No transaction is opened here, so statements that ran before a failing one are not
        // undone by this method.
        try
        {
            for (String statement : statements)
            {
                execSQL(statement);
            }
            // Schema scripts produce no cursor, so success carries null.
            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * Records the name as both original and current, then setDbName builds the helper; the
     * connection itself is only opened by getSqLiteDatabase on the first data call.
     */
    public SQLiteDB(Context context, String dbName) throws Exception
    {
        try
        {
            this.context = context;
            orig_database_name = dbName;
            database_name = dbName;
            setDbName(dbName);
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Join fragments are placed between the FROM table and the WHERE clause. The cursor is closed
     * on both the success and the error path before the callback runs, and the result is a list
     * already copied out of it.
     */
    @Override
    public void SelectData(String tableName, ArrayList<String> queryParams, ArrayList<?> queryLogic, ArrayList<String> joinTable, HashMap<String, QueryObject.QueryOrderByType> orderBy, ICallback<ArrayList<HashMap<String, String>>> callback)
    {
        Cursor cursor = null;
        try
        {
            String selectQuery = createSelectQuery(tableName, queryParams, joinTable, queryLogic, orderBy, null);
            cursor = getSqLiteDatabase().rawQuery(selectQuery, null);
            ArrayList<HashMap<String, String>> result = parseCursorToMapList(cursor);
            cursor.close();
            callback.onSuccess(result);
        }
        catch (Exception e)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            callback.onError(e);
        }
    }

    /**
     * Same flow as the join variant, without a join or GROUP BY.
     */
    @Override
    public void SelectData(String tableName, ArrayList<String> queryParams, ArrayList<?> queryLogic, HashMap<String, QueryObject.QueryOrderByType> orderBy, ICallback<ArrayList<HashMap<String, String>>> callback)
    {
        Cursor cursor = null;
        try
        {
            String selectQuery = createSelectQuery(tableName, queryParams, null, queryLogic, orderBy, null);
            cursor = getSqLiteDatabase().rawQuery(selectQuery, null);
            ArrayList<HashMap<String, String>> result = parseCursorToMapList(cursor);
            cursor.close();
            callback.onSuccess(result);
        }
        catch (Exception e)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            callback.onError(e);
        }
    }

    /**
     * Passes groupBy through, so GROUP BY is emitted before ORDER BY.
     */
    @Override
    public void SelectData(String tableName, ArrayList<String> queryParams, ArrayList<?> queryLogic, HashMap<String, QueryObject.QueryOrderByType> orderBy, ArrayList<String> groupBy, ICallback<ArrayList<HashMap<String, String>>> callback)
    {
        Cursor cursor = null;
        try
        {
            String selectQuery = createSelectQuery(tableName, queryParams, null, queryLogic, orderBy, groupBy);

            cursor = getSqLiteDatabase().rawQuery(selectQuery, null);
            ArrayList<HashMap<String, String>> result = parseCursorToMapList(cursor);
            cursor.close();
            callback.onSuccess(result);
        }
        catch (Exception e)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            callback.onError(e);
        }
    }

    /**
     * LIMIT and OFFSET are appended after ORDER BY; for example, skip 20 and limit 10 give "LIMIT
     * 10 OFFSET 20", which returns rows 21 to 30 of the sorted set. The finally block closes the
     * cursor after the callback has returned.
     */
    @Override
    public void SelectData(String tableName, ArrayList<String> queryParams, ArrayList<?> queryLogic, HashMap<String, QueryObject.QueryOrderByType> orderBy, int skip, int limit, ICallback<ArrayList<HashMap<String, String>>> callback)
    {
        Cursor cursor = null;
        try
        {

            String selectQuery = createSelectQuery(tableName, queryParams, null, queryLogic, orderBy, null);
            selectQuery = selectQuery + " LIMIT " + limit + " OFFSET " + skip;
            cursor = getSqLiteDatabase().rawQuery(selectQuery, null);
            ArrayList<HashMap<String, String>> result = parseCursorToMapList(cursor);
            callback.onSuccess(result);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads the
     * total; any failure goes to onError and the cursor is still closed in finally.
     */
    @Override
    public void SelectRowCount(String tableName, ArrayList<?> queryLogic, ICallback<Integer> callback)
    {
        Cursor cursor = null;

        try
        {
            String selectQuery = createCountQuery(tableName, queryLogic);
            cursor = getSqLiteDatabase().rawQuery(selectQuery, null);
            cursor.moveToFirst();
            callback.onSuccess(cursor.getInt(0));
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * queryLogic elements are joined with single spaces, so callers supply operators as separate
     * elements; for example, ["Status='Open'", "AND", "Age>3"] gives "WHERE Status='Open' AND
     * Age>3". An empty or null list counts the whole table.
     */
    private String createCountQuery(String tableName, ArrayList<?> queryLogic)
    {
        String selectQuery = "";
        String whereQuery = "";

        if ((queryLogic != null) && (!queryLogic.isEmpty()))
        {
            whereQuery = " WHERE " + TextUtils.join(" ", queryLogic);
        }
        selectQuery = "Select " + " count(*) " + " from '" + tableName + "' " + whereQuery + " ";
        return selectQuery;
    }

    /**
     * Builds the clauses in the order SQLite requires: columns, FROM, join, WHERE, GROUP BY, then
     * ORDER BY. Empty parts leave only extra spaces, which SQLite ignores.
     */
    private String createSelectQuery(String tableName, ArrayList<String> queryParams, ArrayList<String> joinTable, ArrayList<?> queryLogic, HashMap<String, QueryObject.QueryOrderByType> orderBy, ArrayList<String> groupBy)
    {
        String selectQuery;
        ArrayList<String> orderByInput = new ArrayList<String>();
        //Building ORDER BY section
        String orderByQuery = "";
        String groupByQuery = "";
        String joinQuery = "";
        if ((orderBy != null) && (!orderBy.isEmpty()))
        {
            for (Map.Entry<String, QueryObject.QueryOrderByType> entry : orderBy.entrySet())
            {
                // Each entry becomes, for example, "Name COLLATE NOCASE ASC", so text sorts
                // ignoring ASCII case. With several keys, their priority follows HashMap iteration
                // order, not the order in which they were put.
                orderByInput.add(entry.getKey() + " COLLATE NOCASE " + entry.getValue());
            }
            orderByQuery = " ORDER BY " + TextUtils.join(", ", orderByInput);
        }

        String whereQuery = "";

        if ((queryLogic != null) && (!queryLogic.isEmpty()))
        {
            whereQuery = " WHERE " + TextUtils.join(" ", queryLogic);
        }

        // Adds "*" to the caller's own list, so that list still holds "*" afterwards. A null
        // queryParams throws here and reaches the caller's onError.
        if (queryParams.isEmpty())
        {
            queryParams.add("*");
        }

        if ((joinTable != null) && (!joinTable.isEmpty()))
        {
            joinQuery = TextUtils.join(" ", joinTable);
        }
        if ((groupBy != null) && (!groupBy.isEmpty()))
        {
            groupByQuery = "Group By " + TextUtils.join(",", groupBy);
        }

        // Example: table Jobs, params [Id, Name], logic ["Id>5"] and orderBy {Name: ASC} give
        // "Select Id , Name from 'Jobs' WHERE Id>5 ORDER BY Name COLLATE NOCASE ASC", plus padding
        // spaces.
        selectQuery = "Select " + TextUtils.join(" , ", queryParams) + " from '" + tableName + "' " + joinQuery + " " + whereQuery + " " + groupByQuery + " " + orderByQuery;
        return selectQuery;
    }


    /**
     * Produces one map per row, with every value read as a string through getString and keyed by
     * column name, so two result columns with the same name collapse into one entry.
     */
    private ArrayList<HashMap<String, String>> parseCursorToMapList(Cursor cursor)
    {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        // The guard is needed because the do-while below reads the first row without checking; an
        // empty cursor returns an empty list.
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            do
            {
                HashMap<String, String> propsMap = new HashMap<String, String>();
                String[] colNames = cursor.getColumnNames();

                for (String colName : colNames)
                {
                    try
                    {
                        propsMap.put(colName, cursor.getString(cursor.getColumnIndex(colName)));
                    }
                    catch (Exception ex)
                    {
                        // A column that cannot be read is logged and left out of the map, but the
                        // row is still added.
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error building object from Cursor", ex.getStackTrace(), ex);
                    }
                }
                result.add(propsMap);
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * TEXT values are quoted with sqlEscapeString, and a null TEXT value becomes the NULL keyword;
     * other types are concatenated as they are. For example, {Name: ("O'Hara", TEXT), Age: (3,
     * INTEGER)} gives "Name='O''Hara' , Age=3".
     */
    @Override
    public void UpdateData(String tableName, HashMap<String, Pair<?, DataType>> updateParams, ArrayList<?> updateLogic, ICallback<Cursor> callback)
    {
        try
        {

            ArrayList<String> paramsUpdate = new ArrayList<>();
            if (updateParams != null)
            {
                for (Map.Entry<String, Pair<?, DataType>> entry : updateParams.entrySet())
                {
                    Pair<?, DataType> pair = entry.getValue();
                    if (pair.second.equals(DataType.TEXT))
                    {
                        paramsUpdate.add(entry.getKey() + "=" + (pair.first == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(pair.first))));
                    }
                    else
                    {
                        paramsUpdate.add(entry.getKey() + "=" + pair.first);
                    }
                }
            }


            // WHERE is added only when updateLogic is non-null, so null updates every row; an
            // empty but non-null list emits a bare WHERE and the statement fails.
            String updateQuery = "UPDATE '" + tableName + "' " + "SET " + TextUtils.join(" , ", paramsUpdate) + " " + (updateLogic != null ? " WHERE " + TextUtils.join(" ", updateLogic) : "") + "; ";
            execSQL(updateQuery);
            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * Column names and values are filled in the same loop, so their positions match. TEXT values
     * are cast to String, so a non-String value marked TEXT ends in onError.
     */
    @Override
    public void InsertData(String tableName, HashMap<String, Pair<?, DataType>> insertValues, ICallback<Cursor> callback)
    {
        try
        {
            ArrayList<String> paramsInsert = new ArrayList<>();
            ArrayList<Object> paramsInsertVal = new ArrayList<>();
            if (insertValues != null)
            {
                for (Map.Entry<String, Pair<?, DataType>> entry : insertValues.entrySet())
                {
                    Pair<?, DataType> pair = entry.getValue();
                    paramsInsert.add(entry.getKey());
                    if (pair.second.equals(DataType.TEXT))
                    {
                        paramsInsertVal.add(pair.first == null ? "NULL" : DatabaseUtils.sqlEscapeString((String) pair.first));
                    }
                    else
                    {
                        paramsInsertVal.add(pair.first);
                    }
                }
            }
            String insertQuery = "INSERT INTO '" + tableName + "' " + "(" + TextUtils.join(" , ", paramsInsert) + ") " + "VALUES" + "(" + TextUtils.join(" , ", paramsInsertVal) + "); ";
            execSQL(insertQuery);
            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }


    @Override
    public void DeleteData(String tableName, ArrayList<?> deleteLogic, ICallback<Integer> callback)
    {
        try
        {
            // A null deleteLogic passes an empty where clause, which deletes every row; the
            // callback receives the number of rows removed.
            int amountDeleted = getSqLiteDatabase().delete(tableName, deleteLogic != null ? TextUtils.join(" ", deleteLogic) : "", null);
            callback.onSuccess(amountDeleted);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    @Override
    public void DeleteData(String tableName, String whereClause, String[] whereArgs, ICallback<Integer> callback)
    {
        try
        {
            // whereArgs are bound to the "?" placeholders in whereClause instead of being spliced
            // into the SQL text.
            callback.onSuccess(getSqLiteDatabase().delete(tableName, whereClause, whereArgs));
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * Caller columns, written as "name TYPENAME" using the DataType name, sit between a fixed
     * CM_PK_Key autoincrement key and the CM_ bookkeeping columns. Because of IF NOT EXISTS, an
     * existing table is left as it is even when the scheme differs.
     */
    @Override
    public void CreateTable(String tableName, HashMap<String, DataType> tableScheme, ICallback<Cursor> callback)
    {
        try
        {
            ArrayList<String> queryParamsInsert = new ArrayList<>();

            if (tableScheme != null)
            {
                for (Map.Entry<String, DataType> entry : tableScheme.entrySet())
                {
                    queryParamsInsert.add(entry.getKey() + " " + entry.getValue());
                }
            }
            String sql = "CREATE TABLE IF NOT EXISTS '" + tableName + "' (CM_PK_Key INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(" , ", queryParamsInsert) + ", CM_Last_Updated DATE, CM_Update_Duration INTEGER, CM_Network_Type TEXT, CM_Network_Strength INTEGER,CM_RevisionInSO INTEGER DEFAULT 0, CM_isViewed TEXT NOT NULL DEFAULT 'true');";
            // The table must exist before the indexes on it can be created.
            execSQL(sql);

            // creating generic index on each new table
            this.createIndexesForGenericTables(tableName, tableScheme);

            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * Indexes only the Name and Key columns, as "Name_<table>" and "Key_<table>". A failure here
     * is only printed, so CreateTable still reports success.
     */
    private void createIndexesForGenericTables(String tableName, HashMap<String, SQLiteDB.DataType> tableScheme)
    {
        if ((tableScheme != null && tableScheme.containsKey("Name")))
        {
            String sql = "CREATE INDEX IF NOT EXISTS " + "Name_" + tableName + " ON " + tableName + " (Name)";
            try
            {
                this.execSQL(sql);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if ((tableScheme != null && tableScheme.containsKey("Key")))
        {
            String sql = "CREATE INDEX IF NOT EXISTS " + "Key_" + tableName + " ON " + tableName + " (Key)";
            try
            {
                this.execSQL(sql);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops both indexes whether or not the table has those columns; IF EXISTS turns an absent
     * index into a no-op.
     */
    private void deleteIndexesForGenericTables(String tableName)
    {
        String sql = "DROP INDEX IF EXISTS " + "Name_" + tableName;
        try
        {
            this.execSQL(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sql = "DROP INDEX IF EXISTS " + "Key_" + tableName;
        try
        {
            this.execSQL(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * SQLite's ADD COLUMN takes one column per statement, so changeScheme should hold exactly one
     * entry; several entries joined together make invalid SQL that ends in onError.
     */
    @Override
    public void ChangeTable(String tableName, HashMap<String, DataType> changeScheme, ICallback<Cursor> callback)
    {
        try
        {
            ArrayList<String> queryParamsInsert = new ArrayList<>();
            if (changeScheme != null)
            {
                for (Map.Entry<String, DataType> entry : changeScheme.entrySet())
                {
                    queryParamsInsert.add(entry.getKey() + " " + entry.getValue());
                }
            }
            String sql = "ALTER TABLE '" + tableName + "' ADD COLUMN " + TextUtils.join(" , ", queryParamsInsert) + ";";
            execSQL(sql);
            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    @Override
    public void DropTable(String tableName, ICallback<Cursor> callback)
    {
        try
        {
            // IF EXISTS lets a missing table succeed. SQLite drops the table's indexes along with
            // it.
            String sql = "DROP TABLE IF EXISTS '" + tableName + "';";
            execSQL(sql);
            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * Has no body, so a newly created file gets no tables from here.
     */
    public void onCreate(SQLiteDatabase db)
    {
    }

    /**
     * Opens the connection if needed and reads the stored version. Only a lower stored version
     * triggers onUpgrade; for example, a stored 8 runs the steps for versions below 9 and below
     * 10. An equal or higher version does nothing, and errors are only printed.
     */
    public void checkForDbUpgrade()
    {
        try
        {
            int oldVersion = this.getSqLiteDatabase().getVersion();
            if (DATABASE_VERSION > oldVersion)
            {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Upgrade db needed, invoke onUpgrade method");
                // Passes the connection that getSqLiteDatabase has just opened.
                onUpgrade(this.sqLiteDatabase, oldVersion, DATABASE_VERSION);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The steps are cumulative and ordered, and each runs when oldVersion is below its threshold.
     * They use the sqLiteDatabase field, not the db parameter. Everything runs in one transaction,
     * so a failing step rolls back all earlier steps and the version write, and is only logged;
     * the next check then retries from the same version.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        boolean transactionStarted = false;
        try
        {
            sqLiteDatabase.beginTransaction();
            transactionStarted = true;
            // Uses IF NOT EXISTS, so it tolerates a table that is already present.
            if (oldVersion < 4)
            {
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.info, "Upgrading DB from production, adding LocalPushMessages");
                sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS `LocalPushMessages` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `notification_id` INTEGER NOT NULL, `class_name` TEXT NOT NULL, `data` TEXT NOT NULL )");
            }
            // Has no IF NOT EXISTS, so an existing Geofence table makes this step throw and roll
            // back the whole upgrade. For oldVersion 5, this step runs and the one below then
            // replaces the table at once.
            if (oldVersion < 6)
            {
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.info, "Upgrading DB add Geofence table");
                sqLiteDatabase.execSQL("CREATE TABLE `Geofence` (" +
                        "`_id`" +
                        "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "`CurrentDaoCollection`" +
                        "TEXT NOT NULL," +
                        "`CurrentDaoKey`" +
                        "INTEGER NOT NULL," +
                        "`NextDaoCollection`" +
                        "TEXT NOT NULL," +
                        "`NextDaoKey`" +
                        "INTEGER NOT NULL," +
                        "`Direction`" +
                        "TEXT NOT NULL," +
                        "`CreateAt` INTEGER NOT NULL);");
            }
            // Drops and recreates Geofence with location and transition columns, so any stored
            // geofence rows are discarded.
            if (oldVersion < 8)
            {
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.info, "Upgrading DB change Geofence table schema");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Geofence");
                sqLiteDatabase.execSQL("CREATE TABLE `Geofence` (" +
                        "'_id'" +
                        " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "'CurrentDaoCollection'" +
                        " TEXT NOT NULL," +
                        "'CurrentDaoKey'" +
                        "INTEGER NOT NULL," +
                        "'NextDaoCollection'" +
                        " TEXT NOT NULL," +
                        "'NextDaoKey'" +
                        " INTEGER NOT NULL," +
                        "'CreateAt' INTEGER NOT NULL," +
                        "'Latitude'" +
                        " REAL NOT NULL," +
                        "'Longitude'" +
                        " REAL NOT NULL," +
                        "'Enter'" +
                        " INTEGER NOT NULL," +
                        "'Exit'" +
                        " INTEGER NOT NULL," +
                        "'Dwell'" +
                        " INTEGER NOT NULL);");
            }
            // Adds columns to Collections and DirtyProperties, then adds CM_isIndirect to every
            // table named in Collections.Collection_Name. If any listed table is missing, the
            // whole upgrade rolls back.
            if (oldVersion < 9)
            {
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.info, "Upgrading DB change Metrics table schema");
                sqLiteDatabase.execSQL("ALTER TABLE Collections ADD COLUMN CM_Last_Updated_ILC NUMERIC NOT NULL DEFAULT 0");
                sqLiteDatabase.execSQL("ALTER TABLE DirtyProperties ADD COLUMN CM_isIndirect TEXT NOT NULL DEFAULT 'false'");

                Cursor cursor = sqLiteDatabase.rawQuery("Select Collection_Name from Collections", null);
                if (cursor != null)
                {
                    // A fresh cursor sits before the first row, so moveToNext alone visits every
                    // row.
                    if (cursor.getCount() > 0)
                        while (cursor.moveToNext())
                        {
                            // Add CM_isIndirect to every collection table
                            sqLiteDatabase.execSQL("ALTER TABLE " + cursor.getString(0) + " ADD COLUMN CM_isIndirect TEXT NOT NULL DEFAULT 'false'");
                        }
                    cursor.close();
                }
            }
            // Adds two Metrics columns with empty-string defaults so that existing rows satisfy
            // NOT NULL.
            if (oldVersion < 10)
            {
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.info, "Upgrading DB change Collection table schema");
                sqLiteDatabase.execSQL("ALTER TABLE Metrics ADD COLUMN Feature TEXT NOT NULL DEFAULT ''");
                sqLiteDatabase.execSQL("ALTER TABLE Metrics ADD COLUMN Message TEXT NOT NULL DEFAULT ''");
            }

            // The version is written inside the transaction, so it is committed only together with
            // the schema changes.
            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            LogManager.getLogManager()
                    .WriteLog(TAG, LogManager.LogLevel.error, "upgrade db version from: " + oldVersion + " to : " + newVersion + " failed: " + e);
        }
        finally
        {
            // Ending the transaction without setTransactionSuccessful having run rolls it back;
            // the flag keeps endTransaction from running when beginTransaction itself threw.
            if (transactionStarted)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * With oldVersion above newVersion, every "oldVersion < N" step is skipped and only the stored
     * version is lowered; for example, going from 12 to 10 just writes 10.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion); //TODO - add support for downgrade of DB as well
    }

    /**
     * Closes the connection before its helper; the next data call reopens both through
     * getSqLiteDatabase.
     */
    @Override
    public void CloseDB(ICallback<Cursor> callback)
    {
        clearSqlConnection();
        clearDbHelper();
    }

    /**
     * Closes everything, then renames the working-copy file over the original path. Only when
     * renameTo succeeds does it switch back to the original name. On false, database_name still
     * points at the copy, which the next call reopens.
     */
    public boolean commitWorkingCopy()
    {

        CloseDB(null);
        String tempDbPath = orig_database_name + DUPLICATE_DB_NAME_EXTENSION;
        File srcDB = new File(context.getDatabasePath(tempDbPath).getAbsolutePath());
        File destDB = new File(context.getDatabasePath(orig_database_name).getAbsolutePath());
        if (srcDB.renameTo(destDB))
        {
            setDbName(orig_database_name);
            return true;
        }
        return false;
    }

    /**
     * Closes first so the file is copied while no connection holds it open, copies every byte
     * through FileChannel.transferFrom, then switches to the copy so later writes leave the
     * original untouched until commitWorkingCopy. If the copy throws, database_name is unchanged.
     */
    public void setWorkingCopy() throws IOException
    {
        CloseDB(null);
        String dest_database_name = orig_database_name + DUPLICATE_DB_NAME_EXTENSION;
        File src = new File(context.getDatabasePath(orig_database_name).getAbsolutePath());
        File dest = new File(context.getDatabasePath(dest_database_name).getAbsolutePath());
        FileChannel src_chan = new FileInputStream(src).getChannel();
        FileChannel dest_chan = new FileOutputStream(dest).getChannel();
        dest_chan.transferFrom(src_chan, 0, src_chan.size());
        src_chan.close();
        dest_chan.close();

        setDbName(dest_database_name);
    }

    /**
     * Releases the connection and helper if the object is garbage-collected while they are still
     * open.
     */
    @Override
    public void finalize() throws Throwable
    {
        CloseDB(null);
        super.finalize();
    }

    /**
     * InsertBulkDataWithChangeSet
     * assumes all records in the ArrayList where fetched as a bulk
     * it also assumes that if ArrayList contains more that one item THEN ALL ITEMS IN THE LIST <br> have the same DB properties (i.e. columns) and the same data types
     *
     * @param tableName       Table name
     * @param idPropName      not used
     * @param inputProperties rows to insert, each a map of column name to value and data type
     * @param insertValues    not used
     * @param callback        receives the new ChangeSet number
     */
    @Override
    public void InsertBulkDataWithChangeSet(String tableName, String idPropName, ArrayList<HashMap> inputProperties, String insertValues, ICallback<Integer> callback)
    {
        // The new batch number is one above the highest ChangeSet in the table. For an empty table
        // MAX returns NULL; if the cursor reads it as 0, the first batch gets ChangeSet 1.
        Cursor cursor = null;
        int currentChangeSet;
        try
        {
            String getChangeSet = "SELECT MAX(ChangeSet) FROM " + tableName;
            cursor = getSqLiteDatabase().rawQuery(getChangeSet, null);
            cursor.moveToFirst();
            currentChangeSet = cursor.getInt(0);
            currentChangeSet += 1;
        }
        catch (Exception e)
        {
            // Returns early so that no insert runs without a ChangeSet number.
            e.printStackTrace();
            callback.onError(e);
            return;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        try
        {
            ArrayList<String> paramsInsert = new ArrayList<>();
            int currentRow = 0;
            String insertQuery = "";
            // The column list comes from the first row only, and each row's values follow its own
            // map iteration order, so every row needs the same keys.
            if (inputProperties.size() > 0)
            {
                for (HashMap row : inputProperties)
                {
                    ArrayList<Object> paramsInsertVal = new ArrayList<>();
                    Set<Map.Entry<String, Pair<?, DataType>>> dataSet = row.entrySet();

                    for (Map.Entry<String, Pair<?, DataType>> entry : dataSet)
                    {
                        Pair<?, DataType> pair = entry.getValue();

                        if (currentRow == 0)
                        {
                            paramsInsert.add(entry.getKey());
                        }

                        if (pair.second.equals(DataType.TEXT))
                        {
                            paramsInsertVal.add(pair.first == null ? "NULL" : DatabaseUtils.sqlEscapeString((String) pair.first));
                        }
                        else
                        {
                            paramsInsertVal.add(pair.first);
                        }
                    }
                    // Every row tuple ends with the same ChangeSet value; for example, two rows
                    // with ChangeSet 4 give "(1 , 'x', 4),(2 , 'y', 4),".
                    insertQuery += "(" + TextUtils.join(" , ", paramsInsertVal) + ", " + currentChangeSet + "),";
                    currentRow++;
                }
            }
            // substring removes the trailing comma. An empty inputProperties leaves insertQuery
            // empty, so substring(0, -1) throws and the error reaches onError.
            insertQuery = "INSERT INTO '" + tableName + "' " + "(" + TextUtils.join(" , ", paramsInsert) + ", 'ChangeSet'" + ") " + "VALUES " + insertQuery.substring(0, insertQuery.length() - 1) + "; ";
            execSQL(insertQuery);

            callback.onSuccess(currentChangeSet);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }



    /**
     * Inserts the rows in batches of BULK_SIZE, dropping the generic indexes first
     * and re-creating them afterwards.
     */
    @Override
    public void InsertDataAsBulk(String tableName, ArrayList<HashMap<String, Pair<?, DataType>>> insertValues, final ICallback<Cursor> callback)
    {
        try
        {
            long startTime = 0;
            long endTime = 0;
            // An empty list runs no SQL and still reports success.
            if (insertValues.size() > 0)
            {
                startTime = System.currentTimeMillis();

                /**
                 * First, drop indexes
                 */
                deleteIndexesForGenericTables(tableName);
                /**
                 * now, commence insert:
                 */
                int totalRows = insertValues.size();
                HashMap<String, DataType> columnsScheme = new HashMap<>();
                // Example: 320 rows form batches [0,150), [150,300) and [300,320), which means
                // three INSERT statements.
                for (int i = 0; i < totalRows; i += BULK_SIZE)
                {
                    int toIndex = Math.min(totalRows, i + BULK_SIZE);
                    List<HashMap<String, Pair<?, DataType>>> subList = insertValues.subList(i, toIndex);
                    ArrayList<String> paramsInsert = new ArrayList<>();
                    String insertQuery = "";
                    int currentRow = 0;
                    for (HashMap<String, Pair<?, DataType>> row : subList)
                    {
                        ArrayList<Object> paramsInsertVal = new ArrayList<>();
                        Set<Map.Entry<String, Pair<?, DataType>>> dataSet = row.entrySet();
                        for (Map.Entry<String, Pair<?, DataType>> entry : dataSet)
                        {
                            Pair<?, DataType> pair = entry.getValue();
                            // Columns are taken from the first row of each batch. columnsScheme
                            // collects names across all batches, and only the Name and Key entries
                            // matter when indexes are re-created.
                            if (currentRow == 0)
                            {
                                paramsInsert.add(entry.getKey());
                                /**
                                 * Populate the columnScheme
                                 */
                                columnsScheme.put(entry.getKey(), pair.second);
                            }

                            if (pair.second.equals(DataType.TEXT))
                            {
                                paramsInsertVal.add(pair.first == null ? "NULL" : DatabaseUtils.sqlEscapeString((String) pair.first));
                            }
                            else
                            {
                                paramsInsertVal.add(pair.first);
                            }
                        }

                        // Each row becomes one parenthesized tuple; the trailing comma is stripped
                        // when the statement is assembled.
                        insertQuery += "(" + TextUtils.join(" , ", paramsInsertVal) + "),";
                        paramsInsertVal.clear();
                        currentRow++;
                    }

                    insertQuery = "INSERT INTO '" + tableName + "' " + "(" + TextUtils.join(" , ", paramsInsert) + ") " + "VALUES " + insertQuery.substring(0, insertQuery.length() - 1) + "; ";
                    // A failing batch jumps to onError; batches already run stay inserted, and the
                    // indexes are not re-created.
                    execSQL(insertQuery);
                    paramsInsert.clear();
                }

                //creating indexes for table, for better performance.
                createIndexesForGenericTables(tableName, columnsScheme);

                endTime = System.currentTimeMillis();
                // For example, 2500 ms becomes 2.50 sec in the log line.
                float seconds = (endTime - startTime) / 1000.0f;
                LogManager.getLogManager()
                        .WriteLog(TAG, LogManager.LogLevel.debug, String.format("Bulk insert for " + insertValues.size() + " " + tableName + " /w " + columnsScheme.keySet().size() + " properties, took %.2f sec", seconds));
                columnsScheme.clear();
            }

            callback.onSuccess(null);
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }

    /**
     * private methods.
     **/

    /**
     * Set the database name to work with.
     */
    private IDBEncryption<SQLiteDatabase> setDbName(String dbName)
    {
        // getDbHelper only builds a helper when none exists, so closing first makes the next
        // helper use the new name. The returned helper is already bound to it.
        CloseDB(null);

        database_name = dbName;
        return getDbHelper();
    }


    /**
     * Checks the connection for 'null' or not open.
     */
    private boolean isSqlConnectionEmpty()
    {
        // Treats a closed but non-null connection as missing, so it gets reopened.
        return sqLiteDatabase == null || !sqLiteDatabase.isOpen();
    }

    /**
     * Opens the connection when it is missing or closed.
     */
    private synchronized SQLiteDatabase getSqLiteDatabase() throws Exception
    {
        // Synchronized so that two threads hitting an empty connection do not both open one.
        if (isSqlConnectionEmpty())
        {
            // Opening goes through the helper, which is created for the current database_name if
            // needed.
            sqLiteDatabase = getDbHelper().open();
        }
        return sqLiteDatabase;
    }


    /**
     * Closes and nulls the connection.
     */
    private void clearSqlConnection()
    {
        // The connection is set to null only after it has been closed, so a closed but non-null
        // reference stays and is replaced on the next open.
        if (!isSqlConnectionEmpty())
        {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }

    /**
     * Checks the dbHelper for 'null'.
     */
    private boolean isDbHelperEmpty()
    {
        return dbHelper == null;
    }

    /**
     * Creates the dbHelper when missing, closing any open connection first.
     */
    private synchronized IDBEncryption<SQLiteDatabase> getDbHelper()
    {
        // Closes any connection from the previous helper before building a new one, so a
        // connection to the old name is not reused.
        if (isDbHelperEmpty())
        {
            clearSqlConnection();
            dbHelper = new SQLCipherEncryption(context, database_name, null, DATABASE_VERSION);
        }
        return dbHelper;
    }


    /**
     * Closes and nulls the dbHelper.
     */
    private void clearDbHelper()
    {
        if (!isDbHelperEmpty())
        {
            // The helper is set to null after closing so that the next getDbHelper builds a fresh
            // one.
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Runs a statement on the open database.
     */
    private synchronized void execSQL(String statement) throws Exception
    {
        // Every write path goes through here, which opens the connection on demand.
        getSqLiteDatabase().execSQL(statement);
    }


    public enum OrderByType
    {
        ASC, DESC
    }

    /**
     * The names are written verbatim as SQLite column types by CreateTable and ChangeTable; TEXT
     * also selects quoting in the insert and update builders. Under SQLite's affinity rules, a
     * "NONE" column gets NUMERIC affinity.
     */
    public enum DataType
    {
        TEXT, REAL, NUMERIC, INTEGER, NONE
    }
}
