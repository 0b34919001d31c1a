/*
 * Backs a RecyclerView with two sections, the selected items and then the entire list, each led by
 * a title row. Each section has its own list whose index 0 is a null placeholder for its title, so
 * adapter positions run through the selected list and then on through the entire list.
 * getItemViewType sorts a position into a title or an item, and onBindViewHolder passes each row
 * to the subclass's abstract create and bind methods. setData builds both lists in the order that
 * keeps the placeholders and removes selected items from the entire list; setSelected and
 * setUnSelected then move single items between the sections.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters;

import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.R;

import java.util.ArrayList;

public abstract class AbstractTitledMultiSelectionAdapter<D, VH extends RecyclerView.ViewHolder,
        SH extends RecyclerView.ViewHolder,
        EH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Once loaded, both lists hold a null placeholder at index 0; clear() empties them, which
     * leaves zero rows.
     */
    private ArrayList<D> mSelectedData = new ArrayList<>(0), mEntireData = new ArrayList<>(0);
    private Filter mFilter;
    private String mSelectedTitle, mEntireTitle;
    private static final int TYPE_TITLE_SELECTED_TYPE = 0;
    private static final int TYPE_TITLE_ENTIRE_LIST_TYPE = 1;
    private static final int TYPE_OBJECT = 2;

    /**
     * Both section titles start from string resources read through the application context, and
     * callers can replace them with the setters.
     */
    public AbstractTitledMultiSelectionAdapter() {
        setSelectedSectionTitle(ClickMobileApplication.getAppContext().getString(R.string.selected_items));
        setEntireListSectionTitle(ClickMobileApplication.getAppContext().getString(R.string.entire_list));
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) { }
        };
    }

    public void setSelectedSectionTitle(String title) {
        mSelectedTitle = title;
    }

    public void setEntireListSectionTitle(String title) {
        mEntireTitle = title;
    }

    public void setData(ArrayList<D> selectedData, ArrayList<D> entireData) {
        // The adapter keeps copies, so clearing leaves the caller's earlier lists intact.
        clear();
        // The entire list is set first, so setSelectedList removes the selected items from it.
        setEntireList(entireData);
        setSelectedList(selectedData);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<D> finalData) {
        setData(new ArrayList<D>(0), finalData);
    }

    /**
     * Copies data and puts the null title placeholder at index 0; setSelectedList removes any
     * selected items afterwards.
     */
    public void setEntireList(ArrayList<D> data) {
        mEntireData = new ArrayList<>(data);
        mEntireData.add(0, null);
    }

    public void setSelectedList(ArrayList<D> items) {
        // removeAll matches by equals and drops every equal entry from the entire list, so
        // duplicates of a selected item disappear too.
        mSelectedData = new ArrayList<>(items);
        // The selected items leave the entire list before the title placeholder is added, so the
        // entire list keeps its own title row.
        mEntireData.removeAll(mSelectedData);
        mSelectedData.add(0, null);
    }
    
    /**
     * Returns the live list with the title placeholder still at index 0; getFinalSelectedItems
     * gives the items alone.
     */
    public ArrayList<D> getSelectedItems() {
        return mSelectedData;
    }

    /**
     * A shallow copy without the placeholder; the size check covers the empty lists left by
     * clear().
     */
    public ArrayList<D> getFinalSelectedItems() {
        ArrayList<D> list = (ArrayList<D>) mSelectedData.clone();
        if (list.size() > 0) {
            list.remove(0);
        }
        return list;
    }
    public ArrayList<D> getEntireData() {
        ArrayList<D> list = (ArrayList<D>) mEntireData.clone();
        if (list.size() > 0) {
            list.remove(0);
        }
        return list;
    }
    public void clear() {
        mSelectedData.clear();
        mEntireData.clear();
    }

    @Override
    public int getItemCount() {
        // Each section counts its placeholder, so 2 selected and 3 other items give 3 + 4 = 7
        // rows.
        return mSelectedData.size() + mEntireData.size();
    }

    private D getItem(int position) {
        if (position < mSelectedData.size()) {
            return mSelectedData.get(position);
        } else {
            return mEntireData.get(convertPositionToEntire(position));
        }
    }

    /**
     * With selected [null, A], position 2 maps to entire index 0, the title, and position 3 maps
     * to index 1, the first item.
     */
    public int convertPositionToEntire(int position) {
        return position - mSelectedData.size();
    }
    boolean isSelected(int position) {
        return position < mSelectedData.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the selected title; a null row at any later position is treated as
        // the entire list's title.
        if (position == 0) return TYPE_TITLE_SELECTED_TYPE;
        else if (getItem(position) != null) return TYPE_OBJECT;
        else return TYPE_TITLE_ENTIRE_LIST_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TITLE_SELECTED_TYPE:
                return onCreateSelectedSectionViewHolder(parent);
            case TYPE_TITLE_ENTIRE_LIST_TYPE:
                return onCreateEntireSectionViewHolder(parent);
            default:
                return onCreateItemViewHolder(parent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the adapter position, or the position argument while layout changes are pending.
        int pos = holder.getAdapterPosition() != RecyclerView.NO_POSITION ? holder.getAdapterPosition() : position;
        // The casts rely on onCreateViewHolder having built the holder for this same view type.
        int itemType = getItemViewType(pos);
        switch (itemType) {
            case TYPE_TITLE_SELECTED_TYPE:
                onBindSelectedSectionView((SH) holder, mSelectedTitle, pos);
                break;
            case TYPE_TITLE_ENTIRE_LIST_TYPE:
                onBindEntireSectionView((EH) holder, mEntireTitle, pos);
                break;
            case TYPE_OBJECT:
                if (isSelected(pos)) {
                    // Selected items get their adapter position, which equals their index in
                    // mSelectedData; entire-list items get their index in mEntireData, which
                    // starts at 1 after the title.
                    onBindSelectedItemView((VH) holder, pos, mSelectedData.get(pos));
                } else {
                    onBindItemView((VH) holder, convertPositionToEntire(pos), mEntireData.get(convertPositionToEntire(pos)));
                }
                break;
        }
    }
    
    /**
     * Moves item to the top of the entire section, just under its title, at adapter position new
     * selected size plus one. With selected [null, A, B] and entire [null, C], unselecting A at
     * position 1 leaves selected size 2 and puts A at adapter position 3. Every row is then
     * rebound so the positions passed to the bind methods are current.
     */
    public void setUnSelected(D item, int position) {
        mSelectedData.remove(item);
        mEntireData.add(1, item);
        notifyItemMoved(position, mSelectedData.size() + 1);
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Puts item at index 1 of the selected list, which is adapter position 1 under the selected
     * title; position must be its current adapter position for the move to match.
     */
    public void setSelected(D item, int position) {
        mEntireData.remove(item);
        mSelectedData.add(1, item);
        notifyItemMoved(position, 1);
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    /**
     * One VH type serves item rows in both sections; the two title rows each have their own holder
     * type.
     */
    public abstract VH onCreateItemViewHolder(ViewGroup parent);
    public abstract EH onCreateEntireSectionViewHolder(ViewGroup parent);
    public abstract SH onCreateSelectedSectionViewHolder(ViewGroup parent);
    public abstract void onBindItemView(VH holder, int position, D item);
    public abstract void onBindSelectedItemView(VH holder, int position, D item);
    public abstract void onBindEntireSectionView(EH holder, String mEntireTitle, int position);
    public abstract void onBindSelectedSectionView(SH holder, String mSelectedTitle, int position);
}
