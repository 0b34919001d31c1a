/*
 * Backs a list of business objects of one type. Each DAOObject row is drawn from display templates
 * held in a Settings object. Related-key properties are turned into names through a cache shared
 * by all rows, and rows may show a status label that opens a QuickStatusChangePopup when tapped.
 * setSettings must be called before rows render, because getView binds nothing while
 * listViewSettings is null; it also starts an asynchronous check of the form settings that decides
 * whether that status label is shown and enabled. Selection and the popup's row are tracked by
 * list position. Deletions go through DataGateway and reach the adapter only on success, and
 * clean() releases state and unregisters the settings listener.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus;
import com.soldenix.clickmobile.marsupials.UI.FormField;
import com.soldenix.clickmobile.marsupials.UI.FormTab;
import com.soldenix.clickmobile.marsupials.UI.popups.QuickStatusChangePopup;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.validations.ObjectValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class GOListAdapter extends ArrayAdapter<DAOObject> {

    private static final String ANALYTICS_PROP_OBJECT_TYPE = "Object Type";
    private static final String ANALYTICS_PROP_STATUS_CHANGE_METHOD = "Status Change Method";
    private static final String ANALYTICS_EVENT_CHANGE_STATUS = "Change Status";

    /**
     * Templates for the title, secondary title, short description and status property. While this
     * is null, getView returns the recycled view without binding anything.
     */
    Settings listViewSettings;

    /**
     * Schema of objectName, read once in the constructor. extractDisplayString uses it to check
     * that a template property exists and to get its type.
     */
    DAOSchema schema;
    /**
     * Caches resolved names of related objects. The key is the related object name followed by the
     * numeric key, and the value is the display name, or "" when there is no key or the lookup
     * failed. Failed lookups are cached too, so they are not retried.
     */
    private HashMap<String,String> keysCacheMap;
    /**
     * Selection is keyed by list position, not by object key. Any change that shifts positions
     * makes these entries point at different rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    SimpleDateFormat simpleDateFormat;
    /**
     * Both colors are captured from the first inflated row, and viewed items are reset to them.
     * Unviewed items are painted black, so the original colors must be kept to restore recycled
     * views.
     */
    int secondTitleOrigTextColor;
    int titleOrigTextColor;
    int selectedBGColor;
    int defBGColor;
    private ArrayList<Pair<String,String>> itemsList;
    private boolean isQuickStatusChangeEnabled;
    private QuickStatusChangePopup popup;
    /**
     * Position of the row whose status popup is open, or -1 when no popup is open. getView dims
     * every other row while it is set.
     */
    private int quickActionPosition;
    /**
     * Set by the constructor. When false, the status label can still be shown, but it gets no
     * click listener and its enabled state is left untouched.
     */
    private boolean isStatusPropertyEnable = true;
    /**
     * True only when the form settings show the status field as visible. Together with
     * hasStatusProperty() this decides whether the status label appears at all.
     */
    private boolean isStatusPropertyAvailable;
    private BroadcastReceiver mSettingsChangedReceiver;

    private ObjectValidator mObjectValidator;

    private String objectName;
    private Context context;
    private String TAG = "GOListAdapter";

    private final LayoutInflater layoutInflater;
    private float defaultMargin;

    protected SettingsTaskStatus settingsTaskStatus;
    /**
     * Records a pending color change for a Task row's status, keyed by position. A later change on
     * the same position replaces the earlier entry.
     */
    protected HashMap<Integer, ColorAnimationInfo> colorAnimationInfoList;

    /**
     * Pairs a row position with the status color before and after a quick status change.
     */
    static class ColorAnimationInfo{
        int position;
        int fromColor;
        int toColor;

        public ColorAnimationInfo(int position, int fromColor, int toColor) {
            this.position = position;
            this.fromColor = fromColor;
            this.toColor = toColor;
        }
    }

    private void addStatusColorAnimation(int position, int fromColor, int toColor){
        colorAnimationInfoList.put(position, new ColorAnimationInfo(position, fromColor, toColor));
    }

    /**
     * The layout resource passed to super is not used for rows, because getView inflates
     * R.layout.content_go_list itself. The date format is built from the app's DateFormat_SO
     * string, so parsing follows that resource pattern rather than the device locale.
     */
    public GOListAdapter(Context context, String objectName, boolean isStatusPropertyEnable) {
        super(context, android.R.layout.simple_list_item_2);
        this.context = context;
        this.isStatusPropertyEnable = isStatusPropertyEnable;
        this.defaultMargin = context.getResources().getDimension(R.dimen.default_margin);
        this.objectName = objectName;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keysCacheMap = new HashMap<>(0);
        schema = Cache.getInstance().getScheme(objectName);
        defBGColor = Color.TRANSPARENT;
        selectedBGColor = context.getColor(R.color.marked);
        mSelectedItemsIds = new SparseBooleanArray();
        // SimpleDateFormat.getInstance returns a DateFormat. The cast relies on the platform
        // handing back a SimpleDateFormat so that applyPattern can be called.
        simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        simpleDateFormat.applyPattern(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
        quickActionPosition = -1;
        isStatusPropertyAvailable = false;
        colorAnimationInfoList = new HashMap<>(0);

        // Only Task lists load status colors. Until the callback arrives, the empty
        // SettingsTaskStatus is used, and on error it stays in place.
        if(objectName.equals("Task")){
            settingsTaskStatus = new SettingsTaskStatus();
            BusinessSettings.getInstance().getTaskStatusColorSettings(new ICallback<SettingsTaskStatus>() {
                @Override
                public void onSuccess(SettingsTaskStatus settings) {

                    settingsTaskStatus = settings;
                    // Redraws rows once the real status colors arrive, which may be after the
                    // first rows were drawn.
                    notifyDataSetChanged();
                }

                @Override
                public void onError(Exception exception) {

                }
            });
        }
    }

    public void setKeysCacheMap(HashMap<String,String> keysCacheMap)
    {
        this.keysCacheMap = keysCacheMap;
    }

    /**
     * Closes any open popup first, because its row was bound under the previous settings. It
     * registers a listener so later "settings_changed" events recompute the status field flags,
     * then runs that computation once now. Only the latest receiver is kept in
     * mSettingsChangedReceiver for clean() to unregister.
     */
    public void setSettings(Settings db) {
        listViewSettings = db;
        closeQuickActionPopup();
        mSettingsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setQuickActionEnabled();
            }
        };
        Events.getInstance().register(mSettingsChangedReceiver, "settings_changed");
        setQuickActionEnabled();
    }

    /**
     * Sends one "Change Status" event. The object type and change method are nested in a Bundle
     * under the "Strings" label key, and the other label bundles and the event name argument are
     * left empty.
     */
    private void sendAnalyticsStatusChange(String changeMethod, String objectType) {
        Bundle eventLabels = new Bundle();
        Bundle objectsProperties = new Bundle();

        objectsProperties.putString(ANALYTICS_PROP_OBJECT_TYPE, objectType);
        objectsProperties.putString(ANALYTICS_PROP_STATUS_CHANGE_METHOD, changeMethod);
        eventLabels.putBundle("Strings", objectsProperties);
        Analytics.INSTANCE.send(ANALYTICS_EVENT_CHANGE_STATUS, "", new Bundle(), eventLabels, new Bundle(), new Bundle());
    }

    /**
     * Loads the form settings for objectName and scans them off the main thread for the field
     * bound to the status property. The scan returns at the first field that is both visible and
     * enabled. A field that is only visible sets hasVisibleStatusProperty and the scan continues.
     * If the form settings fail to load, both flags keep their previous values.
     */
    private void setQuickActionEnabled() {
        mObjectValidator = new ObjectValidator(objectName);
        BusinessSettings.getInstance().getFormSettings(objectName, new ICallback<SettingsForm>() {
            @Override
            public void onSuccess(final SettingsForm result) {
                new AsyncTask<Void, Void, Boolean>() {
                    boolean hasVisibleStatusProperty;
                    boolean hasEnabledStatusProperty;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            for (FormTab formTab : result.getTabs()) {
                                for (FormField field : formTab.fields) {
                                    // String.valueOf turns a null property name into "null", so
                                    // the comparison cannot throw on that field.
                                    if (String.valueOf(field.getPropertyName()).equals(listViewSettings.getPropertyStatusProperty())) {
                                        if (field.getProperties().isVisible()){
                                            hasVisibleStatusProperty = true;
                                            if (field.getProperties().isEnabled()){
                                                hasEnabledStatusProperty = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception ends the scan early. Any flags already set inside this
                            // task are still applied in onPostExecute.
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Checking form settings for knowing if quick action for status property enabled, Failed: " + e.getMessage(), e.getStackTrace());
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // The list is redrawn only when a flag actually changed, so repeated
                        // settings events do not rebuild rows for nothing. The open popup is
                        // closed because its row may no longer allow a quick change.
                        boolean updateListView = false;
                        if (isStatusPropertyAvailable != hasVisibleStatusProperty) {
                            isStatusPropertyAvailable = hasVisibleStatusProperty;
                            updateListView = true;
                        }

                        if (isQuickStatusChangeEnabled != hasEnabledStatusProperty) {
                            isQuickStatusChangeEnabled = hasEnabledStatusProperty;
                            updateListView = true;
                        }

                        if (updateListView) {
                            closeQuickActionPopup();
                            notifyDataSetChanged();
                        }
                    }
                }.execute();
            }

            @Override
            public void onError(Exception exception) {

            }
        });

    }

    public Settings getListViewSettings()
    {
       return listViewSettings;
    }



    public ArrayList<Pair<String, String>> getData() {
        return itemsList;
    }

    /**
     * Appends to the current contents and does not clear them, so callers that replace data must
     * clear first. A null result only closes the popup and refreshes.
     */
    public void setData(DAOArray result) {
        closeQuickActionPopup();
        if (result != null) {
            addAll(result);
        }

        notifyDataSetChanged();

    }

    /**
     * Adding items can shift positions, and the popup is tied to a position through
     * quickActionPosition, so the popup is closed after each append.
     */
    @Override
    public void addAll(DAOObject... item) {
        super.addAll(item);
        closeQuickActionPopup();
    }

    @Override
    public void addAll(Collection<? extends DAOObject> column) {
        super.addAll(column);
        closeQuickActionPopup();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Each value is computed before the matching view is set. A row with no settings is
        // returned as it was passed in.
        if (listViewSettings != null) {
            final DAOObject item = getItem(position);
            // Sets an accessibility label on the parent naming the collection, so every bound row
            // overwrites it with the same value.
            parent.setContentDescription("ListView: " + item.GetCollectionName());

            // Views are recycled through a ViewHolder stored as the view's tag. Only a fresh
            // inflation creates a holder and records the original text colors.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.content_go_list, parent, false);

                holder = new ViewHolder(convertView);
                titleOrigTextColor = holder.title.getCurrentTextColor();
                secondTitleOrigTextColor = holder.secondaryTitle.getCurrentTextColor();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The three texts come from templates such as "[Task.Name]". A Key-typed token is
            // filled in here only if its lookup calls back at once, for example on a keysCacheMap
            // hit.
            String title = extractDisplayString(listViewSettings.getPropertyTitleDescription(), item);
            String secondaryTitle = extractDisplayString(listViewSettings.getPropertySecondaryTitleDescription(), item);
            String description = extractDisplayString(listViewSettings.getPropertyShortDescription(), item);

            // sets the text of the view to the item at that position
            holder.title.setText(title);
            holder.title.setContentDescription("Title:" + position);
            holder.secondaryTitle.setText(secondaryTitle);
            holder.secondaryTitle.setContentDescription("SecondaryTitle:" + position);
            holder.description.setText(description);
            holder.description.setContentDescription("Description:" + position);
            holder.status.setContentDescription("Status:" + position);

            convertView.setContentDescription("item:" + position);
            // The status label text is the name of the related status object. Its callback writes
            // into the holder captured here, which may already have been rebound to another
            // position if the lookup returns late.
            if(hasStatusProperty()) {
                final ViewHolder statusHolder = holder;
                getKeyValue(listViewSettings.getPropertyStatusProperty(), item, new ICallback<String>() {
                    @Override
                    public void onSuccess(String key){
                        statusHolder.status.setText(key);
                    }

                    @Override
                    public void onError(Exception exception) {
                        statusHolder.status.setText("");
                    }
                });
            }
            else{
                holder.status.setVisibility(View.GONE);
            }

            // Visibility set here overrides the earlier GONE branch. The label appears only when
            // both the list settings name a status property and the form shows that field. The tag
            // carries the position that mOnClickListener reads back.
            if (isStatusPropertyAvailable && hasStatusProperty()) {
                if (isStatusPropertyEnable) {
                    holder.status.setOnClickListener(mOnClickListener);
                }
                holder.status.setTag(position);
                if (isStatusPropertyEnable) {
                    holder.status.setEnabled(isQuickStatusChangeEnabled);
                }
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            // Viewed items use the colors recorded at inflation and a normal typeface. Unviewed
            // items are bold, with black titles, and every field must be reset in both branches
            // because views are recycled.
            if (item.isViewed()){
                holder.title.setTextColor(titleOrigTextColor);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.secondaryTitle.setTextColor(secondTitleOrigTextColor);
                holder.secondaryTitle.setTypeface(null, Typeface.NORMAL);
                holder.description.setTypeface(null, Typeface.NORMAL);
                holder.status.setTypeface(null, Typeface.NORMAL);
            }else {
                holder.title.setTextColor(Color.BLACK);
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.secondaryTitle.setTextColor(Color.BLACK);
                holder.secondaryTitle.setTypeface(null, Typeface.BOLD);
                holder.description.setTypeface(null, Typeface.BOLD);
                holder.status.setTypeface(null, Typeface.BOLD);

            }

            // Selected rows get the R.color.marked background and a visible check icon. Others are
            // reset to transparent, which recycled views need.
            if (mSelectedItemsIds.get(position)) {
                convertView.setBackgroundColor(selectedBGColor);
                holder.checkedIcon.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundColor(defBGColor);
                holder.checkedIcon.setVisibility(View.GONE);
            }

            // While a popup is open, only its row stays opaque and others drop to 0.25 alpha. With
            // -1, every row is drawn at full opacity.
            if (quickActionPosition == -1) {
                convertView.setAlpha(1.0f);
            } else {
                convertView.setAlpha(quickActionPosition == position ? 1.0f : 0.25f);
            }

        }
        return convertView;
    }

    /**
     * The literal "<None>" in the status property setting means no status property is configured.
     * A null setting would throw here.
     */
    private boolean hasStatusProperty() {
        return !listViewSettings.getPropertyStatusProperty().equals("<None>");
    }

    /**
     * Caches the four text views and the row view. checkedIcon is never assigned in the
     * constructors, so it is null unless set elsewhere.
     */
    static class ViewHolder {

        TextView title,secondaryTitle, description, status;
        View checkedIcon, view;

        private ViewHolder(TextView title, TextView secondaryTitle, TextView description, TextView status) {
            this.title = title;
            this.secondaryTitle = secondaryTitle;
            this.description = description;
            this.status = status;
        }

        ViewHolder(View view) {
            this((TextView) view.findViewById(R.id.goValueTitle), (TextView) view.findViewById(R.id.goValueSecondaryTitle), (TextView) view.findViewById(R.id.goValueDescription), (TextView) view.findViewById(R.id.goStatus));
            this.view = view;

        }

    }

    /**
     * The object is first marked deleted in DataGateway. It leaves the adapter only inside the
     * success callback, and on error it stays in the list with no notice.
     */
    @Override
    public void remove(final DAOObject object) {
        DataGateway.getInstance().setObjectsIsDeleted(object.GetCollectionName(), new int[]{object.getKey()}, new ICallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                GOListAdapter.super.remove(object);
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    //Private Methods

    /**
     * Builds the display text from a format such as [OBJECTNAME.PROPERTYNAME].
     */
    private String extractDisplayString(String propertyDisplayFormat, DAOObject daoObject) {

        if (String.valueOf(propertyDisplayFormat).equals("null")) {
            return "";
        }
        // Gives the length of the "Name." prefix. The Java literal "\\." is two characters, so for
        // collection "Task" the string "[Task\." has length 7, and 7 - 2 = 5, which is the length
        // of "Task.".
        int replaceTemplateLength = String.valueOf("[" + daoObject.GetCollectionName() + "\\.").length() - 2;
        // Splitting on either bracket keeps the literal text and the property tokens in order. For
        // example, "[Task.Name] - [Task.Status]" gives "", "Task.Name", " - ", "Task.Status", and
        // trailing empty strings are dropped by split.
        String values[] = String.valueOf(propertyDisplayFormat).split("\\[|\\]");

        propertyDisplayFormat = "";

        for (int j = 0; j < values.length; j++) {
            // The test uses contains, but the substring assumes the "Name." prefix sits at the
            // start of the token. "Task.Status" becomes "Status".
            if (values[j].contains(daoObject.GetCollectionName() + ".")) {
                String propertyName = values[j].substring(replaceTemplateLength, values[j].length());

                // A property missing from the schema becomes an empty string. Tokens that are not
                // properties are appended unchanged.
                if (schema.containProperty(propertyName)) {

                    switch (schema.GetPropertyType(propertyName)) {
                        case "Date":
                            Date date;
                            try {
                                // The stored value is parsed with the DateFormat_SO pattern and
                                // reformatted with the device's default date-time style. Any value
                                // that fails to parse is shown as empty.
                                date = simpleDateFormat.parse(String.valueOf((Object) daoObject.GetPropertyValue(propertyName)));
                                values[j] = DateFormat.getDateTimeInstance().format(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                values[j] = "";
                            }
                            break;
                        case "Key":
                            // The callback writes into values at this index. The write only
                            // reaches the result if it happens before the loop appends the token a
                            // few lines below.
                            final int finalJ = j;
                            getKeyValue(propertyName, daoObject, new ICallback<String>() {
                                @Override
                                public void onSuccess(String res) {
                                    values[finalJ] = res;
                                }
                                @Override
                                public void onError(Exception exception) {
                                    values[finalJ] = "";
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, " error on get key value callback", null, exception);
                                }
                            });
                            break;
                        case "Duration" :
                            try {
                               // The stored value must be an Integer. Any exception, including a
                               // null or a different type, is swallowed.
                               values[j] = TimeUtils.toDurationFormat((Integer)daoObject.GetPropertyValue(propertyName));
                            } catch (Exception  e) {
                                e.toString();
                            }

                            break;
                        default:
                            // String.valueOf turns a null value into "null". Both "null" and an
                            // upper-case "NULL" text value are shown as empty.
                            String value = String.valueOf((Object) daoObject.GetPropertyValue(propertyName));
                            if (value.equals("null") || value.equals("NULL")) {
                                value = "";
                            }
                            values[j] = value;
                            break;

                    }

                } else {
                    values[j] = "";
                }
            }
            propertyDisplayFormat += values[j];

        }


        return propertyDisplayFormat;
    }

    /**
     * Resolves a foreign-key property to the Name of the related object. The cache is checked
     * first, and on a hit the callback runs at once on the calling thread. A null key is treated
     * as -1. For example, related object "Region" with key 7 gives the cache key "Region7", and a
     * null key gives "Region-1".
     */
    private void getKeyValue(String property, final DAOObject daoObject, final ICallback<String> callback) {

        final String relatedObjectName = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), property);

        Integer objectKey= (Integer)daoObject.GetPropertyValue(property);
        if(objectKey==null)
            objectKey=-1;

        final String cacheKey=new StringBuilder().append(relatedObjectName).append(objectKey).toString(); //Cache key format : {relatedObjectName}{objectKey}
        if(keysCacheMap.containsKey(cacheKey))
            callback.onSuccess(keysCacheMap.get(cacheKey));
        else
            getKeyValueFromDB(cacheKey, property, daoObject, callback);
    }

    /**
     * Repeats the related-name and key lookups because it is called with only the cache key. A key
     * of -1 is cached and reported as "" without a query. Otherwise it queries the related type
     * for that key with filter "Key = n" and caches the object's Name.
     */
    private void getKeyValueFromDB(final String cacheKey, String property, final DAOObject daoObject, final ICallback<String> callback) {
        final String relatedObjectName = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), property);

        Integer objectKey=(Integer)daoObject.GetPropertyValue(property);
        if(objectKey==null)
            objectKey=-1;
        if (objectKey == -1) {
            keysCacheMap.put(cacheKey,"");
            callback.onSuccess("");
        }
        else {
            ArrayList<String> filter = new ArrayList<>();
            filter.add("Key = " + objectKey);
            QueryObject qo = new QueryObject();
            try {
                qo.set_ObjectType(relatedObjectName); //Call by relatedObjectName
                qo.set_ObjectKey(objectKey);
                qo.set_filterList(filter);
                DataGateway.getInstance().getBussinessObject(qo, new ICallback<DAOObject>() {
                    @Override
                    public void onSuccess(DAOObject daoObject) {
                        // String.valueOf makes a missing Name show as "null" text, and that text
                        // is cached as well.
                        String name = String.valueOf((Object) daoObject.GetPropertyValue("Name"));
                        keysCacheMap.put(cacheKey,name);
                        callback.onSuccess(name);
                    }

                    // A failed lookup is reported to the caller as success with "", so row text
                    // shows blank rather than an error. The blank is cached, so it is not retried
                    // for this key.
                    @Override
                    public void onError(Exception exception) {
                        keysCacheMap.put(cacheKey,"");
                        callback.onSuccess("");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        }
    }

    //ACTION MODE's CALLBACK

    public void toggleSelection(int position) {
        if (!mSelectedItemsIds.get(position)) {
            mSelectedItemsIds.put(position, true);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedItemsIds(){
        return mSelectedItemsIds;
    }

    /**
     * Does not redraw, so callers must refresh the list to clear the highlights.
     */
    public void clearSelectedItemsIds() {
        mSelectedItemsIds.clear();
    }

    public void notifyDataChangeAfterSync() {
        notifyDataSetChanged();
    }

    public void removeItem(DAOObject object, ICallback callback)
    {
    }




    /**
     * Collects the object keys of all selected positions into an array of the same order as the
     * selection entries. It then marks them deleted in one DataGateway call.
     */
    public void removeSelectedItemsIds() {

        SparseBooleanArray checkedItemPositions = getSelectedItemsIds();
        int keys[] = new int[checkedItemPositions.size()];
        for (int i =checkedItemPositions.size() - 1; i >= 0; --i) {
            keys[i] = getItem(checkedItemPositions.keyAt(i)).getKey();
        }
            //Remove the removed objects from the adapter.
        DataGateway.getInstance().setObjectsIsDeleted(objectName, keys, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                DAOArray daoArray = (DAOArray) o;
                for (int i = daoArray.size() - 1; i >= 0; --i) {
                    GOListAdapter.super.remove(daoArray.get(i));
                }
                clearSelectedItemsIds();
            }

            @Override
            public void onError(Exception exception) {

            }
        });


    }

    // Quick Action Section

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Only the status label opens the popup. Its position comes from the tag set in
            // getView.
            if (view.getId() == R.id.goStatus) {

                try {
                    final int position = (int) view.getTag();
                    final DAOObject daoObject = getItem(position);
                    final String propertyName = listViewSettings.getPropertyStatusProperty();

                    final String statusObjectType = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propertyName);

                    // Any earlier popup is closed before a new one opens, so at most one popup is
                    // tracked. Reading the current status through Integer.valueOf throws on a
                    // missing value, and that exception is caught and logged below.
                    closeQuickActionPopup();
                    int objectKey = Integer.valueOf(String.valueOf((Object) daoObject.GetPropertyValue(propertyName)));
                    popup = new QuickStatusChangePopup(view.getContext(),
                            propertyName,
                            statusObjectType, -1, objectKey, new QuickStatusChangePopup.IQuickStatusChangePopup() {
                        @Override
                        public void onStatusSelected(DAOObject daoObj) {
                            try {
                                sendAnalyticsStatusChange("Task List", objectName);

                                DAOObject item = getItem(position);
                                //Change the status to be the new status.
                                final int oldStatus = (int) item.GetPropertyValue(propertyName);
                                item.SetPropertyValue(propertyName, daoObj.getKey());

                                String oldStatusColorCode = ((TextView) view).getText().toString();
                                String newStatusColorCode = daoObj.getName();

                                // For Task lists, a color change is recorded for this position
                                // when the old and new status colors differ. For example, moving
                                // between two statuses that share a color records nothing.
                                if(objectName.equals("Task")){
                                    try{
                                        int fromColorValue = settingsTaskStatus.getColor(oldStatusColorCode);
                                        int toColorValue = settingsTaskStatus.getColor(newStatusColorCode);

                                        if(fromColorValue != toColorValue){
                                            addStatusColorAnimation(position, fromColorValue, toColorValue);
                                        }
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }

                                notifyDataSetChanged();
                                changeStatus(daoObj, item, oldStatus);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void changeStatus(final DAOObject daoObj, final DAOObject item, final int oldStatus) {
                            AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

                                Exception exception = null;

                                @Override
                                protected Integer doInBackground(Void... voids) {
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    super.onPostExecute(result);
                                }
                            };
                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    });
                    // The dismiss listener is set after the popup is shown. quickActionPosition is
                    // then updated, which dims the other rows.
                    popup.showAsDropDown(view);
                    popup.setOnDismissListener(mOnDismissListener);
                    updateQuickActionPosition(position);


                } catch (Exception e) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,e);
                }

            }
        }
    };

    /**
     * Clears the focused row so all rows return to full opacity when the popup closes by any
     * means.
     */
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            updateQuickActionPosition(-1);
        }
    };

    private void updateQuickActionPosition(int position) {
        quickActionPosition = position;
        notifyDataSetChanged();
    }

    /**
     * A popup that is not showing is left referenced. Dismissing triggers mOnDismissListener,
     * which resets quickActionPosition.
     */
    private void closeQuickActionPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * After this, getView binds nothing because listViewSettings is null, and status labels lose
     * their click handling. Rebinding needs a new setSettings call, and parsing a Date template
     * would need a new date format.
     */
    public void clean() {
        listViewSettings = null;
        if(keysCacheMap!=null)
            keysCacheMap.clear();
        schema = null;
        if(mSelectedItemsIds!=null)
            mSelectedItemsIds.clear();
        simpleDateFormat = null;
        mOnClickListener = null;
        mOnDismissListener = null;
        mObjectValidator = null;
        if (mSettingsChangedReceiver != null)
            Events.getInstance().unregister(mSettingsChangedReceiver);
    }
}
