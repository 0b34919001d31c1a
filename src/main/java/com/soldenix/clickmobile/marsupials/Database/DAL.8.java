package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.TypeSummary;
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.IndirectProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class DAL {
    private SQLiteDB DB_M_CUSTOM;
    private SQLiteDB DB_M_LOG; //logs database


    public List<DraftsManager.Draft> getDrafts(){
        final List<DraftsManager.Draft> results = new ArrayList<>();

        String tableName = "Draft";

        // The list is filled inside the callback and returned right after SelectData, so the
        // result holds rows only if SelectData calls back before it returns. On a query error an
        // empty list is returned without any log entry.
        getUserDb().SelectData(tableName, new ArrayList<String>(0), null, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                if (serverReply != null && serverReply.size() > 0) {
                    for (HashMap<String, String> row : serverReply) {
                        String identifier = row.get("Identifier");
                        String screenName = row.get("ScreenName");
                        // Integer.parseInt throws on a missing or non-numeric ObjectKey, and
                        // nothing here catches that, so one bad row ends the whole callback.
                        int objectKey = Integer.parseInt(row.get("ObjectKey"));
                        String jsonData = row.get("JsonData");
                        // A draft whose JsonData does not parse is skipped, and the other drafts
                        // are still returned.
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

        HashMap<String, Pair<Object, SQLiteDB.DataType>> record = new HashMap<>(3);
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
        // An empty list returns early so the single stored message is not cleared when there is
        // nothing to replace it with.
        if (msgs.size() == 0) {
            return; // nothing to do
        }

        // the local message db can hold only one message!
        clearLocalMessages();

        ArrayList<HashMap<String, Pair<Object, SQLiteDB.DataType>>> records = new ArrayList<>();
        String table = "LocalPushMessages";

        for (LocalMessageState msg : msgs) {

            HashMap<String, Pair<Object, SQLiteDB.DataType>> record = new HashMap<>(3);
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

        // A null where list deletes every row in the table.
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
                        // Integer.valueOf throws on a missing id or notification_id, and that is
                        // not caught, so the remaining rows are lost. A row whose data is not
                        // valid JSON is skipped on its own.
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

    /**
     * The result keeps the order and the duplicates of the input. For example, keys [3, 5, 5, 9]
     * with 5 in the table gives [3, 9].
     */
    public ArrayList<Integer> getMissingKeysFromDB(String tableName, List<Integer> keys) {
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
                        // Rows without a Key value or with an unparsable one are logged and
                        // skipped, so the result may be shorter than the number of matching rows.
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
        String tableName = getRelatedTableName(targetCollectionName, sourceCollectionName, propName);
        final String keyField = "ChildKey";
        ArrayList<String> columns = new ArrayList<>(1);
        columns.add(keyField);
        final ArrayList<Integer> resultKeyList = new ArrayList<>();
        ArrayList<String> whereClause = new ArrayList<>(1);

        // -1 is the sentinel for all parents, so a real parent key of -1 cannot be queried.
        if (appTKey != -1) {
            String parentKey = "ParentKey";
            whereClause.add(parentKey + " = " + appTKey);
        }

        //query db
        getUserDb().SelectData(tableName, columns, whereClause, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                // serverReply is used without a null check here, unlike getExistKeys.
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

        return resultKeyList;
    }

    /**
     * keyField is the property name and also the column read back from each row, so the property
     * must be stored as a column of that name in the collection table.
     */
    private List<Integer> getAllIndirectKeysO2O(String collectionName, String keyField, int appTKey) {
        String where;
        ArrayList<String> whereClause = new ArrayList<>(1);

        // collect the positive values of the key field of the collection
        where = keyField + " > 0 ";
        whereClause.add(where);
        if (appTKey != -1) {
            // The leading " AND " joins this condition to the "> 0" condition above, because the
            // where entries are joined as given.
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


        return resultKeyList;
    }

    public SparseArray<TypeSummary> getActivitiesSummary(final DataFilter select) {

        final String TABLE = "Activity_SO";
        final String SecondsSum = "sum_seconds";
        final String Count = "activities_count";
        final String TypeId = "Type_SO";

        final SparseArray<TypeSummary> typesMap = new SparseArray<>(0);

        ArrayList<String> conditions = new ArrayList<>(1);
        // SQL "is not" also treats a NULL CM_isDeleted as not deleted, which "<>" would not do.
        conditions.add("CM_isDeleted is not 'true'"); // skip deleted activities
        // The filter's SQL is joined with an explicit AND, so select.toSql() must return a single
        // condition, and a null select throws.
        conditions.add(" AND " + select.toSql()); // apply requested select filter
        // The duration in whole seconds is taken from strftime('%s'). Rows whose finish is not
        // after their start count as 0. For example, 09:00 to 10:30 gives 5400.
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

                    // Groups with a missing type, count or sum are left out of the map.
                    if(seconds==null || seconds.isEmpty() || type == null || type.isEmpty() || cnt == null || cnt.isEmpty() ){
                        continue;
                    }
                    try {
                        long secs = Long.parseLong(seconds);
                        // The sum is clamped at 0 as a guard; each term is already 0 or more.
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

        sb.append(" LEFT JOIN ");
        sb.append(TABLE);
        sb.append(" ");
        sb.append("Collision");
        sb.append(" ON ");

        // this is the general condition which controls which IDs to collide
        sb.append("coll_id");
        sb.append(" <> ");
        sb.append("origin_id");
        sb.append(" AND ");

        // this is the logical expression which defines time range overlapping in all possible ways
        sb.append("( ");
        // The three overlap cases use strict comparisons at the edges, so an activity that starts
        // exactly when another ends is not reported as a collision. Equal start or finish times
        // are caught only by the third case when the origin fully covers the other range.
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

        sb.append(" ) ");

        join.add(sb.toString());

        // The keys are written into the SQL text as a comma-separated list. With an empty list
        // this yields "IN ()", so callers should pass at least one key.
        String csIds = TextUtils.join(",", keys);

        ArrayList<String> where = new ArrayList<>();
        where.add(" origin_id IN (" + csIds + ") ");

        // The join condition refers to the aliases origin_id, coll_id, coll_start and coll_end, so
        // it depends on the column list above keeping those exact aliases.
        getUserDb().SelectData(TABLE, columns, where, join, null, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> serverReply) {
                // fill array of collision based on the response from DB
                if (serverReply != null) {
                    try {
                        // One parse failure leaves the loop, so rows after a malformed one are
                        // dropped while the rows already collected stay in the result.
                        for (HashMap<String, String> row : serverReply) {
                            int originId = Integer.parseInt(String.valueOf(row.get("origin_id")));
                            // Because of the LEFT JOIN, an origin with no overlap comes back with
                            // a null coll_id. String.valueOf then turns it into "null", and
                            // parseInt fails, which ends the loop.
                            int colId = Integer.parseInt(String.valueOf(row.get("coll_id")));

                            // request from sparse array collision array this activity collided with
                            ArrayList<Integer> collisions = results.get(originId);

                            // A new list is created only for the first row of an origin. Later
                            // rows add to the same list, so each origin's list collects every
                            // activity it overlaps.
                            if (collisions == null) {
                                collisions = new ArrayList<>();
                            }

                            // add our collided activity to the list
                            collisions.add(colId);

                            // update our collision keys in sparse array
                            results.put(originId, collisions);
                        }

                    } catch (Exception ex) {
                        LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "findActivitiesCollisions: parse failed:" + ex);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "findActivitiesCollisions: failed:" + error);
            }
        });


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
            queryObject.set_filterList(whereClause);
            GetBusinessObject(queryObject, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                    "getObjectByName failed: " + e
            );
            // Any failure while building the query is reported to the callback, so callers get
            // onError instead of an exception.
            callback.onError(e);
        }
    }

    /**
     * release DB resources
     */
    public void close() {
        // The user database is closed through its getter, and the log and custom databases are
        // closed only when they were created.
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

    public enum DBType
    {
        LOG,
        USER
    }
}
