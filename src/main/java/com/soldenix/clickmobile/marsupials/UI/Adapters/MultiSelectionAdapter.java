/*
 * Lists the DAO objects of a DAOArray in a RecyclerView with a checkbox per row, and keeps the
 * chosen ones in a map keyed by each object's key. Taps on a row or its checkbox go through
 * onClick, which adds or removes the item and sends the full selection to the listener after each
 * change. Row text comes from the title template of display settings when they are set, and
 * otherwise from the display attributes. Search results replace the shown data and switch
 * automation descriptions to a "search_" prefix, while the selection map keeps its entries across
 * every data change.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldenix.clickmobile.marsupials.Automation;
import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SelectionFragment;
import com.soldenix.clickmobile.marsupials.UI.MultipleSelectionAdapterListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * used for displaying list of objects with ability to select few of them
 */

public class MultiSelectionAdapter extends RecyclerView.Adapter<MultiSelectionAdapter.Holder>
        implements View.OnClickListener, ISearchResultsAdapter, IDisplayDescriptionAdapter {

    // callback object
    private MultipleSelectionAdapterListener mListener;

    // map of already selected items by key, so the same DAO object is never stored twice
    private HashMap<Integer, DAOObject> mSelectedMap;

    // data list that is presented to user
    private DAOArray data;

    /**
     * Display settings from onDisplaySettingsSet; while null, rows fall back to displayAttrs.
     */
    private Settings settings;

    private Boolean searchResultsMode = false;

    /**
     * Prefix for automation descriptions: "search_" while search results are shown, empty
     * otherwise.
     */
    private String automationPrifix = "";

    /**
     * Whether an unchecked row may be checked; applied at bind time by enabling or disabling the
     * row and its checkbox.
     */
    private boolean isSelectionAllowed = true;

    /**
     * Whether a checked row may be unchecked; applied the same way at bind time.
     */
    private boolean isUnSelectionAllowed = true;

    /**
     * Attribute used as the only display attribute when an empty array is given.
     */
    private String stringIdentifier;

    private String[] displayAttrs;

    public void setSelectionAllowed(boolean selectionAllowed) {
        isSelectionAllowed = selectionAllowed;
    }

    public void setUnSelectionAllowed(boolean unSelectionAllowed) {
        isUnSelectionAllowed = unSelectionAllowed;
    }

    public MultiSelectionAdapter(String stringIdentifier, String[] displayAttrs) {
        this.stringIdentifier = stringIdentifier;
        this.displayAttrs = displayAttrs;
        // Runs after stringIdentifier is assigned, so an empty array can fall back to it; a null
        // array throws NullPointerException at the length check.
        setDisplayAttrs(displayAttrs);
        data = new DAOArray();
        mSelectedMap = new HashMap<>(0);
    }

    public void setDisplayAttrs(String[] displayAttrs) {
        if (displayAttrs.length == 0) {
            this.displayAttrs = new String[]{stringIdentifier};
        } else {
            this.displayAttrs = displayAttrs;
        }
        // refresh list.
        notifyDataSetChanged();
    }

    public void setListener(MultipleSelectionAdapterListener li) {
        mListener = li;
    }

    /**
     * Shows new items with no extra preselection; keys already in the selection map stay there.
     */
    public void setData(DAOArray availableItems) {
        setData(new DAOArray(), availableItems);
    }

    /**
     * Replaces the shown list but only adds to the selection: each key of selectedItems is put
     * into the map, replacing any entry with the same key, and earlier keys stay. Selected items
     * need not be among availableItems.
     */
    public void setData(DAOArray selectedItems, DAOArray availableItems) {
        data = availableItems;
        for (DAOObject dao : selectedItems) {
            mSelectedMap.put(dao.getKey(), dao);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multiple_selection_list_item, parent, false));

        // set callbacks
        holder.checkbox.setOnClickListener(this);
        holder.itemView.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The adapter position is used instead of the bound position, so text and tags match the
        // item RecyclerView currently maps this row to; it is -1 while updates are pending.
        int pos = holder.getAdapterPosition() != RecyclerView.NO_POSITION ? holder.getAdapterPosition() : position;
        DAOObject item = getItem(pos);

        if (settings != null) {
            holder.textview.setText(Keywords.Companion.toDisplayString(settings.getTitleSplit(), item, null, DataGateway.getInstance()));
        } else {
            holder.textview.setText(SelectionFragment.getItemText(item, displayAttrs));
        }

        // set state of checkbox by selected item list
        holder.checkbox.setChecked(isSelected(item.getKey()));

        // set tag to holder for onClick actions
        holder.checkbox.setTag(pos);

        // The enabled state follows the check state: a checked row is tappable only if unselection
        // is allowed, and an unchecked one only if selection is allowed.
        if (holder.checkbox.isChecked()) {
            holder.checkbox.setEnabled(isUnSelectionAllowed);
            holder.itemView.setEnabled(isUnSelectionAllowed);
        } else {
            holder.checkbox.setEnabled(isSelectionAllowed);
            holder.itemView.setEnabled(isSelectionAllowed);
        }

        // set tag to item view for onClick actions
        holder.itemView.setTag(holder.checkbox);

        // Descriptions are built from the current prefix, a fixed suffix and the bound position;
        // for example, "search_" with "item" at position 2 during a search.
        Automation.setDescription(holder.itemView, automationPrifix + "item", position);
        Automation.setDescription(holder.checkbox, automationPrifix + "check_box", position);
        Automation.setDescription(holder.textview, automationPrifix + "title", position, holder.textview.getText().toString());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public DAOObject getItem(int pos) {
        return data.get(pos);
    }

    /**
     * set selected/unselected items inside the map
     */

    private void setSelected(DAOObject item, int pos) {
        // Putting by key means selecting an item that is already selected changes nothing in the
        // map, but the listener is still called.
        getSelectedMap().put(item.getKey(), item);

        // call this anytime selection has changed
        postSelectionChanged();

        // refresh item only
        notifyItemChanged(pos);
    }

    private void setUnSelected(DAOObject item, int pos) {
        getSelectedMap().remove(item.getKey());

        // call this anytime selection has changed
        postSelectionChanged();

        // refresh item only
        notifyItemChanged(pos);
    }

    private boolean isSelected(int id) {
        return getSelectedMap().containsKey(id);
    }

    public HashMap<Integer, DAOObject> getSelectedMap() {
        return mSelectedMap;
    }

    /**
     * Builds a new list in the map's iteration order, so callers can change it without touching
     * the map.
     */
    public ArrayList<DAOObject> getSelectedArray() {
        ArrayList<DAOObject> array = new ArrayList<>(mSelectedMap.size());

        array.addAll(mSelectedMap.values());
        return array;
    }

    public int[] getSelectedKeys() {
        // Unboxes each key into a primitive array in the map's iteration order, which is not
        // sorted.
        Integer[] selectedIDs = mSelectedMap.keySet().toArray(new Integer[mSelectedMap.keySet().size()]);
        int[] selectedIDsPrimitive = new int[selectedIDs.length];

        for (int i = 0; i < selectedIDs.length; i++) {
            selectedIDsPrimitive[i] = selectedIDs[i];
        }

        return selectedIDsPrimitive;
    }

    /**
     * on item or checkbox click
     */

    @Override
    public void onClick(View view) {
        // Row taps arrive with the row view, whose tag is the checkbox; checkbox taps arrive with
        // the checkbox itself and its id.
        if (view.getId() != R.id.checkbox) {
            CompoundButton button = (CompoundButton) view.getTag();
            // The checkbox tag holds the position stored at bind time.
            int itemPosition = (int) button.getTag();
            DAOObject item = getItem(itemPosition);

            // on click on item - toggle selection by the current checkbox state
            if (button.isChecked()) {
                setUnSelected(item, itemPosition);
            } else {
                setSelected(item, itemPosition);
            }
        } else {
            CompoundButton button = (CompoundButton) view;
            int itemPosition = (int) button.getTag();
            DAOObject item = getItem(itemPosition);

            // CompoundButton has already toggled itself before this listener runs, so isChecked is
            // the new state and checked means add.
            if (button.isChecked()) {
                // when selected item, add it to "selected items" list
                setSelected(item, itemPosition);
            } else {
                // when unselected item, remove it from "selected items" list
                setUnSelected(item, itemPosition);
            }
        }

        // This full refresh follows the per-item refresh in setSelected or setUnSelected and
        // rebinds every row.
        notifyDataSetChanged();
    }

    private void postSelectionChanged() {
        if (mListener != null) {
            // The listener gets a new list of all selected items, not only the one that changed.
            mListener.onSelectionChanged(getSelectedArray());
        }
    }

    @Override
    public void onSearchResultsArrived(DAOArray daoArray) {
        // Search results replace the list through setData, so rows show as checked only for keys
        // already in the map.
        automationPrifix = "search_";
        searchResultsMode = true;
        setData(daoArray);
    }

    @Override
    public void onSearchClear() {
        automationPrifix = "";
        searchResultsMode = false;
        // Clearing the search shows an empty list, but the selection map keeps its entries.
        setData(new DAOArray());
    }

    @Override
    public void onDisplaySettingsSet(Settings displaySettings) {
        settings = displaySettings;
        notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingsFailed(Exception displaySettingsException) {
        settings = null;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.Adapter<?> onAttachToRecyclerView() {
        return this;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView textview;
        CheckBox checkbox;

        public Holder(View itemView) {
            super(itemView);

            textview = (TextView) itemView.findViewById(R.id.text);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // The arrow of the shared row layout is hidden in this adapter; the titled adapter
            // keeps it for opening an item.
            itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
        }
    }
}
