/*
 * Shows a preferences screen for login settings, hosted as a fragment that the activity puts into
 * its content container. The fragment binds its preferences to the shared-preferences file named
 * "SOServerDetails", loads them from the login_settings XML, and listens for changes while its
 * view exists. Whenever the server selection changes, and once when the view is first created, the
 * server list's summary is rewritten to show the chosen entry's label.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.soldenix.clickmobile.marsupials.Settings.SettingsLogin;

public class LoginSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_settings);
        // Runs on every onCreate, including re-creation after a configuration change, so the
        // container always ends up holding a newly built fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new LoginSettingsFragment()).commit();
    }

    public static class LoginSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = "LoginSettingsFragment";

        SettingsLogin mSettings;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mSettings = new SettingsLogin();
            // Must come before addPreferencesFromResource so the inflated preferences read and
            // write this named file rather than the default one.
            getPreferenceManager().setSharedPreferencesName("SOServerDetails");
            addPreferencesFromResource(R.xml.login_settings);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Registered here and removed in onDestroyView, so change callbacks only arrive while
            // the fragment has a view whose preferences they can update.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // When this preference is disabled, its row is drawn in the disabled state as well.
            getPreferenceManager().findPreference("server_list_selection").setShouldDisableView(true);
            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                // Shows the version name (BuildConfig.VERSION_NAME), as the settings screen does.
                getPreferenceManager().findPreference("version").setSummary(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Leave the static summary
            }
            // Sets the summary for the value already stored, since the listener only fires on
            // later changes.
            onServerSelected();
        }

        @Override
        public void onDestroyView() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroyView();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the server selection is handled; changes to any other key are ignored.
            switch (key) {
                case "server_list_selection":
                    onServerSelected();
                    break;
            }
        }

        private void onServerSelected() {
            ListPreference serverList = (ListPreference) getPreferenceManager().findPreference("server_list_selection");
            // getEntry is the label matching the stored value; it is null when nothing is stored
            // or the value matches no entry, and then the default summary string is shown.
            serverList.setSummary(serverList.getEntry() != null ?
                    serverList.getEntry().toString() :
                    getString(R.string.login_settings_server_list_summary));
        }
    }
}
