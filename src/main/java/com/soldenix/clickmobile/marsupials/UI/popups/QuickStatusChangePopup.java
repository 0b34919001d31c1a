/*
 * Shows a small focusable popup listing dictionary entries as status choices, leaving out the
 * entry whose key matches the current selection, and passes the tapped entry to a callback before
 * closing. The constructor builds the list view, starts an asynchronous dictionary load whose
 * result arrives in the loader completion method, and subscribes to local database updates for the
 * same dictionary so the list reloads when it changes. Row text colors come from task status color
 * settings fetched once and applied by re-binding the rows. The update subscription is held until
 * dismiss, which unregisters it.
 */
package com.soldenix.clickmobile.marsupials.UI.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DictionaryAsyncLoader;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus;

public class QuickStatusChangePopup extends PopupWindow implements DictionaryAsyncLoader.IDictionaryAsyncLoader,
                                                                   View.OnClickListener{

    /**
     * Receives the chosen entry; onClick calls it just before the popup dismisses itself.
     */
    private IQuickStatusChangePopup mIQuickStatusChangePopup;
    private Adapter mAdapter;
    /**
     * Pixel height of one row, used to size the window: four rows at first, then one row per
     * loaded item.
     */
    private float mItemHeight;
    /**
     * Key of the current status; the matching entry is dropped from each loaded list.
     */
    private int selectedKey;
    /**
     * Each row's content description is this prefix followed by the row text, e.g. automation name
     * "edit" and item "Done" give "quick_action:edit:Done".
     */
    private String mAutomationPrefix;
    private SettingsTaskStatus settingsTaskStatus;
    /**
     * Reloads the list whenever a local database update event for this dictionary arrives;
     * unregistered in dismiss.
     */
    private BroadcastReceiver mCollectionSyncedReceiver;

    public QuickStatusChangePopup(final Context context, String automationName, final String dictionaryName, final int parentKey, final int selectedKey, IQuickStatusChangePopup iQuickStatusChangePopup) {
        super(context);
        mIQuickStatusChangePopup = iQuickStatusChangePopup;
        mItemHeight = context.getResources().getDimension(R.dimen.quick_status_change_popup_item_height);
        mAutomationPrefix = "quick_action:" + automationName + ":";

        View inflatedView = LayoutInflater.from(context).inflate(R.layout.dictionary_selection_popup, null);
        RecyclerView recyclerView = inflatedView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The popup itself is the click listener for every row, so all taps arrive in onClick.
        mAdapter = new Adapter(this);
        recyclerView.setAdapter(mAdapter);
        this.selectedKey = selectedKey;

        // The adapter must already exist here because loadData clears it.
        loadData(dictionaryName, parentKey, selectedKey);

        mCollectionSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData(dictionaryName, parentKey, selectedKey);
            }
        };
        Events.getInstance().register(mCollectionSyncedReceiver, EventsActions.localDbUpdate(dictionaryName));

        setContentView(inflatedView);
        setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Sized for four rows before any data arrives; onDictionaryAsyncLoaderComplete resizes to
        // the loaded row count once the popup is showing.
        setHeight((int) (mItemHeight * 4));
        float elevationDimen = context.getResources().getDimension(R.dimen.default_margin);
        setElevation(elevationDimen);
        getContentView().setTranslationZ(elevationDimen);

        setAnimationStyle(R.style.PopupAnimation);

        // A default settings object means rows bound before the real colors arrive still have
        // settings to read from.
        settingsTaskStatus = new SettingsTaskStatus();
        BusinessSettings.getInstance().getTaskStatusColorSettings(new ICallback<SettingsTaskStatus>() {
            @Override
            public void onSuccess(SettingsTaskStatus taskStatus) {
                settingsTaskStatus = taskStatus;
                // Re-binds the rows so they pick up the loaded status colors.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    /**
     * Empties the list at once, then runs the loader on the thread pool executor rather than the
     * default serial one; the result comes back through onDictionaryAsyncLoaderComplete.
     */
    private void loadData(final String dictionaryName, final int parentKey, final int selectedKey){
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        new DictionaryAsyncLoader(false, true, "", dictionaryName,null, true, parentKey, selectedKey, QuickStatusChangePopup.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        // The tag holds the row position stored in onBindViewHolder, used as an index into the
        // adapter's current list.
        final int adapterPosition = (int) view.getTag();
        DAOObject dd = mAdapter.daoArray.get(adapterPosition);
        mIQuickStatusChangePopup.onStatusSelected(dd);
        dismiss();
    }

    @Override
    public void onDictionaryAsyncLoaderComplete(DAOArray dictionaryDAOArray, boolean infinityScroll) {
        // The currently selected status is not offered as a choice
        for (int i = 0 ; i < dictionaryDAOArray.size() ; i++){
            // Only the first entry with the selected key is removed, from the loaded array itself;
            // with selectedKey 5 and keys 3, 5, 7 the rows shown are 3 and 7.
            if (dictionaryDAOArray.get(i).getKey() == selectedKey){
                dictionaryDAOArray.remove(i);
                break;
            }
        }
        mAdapter.setItems(dictionaryDAOArray);
        // Resizes only while shown and attached; with 3 items and a 48 px row the window becomes
        // 144 px high.
        if(isShowing() && isAttachedInDecor()) {
            update(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (mItemHeight * mAdapter.getItemCount()));
        }
    }

    @Override
    public void dismiss() {
        // Unregisters first so later database updates no longer reload a closed popup.
        Events.getInstance().unregister(mCollectionSyncedReceiver);
        super.dismiss();
    }

    public interface IQuickStatusChangePopup{
        void onStatusSelected(DAOObject daoObject);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{

        DAOArray daoArray = new DAOArray();
        View.OnClickListener mClickListener;

        class ViewHolder extends RecyclerView.ViewHolder{
            TextView textView;
            ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
            }
        }

        Adapter(View.OnClickListener clickListener){
            mClickListener = clickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_status_change_popup_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int i) {
            String itemText = daoArray.get(i).getName();
            holder.textView.setText(itemText);
            // Colors are looked up by entry name; dark gray is used only when the settings field
            // is null.
            holder.textView.setTextColor(settingsTaskStatus != null ? settingsTaskStatus.getColor(daoArray.get(i).getName()) : Color.DKGRAY);
            // Stores the position that onClick reads back from the tag.
            holder.itemView.setTag(holder.getAdapterPosition());
            holder.itemView.setOnClickListener(mClickListener);
            holder.itemView.setContentDescription(mAutomationPrefix + itemText);
        }

        @Override
        public int getItemCount() {
            return daoArray.size();
        }

        /**
         * A null list becomes an empty one, so getItemCount and binding never see null.
         */
        void setItems(DAOArray items){
            if(items != null){
                daoArray = items;
            }
            else{
                daoArray = new DAOArray();
            }
            notifyDataSetChanged();
        }

        /**
         * Clears without notifying; loadData notifies right after. The array cleared is the same
         * object last passed to setItems, since that method keeps the reference.
         */
        public void clear() {
            daoArray.clear();
        }
    }
}
