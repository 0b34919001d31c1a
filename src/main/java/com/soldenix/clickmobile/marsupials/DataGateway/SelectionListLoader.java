/*
 * Loads a pair of lists for one object type for a selection screen: the objects whose keys are
 * already selected, and the candidates to choose from. Both queries use the sort order from the
 * module settings. The candidate query can be narrowed by a status transition rule and by a parent
 * key, and by default leaves out the selected keys. setStatusFlowFilter and setParentFilter must
 * be called before loading, as loadInBackground reads their fields. Results stored by the
 * DataGateway callbacks are returned as a pair of selected and candidates.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.content.Context;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.Settings.StatusTransitionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SelectionListLoader extends AsyncTaskLoader<Pair<DAOArray, DAOArray>> {

    private String objectType;
    private int[] selectedKeys;
    private DAOArray mEntireDaoArray;
    private DAOArray mSelectedDaoArray;
    /**
     * Set through the four-argument constructor; the three-argument one passes true, so selected
     * objects are left out of the candidate list.
     */
    private boolean excludeSelected;
    private boolean hasStatusFlowTransition = false;
    private boolean isObjectCreation = false;
    private int currentStatusId = -1;
    private String sourceTableName = null;
    private String parentTable = null;
    /**
     * -1 means no parent object was chosen; with a parent table set, that yields an empty
     * candidate list.
     */
    private int parentKey = -1;

    public SelectionListLoader(Context ctx, String objectType, int[] selectedKeys, boolean excludeSelected) {
        super(ctx);
        this.objectType = objectType;
        this.selectedKeys = selectedKeys;
        this.excludeSelected = excludeSelected;
    }

    public SelectionListLoader(Context ctx, String objectType, int[] selectedKeys) {
        this(ctx, objectType, selectedKeys, true);
    }

    public void setStatusFlowFilter(boolean isObjectCreation, int currentStatusId, String sourceTableName) {
        this.hasStatusFlowTransition = true;
        this.isObjectCreation = isObjectCreation;
        this.currentStatusId = currentStatusId;
        this.sourceTableName = sourceTableName;
    }

    public void setParentFilter(String parentTable, int parentKey) {
        this.parentTable = parentTable;
        this.parentKey = parentKey;
    }

    @Override
    public Pair<DAOArray, DAOArray> loadInBackground() {

        /*Sort by the sort property configured in the module settings*/
        final Settings[] bvSettings = new Settings[1];
        BusinessSettings.getInstance().getModuleSettings(objectType, new ICallback<SettingsGroup>() {
            @Override
            public void onSuccess(SettingsGroup data) {
                bvSettings[0] = data.getSettingsByName(objectType);
            }

            @Override
            public void onError(Exception error) {

            }
        });

        HashMap<String, QueryObject.QueryOrderByType> orderBy = new HashMap<>();
        // If the settings callback stored nothing, orderBy stays empty and neither query gets a
        // sort property from this loader.
        if (bvSettings[0] != null) {
            if (bvSettings[0].getPropertySortType() == 1)
                orderBy.put(bvSettings[0].getPropertySortProperty(), QueryObject.QueryOrderByType.ASC);
            else
                orderBy.put(bvSettings[0].getPropertySortProperty(), QueryObject.QueryOrderByType.DESC);
        }

        DataGateway gateway = DataGateway.getInstance();
        String preformattedSelectedKeys = null;

        // Load selected
        if (this.selectedKeys == null || this.selectedKeys.length == 0) {
            this.mSelectedDaoArray = new DAOArray();
        } else {
            try {
                QueryObject query = new QueryObject();
                query.set_ObjectType(objectType);
                // Example: keys {3, 7} become "[3, 7]", then "3, 7", then "(3, 7)", which is
                // reused for both IN and NOT IN.
                preformattedSelectedKeys = Arrays.toString(this.selectedKeys);
                preformattedSelectedKeys = preformattedSelectedKeys.substring(1, preformattedSelectedKeys.length() - 1);
                preformattedSelectedKeys = "(" + preformattedSelectedKeys + ")";
                ArrayList<String> filterList = new ArrayList<>(1);
                filterList.add("Key IN " + preformattedSelectedKeys);
                query.set_filterList(filterList);
                query.set_orderBy(orderBy);
                gateway.getBussinessObjectList(query, new ICallback<DAOArray>() {
                    @Override
                    public void onSuccess(DAOArray data) {
                        mSelectedDaoArray = data;
                    }

                    @Override
                    public void onError(Exception error) {
                        // Query errors and thrown exceptions leave an empty selected list rather
                        // than null.
                        mSelectedDaoArray = new DAOArray();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                this.mSelectedDaoArray = new DAOArray();
            }
        }

        ArrayList<String> filterList = new ArrayList<>(1);
        if (hasStatusFlowTransition) {
            // Example: current status 5 with allowed statuses [6, 9] adds "(Key = 5 OR Key = 6 OR
            // Key = 9)"; the current status is always kept, and null or inactive settings add no
            // condition.
            BusinessSettings.getInstance().getStatusTransitionSettings(this.sourceTableName, new ICallback<StatusTransitionSettings>() {
                @Override
                public void onSuccess(StatusTransitionSettings data) {
                    if(data != null && data.isActive()) {
                        ArrayList<Integer> allowedStatusIds = data.allowedStatus(currentStatusId, isObjectCreation);
                        StringBuilder builder = new StringBuilder();
                        builder.append("(");
                        builder.append("Key");
                        builder.append(" = ");
                        builder.append(currentStatusId);
                        if (allowedStatusIds != null && !allowedStatusIds.isEmpty()) {
                            for (int i = 0; i < allowedStatusIds.size(); i++) {
                                builder.append(" OR Key = " + allowedStatusIds.get(i));
                            }
                        }
                        builder.append(")");
                        filterList.add(builder.toString());
                        builder.setLength(0);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // A failure to read transition settings is only logged at debug level, and the
                    // candidate list is then not narrowed by status.
                    LogManager.getLogManager().WriteLog("statusFlowTransition", LogManager.LogLevel.debug, error.toString());
                }
            });
        }

        if (this.parentTable != null && !this.parentTable.isEmpty()) {
            // A parent table without a parent key returns an empty candidate list and skips the
            // candidate query.
            if (this.parentKey == -1) {
                return new Pair<>(this.mSelectedDaoArray, new DAOArray());
            }

            DAOSchema schema = Cache.getInstance().getScheme(objectType);
            if (schema != null) {
                // The filter uses the objectType property that points at the parent table; with no
                // schema or no such property the parent condition is dropped.
                String parentPropertyName = schema.getPropertyNameByTable(parentTable);
                if (parentPropertyName != null) {
                    // " AND " is prepended only when an earlier entry exists, so the first filter
                    // never starts with AND.
                    filterList.add((filterList.size() > 0 ? " AND " : "") + parentPropertyName + " = " + this.parentKey);
                }
            }
        }

        try {
            // Load entire list.
            QueryObject query = new QueryObject();
            query.set_ObjectType(objectType);

            // Reuses the parenthesised key list built for the selected query, e.g. "Key NOT IN (3,
            // 7)".
            if (preformattedSelectedKeys != null && excludeSelected) {
                filterList.add((filterList.size() > 0 ? " AND " : "") + "Key NOT IN " + preformattedSelectedKeys);
            }
            query.set_filterList(filterList);
            query.set_orderBy(orderBy);

            gateway.getBussinessObjectList(query, new ICallback<DAOArray>() {
                @Override
                public void onSuccess(DAOArray data) {
                    mEntireDaoArray = data;
                }

                @Override
                public void onError(Exception error) {
                    // Like the selected list, the candidate list falls back to empty on a query
                    // error or exception.
                    mEntireDaoArray = new DAOArray();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            mEntireDaoArray = new DAOArray();
        }

        if (hasStatusFlowTransition) {
            // The selected keys are boxed into an Integer array for
            // DictionaryAsyncLoader.usedInMobileTaskStatus, which receives the candidate list
            // after all filters have run.
            Integer[] increased = new Integer[this.selectedKeys.length];
            int i = 0;
            for (int selectedKey : this.selectedKeys) {
                increased[i++] = selectedKey;
            }
            DictionaryAsyncLoader.usedInMobileTaskStatus(mEntireDaoArray, increased);
        }

        // First is the selected list, second the candidate list.
        return new Pair<>(this.mSelectedDaoArray, this.mEntireDaoArray);
    }
}
