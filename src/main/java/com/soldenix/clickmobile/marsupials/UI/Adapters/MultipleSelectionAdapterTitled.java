/*
 * Shows DAO objects in a sectioned RecyclerView, with one titled section for selected items and
 * one for the rest, through the view callbacks of AbstractTitledMultiSelectionAdapter. This class
 * creates and binds the views, stores each row's adapter position and DAO object as keyed tags on
 * its checkbox, and routes taps. Checkbox and title taps change the selection, and arrow taps ask
 * the listener to open the item. Selection changes pass through setSelected and setUnSelected,
 * which call the base class first and then send the final selected items to the listener. Row text
 * follows display settings when they are set, and otherwise the display attributes.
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
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SelectionFragment;
import com.soldenix.clickmobile.marsupials.UI.MultipleSelectionAdapterListener;

public class MultipleSelectionAdapterTitled extends AbstractTitledMultiSelectionAdapter<DAOObject, MultipleSelectionAdapterTitled.ItemVH, MultipleSelectionAdapterTitled.SectionSelectedVH, MultipleSelectionAdapterTitled.SectionEntireVH> implements View.OnClickListener, IDisplayDescriptionAdapter {

    /**
     * View.setTag(int, Object) needs resource ids as keys, so two R.id values serve as keys: one
     * holds the adapter position, the other the DAO object.
     */
    private static final int TAG_KEY_ADAPTER_POSITION = R.id.titled_adapter_tag_key_adapter_position;
    private static final int TAG_KEY_DAO_ITEM = R.id.titled_adapter_tag_key_dao_item;

    /**
     * Whether an unchecked row may be checked; applied when unselected rows are bound.
     */
    private boolean isSelectionAllowed = true;

    /**
     * Whether a checked row may be unchecked; applied when selected rows are bound.
     */
    private boolean isUnSelectionAllowed = true;

    /**
     * Attribute used as the only display attribute when an empty array is given.
     */
    private String stringIdentifier;

    private String[] displayAttrs;

    public MultipleSelectionAdapterTitled(String stringIdentifier, String[] displayAttrs) {
        this.stringIdentifier = stringIdentifier;
        this.displayAttrs = displayAttrs;
        // Runs after stringIdentifier is assigned, so an empty array can fall back to it; a null
        // array throws NullPointerException at the length check.
        setDisplayAttrs(displayAttrs);
    }

    public void setSelectionAllowed(boolean selectionAllowed) {
        isSelectionAllowed = selectionAllowed;
    }

    public void setUnSelectionAllowed(boolean unSelectionAllowed) {
        isUnSelectionAllowed = unSelectionAllowed;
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

    /**
     * Receives selection changes and arrow taps; while it is null, neither is reported.
     */
    private MultipleSelectionAdapterListener mListener;

    /**
     * Display settings from onDisplaySettingsSet; while null, rows fall back to displayAttrs.
     */
    private Settings settings;

    public void setListener(MultipleSelectionAdapterListener li) {
        mListener = li;
    }

    @Override
    public SectionSelectedVH onCreateSelectedSectionViewHolder(ViewGroup parent) {
        return new SectionSelectedVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selection_list_section, parent, false));
    }

    @Override
    public SectionEntireVH onCreateEntireSectionViewHolder(ViewGroup parent) {
        return new SectionEntireVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selection_list_section, parent, false));
    }

    @Override
    public ItemVH onCreateItemViewHolder(ViewGroup parent) {
        // Checkbox, title and arrow each call onClick, which picks the action by view id; the row
        // view itself gets no listener here.
        ItemVH vh = new ItemVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multiple_selection_list_item, parent, false));

        // set callbacks
        vh.checkbox.setOnClickListener(this);
        vh.textview.setOnClickListener(this);
        vh.rightArrow.setOnClickListener(this);

        return vh;
    }

    @Override
    public void onBindSelectedSectionView(SectionSelectedVH viewHolder, String section, int adapterPosition) {
        // Section headers show only the section string passed in.
        viewHolder.title.setText(section);
    }

    @Override
    public void onBindEntireSectionView(SectionEntireVH viewHolder, String section, int adapterPosition) {
        viewHolder.title.setText(section);
    }

    @Override
    public void onBindSelectedItemView(ItemVH viewHolder, int adapterPosition, DAOObject item) {
        // when item is in the "selected items" list then:
        viewHolder.checkbox.setEnabled(isUnSelectionAllowed);
        viewHolder.textview.setEnabled(isUnSelectionAllowed);
        viewHolder.checkbox.setChecked(true);
        // set tag to holder for onClick actions

        viewHolder.checkbox.setTag(TAG_KEY_ADAPTER_POSITION, viewHolder.getAdapterPosition());
        viewHolder.checkbox.setTag(TAG_KEY_DAO_ITEM, item);
        // The title's tag is the checkbox, so a title tap can read its state and tags; the arrow
        // carries the item itself.
        viewHolder.textview.setTag(viewHolder.checkbox);
        viewHolder.rightArrow.setTag(item);

        if (settings != null) {
            viewHolder.textview.setText(Keywords.Companion.toDisplayString(settings.getTitleSplit(), item, null, DataGateway.getInstance()));
        } else {
            viewHolder.textview.setText(SelectionFragment.getItemText(item, displayAttrs));
        }

        // The automation index subtracts 1 from the adapter position: position 3 is described as
        // index 2. onBindItemView subtracts 2 instead.
        Automation.setDescription(viewHolder.checkbox, "check_box", viewHolder.getAdapterPosition() - 1);
        Automation.setDescription(viewHolder.itemView, "item", viewHolder.getAdapterPosition() - 1);
        Automation.setDescription(viewHolder.textview, "title", viewHolder.getAdapterPosition() - 1, viewHolder.textview.getText().toString());
        Automation.setDescription(viewHolder.rightArrow, "edit_item", viewHolder.getAdapterPosition() - 1);
    }

    @Override
    public void onBindItemView(ItemVH viewHolder, int adapterPosition, DAOObject item) {
        // when item is in the "selectable items" list then:
        viewHolder.checkbox.setEnabled(isSelectionAllowed);
        viewHolder.textview.setEnabled(isSelectionAllowed);
        viewHolder.checkbox.setChecked(false);

        // set tag to holder for onClick actions
        viewHolder.checkbox.setTag(TAG_KEY_ADAPTER_POSITION, viewHolder.getAdapterPosition());
        viewHolder.checkbox.setTag(TAG_KEY_DAO_ITEM, item);
        viewHolder.textview.setTag(viewHolder.checkbox);
        viewHolder.rightArrow.setTag(item);

        if (settings != null) {
            viewHolder.textview.setText(Keywords.Companion.toDisplayString(settings.getTitleSplit(), item, null, DataGateway.getInstance()));
        } else {
            viewHolder.textview.setText(SelectionFragment.getItemText(item, displayAttrs));
        }

        // The automation index subtracts 2 from the adapter position: position 5 is described as
        // index 3.
        Automation.setDescription(viewHolder.checkbox, "check_box", viewHolder.getAdapterPosition() - 2);
        Automation.setDescription(viewHolder.itemView, "item", viewHolder.getAdapterPosition() - 2);
        Automation.setDescription(viewHolder.textview, "title", viewHolder.getAdapterPosition() - 2, viewHolder.textview.getText().toString());
        Automation.setDescription(viewHolder.rightArrow, "edit_item", viewHolder.getAdapterPosition() - 2);
    }

    /**
     * on checkbox, title or arrow click
     */

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.checkbox) {
            CompoundButton button = (CompoundButton) view;
            // CompoundButton has toggled before this listener runs, so isChecked is the state
            // after the tap.
            DAOObject item = (DAOObject) view.getTag(TAG_KEY_DAO_ITEM);

            if (button.isChecked()) {
                // when selected item, add it to "selected items" list
                setSelected(item, (int) button.getTag(TAG_KEY_ADAPTER_POSITION));
            } else {
                // when unselected item, remove it from "selected items" list
                setUnSelected(item, (int) button.getTag(TAG_KEY_ADAPTER_POSITION));
            }
        } else if (id == R.id.text) {
            // on click on title - toggle selection by the current checkbox state
            CompoundButton button = (CompoundButton) view.getTag();
            // The checkbox read here was not tapped and has not toggled, so its state is the one
            // before the tap and the action is the opposite.
            DAOObject item = (DAOObject) button.getTag(TAG_KEY_DAO_ITEM);

            if (button.isChecked()) {
                setUnSelected(item, (int) button.getTag(TAG_KEY_ADAPTER_POSITION));
            } else {
                setSelected(item, (int) button.getTag(TAG_KEY_ADAPTER_POSITION));
            }
        } else if (id == R.id.right_arrow) {
            // Arrow taps leave the selection unchanged and only forward the item.
            DAOObject item = (DAOObject) view.getTag();

            if (mListener != null) {
                mListener.onItemClicked(item);
            }
        }
    }

    @Override
    public void setSelected(DAOObject item, int pos) {
        // The base class runs first, and the listener is called only after it returns.
        super.setSelected(item, pos);

        // call this anytime selection has changed
        postSelectionChanged();
    }

    @Override
    public void setUnSelected(DAOObject item, int pos) {
        super.setUnSelected(item, pos);

        // call this anytime selection has changed
        postSelectionChanged();
    }

    /**
     * Sends getFinalSelectedItems from the base class; nothing is sent when no listener is set.
     */
    private void postSelectionChanged() {
        if (mListener != null) {
            mListener.onSelectionChanged(getFinalSelectedItems());
        }
    }

    @Override
    public void onDisplaySettingsSet(Settings displaySettings) {
        settings = displaySettings;
        // Every row is rebound so titles use the new template.
        notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingsFailed(Exception displaySettingsException) {
        // On failure the settings are dropped and rows fall back to displayAttrs.
        settings = null;
        notifyDataSetChanged();
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        TextView textview;
        CheckBox checkbox;
        View rightArrow;

        ItemVH(View itemView) {
            super(itemView);

            textview = (TextView) itemView.findViewById(R.id.text);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // Unlike in MultiSelectionAdapter, the arrow stays visible and opens the item through
            // the listener.
            rightArrow = itemView.findViewById(R.id.right_arrow);
        }
    }

    /**
     * Both section holders wrap selection_list_section and its text view.
     */
    static class SectionEntireVH extends RecyclerView.ViewHolder {
        TextView title;

        SectionEntireVH(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textview);
        }
    }

    static class SectionSelectedVH extends RecyclerView.ViewHolder {
        TextView title;

        SectionSelectedVH(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.textview);
        }
    }
}
