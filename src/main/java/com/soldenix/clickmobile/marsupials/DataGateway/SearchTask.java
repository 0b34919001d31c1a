/*
 * Runs a free-text search for one object type on a background thread and hands the result to a
 * listener on the UI thread. doInBackground builds an OR of LIKE conditions over every searchable
 * schema property, adds a day-overlap filter for tasks when both date bounds are set, then any
 * extra filters. It applies the module's sort order and a fixed page, then queries DataGateway.
 * Extra filters must be added before execute, since doInBackground reads the list. A null result,
 * from no searchable property or any failure, reaches the listener as onError(null).
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SearchableFragment;
import com.soldenix.clickmobile.marsupials.property.PropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchTask extends AsyncTask<String, Void, DAOArray> {
    private final static String TAG = "SearchTask";
    private ICallback<DAOArray> listener;
    private String objectType;
    /**
     * -1 in either date bound turns off the task date filter.
     */
    private long mSearchTasksMinDate;
    private long mSearchTasksMaxDate;
    private List<SearchableFragment.SearchFilter> additionalFilters = new ArrayList<>(0);

    public SearchTask(String moduleName, long minDate, long maxDate, ICallback<DAOArray> listener) {
        this.objectType = moduleName;
        this.listener = listener;
        this.mSearchTasksMinDate = minDate;
        this.mSearchTasksMaxDate = maxDate;
    }

    public void addAdditionalFilters(List<SearchableFragment.SearchFilter> filterList) {
        additionalFilters.addAll(filterList);
    }

    @Override
    protected DAOArray doInBackground(String... params) {
        final DAOArray[] array = new DAOArray[]{null};
        try {
            HashMap<String, JSONObject> schemeJSON = Cache.getInstance().getScheme(objectType).GetSchemaMap();
            try {
                QueryObject query = new QueryObject();
                query.set_ObjectType(objectType);
                // The search term is the first execute argument; with no arguments the index error
                // is caught below and the task yields null.
                String term = params[0];
                boolean anyAdded = false;
                StringBuilder builder = new StringBuilder();
                builder.append("(");
                // Example: searchable Name and Code with term ab give "(Name LIKE '%ab%'  OR Code
                // LIKE '%ab%' )" once the last separator is cut.
                for (Iterator<String> iterator = schemeJSON.keySet().iterator(); iterator.hasNext(); ) {
                    String property = iterator.next();

                    String type = schemeJSON.get(property).getString("PropertyType");

                    if (putLikeCondition(builder, property, term, type)) {
                        builder.append(" OR ");
                        anyAdded = true;
                    }
                }
                // With no searchable property there is no condition, so the search returns null
                // rather than an empty array.
                if (!anyAdded) {
                    return null;
                }
                // Removes the trailing " OR " (four characters) left after the last condition.
                builder.replace(builder.length() - 4, builder.length(), "");
                builder.append(")");

                String filter = builder.toString();
                builder.setLength(0);

                ArrayList<String> filterList = new ArrayList<>(1);
                filterList.add(filter);

                if (objectType.equals("Task") && (mSearchTasksMaxDate != -1) && (mSearchTasksMinDate != -1)) {
                    long minimumTaskDateMillis_StartOfDay = mSearchTasksMinDate;
                    // Each bound is formatted as a local yyyy-MM-dd date and turned into SQLite
                    // epoch seconds at start of day, the same form the task columns are reduced to
                    // below.
                    String minimumTaskDate = "cast(strftime('%s',date('" + DateFormat.format("yyyy-MM-dd", minimumTaskDateMillis_StartOfDay) + "','start of day')) AS INT)";
                    long maximumTaskDateMillis_StartOfDay = mSearchTasksMaxDate;
                    String maximumTaskDate = "cast(strftime('%s',date('" + DateFormat.format("yyyy-MM-dd", maximumTaskDateMillis_StartOfDay) + "','start of day')) AS INT)";

                    // Keeps tasks whose start-to-finish day range overlaps the chosen range: range
                    // 10th to 12th keeps a task running 11th to 15th but drops one running 5th to
                    // 9th, since the 10th is after its finish day.
                    filterList.add("AND NOT (" + minimumTaskDate + " > cast(strftime('%s', date(AssignmentFinish, 'start of day'))AS INT) OR " + maximumTaskDate + " < cast(strftime('%s', date(AssignmentStart, 'start of day'))AS INT))");
                }

                for (SearchableFragment.SearchFilter extraFilter: additionalFilters) {
                    // The search condition is always the first entry, so every extra filter here
                    // is prefixed with " AND ".
                    filterList.add( (filterList.size() > 0 ? " AND " : "") + extraFilter.asQueryFilterString() );
                }

                query.set_filterList(filterList);

                query.setPageInfo(new QueryObject.QueryPage(0, 500));
                //OrderBy
                BusinessSettings.getInstance().getModuleSettings(objectType, new ICallback<SettingsGroup>() {
                    @Override
                    public void onSuccess(SettingsGroup data) {
                        Settings bvSettings = data.getSettingsByName(objectType);
                        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>();
                        // Sort type 1 means ascending; any other value sorts descending on the
                        // configured property.
                        if(bvSettings.getPropertySortType() == 1)
                            orderBy.put(bvSettings.getPropertySortProperty(), QueryObject.QueryOrderByType.ASC);
                        else
                            orderBy.put(bvSettings.getPropertySortProperty(), QueryObject.QueryOrderByType.DESC);
                        try {
                            query.set_orderBy(orderBy);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                    }
                });

                // The result is whatever onSuccess stored by the time this call returns; an error
                // leaves it null.
                DataGateway.getInstance().getBussinessObjectList(query, new ICallback<DAOArray>() {
                    @Override
                    public void onSuccess(DAOArray data) {
                        array[0] = data;
                    }

                    @Override
                    public void onError(Exception error) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, e);
            return null;
        }

        return array[0];
    }

    private boolean putLikeCondition(StringBuilder builder, String property, String term, String type) {
        // Only properties whose type PropertyType marks as searchable take part; a null term is
        // appended as the text null.
        if (PropertyType.isSearchableType(PropertyType.toInt(type))) {
            builder.append(property);
            builder.append(" LIKE '%");
            // Quotes are doubled so the term stays inside the SQL string literal
            builder.append(term == null ? null : term.replace("'", "''"));
            builder.append("%' ");

            return true;
        }

        return false;
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Dropping the listener on cancel keeps a cancelled search from reporting anything.
        listener = null;
    }

    @Override
    protected void onPostExecute(DAOArray daoArray) {
        super.onPostExecute(daoArray);
        // The listener is told at most once and released afterwards; a null result arrives as
        // onError with a null exception.
        if(!isCancelled()) {
            if (listener != null) {
                if (daoArray != null) {
                    listener.onSuccess(daoArray);
                } else {
                    listener.onError(null);
                }
            }
        }
        listener = null;
    }
}
