package com.soldenix.clickmobile.stubs.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.Metadata;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

/**
 * Stand-in for the device's Firebase instance ID, a Robolectric shadow used by the start and the tests.
 * The device's Firebase instance ID, which Google Play services issues and Robolectric lacks: every
 * Firebase app gets this device's push token (the app's placeholder Firebase app id would be refused
 * by the real library, see README.md).
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    public static final String TOKEN = "device-fcm-token";

    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor a, Executor b, Provider<?> c, Provider<?> d,
                                   FirebaseInstallationsApi e) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance(FirebaseApp app) {
        return ReflectionHelpers.callConstructor(FirebaseInstanceId.class, ClassParameter.from(FirebaseApp.class, app),
                ClassParameter.from(Metadata.class, null), ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null), ClassParameter.from(Provider.class, null),
                ClassParameter.from(Provider.class, null), ClassParameter.from(FirebaseInstallationsApi.class, null));
    }

    /**
     * Every app gets the same fixed id and token at once, where the real library fetches a token
     * for each app from the server.
     */
    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() {
                return "device";
            }

            public String getToken() {
                return TOKEN;
            }
        });
    }
}
