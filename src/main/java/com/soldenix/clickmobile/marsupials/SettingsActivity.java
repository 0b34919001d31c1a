/*
 * Settings screen. The activity shows an offline indicator that is driven by "networkState" events
 * and by a direct check on resume. If no user is signed in, it sends the user to SignInActivity
 * and finishes. Its fragment loads the preferences, fills their summaries, assigns view ids, and
 * sends clicks through one handler to full sync, logout, the test screen or the notification tone.
 * The fragment also listens for "sync_state_changed" to refresh the sync summary and the
 * pending-updates flag. Each receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.soldenix.clickmobile.marsupials;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent;
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Notifications.NotificationSoundManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Settings.AppSettings;
import com.soldenix.clickmobile.marsupials.Settings.DistanceUnit;
import com.soldenix.clickmobile.marsupials.UI.NetworkStateIndicatorView;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogFullSyncWarn;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogFullSyncWarnListener;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.jobs.Job;
import com.soldenix.clickmobile.marsupials.location.LocationTrackingService;

import java.text.ParseException;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Log tag for the entries the fragment writes through LogManager.
     */
    private static final String TAG = "MainLog";

    private DeviceInfo mDeviceInfo;
    private BroadcastReceiver mNetworkStateChangedReceiver;
    private NetworkStateIndicatorView mNetworkStateIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mDeviceInfo = new DeviceInfo();
        mNetworkStateIndicator = findViewById(R.id.network_state_indicator);
        // Starts hidden; onResume sets the real state from DeviceInfo.
        mNetworkStateIndicator.setVisibility(View.GONE);

        // Shows the indicator while the event reports offline and hides it when online.
        mNetworkStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkChangedEvent event = new NetworkChangedEvent();
                event.fromIntent(intent);
                setNetworkIndicatorVisible(!event.isOnline());
            }
        };
        // Registered before the sign-in check, so it is also registered on the path that finishes
        // at once; onDestroy unregisters it in both cases.
        Events.getInstance().register(mNetworkStateChangedReceiver, "networkState");

        if(Authentication.getInstance().hasCurrentUser()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // Without a signed-in user, the activity opens sign-in and finishes, so Back does not
            // return to an empty settings screen.
            Intent signInIntent = new Intent(this, SignInActivity.class);
            startActivity(signInIntent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the current network state directly, so the indicator is correct on return even if
        // no event has arrived since.
        setNetworkIndicatorVisible(!mDeviceInfo.isOnline());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; clearing the field drops the activity's reference
        // to the receiver.
        Events.getInstance().unregister(mNetworkStateChangedReceiver);
        mNetworkStateChangedReceiver = null;
    }

    private void setNetworkIndicatorVisible(boolean isVisible) {
        mNetworkStateIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar Up button just closes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        private final static String ACTION_VERSION = "action_version";
        private final static String USER_NAME = "user_name";
        private final static String SYNC = "sync";
        private final static String SYNC_NEEDED = "sync_needed";
        private final static String VERSION = "version";
        private final static String LOGOUT = "logout";
        private final static String TEST_ACTIVITY = "test_activity";
        /**
         * The stored value is a string index into DistanceUnit.values(), e.g. "1" selects
         * values()[1].
         */
        public final static String DISTANCE_UNIT = "distance_unit";

        /**
         * onActivityResult only acts on results with this request code.
         */
        public final static int NOTIFICATION_ACTIVITY_REQUEST_CODE = 1;
        public final static String NOTIFICATION_TONE_SETTINGS = "notification_tone_setting";

        /**
         * init is called again with the current context and this fragment before each use of the
         * manager.
         */
        NotificationSoundManager mSoundManager = new NotificationSoundManager();

        public static final String PREF_NAME = "SettingsFragment";

        /**
         * The event name and property name for settings actions share the same text.
         */
        public final static String ANALYTICS_EVENT_LOGOUT = "Logout";
        public static final String ANALYTICS_PROP_LOGOUT_TYPE = "Logout Type";
        public static final String ANALYTICS_EVENT_SETTINGS_ACTION = "Settings Action";
        public static final String ANALYTICS_PROP_SETTING_ACTION = "Settings Action";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Records a "View" action each time the fragment is created.
            sendAnalyticsSettingAction("View");

            // The preferences saved by this screen, such as the distance unit, are stored under
            // PREF_NAME: the name is set before the preferences are inflated, which read their
            // values from it.
            getPreferenceManager().setSharedPreferencesName(PREF_NAME);
            addPreferencesFromResource(R.xml.app_settings);

            // Takes the test-activity entry off the screen, so it is not shown.
            PreferenceScreen screen = (PreferenceScreen) getPreferenceManager().findPreference("screen");
            if (screen != null) {
                screen.removePreference(findPreference(TEST_ACTIVITY));
            }
            // Each sync state change refreshes both the pending-updates summary and the sync item.
            mSyncChangedStateRec = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SettingsFragment.this.checkForPendingBusinessUpdates();
                    updateSyncSummary();
                }
            };
            Events.getInstance().register(mSyncChangedStateRec, "sync_state_changed");
        }

        /**
         * Left empty because onCreate already loads the preferences with
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Events.getInstance().unregister(mSyncChangedStateRec);
        }

        private BroadcastReceiver mSyncChangedStateRec;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Each block below runs only when its key is found, and gives the preference's view a
            // fixed id.
            Preference prefUserName = getPreferenceManager().findPreference(USER_NAME);
            if (null != prefUserName) {
                prefUserName.setSummary(Authentication.getInstance().getCurrentUserName());
                prefUserName.setViewId(R.id.settings_user_name);
            }

            // Kept in a field so the asynchronous pending-updates callback and the sync receiver
            // can update it later.
            syncNeeded = getPreferenceManager().findPreference(SYNC_NEEDED);
            if (null != syncNeeded) {
                checkForPendingBusinessUpdates();
                syncNeeded.setViewId(R.id.settings_sync_needed);
            }

            sync = getPreferenceManager().findPreference(SYNC);
            if (null != sync) {
                // The summary also decides whether the sync item can be clicked. While a sync
                // runs, updateSyncSummary removes the listener set on the line before it.
                sync.setOnPreferenceClickListener(this);
                updateSyncSummary();

                sync.setViewId(R.id.settings_sync);
            }

            Preference prefVersion = getPreferenceManager().findPreference(VERSION);
            if (null != prefVersion) {
                String appVersion = "";
                try {
                    PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // The version name (BuildConfig.VERSION_NAME, e.g. 1.7.1.9). If the package
                    // lookup fails, the summary stays empty.
                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Do nothing. If exception - no version will be shown.
                }

                prefVersion.setSummary(appVersion);
                prefVersion.setViewId(R.id.settings_version);
            }

            Preference logout = getPreferenceManager().findPreference(LOGOUT);
            if (null != logout) {
                logout.setOnPreferenceClickListener(this);
                logout.setViewId(R.id.settings_logout);
            }

            Preference prefTestActivity = getPreferenceManager().findPreference(TEST_ACTIVITY);
            if (null != prefTestActivity) {
                prefTestActivity.setOnPreferenceClickListener(this);
                prefTestActivity.setViewId(R.id.settings_test_activity);
            }

            Preference prefActionVersion = getPreferenceManager().findPreference(ACTION_VERSION);
            if (null != prefActionVersion) {
                // Replaces the title with the application's rights statement.
                prefActionVersion.setTitle(ClickMobileApplication.getAllRightsReservedStatement());
                prefActionVersion.setViewId(R.id.settings_action_version);
            }

			Preference notificationTone = getPreferenceManager().findPreference(NOTIFICATION_TONE_SETTINGS);
			if (null != notificationTone) {
				notificationTone.setOnPreferenceClickListener(this);
				// The manager must be initialised before it can report the selected sound's name.
				mSoundManager.init(getContext(), this);
				notificationTone.setSummary(mSoundManager.getSelectedSoundName());
				notificationTone.setViewId(R.id.settings_notification_tone);
			}

			// The change listener and the initial summary both read the value as an index into
			// DistanceUnit.values().
			final ListPreference distanceUnit = (ListPreference) getPreferenceManager().findPreference(DISTANCE_UNIT);
			if (null != distanceUnit) {
				distanceUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// newValue arrives as the chosen entry value, e.g. "0" gives
						// DistanceUnit.values()[0]; returning true lets the preference save it.
						int newValueInt = Integer.parseInt(String.valueOf(newValue));
						distanceUnit.setSummary(DistanceUnit.values()[newValueInt].getLocalizedName());
						return true;
					}
				});

				int index = 0;
				if (null == distanceUnit.getValue()) {
					// No value stored yet, so take it from AppSettings.
					distanceUnit.setValueIndex(AppSettings.INSTANCE.getDistanceUnit().ordinal());
				}
				// The value is non-null at this point, either stored earlier or just set from
				// AppSettings. A value that is not numeric would throw NumberFormatException here.
				index = Integer.parseInt(distanceUnit.getValue());
				distanceUnit.setSummary(DistanceUnit.values()[index].getLocalizedName());
				distanceUnit.setViewId(R.id.settings_distance_unit);
			}

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Handles only a confirmed result for the notification request; the extras are read
            // from data without a null check.
            if (Activity.RESULT_OK == resultCode && NOTIFICATION_ACTIVITY_REQUEST_CODE == requestCode) {
                Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (null != tone) {
                    Preference notificationTone = getPreferenceManager().findPreference(NOTIFICATION_TONE_SETTINGS);
                    if (null != notificationTone) {
                        mSoundManager.init(getContext(), this);
                        // Saves the picked tone, then refreshes the summary from the manager.
                        mSoundManager.setSelectedSoundPref(tone);
                        notificationTone.setSummary(mSoundManager.getSelectedSoundName());
                    }
                } else {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Notification tone URI is null");
                }
            }
        }

        private Preference sync;
        private Preference syncNeeded;

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (null != sync) {
                // Drops the fragment reference held by the sync preference once the view is gone;
                // onViewCreated sets the listener again.
                sync.setOnPreferenceClickListener(null);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Keys are compared one by one; the method always returns true, so every click counts
            // as handled.
            if (preference.getKey().equals(SYNC)) {
                sync();
            } else if (preference.getKey().equals(TEST_ACTIVITY)) {
                startActivity(new Intent(getActivity(), TestActivity.class));
            } else if (preference.getKey().equals(LOGOUT)) {
                logout(preference);
            }
            else if (preference.getKey().equals(NOTIFICATION_TONE_SETTINGS)) {
				// On Android 8.0 and later the tone belongs to notification channels, so this
				// opens the system notification settings for this app. Older versions use the
				// sound manager's picker, and a picked tone is handled in onActivityResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
					startActivity(intent);
				} else {
					mSoundManager.init(getContext(), this);
					mSoundManager.launchNativeSoundPicker();
				}
            }
            return true;

        }

        public void logout(Preference preference) {
            // Disables the item and shows "signing out" before the asynchronous sign-out, so it
            // cannot be tapped again while it runs.
            preference.setEnabled(false);
            preference.setSummary(getString(R.string.signing_out));
            sendAnalyticsLogOut("Menu");
            Authentication.getInstance().signOut(new ICallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // The callback can arrive after the activity has been closed, so it only acts
                    // while the activity still exists and is not destroyed.
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        // Stops periodic sync and the location tracking service before leaving the
                        // signed-in screens.
                        ClickMobileApplication.stopPeriodicSync();
                        ClickMobileApplication.getAppContext().stopService(new Intent(ClickMobileApplication.getAppContext(), LocationTrackingService.class));
                        // Go to Sign in Activity
                        Intent intent = new Intent(getActivity(), SignInActivity.class);
                        // The intent that opened this activity may come from a notification;
                        // if so - pass the notification data on to SignInActivity
                        if (FcmMessagingService.isSyncNotificationIntent(getActivity().getIntent())) {
                            // Notification data from the intent that opened this activity goes
                            // with the sign-in intent: sync pushes as action "handlePush" plus
                            // extras, and job notifications through Job's copy helper.
                            intent.setAction("handlePush");
                            new FcmMessagingService.SyncNotificationData(getActivity().getIntent()).addExtras(intent);
                        } else if (Job.Companion.isJobNotificationIntent(getActivity().getIntent())) {
                            Job.Companion.copyJobNotificationData(getActivity().getIntent(), intent);
                        }
                        // Together these flags clear the existing task, so Back from sign-in
                        // cannot return to the signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
                @Override
                public void onError(Exception exception) {
                }
            });
        }

        /**
         * Analytics payload: a properties bundle holding a nested "Strings" bundle with one value;
         * the remaining bundles are empty.
         */
        public void sendAnalyticsLogOut(String logoutType) {
            Bundle strings = new Bundle();
            strings.putString(ANALYTICS_PROP_LOGOUT_TYPE, logoutType);
            Bundle properties = new Bundle();
            properties.putBundle("Strings", strings);
            Analytics.INSTANCE.send(ANALYTICS_EVENT_LOGOUT, "", new Bundle(), properties, new Bundle(), new Bundle());
        }

        public void sendAnalyticsSettingAction(String action) {
            Bundle strings = new Bundle();
            strings.putString(ANALYTICS_PROP_SETTING_ACTION, action);
            Bundle properties = new Bundle();
            properties.putBundle("Strings", strings);
            Analytics.INSTANCE.send(ANALYTICS_EVENT_SETTINGS_ACTION, "", new Bundle(), properties, new Bundle(), new Bundle());
        }

        public void sync() {
            // A full sync from scratch starts only after the user confirms the warning dialog;
            // refusing does nothing.
            final DialogFullSyncWarn dialog = new DialogFullSyncWarn(getActivity(), new DialogFullSyncWarnListener() {
                @Override
                public void onConfirm() {
                    Sync.getInstance().syncFromScratch(new ICallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // sync finished successfully
                        }

                        @Override
                        public void onError(Exception exception) {
                            // sync finished with error
                        }
                    });
                }

                @Override
                public void onRefuses() {
                    // no action
                }
            });
            dialog.show();
        }

        /**
         * Sets both the summary and the click behaviour of the sync item from the current sync
         * state.
         */
        private void updateSyncSummary() {
            if (null == sync) {
                return;
            }
            final Context context = this.getContext();
            // The context is used only after this check, because a fragment that is not attached
            // cannot provide strings.
            if (!this.isAdded()) {
                return;
            }
            final Sync.SyncStateType syncState = Sync.getInstance().getSyncState();

            switch (syncState) {
                // When idle or failed, the item is clickable again and shows the last sync time.
                // If the time cannot be formatted, the summary is left empty.
                case IDLE:
                case FAILED:
                    sync.setOnPreferenceClickListener(this);
                    try {
                        sync.setSummary(String.format(context.getString(R.string.last_synced_s), TimeUtils.convertToDAOObjectDateString(context, Sync.getInstance().getLastRunSyncTime())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        sync.setSummary("");
                    }
                    break;
                // Any other state counts as a sync in progress: the item shows that state and
                // ignores clicks.
                default:
                    sync.setSummary(R.string.sync_in_progress);
                    sync.setOnPreferenceClickListener(null);
                    break;
            }
        }


        private void checkForPendingBusinessUpdates() {

            // The count arrives asynchronously, so the callback checks the field and that the
            // fragment is still attached before touching the UI.
            Sync.getInstance().getPendingUpdates(new ICallback<Integer>() {
                @Override
                public void onSuccess(Integer count) {

                    if (null == syncNeeded || !isAdded()) {
                        return;
                    }

                    // Any positive number of pending updates shows "yes"; zero shows "no".
                    if (count > 0) {
                        syncNeeded.setSummary(getString(R.string.yes));
                    } else {
                        syncNeeded.setSummary(getString(R.string.no));
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // Failures are only logged; the summary keeps its previous text.
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Error while checking pending business updates - " + exception, exception.getStackTrace());
                }
            });
        }
    }
}
