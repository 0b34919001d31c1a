/*
 * Lets the user pick several objects from a list, using two adapters: a titled adapter for the
 * full list loaded by a SelectionListLoader, and a search adapter created on demand for search
 * results. The loader is built from the current selectedKeys. When it finishes, the titled adapter
 * gets the data and the search adapter gets a copy. Selection changes from either adapter arrive
 * in onSelectionChanged, which rebuilds selectedKeys, updates the title and the Done item, and
 * saves a draft on the worker handler. Collapsing the search after a cancel or with changes clears
 * the titled list and loads it again.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.soldenix.clickmobile.marsupials.UI.Adapters.MultiSelectionAdapter;
import com.soldenix.clickmobile.marsupials.UI.Adapters.MultipleSelectionAdapterTitled;
import com.soldenix.clickmobile.marsupials.UI.MultipleSelectionAdapterListener;
import com.soldenix.clickmobile.marsupials.exceptions.DbOnMainThreadException;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectionFragment extends SelectionFragment implements LoaderManager.LoaderCallbacks<Pair<DAOArray, DAOArray>>, MultipleSelectionAdapterListener {

	private MultipleSelectionAdapterTitled mTitledAdapter;
	private MultiSelectionAdapter mSearchAdapter;
	private String mTitle;
	private MenuItem mDoneMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the Done item gets added.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mDoneMenuItem = menu.add(Menu.NONE, R.id.select , Menu.NONE, R.string.done);
		mDoneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mDoneMenuItem.setIcon(R.drawable.ic_done);
		mDoneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				selectAndClose();
				// Returning false lets the click continue to the normal menu item handling after
				// selectAndClose has run.
				return false;
			}
		});
		// Sets the starting state when the menu is built; later updates come from
		// onSelectionChanged.
		setDoneMenuItemEnabled(hasChanges());
	}

	private void setDoneMenuItemEnabled(boolean enabled) {
		// Selection changes can arrive before the menu exists, so this does nothing until
		// onCreateOptionsMenu has stored the item.
		if (mDoneMenuItem == null) {
			return;
		}
		mDoneMenuItem.setEnabled(enabled);
		if (enabled) {
			// The icon is tinted with MULTIPLY: plain white when enabled and half-transparent
			// white when disabled, so the icon shows its state.
			mDoneMenuItem.getIcon().setColorFilter(getContext().getColor(android.R.color.white), PorterDuff.Mode.MULTIPLY);
		} else {
			mDoneMenuItem.getIcon().setColorFilter(getContext().getColor(R.color.white_half_trans), PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	protected void onSearchExpanded() {
		super.onSearchExpanded();
		copyToSearchAdapter();
	}

	private void copyToSearchAdapter() {
		// getSearchResultsAdapter creates the search adapter lazily, and there is nothing to copy
		// into before then.
		if (mSearchAdapter == null) {
			return;
		}

		DAOArray allData = new DAOArray();

		// ArrayList.clone is shallow, so the search adapter gets its own lists that hold the same
		// DAOObject instances. The all-items list is the final selected items followed by the
		// entire data.
		allData.addAll((ArrayList<DAOObject>)mTitledAdapter.getFinalSelectedItems().clone());
		allData.addAll((ArrayList<DAOObject>)mTitledAdapter.getEntireData().clone());

		DAOArray selectedData = new DAOArray();
		selectedData.addAll(mTitledAdapter.getFinalSelectedItems());

		mSearchAdapter.setData(selectedData, allData);
	}

	@Override
	protected void onSearchCollapsed(boolean onCanceled) {
		super.onSearchCollapsed(onCanceled);

		// After a cancel or with pending changes, the titled list is emptied and reloaded so that
		// it reflects the current selectedKeys.
		if (onCanceled || hasChanges()) {
			mTitledAdapter.clear();
			mTitledAdapter.notifyDataSetChanged();

			initLoader();
		}
	}

	@Override
	void onBlankSearchText() {
		// A blank query shows the full list again by copying it into the search adapter once more.
		onSearchExpanded();
	}

	@Override
	ISearchResultsAdapter getSearchResultsAdapter() {
		if (mSearchAdapter == null) {
            // Created once and reused, with the same listener and selection rules as the titled
            // adapter.
            mSearchAdapter = new MultiSelectionAdapter(mStringIdentifier, displayAttributes);
            mSearchAdapter.setListener(this);
            mSearchAdapter.setSelectionAllowed(isAllowSelection());
            mSearchAdapter.setUnSelectionAllowed(isAllowUnSelection());
        }
		return mSearchAdapter;
	}

	@Override
	DAOArray getSelectedData() {
		DAOArray result = new DAOArray();

		// The adapter that is current decides the source: the titled adapter's final selection, or
		// otherwise the search adapter's selection.
		if (getAdapter() instanceof MultipleSelectionAdapterTitled) {
			result.addAll(mTitledAdapter.getFinalSelectedItems());
		} else {
			result.addAll(mSearchAdapter.getSelectedArray());
		}

		return result;
	}

	@Override
	protected int[] getSelectedKeys() {
		return selectedKeys;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The draft is saved on the worker handler instead of on the calling thread. A
		// DbOnMainThreadException is only printed.
		this.mWorkerHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					saveDraft();
				} catch (DbOnMainThreadException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	void onCreatingView(final View view, ViewGroup container, Bundle savedInstanceState) {
		mTitledAdapter = new MultipleSelectionAdapterTitled(mStringIdentifier, displayAttributes);
        mTitledAdapter.setListener(this);
        mTitledAdapter.setSelectionAllowed(isAllowSelection());
        mTitledAdapter.setUnSelectionAllowed(isAllowUnSelection());
        setAdapter(mTitledAdapter);
	}

	@Override
	void onDisplayPropertiesChanged() {
		if (mTitledAdapter != null) {
			mTitledAdapter.setDisplayAttrs(displayAttributes);
		}
		if (mSearchAdapter != null) {
			mSearchAdapter.setDisplayAttrs(displayAttributes);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The base title is the select string, a space and the property display name. updateTitle
		// appends the count.
		mTitle = getString(R.string.select) + " " + getPropertyDisplayName();
		updateTitle();
	}

	private void updateTitle() {
		// With 3 final selected items the title becomes mTitle + " (3)". With none it is mTitle
		// alone.
		int numOfSelected = mTitledAdapter.getFinalSelectedItems().size();
		if (numOfSelected == 0) {
			updateTitle(mTitle);
		} else {
			updateTitle(mTitle + " (" + numOfSelected + ")");
		}
	}

	@Override
	protected void replaceKeyObject(ObjectKeyReplacedEvent event) {
		// Objects that still hold a temporary key get the replacement key from the event. Null
		// entries and objects without a temporary key are skipped. A failing update is printed, so
		// the loop carries on.
		for (DAOObject obj : mTitledAdapter.getSelectedItems()) {
			if (obj == null || !obj.hasTempKey()) {
				continue;
			}

			Replacement replacement = event.getReplacement(obj.getKey());
			if (replacement != null) {
				try {
					obj.SetPropertyValue("Key", replacement.getToKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The same replacement pass, run over the full list.
		for (DAOObject obj : mTitledAdapter.getEntireData()) {
			if (obj == null || !obj.hasTempKey()) {
				continue;
			}

			Replacement replacement = event.getReplacement(obj.getKey());
			if (replacement != null) {
				try {
					obj.SetPropertyValue("Key", replacement.getToKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onSelectionChanged(List<DAOObject> selectionList) {
		updateTitle();

		// selectedKeys is rebuilt in list order. For example, a selection of objects keyed 5 and 9
		// gives {5, 9}. The loader uses these keys the next time it is created.
		selectedKeys = new int[selectionList.size()];
		for (int i = 0; i < selectionList.size(); i++) {
			selectedKeys[i] = selectionList.get(i).getKey();
		}

		setDoneMenuItemEnabled(hasChanges());

		this.mWorkerHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
					saveDraft();
				} catch (DbOnMainThreadException e) {
					e.printStackTrace();
				}

			}

		});

		// While searching, selection changes come from the search adapter, so a copy is pushed
		// into the titled adapter to keep both in step.
		if (isSearchExpanded()) {
			mTitledAdapter.setSelectedList(new ArrayList<DAOObject>(selectionList));
		}
	}

	@Override
	public void onItemClicked(DAOObject daoObject) {
		openForm(daoObject);
	}

	@Override
	public Loader<Pair<DAOArray, DAOArray>> onCreateLoader(int id, Bundle args) {

		// Built with the current selectedKeys, so a reload reflects the latest selection.
		return new SelectionListLoader(getContext(), objectType, this.selectedKeys);
	}

	@Override
	public void onLoadFinished(Loader<Pair<DAOArray, DAOArray>> loader, Pair<DAOArray, DAOArray> listFromDB) {
		mTitledAdapter.setData(listFromDB.first, listFromDB.second);
		updateTitle();
		copyToSearchAdapter();
		// A running search is run again against the freshly copied data.
		if (isSearchExpanded()) {
			invokeSearch();
		}
	}

	@Override
	public void onLoaderReset(Loader<Pair<DAOArray, DAOArray>> loader) {
	}

	@Override
	LoaderManager.LoaderCallbacks getLoaderCallback() {
		return this;
	}

	@Override
	protected boolean isSingleSelection() {
		return false;
	}
}
