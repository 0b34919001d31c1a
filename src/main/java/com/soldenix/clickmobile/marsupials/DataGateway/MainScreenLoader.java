/*
 * Fetches the "mainScreen" module settings through BusinessSettings in a background loader, sorts
 * them by property index, keeps only the visible ones and swaps them into the group as an ordered
 * map. Starting the loader forces a load. The result comes from a one-element array that the
 * settings callback fills, so the loader delivers null if onSuccess has not run by the time
 * getModuleSettings returns.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Loads the "mainScreen" module settings off the main thread and returns the visible ones keyed by
 * property name, in ascending property index order.
 */
public class MainScreenLoader extends AsyncTaskLoader<SettingsGroup> {

    /**
     * Set true after the first forced load; nothing in this class sets it back to false, so later
     * forceLoad calls do nothing.
     */
    boolean isLoading = false;

    public MainScreenLoader(Context ctx) {
        super(ctx);
    }

    @Override
    public void forceLoad() {
        if (!isLoading) {
            super.forceLoad();
            isLoading = !isLoading;
        }
    }

    @Override
    public SettingsGroup loadInBackground() {
        // The one-element array lets the anonymous callback hand back its result; whatever it
        // holds when getModuleSettings returns is the loader's result.
        final SettingsGroup[] bvSettings = {null};
        BusinessSettings.getInstance().getModuleSettings("mainScreen", new ICallback<SettingsGroup>() {
            @Override
            public void onSuccess(SettingsGroup data) {
                List<Settings> values = new ArrayList<>(data.getSettingsGroup().values());

                // Ascending by property index, e.g. indices 3, 1, 2 come out as 1, 2, 3.
                Collections.sort(values, new Comparator<Settings>() {
                    @Override
                    public int compare(Settings s1, Settings s2) {
                        return Integer.valueOf(s1.getPropertyIndex()).compareTo(s2.getPropertyIndex());
                    }
                });

                // LinkedHashMap keeps the sorted insertion order; a repeated property name
                // overwrites the earlier value but keeps its first position.
                LinkedHashMap<String, Settings> settingsMap = new LinkedHashMap<>(values.size());
                for (Settings settings : values) {
                    // A module that the settings do not show stays off the main screen.
                    if (settings.isVisible()) {
                        settingsMap.put(settings.getPropertyName(), settings);
                    }
                }

                data.getSettingsGroup().clear();
                data.setSettingsGroup(settingsMap);
                bvSettings[0] = data;
            }

            @Override
            public void onError(Exception error) {
            }
        });
        return bvSettings[0];
    }


    @Override
    protected void onStartLoading() {
        // Every start calls forceLoad, which the isLoading guard lets through only once.
        forceLoad();
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }
}
