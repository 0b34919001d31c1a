/*
 * Loads a selection list through a loader into a main adapter and lets the user pick at most one
 * object from it. A second adapter serves the search results; its selections are pushed into the
 * main adapter and its clicks go to this fragment's onItemClicked. When search expands, the search
 * adapter is filled from the main adapter's data and current selection. Any change of the chosen
 * key rewrites selectedKeys to hold zero or one key and calls selectAndClose.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DataGateway.SelectionListLoader;
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent;
import com.soldenix.clickmobile.marsupials.Events.Replacement;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Adapters.ISearchResultsAdapter;
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleSelectionAdapter;
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSelectionFragment extends SelectionFragment implements
        LoaderManager.LoaderCallbacks<Pair<DAOArray, DAOArray>>, BackPressedIntercept, SingleSelectionAdapter.SingleSelectionAdapterListener {

    private static final String SAVED_STATE_SELECTED_ITEM_KEY = "savedState_selectedItem_key";
    public static final String EXTRA_NONE_ENABLED_KEY = "supportNone";

    protected SingleSelectionAdapter mAdapter, mSearchAdapter;
    private String mTitle;
    /**
     * -999 means no key was restored from saved state, so onLoadFinished skips marking a search
     * selection.
     */
    private int selectedKey = -999;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before onCreatingView has built the adapter, so a later restore leaves
        // selectedKey at -999.
        if (mAdapter != null) {
            outState.putInt(SAVED_STATE_SELECTED_ITEM_KEY, mAdapter.getSelectedKey());
        }
    }

    @Override
    protected void replaceKeyObject(ObjectKeyReplacedEvent event) {
        // Items still holding a temporary key get the replacement key from the event. Items with
        // no replacement are left as they are, and a failed property write is only logged.
        for (DAOObject item : mAdapter.getData()) {
            if (item != null && item.hasTempKey()) {

                Replacement replacement = event.getReplacement(item.getKey());

                if (replacement != null) {
                    try {
                        item.SetPropertyValue("Key", replacement.getToKey());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    void onCreatingView(View content, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_SELECTED_ITEM_KEY)) {
            selectedKey = savedInstanceState.getInt(SAVED_STATE_SELECTED_ITEM_KEY);
        }

        mAdapter = new SingleSelectionAdapter(mStringIdentifier, displayAttributes);
        mAdapter.setSingleSelectionAdapterListener(this);
        mAdapter.setSelectionAllowed(isAllowSelection());
        mAdapter.setUnSelectionAllowed(isAllowUnSelection());

        mSearchAdapter = new SingleSelectionAdapter(mStringIdentifier, displayAttributes);

        // Selecting in the search results updates the main adapter's selection rather than calling
        // this fragment's onSelectionChanged directly.
        mSearchAdapter.setSingleSelectionAdapterListener(new SingleSelectionAdapter.SingleSelectionAdapterListener() {
            @Override
            public void onSelectionChanged(DAOObject selectedItem) {
                mAdapter.setSelectedItem(selectedItem, true);
            }

            @Override
            public void onItemClicked(DAOObject item) {
                SingleSelectionFragment.this.onItemClicked(item);
            }
        });

        mSearchAdapter.setSelectionAllowed(isAllowSelection());
        mSearchAdapter.setUnSelectionAllowed(isAllowUnSelection());

        setAdapter(mAdapter);
    }

    private boolean isNoneEnabled() {
        // The none item is shown unless the argument explicitly turns it off.
        return getArguments().getBoolean(EXTRA_NONE_ENABLED_KEY, true);
    }

    @Override
    void onDraftCreated(JSONObject draft) {
        super.onDraftCreated(draft);

        try {
            draft.put(EXTRA_NONE_ENABLED_KEY, isNoneEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void onDraftRestored(JSONObject draft) {
        super.onDraftRestored(draft);

        // A restored fragment may have no arguments yet, so a bundle is created before writing. A
        // draft without the key restores as false, unlike the true default in isNoneEnabled.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }

        getArguments().putBoolean(EXTRA_NONE_ENABLED_KEY, draft.optBoolean(EXTRA_NONE_ENABLED_KEY, false));
    }

    @Override
    protected boolean isSingleSelection() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is "Select" followed by the property's display name.
        mTitle = getString(R.string.select) + " " + getPropertyDisplayName();

        updateTitle(mTitle);
    }

    @Override
    LoaderManager.LoaderCallbacks getLoaderCallback() {
        return this;
    }

    @Override
    public Loader<Pair<DAOArray, DAOArray>> onCreateLoader(int id, Bundle args) {
        return new SelectionListLoader(getContext(), objectType, selectedKeys, false);
    }

    @Override
    DAOArray getSelectedData() {
        // The result holds either zero items or the main adapter's single selected item.
        DAOArray result = new DAOArray();
        if (mAdapter.getSelectedItem() != null)
            result.add(mAdapter.getSelectedItem());
        return result;
    }

    @Override
    void onDisplayPropertiesChanged() {
        if (mAdapter != null)
            mAdapter.setDisplayAttrs(displayAttributes);

        if (mSearchAdapter != null)
            mSearchAdapter.setDisplayAttrs(displayAttributes);
    }

    @Override
    protected void onSearchExpanded() {
        super.onSearchExpanded();

        // The selection is read before setData so it can be reapplied to the search adapter, which
        // now shows the full list as its starting results.
        DAOObject selectedItem = mAdapter.getSelectedItem();

        mSearchAdapter.setData(mAdapter.getData());
        mSearchAdapter.setSelectedItem(selectedItem, false);
        mSearchAdapter.notifyDataSetChanged();
    }

    @Override
    void onBlankSearchText() {
        super.onBlankSearchText();

        // Clearing the text after a search shows the full list again, just as when search first
        // opens.
        onSearchExpanded();
    }

    @Override
    protected void onSearchCollapsed(boolean wasSearchExecuted) {
        super.onSearchCollapsed(wasSearchExecuted);

        // The main list is cleared and reloaded only if a search actually ran while search was
        // open.
        if (wasSearchExecuted) {
            mAdapter.setData(new DAOArray());
            mAdapter.notifyDataSetChanged();
            initLoader();
        }
    }

    @Override
    protected int[] getSelectedKeys() {
        return selectedKeys;
    }

    @Override
    ISearchResultsAdapter getSearchResultsAdapter() {
        return mSearchAdapter;
    }

    @Override
    public void onSelectionChanged(DAOObject selectedItem) {
        int currentSelected = -1;

        boolean changed = false;

        // Example: with selectedKeys {5}, picking key 7 gives {7} and closes. Picking key 5 again
        // changes nothing. Clearing from {5} gives {} and closes. Clearing from {} stays
        // unchanged, since currentSelected is -1.
        if (selectedKeys.length > 0)
            currentSelected = selectedKeys[0];

        if (selectedItem != null) {
            selectedKeys = new int[]{selectedItem.getKey()};
            changed = currentSelected != selectedItem.getKey();
        }
        else {
            selectedKeys = new int[]{};
            changed = currentSelected != -1;
        }

        if (changed)
            selectAndClose();
    }

    @Override
    public void onItemClicked(DAOObject item) {
        if (item != null)
            openForm(item);
    }

    @Override
    public void onLoaderReset(Loader<Pair<DAOArray, DAOArray>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Pair<DAOArray, DAOArray>> loader, Pair<DAOArray, DAOArray> result) {
        // result.first holds the already selected objects and result.second the full list. Only
        // the first selected object is used.
        if (result.first != null && result.first.size() > 0) {
            // Set always the first object as selected, since there is only one.
            mAdapter.setSelectedItem(result.first.get(0), false);
        }

        mAdapter.setData(result.second);

        // The none item is added after setData, so it is appended to the freshly loaded list.
        if (isNoneEnabled()) {
            mAdapter.addNoneItem();
        }

        if (result.second != null) {
            for (DAOObject object : result.second) {
                // The key restored from saved state marks the matching object as selected in the
                // search adapter, without changing the main adapter.
                if (object != null && selectedKey != -999 && object.getKey() == selectedKey) {
                    mSearchAdapter.setSelectedItem(object, false);
                }
            }
        }

        mSearchAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();

        // invokeSearch reruns the query in the search view. Empty text shows the full list, and
        // text longer than one character starts a new search task.
        if (isSearchExpanded()) {
            invokeSearch(); // Invoke last search again after the selectionList arrived.
        }
    }
}
