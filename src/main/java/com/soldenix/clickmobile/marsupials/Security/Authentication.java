/*
 * Coordinates sign-in, offline sign-in, SSO and sign-out around one shared instance. The current
 * user name is kept in default SharedPreferences, and each user's ClickUser record is stored there
 * as JSON under the user name in lowercase. createUserInstance reads that record on a background
 * thread into mCurrentUser and reports back on the main looper. Online sign-in clears cookies and
 * the data singletons, then delegates to the ILoginProvider. Offline sign-in checks the stored
 * record instead. Every change of current user name also replaces the cookie storage behind the
 * default CookieHandler.
 */
package com.soldenix.clickmobile.marsupials.Security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.ClickUser;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.DataGateway.Sync;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.UserLoggedOutEvent;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Networking.CookiesStorage;
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.analytics.Analytics;
import com.soldenix.clickmobile.marsupials.analytics.Metrics;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Deferred;

import org.json.JSONException;

public class Authentication {
    /**
     * Creates the instance on first use. The constructor also assigns mAuthentication, so an
     * instance built directly becomes the shared one.
     */
    public static Authentication getInstance() {
        if (mAuthentication == null)
            mAuthentication = new Authentication();
        return mAuthentication;
    }


    /**
     * Written from background threads by createUserInstance and saveCredentials. It stays null
     * until a load finishes, and is set to null when a load fails.
     */
    private ClickUser mCurrentUser;
    private static Authentication mAuthentication = null;
    private static final String CURRENT_USER_NAME = "login_user_name";
    private static final String TAG = "Authentication";
    /**
     * Must be set through setLoginProvider before authenticate, online sign-in, password change or
     * signOut, which all dereference it without a check.
     */
    private ILoginProvider mILoginProvider;
    private IHardwareAuthentication mIHardwareAuthentication;
    /**
     * Compared by reference in getHardwareAuthentication to decide whether a new BiometricAuth is
     * needed.
     */
    private FragmentActivity mHardwareAuthenticationActivity;
    private IChangePasswordHandler mIChangePasswordHandler;


    private ICallback<?> iCallbackApplication = null;
    private DeviceInfo deviceInfo;

    /**
     * Holds the id of the metric started by the last resultFromLoginActivity. onError cancels it
     * and stopMetrics stops it.
     */
    int metricId;

