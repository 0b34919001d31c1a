/*
 * When Firebase reports a refreshed instance-ID token, asks Fcm's companion for the current token
 * through a callback and logs either the token or the failure.
 */
package com.soldenix.clickmobile.marsupials.Fcm;

import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FcmInstanceIDService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // The refresh callback carries no token, so it is fetched here; this class only logs the
        // result and does not store or forward it.
        Fcm.Companion.getToken(new ICallback<String>() {
            @Override
            public void onSuccess(String data) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "token was refreshed: " + data);
            }

            @Override
            public void onError(Exception exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "token was refreshed, but failed to get it: " + exception);
            }
        });
    }
}
