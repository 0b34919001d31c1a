package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.soldenix.clickmobile.marsupials.Application.UI;
import com.soldenix.clickmobile.marsupials.Settings.Settings;

/**
 * Home screen: the main screen modules, each opening the list of its business objects.
 */
public class HomeFragment extends MainScreenFragment {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Settings zone = (Settings) getListAdapter().getItem(position);
        Bundle bundle = new Bundle();
        bundle.putString(UI.ARG_OBJECT_NAME, zone.getPropertyName());
        UI.getInstance().initScreen(getActivity().getSupportFragmentManager(), UI.SCREEN_NAME_GO_LIST, bundle);
    }
}
