package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.DataGateway.MainScreenLoader;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;
import com.soldenix.clickmobile.marsupials.UI.Adapters.MainScreenAdapter;

/**
 * Main list screen: displays the SettingsGroup loaded by MainScreenLoader.
 */
public class MainScreenFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<SettingsGroup> {
    MainScreenAdapter mainScreenAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getActivity().setTitle(R.string.app_name);
    }

    /*
     * Create the listAdapter and attach it to the list view, then start the
     * loader.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mainScreenAdapter = new MainScreenAdapter(getActivity());
        setListAdapter(mainScreenAdapter);

        // We'll show a blank list until it is loaded.
        this.setListShownNoAnimation(false);

        // Restart the loader and force it to load.
        this.getLoaderManager().restartLoader(0, null, this).forceLoad();

        Animation animation = AnimationUtils.makeInAnimation(getContext(), true);
        getListView().startAnimation(animation);
    }

    /**
     * Opens the list of the clicked module's objects.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items are cast to Settings, so the adapter must only hold Settings.
        Settings zone = (Settings) getListAdapter().getItem(position);
        Bundle bundle = new Bundle();
        bundle.putString("ObjectName", zone.getPropertyName());
        UI.getInstance().initScreen(getActivity().getSupportFragmentManager(), UI.SCREEN_NAME_GO_LIST, bundle);
    }

    /*
     * Creates and returns a new {@link MainScreenLoader}
     */
    @Override
    public Loader<SettingsGroup> onCreateLoader(int id, Bundle args) {
        return new MainScreenLoader(getActivity());
    }

    /*
     * Gets called when the loader has finished loading the data. We'll just pass
     * the data set to the ListAdapter.
     */
    @Override
    public void onLoadFinished(Loader<SettingsGroup> loader, SettingsGroup argZones) {
        mainScreenAdapter.setData(argZones);

        // Showing the list is posted to the UI thread, because it touches views. The list is shown
        // whether or not the fragment is resumed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainScreenFragment.this.isResumed())
                    MainScreenFragment.this.setListShownNoAnimation(true);
                else
                    MainScreenFragment.this.setListShownNoAnimation(true);
            }
        });
    }

    /*
     * Called when the loader's data is invalid
     */
    @Override
    public void onLoaderReset(Loader<SettingsGroup> loader) {
        // Clear the adapter data
        mainScreenAdapter.setData(null);
    }
}