    public Authentication() {
        mAuthentication = this;
        deviceInfo = new DeviceInfo();
        // getCurrentUserName returns an empty string when no name is stored. In that case no
        // record is loaded and mCurrentUser stays null.
        if (!getCurrentUserName().isEmpty()) {
            try {
                this.createUserInstance(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLoginProvider(ILoginProvider loginProvider) {
        this.mILoginProvider = loginProvider;
    }

    public ILoginProvider getLoginProvider() {
        return mILoginProvider;
    }


    /**
     * Get the hardware authentication, creating it on first use.
     *
     * @param activity
     * @return IHardwareAuthentication
     */
    public IHardwareAuthentication getHardwareAuthentication(FragmentActivity activity) {
        // The prompt lives in the activity it was made with, so a later sign-in screen gets its own.
        if (mIHardwareAuthentication == null || activity != mHardwareAuthenticationActivity) {
            mIHardwareAuthentication = new BiometricAuth(activity, R.string.cancel);
            mHardwareAuthenticationActivity = activity;
        }
        return mIHardwareAuthentication;
    }


    /**
     * Creates a CookieChangePassword on first use. forceUserToUpdatePwd reuses the same handler.
     */
    public int getPasswordExpiryDays() {
        if (mIChangePasswordHandler == null) {
            mIChangePasswordHandler = new CookieChangePassword();
        }
        return mIChangePasswordHandler.getPasswordExpiryDays();
    }


    public Boolean forceUserToUpdatePwd() {
        if (mIChangePasswordHandler == null) {
            mIChangePasswordHandler = new CookieChangePassword();
        }
        return mIChangePasswordHandler.forcePasswordUpdate();
    }


    /**
     * With signout true, token validation is skipped and only the stored record of the current
     * user is reloaded. Otherwise the provider validates the token, and the reload happens only
     * after it succeeds.
     */
    public void authenticate(boolean signout, ICallback<?> callback) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Check authentication");
        String userToken = getToken();
        iCallbackApplication = callback;
        if (signout) {
            try {
                createUserInstance(callback);
            } catch (JSONException exp) {
                exp.printStackTrace();

            }
        } else {
            validateToken(userToken, new ICallback<Object>() {
                @Override
                public void onSuccess(Object response) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Token validation success");
                    try {
                        createUserInstance(callback);
                    } catch (JSONException exp) {
                        callback.onError(new Exception("Failed to create user instance"));
                    }
                }

                @Override
                public void onError(Exception error) {
                    LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Token validation error");
                    // Local push messages are dropped before the failure is reported, so none are
                    // left over from a session that failed validation.
                    LocalPush.INSTANCE.clearMessages();
                    callback.onError(error);
                }
            });
        }
    }

    public ClickUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Loads the stored record for userName, then replays a full sign-in with the password saved in
     * it. If the record is missing or unreadable, mCurrentUser is null, getPsw throws, and the
     * error goes to callback.onError.
     */
    public void signInWithFingerPrint(final String userName, final ICallback<AuthenticationObject> callback) {
        try {
            createUserInstance(userName, new ICallback<AuthenticationObject>() {
                @Override
                public void onSuccess(AuthenticationObject response) {
                    try {
                        String mUserPassword = mCurrentUser.getPsw();
                        resultFromLoginActivity(userName, mUserPassword, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    /**
     * The name is set before sign-in, which also resets cookies. The metric is labelled Online or
     * Offline from connectivity at call time. On failure the name is cleared and the metric
     * cancelled. On success the metric keeps running until stopMetrics.
     */
    public void resultFromLoginActivity(final String userName, final String password, final ICallback<AuthenticationObject> callback) {
        setCurrentUserName(userName);
        metricId = Metrics.getInstance().start(TAG, "Login " + (deviceInfo.isOnline() ? "Online" : "Offline"));
        signIn(userName, password, new ICallback<AuthenticationObject>() {
            @Override
            public void onSuccess(AuthenticationObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
                setCurrentUserName("");
                Metrics.getInstance().cancel(metricId);
            }
        });

    }

    /**
     * authtype is stored as the current user name while verification runs. A provider that does
     * not implement ISsoLoginProvider clears the name and throws before any request.
     */
    public Deferred<SsoLoginProvider.VerifySsoResult> signInSso(String authtype, String code, String idtoken) throws Exception {
        setCurrentUserName(authtype);
        if (!(getLoginProvider() instanceof ISsoLoginProvider)) {
            setCurrentUserName("");
            throw new Exception("Current provider is not sso provider!");
        }
        Deferred<SsoLoginProvider.VerifySsoResult> deferred = ((ISsoLoginProvider) getLoginProvider()).verifySso(authtype, code, idtoken);
        deferred.invokeOnCompletion(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                // A failed deferred, a result with an error, or a result with no authentication
                // object all clear the name. Only a full success keeps authtype as the current
                // name.
                if (throwable != null) {
                    setCurrentUserName("");
                    return null;
                }
                // getCompleted can be called here because a null throwable means the deferred
                // completed normally.
                SsoLoginProvider.VerifySsoResult res = deferred.getCompleted();
                if (res.getError() != null || res.getAuthenticationObj() == null) {
                    setCurrentUserName("");
                } else {
                    setCurrentUserName(authtype);
                }
                return null;
            }
        });
        return deferred;
    }

    public String getToken() {
        return null;
    }

    private void validateToken(String token, final ICallback<?> callback) {
        mILoginProvider.validateToken(token, callback);
    }


    private void setAlternativeLogin() {
    }

    private void showChangePassword() {
    }

    private void validateCredentialsFingerprint(final String userName, final String pwd, final ICallback<?> callback) {
    }

    private void validateCredentialsPinCode(final String userName, final String pwd, final ICallback<?> callback) {
    }

    /**
     * Compares the password field of the stored record with pwd using equals, and reports success
     * with a null value. A missing record or a null stored password ends in onError.
     */
    private void validateCredentialsPassword(final String userName, final String pwd, final ICallback<?> callback) {
        getCredential(userName, new ICallback<ClickUser>() {
            @Override
            public void onSuccess(ClickUser response) {
                try {
                    if (response.getPsw().equals(pwd))
                        callback.onSuccess(null);
                    else
                        callback.onError(new Exception("User name or password incorrect"));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Save the user details locally.
     */

    private void saveCredentials(final String userName, final String pwd, final String userPrincipalName, final String fullName, final HashMap<String, String> analyticsProviders, final ICallback<?> callback) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // createUserInstance delivers its callback on the main looper, so the save
                        // and the posts below run on the main thread.
                        createUserInstance(userName, new ICallback<Object>() {
                            @Override
                            public void onSuccess(Object response) {
                                try {
                                    String mobileSettingsName = "";
                                    int engKey = -1;
                                    if (mCurrentUser != null) {
                                        mobileSettingsName = mCurrentUser.getMobileSettingsName();
                                        engKey = mCurrentUser.getEngineerKey();
                                    }
                                    ClickUser clickUser = new ClickUser(userName.toLowerCase(), fullName, pwd, userPrincipalName, analyticsProviders, mobileSettingsName, engKey);
                                    clickUser.save();
                                    // Cleared so the next createUserInstance reads the record just
                                    // saved, not the earlier one.
                                    mCurrentUser = null;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(null);
                                        }
                                    });
                                } catch (final Exception e) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(e);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(final Exception e) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(e);
                                    }
                                });
                            }
                        });
                    } catch (final Exception ex) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(ex);
                            }
                        });
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookup key is the name in lowercase, so "Bob" and "bob" find the same record. A missing
     * key and unreadable JSON give different error messages.
     */
    private void getCredential(final String userName, final ICallback<ClickUser> callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        String uName = userName.toLowerCase();
        if (prefs.contains(uName)) {
            try {
                ClickUser clickUser = new ClickUser(prefs.getString(uName, "{}"));
                callback.onSuccess(clickUser);
            } catch (JSONException e) {
                callback.onError(new Exception("Password or User Name not valid"));
            }
        } else
            callback.onError(new Exception("User not exist"));
    }

    /**
     * True whenever a stored record exists for the name, whether or not it is the current user.
     * signOut does not remove these records.
     */
    public boolean isUserLoggedIn(String userName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext());
        String uName = userName.toLowerCase();
        return prefs.contains(uName);
    }

    private void signIn(String userName, String pwd, final ICallback<AuthenticationObject> callback) {
        if (deviceInfo.isOnline()) {
            // Online sign-in clears cookies and destroys the data singletons first, so nothing
            // from an earlier session reaches the provider's sign-in.
            CookiesStorage.getInstance().removeAll();
            BusinessSettings.destroy();
            DataGateway.destroy();
            Sync.destroy();
            Cache.destroy();
            mILoginProvider.signIn(userName, pwd, new ICallback<AuthenticationObject>() {
                @Override
                public void onSuccess(AuthenticationObject response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        } else {
            //Offline login
            //1.validate Credentials
            //2. update active user
            BusinessSettings.destroy();
            // The offline path destroys the same singletons but keeps the cookie storage.
            DataGateway.destroy();
            Sync.destroy();
            Cache.destroy();
            loginOffline(userName, pwd, new ICallback<AuthenticationObject>() {
                @Override
                public void onSuccess(AuthenticationObject response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        }
    }

    public void loginOffline(final String userName, final String pwd, final ICallback<AuthenticationObject> callback) {
        validateCredentialsPassword(userName, pwd, new ICallback() {
            @Override
            public void onSuccess(Object response) {
                setCurrentUserName(userName);
                try {
                    // The AuthenticationObject is built from the given name and password, the
                    // fixed false value and two empty strings.
                    AuthenticationObject authenticationObject = new AuthenticationObject(userName, pwd, false, "", "");
                    // The reload runs in the background and callback.onSuccess is called right
                    // away, so mCurrentUser may still be null or stale when the caller is told it
                    // succeeded.
                    createUserInstance(null);
                    callback.onSuccess(authenticationObject);
                } catch (JSONException e) {
                    callback.onError(new Exception("Failed to create user instance"));
                }

            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Notifications are cleared before the provider call. Whatever the provider reports, local
     * state is cleared and callback.onSuccess is called. Only a provider success posts
     * UserLoggedOutEvent.
     */
    public void signOut(final ICallback<?> callback) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "logout " + getCurrentUserName());
        LocalPush.INSTANCE.clearMessages();
        NotificationManagerCompat.from(ClickMobileApplication.getAppContext()).cancelAll();
        mILoginProvider.signOut(getCurrentUserName(), new ICallback() {
            @Override
            public void onSuccess(Object response) {
                sendLogoutEvent();
                clearUser();
                callback.onSuccess(null);
            }

            @Override
            public void onError(Exception error) {
                clearUser();
                callback.onSuccess(null);
            }

            private void sendLogoutEvent() {
                Events.getInstance().post(new UserLoggedOutEvent());
            }

            private void clearUser() {
                // The data singletons are destroyed first. Clearing the name then replaces the
                // cookie storage. Cookies and the SHARED_HEADERS preferences are cleared, and the
                // full-login flag is set to true so the next start requires full sign-in.
                Sync.destroy();
                Cache.destroy();
                BusinessSettings.destroy();
                DataGateway.destroy();
                setCurrentUserName("");
                mCurrentUser = null;
                CookiesStorage.getInstance().removeAll();
                ClickMobileApplication.getAppContext().getSharedPreferences("SHARED_HEADERS", Context.MODE_PRIVATE).edit().clear().apply();

                PreferenceManager.
                        getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
                        .edit()
                        .putBoolean(
                                ClickMobileApplication.getAppContext().getResources().getString(R.string.is_full_login_needed),
                                true).apply();

                // Background work is stopped after the session data is gone. Analytics providers
                // are cleared and the LocalPush data access is closed.
                ClickMobileApplication.stopLocationTracking();
                ClickMobileApplication.stopPeriodicSync();
                Analytics.INSTANCE.clearProviders();
                LocalPush.INSTANCE.closeDal();
            }
        });
    }


    private void changePassword(String userName, String currentPsw, String newPsw, ICallback<?> callback) {
        mILoginProvider.changePassword(userName, currentPsw, newPsw, callback);
    }

    /**
     * Analytics providers are cleared and then re-added from the loaded record, so only this
     * user's providers remain. Any failure, including an empty name, sets mCurrentUser to null but
     * still reports success, so callers must check hasCurrentUser. A null callback is allowed.
     */
    private void createUserInstance(String userName, final ICallback<?> callback) throws JSONException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Analytics.INSTANCE.clearProviders();
                    mCurrentUser = new ClickUser(PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getString(userName.toLowerCase(), ""));
                    for (Map.Entry<String, String> entry : mCurrentUser.getAnalyticsProviders().entrySet()) {
                        Analytics.INSTANCE.addProvider(entry.getKey(), entry.getValue());
                    }
                } catch (Exception e) {
                    mCurrentUser = null;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                });
            }
        });
        thread.start();
    }

    private void createUserInstance(final ICallback<?> callback) throws JSONException {
        createUserInstance(getCurrentUserName(), callback);
    }

    /**
     * The name is stored in lowercase with apply, so the disk write happens asynchronously. An
     * empty string clears the current user.
     */
    private void setCurrentUserName(String userName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).edit();
        editor.putString(CURRENT_USER_NAME, userName.toLowerCase());
        editor.apply();
        // The cookie storage is destroyed and the default CookieHandler is recreated over
        // CookiesStorage.getInstance(), accepting all cookies, on every call, including when the
        // name is cleared.
        CookiesStorage.destroy();
        CookieHandler.setDefault(new CookieManager(CookiesStorage.getInstance(), CookiePolicy.ACCEPT_ALL));
    }

    public String getCurrentUserName() {
        return PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getString(CURRENT_USER_NAME, "");
    }


    /**
     * Reflects whether a record has been loaded into mCurrentUser, not whether a current user name
     * is stored.
     */
    public boolean hasCurrentUser() {
        return getCurrentUser() != null;
    }

    public void setmCurrentUser(ClickUser user) {
        mCurrentUser = user;
    }

    /**
     * Stops the metric started by the most recent resultFromLoginActivity. It is meant to be
     * called after that sign-in succeeds.
     */
    public void stopMetrics() {
        Metrics.getInstance().stop(metricId);

    }
}
