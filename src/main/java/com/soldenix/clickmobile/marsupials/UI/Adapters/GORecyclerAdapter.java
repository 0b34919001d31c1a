/*
 * Binds a list of DAOObject records into RecyclerView rows, filling the title, secondary title and
 * description from bracketed property templates held in a Settings object, and resolving key-typed
 * properties to the related record's Name through a per-adapter cache. setSettings must run before
 * rows show anything, because onBindViewHolder returns early while listViewSettings is null;
 * setData then appends records and refreshes. Tapping a row's status label opens a
 * QuickStatusChangePopup, dims the other rows through quickActionPosition, and writes the chosen
 * key into the record, queuing a color animation for Task objects when the status color changes.
 * Form settings, reread on every "settings_changed" event, decide whether the status label is
 * shown and tappable, while selection is kept by row position.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Date;
import java.util.HashMap;

public class GORecyclerAdapter extends RecyclerView.Adapter<GORecyclerAdapter.ViewHolder> {
    private final LayoutInflater layoutInflater;
    /**
     * Holds the row templates and the status property name; null until setSettings and again after
     * clean, and while null every bind draws nothing.
     */
    Settings listViewSettings;
    /**
     * Backing rows in display order; setData appends to it, and clear empties it without notifying
     * the view.
     */
    ArrayList<DAOObject> objects = new ArrayList<>();
    private ArrayList<Pair<String, String>> itemsList;
    DAOSchema schema;
    int defBGColor;
    int selectedBGColor;
    /**
     * Read from each holder at bind time and written back when the row's object has been viewed.
     */
    int titleOrigTextColor;
    int secondTitleOrigTextColor;
    private String TAG = "GOListAdapter";
    private Context context;
    private String objectName;
    SimpleDateFormat simpleDateFormat;
    /**
     * Maps the related object name joined with the key, e.g. "Region" and 12 to "Region12", onto
     * that record's Name; an empty string is stored for missing keys and failed lookups, so those
     * are not queried again.
     */
    private HashMap<String, String> keysCacheMap;
    private OnItemClickListener onItemClickListener;
    /**
     * Selected row positions; only true entries are kept, so size() counts the selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * The quick status popup that is currently open, or null.
     */
    private QuickStatusChangePopup popup;
    /**
     * -1 when no popup is open; otherwise the row whose status popup is open, and every other row
     * is drawn at 0.25 alpha.
     */
    private int quickActionPosition;
    /**
     * Both flags come from form settings in setQuickActionEnabled: one says the status field is
     * visible, the other that it is visible and also enabled.
     */
    private boolean isQuickStatusChangeEnabled;
    private boolean isStatusPropertyAvailable;
    private float defaultMargin;
    /**
     * Created only when objectName is "Task"; it starts empty and is replaced once the business
     * color settings load.
     */
    protected SettingsTaskStatus settingsTaskStatus;
    /**
     * Pending status color transitions keyed by row position, written by addStatusColorAnimation.
     */
    protected HashMap<Integer, GOListAdapter.ColorAnimationInfo> colorAnimationInfoList;
    /**
     * Listens for "settings_changed" and re-runs setQuickActionEnabled; unregistered in clean.
     */
    private BroadcastReceiver mSettingsChangedReceiver;


    /**
     * Caches the four text views of one content_go_list row so binding avoids repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView secondaryTitle;
        TextView description;
        TextView status;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.goValueTitle);
            secondaryTitle = itemView.findViewById(R.id.goValueSecondaryTitle);
            description = itemView.findViewById(R.id.goValueDescription);
            status = itemView.findViewById(R.id.goStatus);
        }
    }

    /**
     * Reads the schema for objectName from Cache and prepares a date parser using the app's stored
     * date pattern, which is later used to read Date property values. For Task lists it also
     * starts an asynchronous load of the status color settings and redraws every row when they
     * arrive; on error the empty settings stay in place.
     */
    public GORecyclerAdapter(Context context, String objectName) {
        this.context = context;
        defaultMargin =  context.getResources().getDimension(R.dimen.default_margin);
        this.objectName = objectName;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.keysCacheMap = new HashMap<>(0);
        schema = Cache.getInstance().getScheme(objectName);
        defBGColor = Color.TRANSPARENT;
        selectedBGColor = context.getColor(R.color.marked);
        mSelectedItemsIds = new SparseBooleanArray();
        simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        simpleDateFormat.applyPattern(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
        // Starts with no popup open, so every row is drawn fully opaque.
        quickActionPosition = -1;
        isStatusPropertyAvailable = false;
        this.colorAnimationInfoList = new HashMap<>(0);
        if (objectName.equals("Task")) {
            settingsTaskStatus = new SettingsTaskStatus();
            BusinessSettings.getInstance().getTaskStatusColorSettings(new ICallback<SettingsTaskStatus>() {
                @Override
                public void onSuccess(SettingsTaskStatus t) {
                    settingsTaskStatus = t;
                    notifyDataSetChanged();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Every view type uses the same row layout; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = layoutInflater.inflate(R.layout.content_go_list, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (listViewSettings == null)
            return;
        // Positions index straight into objects, so the list must not change without a notify
        // call.
        final DAOObject object = objects.get(position);
        titleOrigTextColor = holder.title.getCurrentTextColor();
        secondTitleOrigTextColor = holder.secondaryTitle.getCurrentTextColor();

        // Each template is expanded separately, e.g. a title template "[Task.Name]" yields that
        // task's Name value.
        final String titleText = extractDisplayString(listViewSettings.getPropertyTitleDescription(), object);
        final String secondaryText = extractDisplayString(listViewSettings.getPropertySecondaryTitleDescription(), object);
        final String descriptionText = extractDisplayString(listViewSettings.getPropertyShortDescription(), object);

        holder.title.setText(titleText);
        // Content descriptions carry the position, e.g. "Title:3", so each row's views can be told
        // apart.
        holder.title.setContentDescription("Title:" + position);
        holder.secondaryTitle.setText(secondaryText);
        holder.secondaryTitle.setContentDescription("SecondaryTitle:" + position);
        holder.description.setText(descriptionText);
        holder.description.setContentDescription("Description:" + position);
        holder.status.setContentDescription("Status:" + position);
        holder.itemView.setContentDescription("item:" + position);

        // The status label shows the Name of the record the status key points to; a cached key
        // sets the text at once, otherwise it is set when the lookup returns.
        if (hasStatusProperty()) {
            getKeyValue(listViewSettings.getPropertyStatusProperty(), object, new ICallback<String>() {
                @Override
                public void onSuccess(final String statusKeyDescription) {
                    holder.status.setText(statusKeyDescription);
                }

                @Override
                public void onError(Exception error) {
                    holder.status.setText("");
                }
            });
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // Hides the label when form settings hide the status field; otherwise the position is
        // stored in the tag for mOnClickListener, and taps work only when the field is also
        // enabled.
        if (!isStatusPropertyAvailable || !hasStatusProperty()) {
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setOnClickListener(mOnClickListener);
            holder.status.setTag(position);
            holder.status.setEnabled(isQuickStatusChangeEnabled);
            holder.status.setVisibility(View.VISIBLE);
        }

        // Rows whose object has not been viewed are drawn bold, with black titles.
        if (object.isViewed()) {
            holder.title.setTextColor(titleOrigTextColor);
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.secondaryTitle.setTextColor(secondTitleOrigTextColor);
            holder.secondaryTitle.setTypeface(null, Typeface.NORMAL);
            holder.description.setTypeface(null, Typeface.NORMAL);
            holder.status.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.title.setTextColor(Color.BLACK);
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.secondaryTitle.setTextColor(Color.BLACK);
            holder.secondaryTitle.setTypeface(null, Typeface.BOLD);
            holder.description.setTypeface(null, Typeface.BOLD);
            holder.status.setTypeface(null, Typeface.BOLD);
        }

        //selection highlight
        if (mSelectedItemsIds.get(position)) {
            holder.itemView.setBackgroundColor(selectedBGColor);
        } else
            holder.itemView.setBackgroundColor(defBGColor);

        //set opacity
        if (quickActionPosition == -1) {
            holder.itemView.setAlpha(1f);
        }else {
            // E.g. with a popup open on row 2, row 2 stays at alpha 1 and every other row drops to
            // 0.25.
            holder.itemView.setAlpha(quickActionPosition == position ? 1f : 0.25f);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onItemClickListener is used without a null check, so setOnItemClickListener must
                // be called before rows can be tapped.
                onItemClickListener.onItemClick(v);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClickListener.onLongItemClick(v);
                // Returning false leaves the long press unconsumed, so the view may also deliver a
                // normal click when released.
                return false;
            }
        });


    }

    /**
     * Acts only on status label taps: it reads the row from the view's tag, parses the current
     * status property value as an int key for the popup, and opens a popup listing records of the
     * related object type.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int viewID = v.getId();
            if (viewID == R.id.goStatus) {
                try {
                    final int position = (int)v.getTag();
                    final DAOObject object = objects.get(position);
                    final String propertyName = listViewSettings.getPropertyStatusProperty();
                    String relatedObjectName = DataGateway.getInstance().getRelatedObjectName(object.GetCollectionName(), propertyName);
                    {
                        // Closes any earlier popup first, so at most one stays open.
                        closeQuickActionPopup();
                        popup = new QuickStatusChangePopup(v.getContext(), propertyName, relatedObjectName, -1, Integer.valueOf(String.valueOf((Object) object.GetPropertyValue(propertyName))), new QuickStatusChangePopup.IQuickStatusChangePopup() {
                            @Override
                            public void onStatusSelected(final DAOObject daoObject) {
                                try {
                                    Analytics.INSTANCE.send("Quick update - Change status", "", new Bundle());

                                    final DAOObject object = objects.get(position);
                                    // The previous key is kept so changeStatus can put it back.
                                    final int prevKey = (int) object.GetPropertyValue(propertyName);
                                    object.SetPropertyValue(propertyName, daoObject.getKey());
                                    // The lookup keys for the colors are status descriptions: the
                                    // old one is the label's current text and the new one is the
                                    // chosen record's Name.
                                    String prevColor = ((TextView) v).getText().toString();
                                    String newColor = daoObject.getName();
                                    if (objectName.equals("Task")) {
                                        try {

                                            int prevColorInt = settingsTaskStatus.getColor(prevColor);
                                            int newColorInt = settingsTaskStatus.getColor(newColor);

                                            // An animation is queued only when the two statuses
                                            // map to different colors.
                                            if (prevColorInt != newColorInt) {
                                                addStatusColorAnimation(position, prevColorInt, newColorInt);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Redraws before changeStatus so the new status shows straight
                                    // away.
                                    notifyDataSetChanged();
                                    changeStatus(daoObject, object, prevKey);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // When the task finishes with an exception and no invalid fields, the
                            // previous key is restored at the same position and the list is
                            // redrawn.
                            private void changeStatus(final DAOObject daoObject, final DAOObject object, final int prevKey) {
                                new AsyncTask<Void, Void, Integer>() {
                                    ArrayList<String> invalidFields = new ArrayList<>();
                                    Exception exception;
                                    @Override
                                    protected void onPostExecute(Integer integer) {
                                        super.onPostExecute(integer);

                                        boolean isvalid = invalidFields.size() == 0;
                                        if (exception != null && isvalid) {
                                            try {
                                                objects.get(position).SetPropertyValue(propertyName, prevKey);
                                                GORecyclerAdapter.this.notifyDataSetChanged();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        if (!isvalid) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt(propertyName, daoObject.getKey());
                                            invalidFields.clear();
                                        }
                                    }

                                    @Override
                                    protected Integer doInBackground(Void... params) {
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        // The popup anchors below the tapped label, and its dismiss listener
                        // resets the dimming.
                        popup.showAsDropDown(v);
                        popup.setOnDismissListener(mOnDismissListener);
                        // Dims every row except the one being changed.
                        updateQuickActionPosition(position);
                    }
                } catch (Exception ex) {
                    // Failures here, such as a status value that does not parse as an int, are
                    // logged and no popup is shown.
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, ex);
                }

            }
        }
    };

    /**
     * Clears quickActionPosition when the popup closes, so all rows return to full opacity.
     */
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            updateQuickActionPosition(-1);
        }
    };

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Stores the templates, closes any open popup, subscribes to "settings_changed" so the status
     * flags follow later form changes, and computes those flags once right away.
     */
    public void setSettings(Settings settings) {
        this.listViewSettings = settings;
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
     * Loads the form settings for objectName, then on a background thread scans every field of
     * every tab for the status property. A visible field sets the visible flag, and a visible and
     * enabled field sets both flags and ends the scan. On the main thread the flags are then
     * copied into the adapter, and rows are redrawn and the popup closed only if a value changed.
     */
    private void setQuickActionEnabled() {
        BusinessSettings.getInstance().getFormSettings(objectName, new ICallback<SettingsForm>() {
            @Override
            public void onSuccess(final SettingsForm result) {
                new AsyncTask<Void, Void, Boolean>() {
                    boolean hasVisibleStatusProperty;
                    boolean hasEnabledStatusProperty;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            for (FormTab tab : result.getTabs()) {
                                for (FormField field : tab.fields) {
                                    // String.valueOf turns a null property name into "null", so
                                    // the comparison cannot fail on it.
                                    if (String.valueOf(field.getPropertyName()).equals(listViewSettings.getPropertyStatusProperty())) {
                                        if (field.getProperties().isVisible()) {
                                            hasVisibleStatusProperty = true;
                                            if (field.getProperties().isEnabled()) {
                                                hasEnabledStatusProperty = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failed scan is logged and leaves both flags false, which hides the
                            // status label.
                            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Checking form settings for knowing if quick action for status property enabled, Failed: " + ex.getMessage(), ex.getStackTrace());
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        boolean hasToUpdateRecycler = false;
                        // Comparing first avoids a full redraw on every settings event that
                        // changes nothing.
                        if (isStatusPropertyAvailable != hasVisibleStatusProperty) {
                            isStatusPropertyAvailable = hasVisibleStatusProperty;
                            hasToUpdateRecycler = true;
                        }
                        if (isQuickStatusChangeEnabled != hasEnabledStatusProperty) {
                            isQuickStatusChangeEnabled = hasEnabledStatusProperty;
                            hasToUpdateRecycler = true;
                        }
                        if (hasToUpdateRecycler) {
                            closeQuickActionPopup();
                            notifyDataSetChanged();
                        }
                    }
                }.execute();
            }

            @Override
            public void onError(Exception error) {
            }

        });
    }

    /**
     * A later change at the same position replaces the earlier entry.
     */
    private void addStatusColorAnimation(int position, int fromColor, int toColor) {
         colorAnimationInfoList.put(position, new GOListAdapter.ColorAnimationInfo(position, fromColor, toColor));
    }

    /**
     * The given map is stored as is, so lookups made by this adapter also fill the caller's map.
     */
    public void setKeysCacheMap( HashMap<String, String> keysCacheMap) {
        this.keysCacheMap = keysCacheMap;
    }

    /**
     * The reference is cleared only when the popup was still showing.
     */
    private void closeQuickActionPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    public DAOObject getItem(int position) {
        return objects.get(position);
    }

    /**
     * Appends rather than replaces, so calling it twice without clear() shows the rows twice; a
     * null list only closes the popup and redraws.
     */
    public void setData(DAOArray list) {
        closeQuickActionPopup();
        if (list != null)
            this.objects.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the view, so the caller must refresh before the next bind reads a stale
     * position.
     */
    public void clear() {
        objects.clear();
    }

    public Settings getListViewSettings() {
        return listViewSettings;
    }

    public ArrayList<Pair<String,String>> getData() {
        return itemsList;
    }

    /**
     * "<None>" in the settings means the list has no status property.
     */
    private boolean hasStatusProperty() {
        return !listViewSettings.getPropertyStatusProperty().equals("<None>");
    }

    // Replaces each [Collection.Property] token in the template with the object's formatted value
    private String extractDisplayString(String str, DAOObject object) {
        // A null template gives an empty string.
        if (String.valueOf(str).equals("null"))
            return "";
        String displayString = String.valueOf("[" + object.GetCollectionName() + "\\.");
        // The built string holds a backslash before the dot, so subtracting 2 leaves the name plus
        // one for the dot: for "Task" the length is 7, minus 2 is 5, and "Task.Name".substring(5)
        // is "Name".
        int objCollectionNameWithDotLength = displayString.length() - 2;
        String[] res = str.split("\\[|\\]");
        String result = "";
        for (int i = 0; i < res.length; i++) {
            String prop = res[i];
            if (prop.contains(object.GetCollectionName() + ".")) {
                String propertyName = prop.substring(objCollectionNameWithDotLength, prop.length());
                // Properties missing from the schema are shown as empty.
                if (schema.containProperty(propertyName)) {
                    String propertyType = schema.GetPropertyType(propertyName);
                    switch (propertyType) {
                        // Stored dates are parsed with the app pattern and shown in the device's
                        // default date and time format.
                        case "Date":
                            Date date = null;
                            try {
                                date = simpleDateFormat.parse(String.valueOf((Object) object.GetPropertyValue(propertyName)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // If parsing fails, date stays null and the value is shown as an
                            // empty string.
                            res[i] = date == null ? "" : DateFormat.getDateTimeInstance().format(date);
                            break;
                        // The resolved Name is written into res at this index; a cached key does
                        // so at once, before the loop appends this part.
                        case "Key":
                            final int finalI = i;
                            getKeyValue(propertyName, object, new ICallback<String>() {
                                @Override
                                public void onSuccess(final String description) {
                                    res[finalI] = description;
                                }

                                @Override
                                public void onError(Exception error) {
                                    res[finalI] = "";
                                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, " error on get key value callback", null, error);
                                }
                            });
                            break;
                        // The value is cast to int seconds-style input for TimeUtils; if the cast
                        // or formatting throws, the part keeps its raw token text.
                        case "Duration":
                            try {
                                res[i] = TimeUtils.toDurationFormat((int)object.GetPropertyValue(propertyName));
                            } catch (Exception e) {
                                e.toString();
                            }
                            break;
                        default:
                            // Both "null" spellings are shown as empty.
                            String Prop = String.valueOf((Object) object.GetPropertyValue(propertyName));
                            if (Prop.equals("null") || Prop.equals("NULL"))
                                res[i] = "";
                            else
                                res[i] = Prop;
                            break;
                    }
                } else
                    res[i] = "";
            }
            result += res[i];
        }
        return result;
    }

    /**
     * A null key is treated as -1; a cached entry calls back synchronously, and anything else goes
     * to getKeyValueFromDB.
     */
    private void getKeyValue(final  String keyValue, final DAOObject object, final ICallback<String> callback) {
        final String objectName = DataGateway.getInstance().getRelatedObjectName(object.GetCollectionName(), keyValue);
        Integer intObjectKey = (Integer)object.GetPropertyValue(keyValue);
        if (intObjectKey == null)
            intObjectKey = -1;
        final String cacheKey = objectName + intObjectKey;
        if (keysCacheMap.containsKey(cacheKey)) {
            callback.onSuccess(keysCacheMap.get(cacheKey));
        } else {
            getKeyValueFromDB(cacheKey, keyValue, object, callback);
        }
    }


    /**
     * Key -1 caches "" and returns it without a query; otherwise it fetches the related record by
     * key, with a "Key = 12" style filter, and caches its Name. A failed fetch also caches "" and
     * reports success, so the callback's onError runs only when building the query throws.
     */
    private void getKeyValueFromDB(final String cacheKey, final  String keyValue, final DAOObject object, final ICallback<String> callback) {
        final String objectName = DataGateway.getInstance().getRelatedObjectName(object.GetCollectionName(), keyValue);
        Integer intObjectKey = (Integer)object.GetPropertyValue(keyValue);
        if (intObjectKey == null)
            intObjectKey = -1;

        if (intObjectKey == -1) {
            keysCacheMap.put(cacheKey, "");
            callback.onSuccess("");
        } else {
            String whereCondition = "Key = " + intObjectKey;
            ArrayList<String> list = new ArrayList<>();

            list.add(whereCondition);
            QueryObject query = new QueryObject();
            try {
                query.set_ObjectType(objectName);
                query.set_ObjectKey(intObjectKey);
                query.set_filterList(list);
                DataGateway.getInstance().getBussinessObject(query, new ICallback<DAOObject>() {
                    @Override
                    public void onSuccess(final DAOObject object) {
                        // A missing Name becomes the text "null" through String.valueOf.
                        String title = String.valueOf((Object) object.GetPropertyValue("Name"));
                        keysCacheMap.put(cacheKey, title);
                        callback.onSuccess(title);
                    }

                    @Override
                    public void onError(Exception error) {
                        keysCacheMap.put(cacheKey, "");
                        callback.onSuccess("");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        }
    }

    /**
     * Deletes the entry instead of storing false, so getSelectedItemsIds holds only selected
     * positions.
     */
    public void toggleSelection(int position) {
        if (!mSelectedItemsIds.get(position)) {
            mSelectedItemsIds.put(position, true);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedItemsIds() {
        return mSelectedItemsIds;
    }

    public void clearSelectedItemsIds() {
        mSelectedItemsIds.clear();
    }

    public void notifyDataChangeAfterSync() {
        notifyDataSetChanged();
    }

    /**
     * Collects the object keys of all selected rows and asks DataGateway to mark them deleted; on
     * success the rows are removed locally.
     */
    public void removeSelectedItemsIds() {
        SparseBooleanArray selected = getSelectedItemsIds();
        int key[] = new int[selected.size()];
        for (int i = (selected.size() - 1); i >= 0; i--) {
            key[i] = objects.get(selected.keyAt(i)).getKey();
        }
        DataGateway.getInstance().setObjectsIsDeleted(objectName, key, new ICallback<Object>() {
            @Override
            public void onSuccess(Object t) {
                // keyAt returns positions in ascending order, so walking from the last index
                // removes higher rows first and the lower positions still to be removed keep their
                // place.
                for (int i = (selected.size() - 1); i >= 0; i--) {
                    int position = selected.keyAt(i);
                    objects.remove(objects.get(position));
                    // Toggling an already selected position removes it from the selection, leaving
                    // the array empty when the loop ends.
                    toggleSelection(position);
                }
                GORecyclerAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception error) {

            }
        });
    }

    /**
     * Any value other than -1 dims every row but that position on the next redraw.
     */
    private void updateQuickActionPosition(int position) {
        quickActionPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Drops templates, cache, schema, selection and listeners and unregisters the receiver;
     * binding then returns early, so setSettings must be called again before reuse.
     */
    public void clean() {
        listViewSettings = null;
        if (keysCacheMap != null) {
            keysCacheMap.clear();
        }
        schema = null;
        if (mSelectedItemsIds != null) {
            mSelectedItemsIds.clear();
        }
        simpleDateFormat = null;
        mOnClickListener = null;
        mOnDismissListener = null;
        mObjectValidator = null;
        if (mSettingsChangedReceiver != null) {
            Events.getInstance().unregister(mSettingsChangedReceiver);
        }
    }

    private ObjectValidator mObjectValidator;

    /**
     * Both calls receive the tapped row's view, so the listener must map it back to a position
     * itself.
     */
    public interface OnItemClickListener {
        void onItemClick(View view);

        void onLongItemClick(View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Records one row's status color transition as the starting and ending color values.
     */
    static class ColorAnimationInfo {
        public ColorAnimationInfo(int position, int fromColor, int toColor) {
            this.position = position;
            this.fromColor = fromColor;
            this.toColor = toColor;
        }

        int position;
        int fromColor;
        int toColor;
    }
}
