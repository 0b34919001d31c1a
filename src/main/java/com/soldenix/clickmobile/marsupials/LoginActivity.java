/*
 * Form sign-in screen. It reads the email and password and, 500 ms after showing a loading view,
 * passes them to Authentication. On success it destroys the Sync, Cache, DataGateway and
 * BusinessSettings singletons, forwards a pending sync notification if it belongs to the same
 * user, then opens ClickMobile and finishes. On failure it clears the password and shows an error.
 * A broadcast receiver registered in onCreate and unregistered in onDestroy switches the offline
 * indicator, which onStart also sets from DeviceInfo after a delay. The menu opens
 * LoginSettingsActivity, and back presses are ignored.
 */
package com.soldenix.clickmobile.marsupials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Device.KeyboardControl;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.NetworkChangedEvent;
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject;
import com.soldenix.clickmobile.marsupials.UI.LoadingView;
import com.soldenix.clickmobile.marsupials.UI.NetworkStateIndicatorView;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.analytics.Metrics;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";

    /**
     * Opened only when some installed app can handle a view intent for it.
     */
    private static final String FORGOT_PSW = "https://password-reset.example/forgotPassword.htm";

    private DeviceInfo mDeviceInfo;

    /**
     * Records the view that had focus when the keyboard's Go action was pressed, so a failed login
     * can return focus to it. A button press does not set it.
     */
    View mLastFocused;
    View mForgotPass;
    View mGoButton;
    private EditText mPasswordView;
    private AutoCompleteTextView mEmailView;
    private LoadingView mLoadingView;
    private NetworkStateIndicatorView mNetworkStateIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // This screen is the form sign-in: it signs in with the Form provider, as SignInActivity
        // sets TDS or SSO for its users.
        ClickMobileApplication.setAuthProvider(ClickMobileApplication.AUTH_FORM);

        mDeviceInfo = new DeviceInfo();

        // Set up the login activityLayout
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(myToolbar);
        setTitle("");

        mForgotPass = findViewById(R.id.forgot_password);
        mForgotPass.setOnClickListener(this);

        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mLoadingView.setVisibility(View.GONE);
        mNetworkStateIndicator = (NetworkStateIndicatorView) findViewById(R.id.network_state_indicator);
        mNetworkStateIndicator.setVisibility(View.GONE);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setContentDescription("");
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Go action submits the form. Other actions return false, so default
                // handling still runs.
                if (id == EditorInfo.IME_ACTION_GO) {
                    //store last focused before clearing it
                    mLastFocused = getCurrentFocus();
                    mPasswordView.clearFocus();
                    mEmailView.clearFocus();
                    login();
                    KeyboardControl.hide(textView);
                    return true;
                }
                return false;
            }
        });

        mGoButton = findViewById(R.id.email_sign_in_button);
        mGoButton.setOnClickListener(this);

        // Listens on the "networkState" channel. The matching unregister call is in onDestroy, and
        // the receiver must not outlive the activity.
        Events.getInstance().register(mNetworkStateChangedReceiver, "networkState");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //add a settings menu button
        MenuItem settingsMenuItem = menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.action_settings);
        // add the settings gear icon

        settingsMenuItem.setIcon(R.drawable.settings_cog_wheel_black);
        // Tints the gear icon with the primary color. SRC_ATOP keeps the icon's shape and replaces
        // its color.
        settingsMenuItem.getIcon().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // The settings item is always shown in the action bar, never in the overflow menu.
        MenuItemCompat.setShowAsAction(settingsMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Decodes each network broadcast into a NetworkChangedEvent and shows the offline state
     * whenever it reports not online.
     */
    BroadcastReceiver mNetworkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkChangedEvent event = new NetworkChangedEvent();
            event.fromIntent(intent);
            setOfflineIndicatorVisible(!event.isOnline());
        }
    };

    private void login() {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Check credentials");
        final long timeBeforeRequest = System.currentTimeMillis();


        // The email is lowercased and trimmed. The password is used exactly as typed.
        final String email = mEmailView.getText().toString().toLowerCase().trim();
        final String password = mPasswordView.getText().toString();
        mLoadingView.show();

        // The metric name records whether the device was online when login started. It is stopped
        // in onSuccess once the credentials are accepted.
        final int metricId = Metrics.getInstance().start( "Authentication", "Login " + (mDeviceInfo.isOnline() ? "Online" : "Offline") );

        // Authentication starts 500 ms after the loading view is shown.
        mLoadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Authentication.getInstance().resultFromLoginActivity(email, password, new ICallback<AuthenticationObject>() {
                    @Override
                    public void onSuccess(final AuthenticationObject loginResult) {
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Credentials ok, close login screen.");
                        Intent intent = new Intent(LoginActivity.this, ClickMobile.class);
                        intent.putExtra("fromLogin", true);

                        // These four are destroyed before the main screen is started.
                        Sync.destroy();
                        Cache.destroy();
                        DataGateway.destroy();
                        BusinessSettings.destroy();

                        if(FcmMessagingService.isSyncNotificationIntent(getIntent())) {
                            try {
                                FcmMessagingService.SyncNotificationData notification_data = new FcmMessagingService.SyncNotificationData(getIntent());
                                if (String.valueOf( notification_data.getUser() ).equalsIgnoreCase(email)) {
                                    notification_data.addExtras(intent);
                                    // The "handlePush" action and the notification extras are set
                                    // only when the user matches. Otherwise ClickMobile gets just
                                    // the "fromLogin" flag.
                                    intent.setAction("handlePush");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // for off line sync notification

                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, email);
                        Metrics.getInstance().stop(metricId);

                        startActivity(intent);
                        // finish removes the login screen, so back from the main screen does not
                        // return here.
                        finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the loading view is hidden, the password is cleared and
                        // marked with an error, and focus goes back to the field used before.
                        mLoadingView.hide();
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Credentials fail, show error.");
                        showError();
                        if(mLastFocused != null)
                            mLastFocused.requestFocus();
                    }
                });
            }
        }, 500);
    }

    /**
     * Reports the network state and the time since timeBeforeRequest in seconds. For example, 1500
     * ms becomes the text "1.5s".
     */
    private void sendLoginEvent(long timeBeforeRequest){
        Bundle params = new Bundle();
        params.putString("Network_state", mDeviceInfo.isOnline() ? "Online" : "Offline");
        float durationSeconds = (float)(System.currentTimeMillis() - timeBeforeRequest) / 1000;
        params.putString("Duration", String.valueOf(durationSeconds) + "s");

        Analytics.INSTANCE.send("Login", "Login", params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means a later successful login checks the newest intent for
        // a sync notification.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The indicator is set 500 ms after start, from DeviceInfo's current online state.
        mGoButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOfflineIndicatorVisible(!mDeviceInfo.isOnline());
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Events.getInstance().unregister(mNetworkStateChangedReceiver);
        // Clears the click listeners that onCreate set with this activity.
        mForgotPass.setOnClickListener(null);
        mGoButton.setOnClickListener(null);
    }

    /**
     * true shows the offline state, and false shows the online state.
     */
    private void setOfflineIndicatorVisible(boolean visible) {
        if (visible) {
            mNetworkStateIndicator.setOffline();
        } else {
            mNetworkStateIndicator.setOnline();
        }
    }

    public void showError() {
        mPasswordView.setText("");
        mPasswordView.setError(getString(R.string.error_incorrect_password));
        // The content description carries the error text, so it reads "LoginError: " followed by
        // the message shown on the field.
        mPasswordView.setContentDescription("LoginError: " + mPasswordView.getError());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            Intent i;
            i = new Intent(getApplicationContext(), LoginSettingsActivity.class);
            startActivity(i);
        }

        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        // Only the forgot-password link and the sign-in button act. Clicks on any other view are
        // ignored.
        switch (view.getId()) {
            case R.id.forgot_password:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PSW));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.email_sign_in_button:
                login();
                break;
        }
    }
}
