/*
 * Developer settings screen. Three numeric fields are prefilled from the current static limits in
 * Network and Sync, and each Set button parses its field and stores the int in the default
 * SharedPreferences under one of the keys below. Two switches persist booleans as they are
 * toggled, one in the default preferences and one through CookieChangePassword. The stored ints
 * are never read back here, so each time the view is created the fields show the static values.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Networking.Network;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Security.CookieChangePassword;

public class FragmentGeneralVariables extends Fragment {
    /**
     * Public preference keys under which the Set buttons save their ints.
     */
    public static final String KEY_MULTIPLE_OPERATIONS_LIMIT = "multipleOperationsLimit";
    public static final String KEY_SYNC_TIME = "syncTime";
    public static final String KEY_MIN_OFFLINE = "MIN_OFFLINE";

    EditText multipleOperations, syncTime, min_offline;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_general_variables, container, false);

        multipleOperations = v.findViewById(R.id.multiple_operations_limit);
        // Shows the limit from Network's static field, not a saved preference.
        multipleOperations.setText(String.valueOf(Network.MULTIPLE_OPERATIONS_LIMIT));

        syncTime = v.findViewById(R.id.sync_time);
        syncTime.setText(String.valueOf(Sync.MAX_IDLE_MINUTES));

        min_offline = v.findViewById(R.id.min_offline_limit);
        min_offline.setText(String.valueOf(Sync.MIN_OFFLINE_MINUTES));

        v.findViewById(R.id.multiple_operations_limit_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or non-numeric field makes parseInt throw a NumberFormatException; such
                // a value is not saved.
                try {
                    // apply() writes the value in the background; the button gives no feedback
                    // whether the value was saved or rejected.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(KEY_MULTIPLE_OPERATIONS_LIMIT, Integer.parseInt(multipleOperations.getText().toString())).apply();
                } catch (NumberFormatException ignored) {
                }
            }
        });
        v.findViewById(R.id.sync_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern for the idle-sync minutes, prefilled from
                    // Sync.MAX_IDLE_MINUTES.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(KEY_SYNC_TIME, Integer.parseInt(syncTime.getText().toString())).apply();
                } catch (NumberFormatException ignored) {
                }
            }
        });

        v.findViewById(R.id.min_offline_limit_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same for the minimum offline minutes; parseInt also accepts a signed value
                    // such as "-5", which is saved as is.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(KEY_MIN_OFFLINE, Integer.parseInt(min_offline.getText().toString())).apply();
                } catch (NumberFormatException ignored) {
                }
            }
        });

        Switch fullSyncAfterLogin = v.findViewById(R.id.full_sync_after_login);
        // Read once from the application context and captured by the listener below.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        // Unchecked when the key has never been written, since false is the default.
        fullSyncAfterLogin.setChecked(sp.getBoolean("isWorkAroundEnabled", false));
        fullSyncAfterLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle; this switch has no separate Set button.
                sp.edit().putBoolean("isWorkAroundEnabled", isChecked).apply();
            }
        });

        Switch considerDays = v.findViewById(R.id.change_psw_consider_days_limit);
        // Initial state comes from CookieChangePassword; each toggle below writes the new state
        // through a new instance of it.
        considerDays.setChecked(new CookieChangePassword().considerDaysLimit());
        considerDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new CookieChangePassword().setConsiderDaysLimit(isChecked);
            }
        });

        return v;
    }
}
