/*
 * Contract for a login screen whose showLogin gets a callback typed for a pair of strings; the
 * others show an error or a password change, or close it.
 */
package com.soldenix.clickmobile.marsupials.Security;

import android.util.Pair;

import com.soldenix.clickmobile.marsupials.ClickMobile;
import com.soldenix.clickmobile.marsupials.ICallback;

public interface IInputLoginProvider {


    void showError();

    void close();

    void showLogin(String resources, final ClickMobile context, final ICallback<Pair<String, String>> callback);

    void showChangePassword();

}
