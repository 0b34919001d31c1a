/*
 * Fetches the "mainScreen" module settings on a background thread, reorders their entries by
 * property index, and reports the group or an error to the callback on the UI thread.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.os.AsyncTask;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Settings.Settings;
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class GetBusinessViews extends AsyncTask<Void, Void, SettingsGroup> {

    ICallback<SettingsGroup> iCallback;

    /**
     * Set by the settings error callback or by cancellation; onPostExecute uses it to choose
     * between onError and onSuccess.
     */
    Exception mException = null;

    public GetBusinessViews(ICallback<SettingsGroup> iCallback) {
        this.iCallback = iCallback;
    }

    @Override
    protected SettingsGroup doInBackground(Void... voids) {
        if (!isCancelled()) {
            BusinessSettings bss = BusinessSettings.getInstance();
            final SettingsGroup[] settingsGroup = {null};
            bss.getModuleSettings("mainScreen", new ICallback<SettingsGroup>() {
                @Override
                public void onSuccess(SettingsGroup settings) {

                    // Sorts by property index, so entries with indices 2, 0, 1 come out in the
                    // order 0, 1, 2.
                    List<Settings> list = new ArrayList<>(settings.getSettingsGroup().values());
                    Collections.sort(list, new Comparator<Settings>() {
                        @Override
                        public int compare(Settings lhs, Settings rhs) {
                            return Integer.valueOf(lhs.getPropertyIndex()).compareTo(Integer.valueOf(rhs.getPropertyIndex()));
                        }
                    });

                    // Rebuilt as a LinkedHashMap keyed by property name so that iteration follows
                    // the sorted order. If two entries share a name, the later one replaces the
                    // earlier but keeps the first one's position.
                    LinkedHashMap<String, Settings> stringSettingsLinkedHashMap = new LinkedHashMap<>(list.size());
                    for (Settings s : list) {
                        stringSettingsLinkedHashMap.put(s.getPropertyName(), s);
                    }
                    settings.getSettingsGroup().clear();
                    settings.setSettingsGroup(stringSettingsLinkedHashMap);
                    settingsGroup[0] = settings;
                }

                @Override
                public void onError(Exception ex) {
                    mException = ex;
                }
            });
            // Null when no callback has stored a group by the time of the return.
            return settingsGroup[0];
        } else {
            mException = new Exception("Get business views cancelled");
        }
        return null;
    }

    @Override
    protected void onPostExecute(SettingsGroup settingsGroup) {
        super.onPostExecute(settingsGroup);
        if(iCallback != null) {
            // With no exception, onSuccess is called even when the group is null; the callback is
            // cleared afterwards so it fires only once.
            if(mException == null) {
                iCallback.onSuccess(settingsGroup);
            } else {
                iCallback.onError(mException);
            }
            iCallback = null;
        }
    }
}
