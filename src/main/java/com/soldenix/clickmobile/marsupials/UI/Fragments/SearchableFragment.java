package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DataGateway.SearchTask;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Adapters.ISearchResultsAdapter;
import com.soldenix.clickmobile.marsupials.UI.NoResultsView;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class. It takes an abstract server object type and controls the search.
 * It provides a RecyclerView for the search results (which is located above the content that is loaded to the fragment).
 * It request a search results adapter from the implementing class (see the getSearchResultsAdapter() function).
 * It creates the menu item for the search and controls it.
 * It also requires a content to be set (See the onCreateContentView() function).
 */
public abstract class SearchableFragment extends Fragment {

    private static final String STATE_SEARCH_RESULTS_VISIBLE = "isSearchResultsVisible";

    private static final String KEY_IS_SEARCH_ACTIVE = "isSearchActive";
    private static final String KEY_SEARCH_TEXT = "searchText";

    private static final int MIN_CHARS = 1;

    private DeviceInfo mDeviceInfo;

    /**
     * The content of the fragment (the object that this fragment is about.
     */
    private ViewGroup mContent;

    /**
     * The view that contains the search results.
     */
    private ViewGroup mSearchResults;

    /**
     * The recycler view which should display the search results.
     */
    private RecyclerView mRecyclerView;

    /**
     * A view that displays a description text in case the search done but didn't return any values.
     */
    private NoResultsView mNoResultsView;

    /**
     * Marks that a search was started.
     */
    private boolean isSearchExecuted;

    /**
     * An adapter that provides data for the search results (recycler view).
     */
    private ISearchResultsAdapter mSearchResultsAdapter;

    /**
     * The search task which is currently executed.
     */
    private SearchTask mSearchTask;
    SearchView.OnQueryTextListener mOnQueryTextListener;

    /**
     * Marks that the search view collapsed, so query text changes caused by the collapse are ignored.
     */
    private boolean isCollapsedTriggerQuery;
    ICallback<DAOArray> mSearchCallback;

    /**
     * The search action view and its menu item.
     */
    private SearchView searchView;
    private MenuItem searchItem;

    private long mSearchTasksMaxDate = -1;
    private long mSearchTasksMinDate = -1;

