package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.UI.dialogs.VersionEnforcementDialog;
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementHandler;
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementType;
import com.soldenix.clickmobile.stubs.server.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The supported-versions file against the app's build (3635), checked after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionEnforcementTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void buildBelowTheMinimumMustBeUpdated() throws Exception {
        // The file's fixed host (start/hosts), served with the JVM's key store (app/pom.xml).
        device.server().serveHttps("static.cloud.fieldservice.example");
        // Both thresholds are 3700, above 3635, so the minimum alone forces the update, as type(0,
        // 3636) below shows.
        Server.setSupportedVersions(3700, 3700);
        device.signIn("alice@acme.example", "Alice#2024");
        device.next();
        VersionEnforcementDialog dialog = (VersionEnforcementDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getForce());
        // A forced dialog has to ignore back, so the next assertion fails if back dismisses it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void thresholdsDecideBetweenNothingSuggestAndForce() {
        assertEquals(VersionEnforcementType.NONE, type(0, 0));
        assertEquals(VersionEnforcementType.NONE, type(3635, 3635));
        // A recommended version above 3635 with the minimum at 3635 only suggests, while a minimum
        // above 3635 forces even with recommended 0.
        assertEquals(VersionEnforcementType.SUGGEST, type(3636, 3635));
        assertEquals(VersionEnforcementType.FORCE, type(3636, 3636));
        assertEquals(VersionEnforcementType.FORCE, type(0, 3636));
    }

    /**
     * Only the two thresholds vary between calls; each handler gets a new DeviceInfo and the
     * Authentication singleton.
     */
    private static VersionEnforcementType type(int recommended, int minimum) {
        return new VersionEnforcementHandler(recommended, minimum, new DeviceInfo(), Authentication.getInstance()).getEnforcementType();
    }
}
