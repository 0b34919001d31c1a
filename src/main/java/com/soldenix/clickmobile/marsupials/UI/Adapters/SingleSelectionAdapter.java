/*
 * Shows a list of DAOObject rows in a RecyclerView where at most one row is checked, tracking the
 * choice both as the object and as its key in selectedKey (-1 for nothing). A null entry in the
 * data is drawn as a "none" row, so choosing it clears the selection. Each bound view is tagged
 * with its position, and onClick reads that tag back to find the item; it then either selects the
 * item and tells the listener, or forwards an arrow tap as onItemClicked. Search results and
 * display settings arrive through the implemented interfaces, and each one is followed by a full
 * refresh.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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

public class SingleSelectionAdapter extends RecyclerView.Adapter<SingleSelectionAdapter.Holder> implements View.OnClickListener, ISearchResultsAdapter, IDisplayDescriptionAdapter
{
    /**
     * Caches the three child views of single_selection_list_item so binding does not look them up
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder
    {
        TextView textview;
        RadioButton radioButton;
        View rightArrow;

        public Holder(View itemView)
        {
            super(itemView);
            textview = (TextView)itemView.findViewById(R.id.text);
            radioButton = (RadioButton)itemView.findViewById(R.id.radio);
            rightArrow = itemView.findViewById(R.id.right_arrow);
        }
    }

    /**
     * onSelectionChanged receives null when the none row is chosen; onItemClicked receives the row
     * whose arrow was tapped.
     */
    public interface SingleSelectionAdapterListener
    {
        void onSelectionChanged(DAOObject object);
        void onItemClicked(DAOObject object);
    }

    private DAOArray data;
    private String[] displayAttrs;
    private String stringIdentifier;
    private DAOObject mSelectedItem;
    private SingleSelectionAdapterListener mListener;
    private boolean itemClickEnabled = true;
    private boolean searchResultsMode = false;
    private Settings settings;
    private String automationPrifix = "";
    private boolean isSelectionAllowed = true;
    private boolean isUnSelectionAllowed = true;
    /**
     * Holds -1 when nothing is selected or the none row is chosen; binding compares it with each
     * item's key rather than comparing objects.
     */
    private int selectedKey;

    public void setSelectionAllowed(boolean isSelectionAllowed)
    {
        this.isSelectionAllowed = isSelectionAllowed;
    }

    public void setUnSelectionAllowed(boolean isUnSelectionAllowed)
    {
        this.isUnSelectionAllowed = isUnSelectionAllowed;
    }

    /**
     * stringIdentifier must be assigned before setDisplayAttrs, which falls back to it for an
     * empty array. At that point data is still null, so getItemCount returns 0 and no refresh is
     * requested.
     */
    public SingleSelectionAdapter(String stringIdentifier,String[] displayAttrs)
    {
        this.stringIdentifier = stringIdentifier;
        this.displayAttrs = displayAttrs;
        setDisplayAttrs(displayAttrs);
        data = new DAOArray();

        selectedKey = -1;
    }


    /**
     * An empty array becomes {stringIdentifier}, and a null array throws at the length check. Rows
     * are refreshed only when some exist.
     */
    public void setDisplayAttrs(String[] displayAttrs)
    {
        if (displayAttrs.length == 0)
            this.displayAttrs = new String[]{ stringIdentifier };
        else
            this.displayAttrs = displayAttrs;
        if (getItemCount() > 0)
            notifyDataSetChanged();
    }

    public DAOArray getData() {
        return data;
    }

    public void setItemClickEnabled(boolean itemClickEnabled)
    {
        this.itemClickEnabled = itemClickEnabled;
    }

    /**
     * Stores the given array itself without notifying, so callers must refresh the list.
     */
    public void setData(DAOArray data)
    {
        this.data = data;
    }

    public void setSingleSelectionAdapterListener(SingleSelectionAdapterListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        Holder ret = new Holder(LayoutInflater.from(context).inflate(R.layout.single_selection_list_item, parent, false));
        ret.radioButton.setOnClickListener(this);
        ret.textview.setOnClickListener(this);

        // This is decided per holder when it is created, so holders created while item clicks are
        // disabled keep an arrow with no listener.
        if (itemClickEnabled)
            ret.rightArrow.setOnClickListener(this);
        return ret;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
        // Uses the holder's current adapter position when it has one, and the passed position
        // otherwise.
        int pos = holder.getAdapterPosition() != RecyclerView.NO_POSITION ? holder.getAdapterPosition() : position;
        DAOObject item = getItem(pos);
        // The none row is checked whenever selectedKey is -1. It is usable only if unselection is
        // allowed, and its arrow is removed from the layout.
        if (item == null)
        {
            holder.textview.setText(R.string.none);
            holder.radioButton.setChecked(selectedKey == -1);
            holder.radioButton.setEnabled(isUnSelectionAllowed);
            holder.textview.setEnabled(isUnSelectionAllowed);
            holder.rightArrow.setVisibility(View.GONE);
        }
        else
        {
            holder.radioButton.setEnabled(isSelectionAllowed);
            holder.textview.setEnabled(isSelectionAllowed);
            // With display settings, the text comes from the title split; without them, it comes
            // from displayAttrs.
            if (this.settings != null)
                holder.textview.setText(Keywords.Companion.toDisplayString(settings.getTitleSplit(), item, null, DataGateway.getInstance()));
            else
                holder.textview.setText(SelectionFragment.getItemText(item, displayAttrs));

            holder.radioButton.setChecked(selectedKey == item.getKey());
            // An item's arrow opens it, when item clicks are enabled; the "none" row has none.
            holder.rightArrow.setVisibility((itemClickEnabled ? View.VISIBLE : View.INVISIBLE));
        }

        holder.rightArrow.setTag(pos);
        holder.radioButton.setTag(pos);
        holder.textview.setTag(pos);


        // While search results are shown, every description gets the search_ prefix.
        Automation.setDescription(holder.itemView,automationPrifix + "item",pos);
        Automation.setDescription(holder.radioButton,automationPrifix + "radio_button",pos);
        Automation.setDescription(holder.textview,automationPrifix + "title",pos,holder.textview.getText().toString());
        Automation.setDescription(holder.rightArrow,automationPrifix + "edit_item",pos);

    }

    @Override
    public int getItemCount()
    {
      return data == null ? 0 : data.size();
    }


    public DAOObject getSelectedItem()
    {
        return mSelectedItem;
    }

    public DAOObject getItem(int position)
    {
        return data.get(position);
    }

    /**
     * Updates the object and the key but not the views. With raiseCallback false, the listener is
     * not told.
     */
    public void setSelectedItem(DAOObject item,boolean raiseCallback)
    {

        this.mSelectedItem = item;

        if (item != null)
            selectedKey = item.getKey();
        else
            selectedKey = -1;

        if (raiseCallback && mListener != null)
            mListener.onSelectionChanged(mSelectedItem);
    }

    public int getSelectedKey()
    {
        return this.selectedKey;
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the position stored at bind time. For the none row getItem returns null, so
        // selecting that row sets selectedKey to -1.
        int pos = (int)v.getTag();
        DAOObject item = getItem(pos);
        switch (v.getId())
        {
            case R.id.right_arrow:
                if (mListener != null)
                    mListener.onItemClicked(item);
                break;
            case R.id.radio:
            case R.id.text:
                setSelectedItem(item,true);
                notifyItemChanged(pos);
                break;
        }

        // Rebinding every row is what unchecks the previously selected radio, because
        // notifyItemChanged above covers only the tapped row. Example: with row 2 checked, tapping
        // row 4 rebinds both rows, and only row 4 stays checked.
        notifyDataSetChanged();
    }

    /**
     * Does not notify the view. An empty list becomes a single none row.
     */
    public void addNoneItem()
    {
        // The "none" row is placed first, shifting every real item down by one, unless already there.
        if (data.isEmpty() || data.get(0) != null) data.add(0,null);
    }

    @Override
    public void onSearchResultsArrived(DAOArray results)
    {
        searchResultsMode = true;
        automationPrifix = "search_";
        setData(results);
        notifyDataSetChanged();
    }

    /**
     * Clears the current array in place, which is the results array when onSearchResultsArrived
     * ran last, and removes the search_ prefix.
     */
    @Override
    public void onSearchClear()
    {
        searchResultsMode = false;
        automationPrifix = "";
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingsSet(Settings settings)
    {
        this.settings = settings;
        notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingsFailed(Exception error)
    {
        this.settings = null;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.Adapter<?> onAttachToRecyclerView()
    {
        return this;
    }
}