    public SearchableFragment() {
        mDeviceInfo = new DeviceInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Define the search callback and how to react when the server returns.
        mSearchCallback = new ICallback<DAOArray>() {
            @Override
            public void onSuccess(DAOArray results) {
                onSearchSuccess(results);
            }

            @Override
            public void onError(Exception e) {
                onSearchFailed(e);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear all menu items (this will remove menu items inflated by onCreateOptionsMenu of the parent
        // fragments that hosts this one) - Prevents menu items that dont work from showing.
        menu.clear();

        //Add the menu
        inflater.inflate(R.menu.menu_search, menu);

        //Search
        searchItem = menu.findItem(R.id.search);

        searchView = (SearchView) searchItem.getActionView();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        //set the width of the search view
        searchView.setMaxWidth(displaySize.x);

        //text listener, react to the user filling data to the search view
        mOnQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Avoid searching on collapse!
                if (!isCollapsedTriggerQuery && isAdded()) {
                    // Searches start only at MIN_CHARS + 1 characters, so with MIN_CHARS = 1 a
                    // single character never starts a search; two characters do.
                    if (s.length() > MIN_CHARS) {
                        isSearchExecuted = true;

                        // Any earlier task is cancelled first so an older, slower query cannot
                        // deliver results after a newer one.
                        cancelSearch();

                        onSearchStart(s);

                        // Min and max dates are -1 unless a subclass has set them through
                        // setSearchTasksMinDate or setSearchTasksMaxDate.
                        mSearchTask = new SearchTask(getObjectTypeForSearch(), mSearchTasksMinDate, mSearchTasksMaxDate, mSearchCallback);
                        mSearchTask.addAdditionalFilters(getSearchAdditionalFilters());
                        // The thread pool executor lets this search run alongside other AsyncTasks
                        // instead of queueing behind them on the default serial executor.
                        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
                    }
                    else if (isSearchExecuted) {
                        if (s.isEmpty()) {
                            onBlankSearchText();
                        }
                    }
                }

                return false;
            }
        };
        searchView.setOnQueryTextListener(mOnQueryTextListener);

        // A listener that catches the expanded/collapsed events of the search item.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Set the params to the original state.
                isSearchExecuted = false;
                isCollapsedTriggerQuery = false;

                // The adapter is fetched on every expand and must not be null, because it is
                // dereferenced on the next line.
                mSearchResultsAdapter = getSearchResultsAdapter();

                mRecyclerView.setAdapter(mSearchResultsAdapter.onAttachToRecyclerView());

                onSearchExpanded();

                searchView.setQueryHint(getString(R.string.search));

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query text, which fires onQueryTextChange; this flag stops
                // that change from starting a search or a blank reset.
                isCollapsedTriggerQuery = true;

                onSearchCollapsed(isSearchExecuted);
                return true; // Returning true lets the item collapse.
            }
        });

        //restore the expanded state of the action item
        if (getArguments().getBoolean(KEY_IS_SEARCH_ACTIVE, false)) {
            MenuItemCompat.expandActionView(searchItem);
            String searchText = getArguments().getString(KEY_SEARCH_TEXT, "");
            // Submitting the restored text also fires onQueryTextChange, so a restored query of
            // two or more characters searches again.
            searchView.setQuery(searchText, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the content, it is given by the implementing class
        final View content = onCreateContentView(inflater, container, savedInstanceState);


        // Inflate this fragment view content
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.searchable_fragment, container, false);

        // Add the given content to the predefined fragment view content
        mContent = view.findViewById(R.id.content);
        mContent.addView(content);

        mSearchResults = view.findViewById(R.id.search_results);

        mNoResultsView = view.findViewById(R.id.no_search_results);
        mNoResultsView.setState(getObjectTypeForSearch().equalsIgnoreCase("Task") ? NoResultsView.State.TASK_SEARCH : NoResultsView.State.BV_SEARCH);
        mNoResultsView.setVisibility(View.GONE);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        // Results start hidden unless saved state says they were visible, and they never animate
        // while the view is being built.
        setSearchResultsVisible(savedInstanceState != null && savedInstanceState.getBoolean(STATE_SEARCH_RESULTS_VISIBLE, false), false);
        return view;
    }

    private void setSearchResultsVisible(boolean visible, boolean animate){
        //calculate Y translation or to hide the view or reset it to origin
        float targetTransitionY;
        if(visible){
            targetTransitionY = 0;
        }
        else{
            //get the height of the screen
            float displayHeight = mDeviceInfo.getScreenSize().getHeight();
            //go a litter bit down so the shadow won't be displayed.
            targetTransitionY = displayHeight + (displayHeight * 0.1f);
        }
        if(animate){
            //elevate the views z axe in order to overlay all the other views,
            // it is needed in order for the shadow to can be displayed above all the other views and no only on one of them.
            mSearchResults.setTranslationZ(10);
            BaseInterpolator interpolator = visible ? new AccelerateDecelerateInterpolator() : new LinearInterpolator();
            // Showing eases in and out, while hiding moves linearly. Both take 400 ms.
            mSearchResults.animate().translationY(targetTransitionY).translationZ(0).setDuration(400).setInterpolator(interpolator).start();
        }
        else{
            mSearchResults.setTranslationY(targetTransitionY);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();

        // Remove listeners to avoid memory leaks
        mOnQueryTextListener = null;

        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            MenuItemCompat.setOnActionExpandListener(searchItem, null);
        }

        searchView = null;
        searchItem = null;
    }

    abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Returns the object type name used by the search.
     */
    abstract String getObjectTypeForSearch();

    /**
     * Should return the search results adapter.
     */
    abstract ISearchResultsAdapter getSearchResultsAdapter();

    /**
     * Whether the search action view is currently expanded.
     */
    boolean isSearchExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * When the searchExpanded action is successful.
     */
    protected void onSearchExpanded() {
        mNoResultsView.setVisibility(View.GONE);
        //animate into view
        setSearchResultsVisible(true, true);
    }

    /**
     * Handle search collapsed. Clears the saved search state and hides the results.
     */
    protected void onSearchCollapsed(boolean wasSearchExecuted) {
        getArguments().putBoolean(KEY_IS_SEARCH_ACTIVE, false);
        getArguments().putString(KEY_SEARCH_TEXT, "");
        setSearchResultsVisible(false, true);
    }

    /**
     * The text is empty on search type.
     */
    void onBlankSearchText() {

    }

    /**
     *  Search was manually invoked. Make a search with the current query text from the searchView.
     */
    void invokeSearch() {
        String text = searchView.getQuery().toString();
        if(text.isEmpty()) {
            onBlankSearchText();
        } else {
            // This reuses the text listener, so the same length rule and collapse guard apply. It
            // fails if the menu has not been created, because searchView would be null.
            mOnQueryTextListener.onQueryTextChange(text);
        }
    }

    /**
     * The search task have returned a result
     */
    void onSearchSuccess(DAOArray results) {
        // Assign the arrived results to the adapter
        mSearchResultsAdapter.onSearchResultsArrived(results);

        // Visibility is decided by the RecyclerView's current adapter count, which is the count
        // after the adapter has taken in the results.
        mNoResultsView.setVisibility((mRecyclerView.getAdapter().getItemCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Search has failed.
     */
    void onSearchFailed(Exception e) {

    }

    /**
     * Search has started.
     */
    void onSearchStart(String searchFilter){

    }

    /**
     * Set the maxDate for a task search.
     * @param maxDate
     */
    protected void setSearchTasksMaxDate(long maxDate) {
        mSearchTasksMaxDate = maxDate;
    }

    /**
     * Set the minDate for a task search.
     * @param minDate
     */
    protected void setSearchTasksMinDate(long minDate) {
        mSearchTasksMinDate = minDate;
    }

    /**
     * Get a list of additional SearchFilters to add to the filter in the search task which will be executed.
     * @return returns the list with additional filters
     */
    protected List<SearchFilter> getSearchAdditionalFilters(){
        return new ArrayList<>();
    }

    /**
     * Cancel the current search task, if it is not null.
     */
    private void cancelSearch() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
    }

    /**
     * Denotes a single additional filter for the search task, given as a query filter string.
     */
    public interface SearchFilter {
        String asQueryFilterString();
    }

    protected void setSearchEnabled(boolean enableSearch) {
        // This requires the options menu to exist; before onCreateOptionsMenu searchItem is null.
        searchItem.setEnabled(enableSearch);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The callback is cleared, but a running task keeps its own reference; cancelSearch only
        // requests cancellation.
        mSearchCallback = null;
        mOnQueryTextListener = null;

        cancelSearch();
        mSearchTask = null;

        // Exceptions are caught so that saving the search state can never break the view teardown.
        try {
            if (searchItem != null) {
                if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                    getArguments().putBoolean(KEY_IS_SEARCH_ACTIVE, true);
                    getArguments().putString(KEY_SEARCH_TEXT, searchView.getQuery().toString());
                }

                else {
                    getArguments().putBoolean(KEY_IS_SEARCH_ACTIVE, false);
                    getArguments().putString(KEY_SEARCH_TEXT, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract String getSearchHint();

    private class DefaultAdapter extends RecyclerView.Adapter{

        class Holder extends RecyclerView.ViewHolder{

            TextView textView;

            Holder(View itemView) {
                super(itemView);

                this.textView = itemView.findViewById(R.id.text);
            }
        }

        DAOArray items = new DAOArray();

        public void setData(DAOArray data){
            items.clear();
            items.addAll(data);

            // This reports every item as newly inserted even when older items were cleared, so the
            // adapter relies on this being called only when it is empty.
            notifyItemRangeInserted(0, getItemCount());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.searchable_fragment_default_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
