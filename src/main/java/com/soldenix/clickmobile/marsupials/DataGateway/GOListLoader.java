/*
 * Loads one page of business objects for a list view on a background thread, together with the
 * display names of the records they reference. doInBackground builds a filter that excludes
 * deleted rows and adds each DataFilter, applies the sort from the list settings and optional
 * paging, and queries DataGateway. On success, loadKeysObjectsToCache scans each row's description
 * templates and status property and collects the referenced keys per related object in
 * mQueriesMap. It then runs one query per related object to fill mKeysCacheMap, and onPostExecute
 * hands both the rows and that name cache to the listener unless the task was cancelled.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.os.AsyncTask;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GOListLoader extends AsyncTask<Void, Void, DAOArray> {

    private static final String TAG = "GOListLoader";
    private String objectName = "";
    private final ArrayList<DataFilter> dataFilters;
    /**
     * Maps a collection name followed by a key, e.g. "Region" with key 7 giving "Region7", to the
     * referenced object's name; this map is passed to the listener.
     */
    private HashMap<String,String> mKeysCacheMap;
    /**
     * Maps each related object name to the distinct keys referenced by the loaded rows; every list
     * holds at least one entry, since insertId creates it with the first key.
     */
    private HashMap<String, List<Integer>> mQueriesMap;
    private DAOSchema daoSchema;
    private Settings mListViewSettings;
    private GOListLoaderListener mGOListLoaderListener;
    private int offset, limit;
    /**
     * Not read by the loading itself; it is only passed back to the listener unchanged.
     */
    public boolean forceGetAllPages;

    public GOListLoader(String objectName, Settings listViewSettings,
                        ArrayList<DataFilter> dataFilters,
                        int offset, int limit,
                        GOListLoaderListener listener) {
        this.objectName = objectName;
        mListViewSettings = listViewSettings;
        mKeysCacheMap = new HashMap<>(0);
        mQueriesMap = new HashMap<>(0);
        daoSchema = Cache.getInstance().getScheme(objectName);
        this.offset = offset;
        this.limit = limit;
        mGOListLoaderListener = listener;
        this.dataFilters = dataFilters;
    }

    private void insertToQueryMap(String stringToParse, DAOObject item) {
        // "[" + objectName + "\\." is 7 characters for "Task" (the backslash counts), less 2 gives
        // 5: the length of the prefix "Task." that the bracket-split token "Task.Region" carries.
        int expressionLength = String.valueOf("[" + objectName + "\\.").length() - 2;
        // Splitting on either bracket turns "[Task.Region] - [Task.Street]" into "",
        // "Task.Region", " - ", "Task.Street", so each bracketed reference becomes its own token.
        String[] splitExpression = stringToParse.split("\\[|\\]");
        for (String expression : splitExpression) {
            if (expression.contains(objectName + ".")) {
                // "Task.Region" yields "Region".
                String expressionPropertyName = expression.substring(expressionLength, expression.length());
                // Only properties that exist on the schema and have type "Key" refer to another
                // object; plain values such as text need no lookup.
                if (daoSchema.containProperty(expressionPropertyName) && daoSchema.GetPropertyType(expressionPropertyName).equals("Key")) {
                    if (item.GetPropertyValue(expressionPropertyName) != null) {
                        String relatedObjectName = DataGateway.getInstance().getRelatedObjectName(item.GetCollectionName(), expressionPropertyName);
                        // The value is converted through its string form before being parsed to an
                        // int.
                        int keyValue = Integer.parseInt(String.valueOf((Object) item.GetPropertyValue(expressionPropertyName)));
                        insertId(relatedObjectName, keyValue);
                    }
                }
            }
        }
    }

    private void loadKeysObjectsToCache(DAOArray daoArray) {

        String statusObjectName;

        String statusProperty = mListViewSettings.getPropertyStatusProperty();

        for (DAOObject item : daoArray) {

            insertToQueryMap(mListViewSettings.getPropertyTitleDescription(), item);
            insertToQueryMap(mListViewSettings.getPropertySecondaryTitleDescription(), item);
            insertToQueryMap(mListViewSettings.getPropertyShortDescription(), item);
            // "<None>" means the view has no status property, so only the status lookup is skipped
            // for this row; the description templates above are still scanned.
            if (statusProperty.equals("<None>")) continue;
            statusObjectName = DataGateway.getInstance().getRelatedObjectName(item.GetCollectionName(), statusProperty);
            Integer statusId = (Integer) item.GetPropertyValue(statusProperty);
            if (statusId != null)
                insertId(statusObjectName, statusId);
        }

        for (String objectName : mQueriesMap.keySet()) {
            try {
                QueryObject uowQuery = new QueryObject();

                uowQuery.set_ObjectType(objectName);

                List<Integer> ids = mQueriesMap.get(objectName);
                int idsSize = ids.size();
                StringBuilder keysString = new StringBuilder();

                // One OR filter per related object: ids [7, 9] give "(Key = 7 OR Key = 9 )".
                // ids.get(0) cannot fail because every list in the map holds at least one key.
                keysString.append("(").append("Key").append(" = ").append(ids.get(0));

                for (int i = 1, j = idsSize; i < j; i++) {
                    int id = ids.get(i);
                    keysString.append(" OR ").append("Key").append(" = ").append(id).append(" ");
                }
                keysString.append(")");

                ArrayList<Object> filterList = new ArrayList<>(0);
                filterList.add(keysString.toString());

                uowQuery.set_filterList(filterList);

                DataGateway.getInstance().getBussinessObjectList(uowQuery, new ICallback<DAOArray>() {
                    @Override
                    public void onSuccess(DAOArray daoArray) {
                        if (daoArray != null && daoArray.size() > 0) {
                            for (DAOObject it : daoArray) {
                                String keyValue = it.GetCollectionName() + String.valueOf(it.getKey());
                                mKeysCacheMap.put(keyValue, it.getName());
                            }
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                    }
                });

            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Adds id to the list for objectName only once; re-putting the same list changes nothing, and
     * it creates the entry when absent.
     */
    private void insertId(String objectName, int id) {
        ArrayList<Integer> ids;
        if (mQueriesMap.containsKey(objectName)) {
            ids = (ArrayList<Integer>) mQueriesMap.get(objectName);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        } else {
            ids = new ArrayList<>();
            ids.add(id);
        }

        mQueriesMap.put(objectName, ids);
    }

    @Override
    protected DAOArray doInBackground(Void... voids) {

        QueryObject queryObject = new QueryObject();

        // Exceptions while building the query are swallowed below, and the query still runs with
        // whatever was set before the failure.
        try {
            queryObject.set_ObjectType(objectName);
            ArrayList<Object> filterList = new ArrayList<>();
            // Every query excludes rows flagged deleted; each DataFilter is appended with a
            // leading " AND " so the pieces join into one condition.
            filterList.add("CM_isDeleted is not 'true'");
            for (DataFilter dataFilter : dataFilters) {
                filterList.add(" AND " + dataFilter.toSql());
            }
            queryObject.set_filterList(filterList);

            HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<String, QueryObject.QueryOrderByType>();

            // Sort type 1 selects ascending and any other value selects descending, in both cases
            // on the configured sort property.
            if (mListViewSettings.getPropertySortType() == 1) {

                orderBy.put(mListViewSettings.getPropertySortProperty(), QueryObject.QueryOrderByType.ASC);
            } else {

                orderBy.put(mListViewSettings.getPropertySortProperty(), QueryObject.QueryOrderByType.DESC);
            }
            queryObject.set_orderBy(orderBy);

            // Paging is applied only when both values are non-zero, so offset 0, the first page,
            // loads without a page limit.
            if (offset != 0 && limit != 0) {
                QueryObject.QueryPage queryPage = new QueryObject.QueryPage(offset, limit);
                queryObject.setPageInfo(queryPage);
            }

        } catch (Exception ex) {

        }

        // The one-element array lets the anonymous callback store the result. It stays null unless
        // a callback has run by the time of the return, and the error path stores an empty array.
        final DAOArray[] daoArrays = {null};

        DataGateway.getInstance().getBussinessObjectList(queryObject, new ICallback<DAOArray>() {
            @Override
            public void onSuccess(DAOArray daoArray) {
                loadKeysObjectsToCache(daoArray);
                daoArrays[0] = daoArray;
            }

            @Override
            public void onError(Exception ex) {
                daoArrays[0] = new DAOArray();
            }
        });

        return daoArrays [0];
    }

    @Override
    protected void onPostExecute(DAOArray listObject) {
        super.onPostExecute(listObject);
        // A cancelled task delivers nothing, but the listener reference is dropped either way.
        if (!isCancelled())
            mGOListLoaderListener.onGOListLoaderFinish(listObject, mKeysCacheMap, forceGetAllPages);
        mGOListLoaderListener = null;
    }

    public interface GOListLoaderListener {
        void onGOListLoaderFinish(DAOArray array, HashMap<String, String> cache, boolean forceGetAllPages);
    }
}
