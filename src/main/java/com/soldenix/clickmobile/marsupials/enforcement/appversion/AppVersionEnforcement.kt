/*
 * Picks the version-enforcement provider the app uses. If the default shared preferences hold
 * either mock key, it returns the preference-backed mock; otherwise it returns the server-backed
 * provider. Callers take the provider, then call getHandler to receive a handler.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion

import android.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.enforcement.appversion.impl.KEY_MOCK_LATEST
import com.soldenix.clickmobile.marsupials.enforcement.appversion.impl.KEY_MOCK_MINIMUM
import com.soldenix.clickmobile.marsupials.enforcement.appversion.impl.MockImpl
import com.soldenix.clickmobile.marsupials.enforcement.appversion.impl.ServerProvider

class AppVersionEnforcement {
    companion object {
        /** The versions saved on the debug screen (TestUpgradeVersionEnforcement), once saved, stand in for the server's. */
        @JvmStatic
        fun getProvider(): IVersionEnforcementProvider =
            PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).let {
                // Either key alone is enough to pick the mock, and a key that was never saved then
                // reads as 0 there.
                if (it.contains(KEY_MOCK_LATEST) || it.contains(KEY_MOCK_MINIMUM)) MockImpl() else ServerProvider()
            }
    }
}
