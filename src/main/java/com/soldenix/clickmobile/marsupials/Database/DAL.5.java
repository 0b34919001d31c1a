package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.CreatedObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DAO.DirtyPropertySet;
import com.soldenix.clickmobile.marsupials.DAO.ScheduleUpdateData;
import com.soldenix.clickmobile.marsupials.DAO.TempKeyReference;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DAL {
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
        whereConditions.add("Action = 1");
        getDirtyPropertiesSets(
                whereConditions,
                new ArrayList<String>(0),
                callback
        );
    }

    private void addDirtyProperties(final String collectionName, final int objectKey,
                                    final HashMap<String, Pair<?, SQLiteDB.DataType>> insertHashMap,
                                    final boolean isDeleted, final boolean isIndirect, final int action,
                                    final ICallback callback) {

        final ArrayList<HashMap> insertBulk = new ArrayList<>();
        DAOSchema scheme;
        String propertyID;
        Object propertyValue;

        // For deletions every property is kept so the whole record goes into the change set;
        // otherwise bookkeeping columns and the key, revision and stamp are stripped because they
        // are not user changes to send.
        if (!isDeleted) {
            insertHashMap.remove("CM_isIndirect");
            insertHashMap.remove("CM_isViewed");
            insertHashMap.remove("CM_isDirty");
            insertHashMap.remove("Key");
            insertHashMap.remove("Revision");
            insertHashMap.remove("Stamp");
        }

        // Each remaining property becomes one DirtyProperties row, so an empty map after the
        // removals inserts an empty bulk.
        for (Map.Entry<String, Pair<?, SQLiteDB.DataType>> entry : insertHashMap.entrySet()) {
            HashMap<String, Pair<?, SQLiteDB.DataType>> hashMap = new HashMap<>();
            final boolean[] isTempKeyInserted = {false};
            propertyID = entry.getKey();
            propertyValue = entry.getValue().first;
            hashMap.put("Collection_ID", new Pair<>(collectionName, SQLiteDB.DataType.TEXT));
            hashMap.put("ObjectKey", new Pair<>(objectKey, SQLiteDB.DataType.INTEGER));
            hashMap.put("PropertyID", new Pair<>(propertyID, SQLiteDB.DataType.TEXT));
            // Values are stored as text; a null value becomes the string "null".
            hashMap.put("PropertyValue", new Pair<>(String.valueOf(propertyValue), SQLiteDB.DataType.TEXT));
            hashMap.put("CM_isDeleted", new Pair<>(String.valueOf(isDeleted), SQLiteDB.DataType.TEXT));
            hashMap.put("CM_isIndirect", new Pair<>(String.valueOf(isIndirect), SQLiteDB.DataType.TEXT));
            hashMap.put("Action", new Pair<>(action, SQLiteDB.DataType.INTEGER));

            insertBulk.add(hashMap);
            scheme = Cache.getInstance().getScheme(collectionName);

            // temp keys of Key properties are referenced directly, MultiValue properties hold them inside a JSON array
            if (scheme.GetPropertyType(propertyID).equals("Key") && !propertyID.contentEquals("Key")) {
                //insert entry to temp key reference
                if (Integer.parseInt(propertyValue.toString()) < -1) {
                    // This cast assumes the stored value is a boxed Integer; the parseInt check
                    // above accepts any value whose text is numeric, so a String "-5" passes the
                    // check but fails here.
                    int tempKey = (int) propertyValue;
                    ICallback internalCallback = new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // The flag is set only if the insert reports success, and the else-if
                            // below reads it in the same loop pass, so it can only change the
                            // MultiValue branch when the insert completes synchronously.
                            isTempKeyInserted[0] = true;
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    };
                    insertTempKeyReference(tempKey, "", "DirtyProperties", "PropertyValue", internalCallback);
                }
            } else if (!isTempKeyInserted[0] && scheme.GetPropertyType(propertyID).equals("MultiValue") && (propertyValue != null && !propertyValue.toString().isEmpty())) {
                try {
                    // A MultiValue value is a JSON array of objects; each element's "Key" field
                    // below -1 is a temp key that must be rewritten later. An element without
                    // "Key" gives optInt's default of 0 and is ignored.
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
                    e.printStackTrace();
                }
            }
        }

        // A negative object key below -1 is a temp key for an object not yet saved on the server;
        // recording it here lets replaceTempKey rewrite the ObjectKey column of these rows once
        // the real key arrives.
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

        // All rows of this call are inserted together under one ChangeSet value, which is later
        // passed to ScheduleUpdateData.save and used by deleteDirtyProperties to remove the set as
        // a unit.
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
                                // Only tasks with a positive, server-issued key get schedule
                                // update data; temp-keyed new tasks are skipped.
                                if (collectionName.equalsIgnoreCase("Task") && objectKey > 0) {
                                    if (insertHashMap.containsKey("AssignmentStart") || insertHashMap.containsKey("AssignmentFinish")) {
                                        if (Cache.getInstance().getScheme(collectionName).containProperty("AssignmentFinish")) {

                                            LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: task dirty properties set saved with AssignmentStart / AssignmentFinish");
                                            if (insertHashMap.containsKey("AssignmentFinish")) {
                                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: AssignmentFinish in dirty properties set, continue to save schedule update");
                                                String sAssignmentFinish = String.valueOf(insertHashMap.get("AssignmentFinish").first);
                                                // When only AssignmentStart changed, the finish
                                                // value is read from the stored task instead, so the
                                                // saved schedule update always carries an
                                                // AssignmentFinish.
                                                new ScheduleUpdateData().save(objectKey, sAssignmentFinish, result);
                                            } else {
                                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, "schedule update: AssignmentFinish not included in dirty properties set, get the task object from db");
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
                                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "schedule update: getting error while check and save schedule update");
                            }

                            // This runs without waiting for GetBusinessObject, so the caller can
                            // be told of success before the schedule update is saved.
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
     * A changeSet of -1 or lower removes every dirty row of the object across all change sets; a
     * non-negative value limits the delete to that one set.
     */
    public void deleteDirtyProperties(String collectionName, int objectKey, int changeSet, ICallback callback) {

        ArrayList<String> whereClause = new ArrayList<>();
        whereClause.add(" Collection_ID ");
        whereClause.add(" = ");
        // The collection name is quoted straight into the SQL text, so a name containing a single
        // quote breaks the statement.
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
        deleteDirtyProperties(collectionName, objectKey, -1, callback);
    }

    public void deleteDirtyProperties(DirtyPropertySet dirty, ICallback<Integer> callback) {
        List<DirtyPropertySet> list = new ArrayList<>(1);
        list.add(dirty);
        deleteDirtyProperties(list, callback);
    }

    public void deleteDirtyProperties(List<DirtyPropertySet> dirty, ICallback<Integer> callback) {
        Integer[] changeSets = new Integer[dirty.size()];
        int index = 0;
        for (DirtyPropertySet tmpDirty : dirty) {
            changeSets[index] = tmpDirty.getChangeSet();
            index++;
        }

        ArrayList<String> whereClause = new ArrayList<>();
        // With an empty list this builds "ChangeSet IN ()".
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
     * Records the server key in CreatedObject, then rewrites the temp key in every table and
     * column listed in TempKeyReference and in the Draft columns, and finally drops the
     * references.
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
                for (TempKeyReference reference : references) {
                    //we want to replace the old key with the new key in the relevant column & table.
                    replaceKey(reference.getRelevantTable(), reference.getRelevantColumn(), tempKey, newKey);
                }
                // The references are dropped without waiting for the replaceKey updates, so a
                // failed replacement cannot be retried from this table.
                deleteTempKeyReference(tempKey);
                //replace key in Draft table
                String[] columnsNames = {"JsonData", "Identifier", "ObjectKey", "ScreenName"};
                for (String col : columnsNames) {
                    replaceKey("Draft", col, tempKey, newKey);
                }
                // Success is reported whatever the individual replaceKey updates return; their
                // failures are only logged.
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception e) {
                LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error,
                        "replaceTempKey, update created object failed: " + e.getMessage(), e.getStackTrace());
                callback.onError(e);
            }
        });
        updatedHashMap.clear();
        whereClauses.clear();
    }

    private void replaceKey(final String tableName, final String columnName, final int tempKey, final int newKey) {

        // SQL replace works on the text form of the column, so tempKey -5 with newKey 1234 turns
        // "-5" into "1234" inside JSON text as well as in a plain integer column. A shorter temp
        // key such as -1 would also match inside -12, which is why temp keys start below -1 but
        // still can collide with longer ones.
        String replaceString = "replace(" + columnName + "," + tempKey + "," + newKey + ")";

        final HashMap<String, Pair<?, SQLiteDB.DataType>> updatedHashMap = new HashMap<>(1);
        updatedHashMap.put(columnName, new Pair<>(replaceString, SQLiteDB.DataType.INTEGER));

        ArrayList<String> whereClauses = new ArrayList<>(1);
        // The LIKE filter restricts the update to rows whose text contains the temp key; it has
        // the same substring matching as replace.
        whereClauses.add(columnName + " LIKE '%" + tempKey + "%'");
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
        updatedHashMap.clear();
        whereClauses.clear();
    }

    /**
     * Drops an unsynced new object: its CreatedObject row, every row in the tables that referenced
     * its temp key, and the references themselves.
     */
    public void deleteNewObject(final int newObjectKey, final ICallback<?> callback) {
        ArrayList<String> whereClause = new ArrayList<>(1);
        whereClause.add("TempKey = " + newObjectKey);
        getUserDb().DeleteData("CreatedObject", whereClause, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                ArrayList<TempKeyReference> tables = getTempKeyReferences(newObjectKey);
                for (TempKeyReference reference : tables) {
                    // The same where list is reused for every referenced table and cleared each
                    // time, so each DeleteData must consume it before the next iteration changes
                    // it.
                    whereClause.clear();
                    String tableName = reference.getRelevantTable();
                    String columnName = reference.getRelevantColumn();
                    // Rows are matched by substring, so a row referencing the key inside a JSON
                    // array is deleted as a whole.
                    whereClause.add(columnName + " LIKE '%" + newObjectKey + "%'");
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
                final String mobileKey = (String) newObjectDAO.GetPropertyValue(mobileFormSettings.getMobileKeyProperty());
                createdObjectHashmap.put("TempKey", new Pair<>(newObjectKey, SQLiteDB.DataType.INTEGER));
                createdObjectHashmap.put("MobileKey", new Pair<>(mobileKey, SQLiteDB.DataType.TEXT));
                // NewKey 0 marks a created object that has not yet received its server key.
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
                                // The object's own "Key" column is registered as holding the temp
                                // key so replaceTempKey rewrites it in the collection table.
                                insertTempKeyReference(newObjectDAO.getKey(), mobileKey, collectionName, "Key", internalCallback);
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        });
            }

            // A settings failure is swallowed and the callback is never invoked.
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

    public void deleteCreatedObject(String mobileKey) {
        ArrayList<String> whereClauses = new ArrayList<>();
        whereClauses.add("MobileKey");
        whereClauses.add("=");
        whereClauses.add(mobileKey);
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
        whereClause.add("TempKey");
        whereClause.add("<");
        whereClause.add("0");
        // A TempKey below 0 marks an object still waiting for its server key.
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

        return createdObjects;
    }

    /**
     * The key argument is not stored; only the temp key, table and column are written.
     */
    public void insertTempKeyReference(int tempKey, String key, String relevantTable, String relevantColumn, final ICallback callback) {

        HashMap<String, Pair<?, SQLiteDB.DataType>> insertHashMap = new HashMap<>();
        insertHashMap.put("TempKey", new Pair<>(tempKey, SQLiteDB.DataType.INTEGER));
        insertHashMap.put("RelevantTable", new Pair<>(relevantTable, SQLiteDB.DataType.TEXT));
        insertHashMap.put("RelevantColumn", new Pair<>(relevantColumn, SQLiteDB.DataType.TEXT));
        getUserDb().InsertData("TempKeyReference", insertHashMap, callback);
    }

    public void deleteTempKeyReference(int tempKey) {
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

    /**
     * The list is filled inside the select callback and returned directly, so callers such as
     * replaceTempKey and deleteNewObject rely on SelectData completing before it returns. On error
     * the list comes back empty.
     */
    public ArrayList<TempKeyReference> getTempKeyReferences(int tempKey) {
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
}
