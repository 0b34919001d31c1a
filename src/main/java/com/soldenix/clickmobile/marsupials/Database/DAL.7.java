package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DataGateway.DraftsManager.Draft;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB.DataType;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import com.soldenix.clickmobile.marsupials.analytics.Metric;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access layer: builds column/value maps and where-clause fragments and passes them to the
 * user database, reporting results through ICallback.
 */
public class DAL {

    private LogManager logManager;

    /**
     * Returns a single-element list holding the combined where-clause for locating this object's
     * row.
     */
    private ArrayList<Object> CreateWhereListFromDAOObject(DAOObject object, SettingsForm schema){
        ArrayList<Object> whereValue = new ArrayList<Object>();
        try {
            // The object's key always forms the base condition; the mobile key property is added
            // only when the form names one and the object has a non-empty value for it.
            String whereKey = "Key=" + object.getKey();
            // Also match by the form's mobile key property when it has a value
            if (schema != null && schema.getMobileKeyProperty() != null && !schema.getMobileKeyProperty().isEmpty() &&
                    object.GetPropertyValue(schema.getMobileKeyProperty()) != null && !String.valueOf(object.GetPropertyValue(schema.getMobileKeyProperty())).isEmpty()) {
                // Quotes in the value are doubled so it stays a single SQL string literal; e.g. a
                // value ab'c gives "MobileKey='ab''c'".
                String whereVal = schema.getMobileKeyProperty() + "='" + String.valueOf(object.GetPropertyValue(schema.getMobileKeyProperty())).replace("'", "''") + "'";
                // Parentheses keep the OR grouped if more conditions are later ANDed onto this
                // list, e.g. "(Key=5 or MobileKey='x')".
                whereKey = "(" + whereKey + " or " + whereVal + ")";
            }
            whereValue.add(whereKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return whereValue;
    }

    /**
     * Reads the "RelationTo" entry from the schema of the named property. Returns null and logs
     * when the schema, the property or the entry is missing.
     */
    public String GetRelatedObjectNameFromKeyOrMV(DAOSchema schema, String RelatedPropNameOrPropKey) {
         try {
             JSONObject propSchema  = (JSONObject) (schema.GetSchemaMap().get(RelatedPropNameOrPropKey));
             return propSchema.getString("RelationTo");
         } catch (Exception e) {
             logManager.WriteLog("DAL", LogManager.LogLevel.error, "Can't get Relation object Name from scheme: " + (schema!= null ? schema.GetCollectionName() : "null") + " - " + RelatedPropNameOrPropKey);
         }
        return null;
    }

    /**
     * Same lookup as GetRelatedObjectNameFromKeyOrMV, but reads "StringIdentifier".
     */
    public String GetRelatedStringIdentifierFromKeyOrMV(DAOSchema schema, String RelatedPropNameOrPropKey) {
        try {
            JSONObject propSchema  = (JSONObject) (schema.GetSchemaMap().get(RelatedPropNameOrPropKey));
            return propSchema.getString("StringIdentifier");
        } catch (Exception e) {
            logManager.WriteLog("DAL", LogManager.LogLevel.error, "Can't get Relation object String Identifier from scheme: " + (schema!= null ? schema.GetCollectionName() : "null") + " - " + RelatedPropNameOrPropKey);
        }
        return null;
    }

    /**
     * Sets CM_isViewed on the row, then reloads that object and passes it to callback, so the
     * caller gets the updated state rather than a flag.
     */
    public void setObjectViewed(final String collection, final int objectKey, boolean isViewed, final ICallback callback) {

        HashMap<String, Pair<Object, DataType>> insertedValues = new HashMap<String, Pair<Object, DataType>>(1);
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

                   GetBusinessObject(queryObject, callback);
               }catch (Exception e) {
                   e.printStackTrace();
                   // Errors thrown while building or issuing the reload go to the same callback as
                   // update errors.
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
     * Fire-and-forget: errors are only logged, and the caller is not told whether the update
     * succeeded.
     */
    public void updateObjectRevisionInSO(String collection, final int key, int revisionInSO) {

        HashMap<String, Pair<Object, DataType>> insertedValues = new HashMap<String, Pair<Object, DataType>>(1);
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

    /**
     * Creates a two-column link table (ParentKey, ChildKey) for one multi-value property. On
     * success the callback receives the table name, not the cursor.
     */
    public void CreateRelatedTableForMV(String fatherObjectName, String mvSchemaObject, String mvMobileKey, final ICallback callback ) {
        HashMap<String, DataType> propertyList = new HashMap<String, DataType>();
        propertyList.put("ParentKey", DataType.INTEGER);
        propertyList.put("ChildKey", DataType.INTEGER);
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

    /**
     * For example, father "Task", object "Skill" and key "SkillKey" give
     * "MVRelated_Task_Skill_SkillKey"; all three parts must match the values used when the table
     * was created.
     */
    private String getRelatedTableName(String fatherObjectName, String mvSchemaObject, String mvMobileKey) {
        return "MVRelated_" + fatherObjectName + "_" + mvSchemaObject + "_" + mvMobileKey;
    }

    /**
     * Lists each MultiValue property as a pair of (RelationTo, property name). A malformed entry
     * stops the scan, so the pairs collected before it are still returned.
     */
    private ArrayList<Pair<String,String>> getMVObjectWithProp(DAOSchema schema) {
        ArrayList<Pair<String, String>> mvList = new ArrayList<Pair<String, String>>();
        try {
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
        // Every location goes out in one bulk insert. An empty list still issues the call.
        ArrayList<HashMap<String, Pair<Object, DataType>>> items = new ArrayList<>(locations.size());

        for (LocationUnit location : locations) {
            HashMap<String, Pair<Object, DataType>> item = new HashMap<>(7);
            item.put("Latitude", new Pair<Object, DataType>(location.getLatitude(), DataType.REAL));
            item.put("Longitude", new Pair<Object, DataType>(location.getLongitude(), DataType.REAL));
            item.put("Altitude", new Pair<Object, DataType>(location.getAltitude(), DataType.REAL));
            item.put("Heading", new Pair<Object, DataType>(location.getHeading(), DataType.REAL));
            item.put("Speed", new Pair<Object, DataType>(location.getSpeed(), DataType.REAL));
            item.put("Accuracy", new Pair<Object, DataType>(location.getAccuracy(), DataType.REAL));
            // The timestamp is stored as epoch milliseconds in a REAL column; getLocations reads
            // it back through the same column.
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
        HashMap<String, Pair<Object, DataType>> locationInfo = new HashMap<>(7);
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
                // A null count from the delete is reported as 0 deleted rows.
                callback.onSuccess(i != null ? i : 0);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void getLocations(final ICallback<List<LocationUnit>> callback) {
        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>(1);
        orderBy.put("Timestamp", QueryObject.QueryOrderByType.ASC);
        getUserDb().SelectData("Locations", new ArrayList<String>(0), null, orderBy, new ICallback<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<HashMap<String, String>> result) {
                // An empty or null result yields an empty list, never null.
                List<LocationUnit> locations = new ArrayList<>(0);
                if (result != null && result.size() > 0) {
                    for (HashMap<String, String> res : result) {
                        LocationUnit loc = new LocationUnit();
                        for (Map.Entry<String, String> entry : res.entrySet()) {
                            // A value that does not parse becomes 0 instead of skipping the row,
                            // so a bad column reads as 0, or as the epoch for Timestamp.
                            float locationValue = 0;
                            try { locationValue = Float.parseFloat(entry.getValue());
                            } catch (Exception e) { }
                            switch (entry.getKey()) {
                                case "Latitude": loc.setLatitude(locationValue); break;
                                case "Longitude": loc.setLongitude(locationValue); break;
                                case "Altitude": loc.setAltitude(locationValue); break;
                                case "Heading": loc.setHeading(locationValue); break;
                                case "Speed": loc.setSpeed(locationValue); break;
                                case "Accuracy": loc.setAccuracy(locationValue); break;
                                // The timestamp goes through a float, which holds about 7
                                // significant digits; a millisecond value near 1.7e12 is rounded
                                // to a multiple of about 131 seconds.
                                case "Timestamp": loc.setDateTaken(new Date((long)locationValue)); break;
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
        HashMap<String, Pair<Object, DataType>> metricData = new HashMap<>(3);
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
        // Builds the where tokens "ID", "IN", "(3,7,9)" from the ids; an empty array gives "()".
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

    /**
     * Rows come back in ascending ID order, so the list matches insertion order.
     */
    public void getMetrics(final ICallback<List<Metric>> callback) {
    HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>();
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
                                    // ID, Duration and StartAt are parsed without a catch, so a
                                    // non-numeric stored value throws inside this callback.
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
                                    // An empty AdditionalParams column is read as an empty JSON
                                    // object so that JSONObject does not throw on "".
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
                    // A null result is reported as an empty list, so callers never get null.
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

    /**
     * Bulk rows carry only Duration, Context, Operation, AdditionalParams and StartAt; Feature and
     * Message are not written here, unlike insertMetric.
     */
    public void setMetrics(List<Metric> metrics, final ICallback<Boolean> callback) {
        String metricsTableName = "Metrics";
        ArrayList<HashMap<String, Pair<Object, DataType>>> items = new ArrayList<>(metrics.size());
        for (Metric metric : metrics) {
            HashMap<String, Pair<Object, DataType>> metricData = new HashMap<>(3);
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
        HashMap<String, Pair<Object, DataType>> draftData = new HashMap<>(3);
        draftData.put("Identifier", new Pair<Object, DataType>(identity, DataType.TEXT));
        draftData.put("ScreenName", new Pair<Object, DataType>(screenName, DataType.TEXT));
        draftData.put("ObjectKey", new Pair<Object, DataType>(objectKey, DataType.INTEGER));
        draftData.put("JsonData", new Pair<Object, DataType>(data.toString(), DataType.TEXT));

        // Whether to insert or update depends on getDraft finding an existing row for this
        // identifier, so two drafts with the same identifier only merge when the earlier save is
        // already visible to that select.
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
            // Single quotes are doubled so an identifier such as O'Neil becomes 'O''Neil' inside
            // the SQL literal. String.valueOf turns a null identity into the text "null".
            whereClause.add("Identifier = '" + String.valueOf(identity).replace("'", "''") + "'");
            getUserDb().UpdateData("Draft", draftData, whereClause,new ICallback<Cursor>() {
                @Override
                public void onSuccess(Cursor result) { }

                @Override
                public void onError(Exception e) { }
            });
        }
    }

    /**
     * An empty list returns early without a database call. The rows are inserted as they are, with
     * no check for an existing identifier as saveDraft does.
     */
    public void saveDrafts(List<Draft> drafts) {
        if (drafts.size() == 0) {
            return;
        }
        ArrayList<HashMap<String, Pair<Object, DataType>>> items = new ArrayList<>();
        for (Draft d : drafts) {
            HashMap<String, Pair<Object, DataType>> entry = new HashMap<>();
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

    /**
     * Deletes by identifier, quoting the value the same way as saveDraft. Results and errors are
     * ignored.
     */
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

    /**
     * A null where list removes every draft row.
     */
    public void clearDrafts() {
        getUserDb().DeleteData("Draft", null, new ICallback<Integer>() {
            @Override
            public void onSuccess(Integer result) { }

            @Override
            public void onError(Exception e) { }
        });
    }

    /**
     * The select callback writes into a one-slot array because a captured local must be
     * effectively final. The value returned is whatever the callback has set by the time
     * SelectData returns; if the callback runs later, the result is null. Only the first matching
     * row is used.
     */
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
                    // A missing or non-numeric ObjectKey throws NumberFormatException here; only
                    // JSONException is caught below, so that one is not handled inside this
                    // callback.
                    int key = Integer.parseInt(res.get("ObjectKey"));
                    String jsonData = res.get("JsonData");
                    try {
                        // If JsonData does not parse, draft[0] stays null and the caller sees no
                        // draft.
                        draft[0] = new Draft(ident, screen, key, new JSONObject(jsonData));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception e) { }
        });
        return draft[0];
    }
}
