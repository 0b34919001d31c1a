/*
 * Loads the rows of one dictionary table on a background thread and hands them to a listener on
 * the UI thread. doInBackground builds a filter list in two steps. For a status property it first
 * adds a key filter from the active status-transition settings. For a child dictionary it then
 * appends an equality on the parent key, and it runs the query through DataGateway. Status results
 * pass through usedInMobileTaskStatus before they are returned, and onPostExecute delivers the
 * array once and then drops the listener.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.os.AsyncTask;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DictionaryAsyncLoader extends AsyncTask<Void, Void, DAOArray> {

    IDictionaryAsyncLoader mListener;
    private static final String STATUS_BEFORE = "StatusBefore";
    private static final String STATUS_AFTER = "StatusAfter";
    private String properyOfCollection;
    private boolean isStatusProperty;
    private String parentDictionaryTableName;
    private ArrayList<Integer> keys = new ArrayList<>();
    protected boolean isMandatory;
    private String tableName;
    protected int parentKey;
    protected int currentKey;
    protected DAOArray allStatusFlowTransitions;
    /**
     * Result holder: it starts as an empty DAOArray in the constructor and is replaced by the
     * query callback, so it stays empty if no callback has run.
     */
    private DAOArray daoArray;
    private boolean isCreation;

    /*
    * This AsyncTask return the dictionaryArray with the object as the parentKey.
    * */
    public DictionaryAsyncLoader(boolean isCreation, boolean isStatusProperty, String properyOfCollection, String tableName, String parentDictionaryTableName,
                                 boolean isMandatory, int parentKey, int currentKey,
                                 IDictionaryAsyncLoader listener) {
        this.isStatusProperty = isStatusProperty;
        this.tableName = tableName;
        this.parentDictionaryTableName = parentDictionaryTableName;
        this.isMandatory = isMandatory;
        this.parentKey = parentKey;
        this.currentKey = currentKey;
        this.isCreation = isCreation;
        this.properyOfCollection = properyOfCollection;
        mListener = listener;
        daoArray = new DAOArray();
    }

    @Override
    protected DAOArray doInBackground(Void... voids) {
        try {
            // Shared by both filter steps. The status filter, when added, is always element 0,
            // which is why the parent filter below checks the size to choose the "AND " prefix.
            ArrayList<Object> filterList = new ArrayList<>(1);
            if (isStatusProperty) {
                BusinessSettings businessSettings = BusinessSettings.getInstance();
                businessSettings.getStatusTransitionSettings(properyOfCollection, new ICallback<StatusTransitionSettings>() {
                    @Override
                    public void onSuccess(StatusTransitionSettings statusTransitionSettings) {
                        if (statusTransitionSettings != null && statusTransitionSettings.isActive()) {
                            // Allowed target statuses reachable from currentKey; isCreation is
                            // passed through to the settings unchanged.
                            keys = statusTransitionSettings.allowedStatus(currentKey, isCreation);
                            StringBuilder statusStringBuilder = new StringBuilder();
                            // The current status is always kept selectable. With currentKey 3 and
                            // keys [4, 5] the filter becomes "(Key = 3 OR Key = 4 OR Key = 5)";
                            // with no keys it is "(Key = 3)".
                            statusStringBuilder.append("(").append("Key").append(" = ").append(currentKey);
                            if (keys != null && !keys.isEmpty()) {
                                for (int i = 0; i < keys.size(); i++) {
                                    statusStringBuilder.append(" OR " + "Key" + " = " + keys.get(i));
                                }
                            }
                            statusStringBuilder.append(")");
                            filterList.add(statusStringBuilder.toString());
                            statusStringBuilder.setLength(0);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                    }
                });


            }
            QueryObject queryObject = new QueryObject();
            queryObject.set_ObjectType(tableName);

            if (parentDictionaryTableName != null && !parentDictionaryTableName.isEmpty()) {
                // A parent key of -1 makes a child dictionary return empty at once, skipping both
                // the query and the status pruning below.
                if (parentKey == -1) {
                    return daoArray = new DAOArray();
                } else {
                    if (Cache.getInstance().getScheme(this.tableName) != null) {
                        // The child table's scheme names the property that points to the parent
                        // table; if it has none, the parent filter is simply not added.
                        String propNameInChild = Cache.getInstance().getScheme(this.tableName).getPropertyNameByTable(parentDictionaryTableName);

                        if (propNameInChild != null) {
                            // With parent property "Region" and parentKey 7 this adds "Region =
                            // 7", or "AND Region = 7" when a status filter is already in the list.
                            filterList.add((filterList.size() > 0 ? "AND " : "") + propNameInChild + " = " + parentKey);

                        }
                    }
                }
            }
            queryObject.set_filterList(filterList);
            // The result field is read right after this call, so the returned array is whatever a
            // callback has stored by then; the error path stores an empty array.
            DataGateway.getInstance().getBussinessObjectList(queryObject, new ICallback<DAOArray>() {
                @Override
                public void onSuccess(DAOArray daoArray) {
                    DictionaryAsyncLoader.this.daoArray = daoArray;
                }

                @Override
                public void onError(Exception ex) {
                    DictionaryAsyncLoader.this.daoArray = new DAOArray();
                }
            });
        } catch (Exception ex) {
            // Any failure while building or running the query is logged, and the method falls
            // through to return the current result field.
            ex.printStackTrace();
        }

        if (isStatusProperty) {
            usedInMobileTaskStatus(daoArray, currentKey);
        }

        return daoArray;
    }

    @Override
    protected void onPostExecute(DAOArray daoArray) {
        super.onPostExecute(daoArray);
        if (mListener != null) {
            // The listener is cleared after the call so the result is delivered at most once.
            mListener.onDictionaryAsyncLoaderComplete(daoArray, isStatusProperty);
            mListener = null;
        }
    }


    /**
     * Acts only on a non-empty array whose first item belongs to the TaskStatus collection; keys
     * listed in taskStatusIDs are never put on the removal list.
     */
    public static void usedInMobileTaskStatus(DAOArray daoArray, Integer... taskStatusIDs) {
        if (!daoArray.isEmpty() && daoArray.get(0).GetCollectionName().equals("TaskStatus")) {
            ArrayList<DAOObject> itemsToRemove = new ArrayList<>();
            HashSet<Integer> status = new HashSet<>(Arrays.asList(taskStatusIDs));

            for (DAOObject object : daoArray) {
                Boolean usedInMobile = true;

                if (usedInMobile != null && !usedInMobile && !status.contains(object.getKey())) {
                    itemsToRemove.add(object);
                }
            }

            // Removal happens only when at least one item would remain, so the list is never
            // pruned to empty.
            if (itemsToRemove.size() < daoArray.size()) {
                daoArray.removeAll(itemsToRemove);
            }
        }
    }

    public interface IDictionaryAsyncLoader {
        public void onDictionaryAsyncLoaderComplete(DAOArray array, boolean isStatusProperty);
    }
}
