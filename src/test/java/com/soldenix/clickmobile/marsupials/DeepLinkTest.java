package com.soldenix.clickmobile.marsupials;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.soldenix.clickmobile.marsupials.UI.Fragments.TaskListFragment;
import com.soldenix.clickmobile.marsupials.deep_linking.DeepLinking;
import com.soldenix.clickmobile.marsupials.deep_linking.DeepLinkingKt;
import com.soldenix.clickmobile.marsupials.deep_linking.OpenCollection;
import com.soldenix.clickmobile.marsupials.deep_linking.OpenObject;
import com.soldenix.clickmobile.marsupials.deep_linking.UpdateObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** sfmobilenative:// links that another app opens: SignInActivity takes them and hands them on after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Rule
    public final AppDevice device = new AppDevice();

    @Test
    public void collectionLinkOpensItsListAfterSignIn() throws Exception {
        device.launch();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sfmobilenative://open?collection=Task"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable view intent resolves to SignInActivity, so a link opened from another app
        // lands on the sign-in screen.
        assertEquals(SignInActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // SignInActivity is on top (singleTop): it gets the link as its new intent.
        device.controller.newIntent(view);
        // The new intent is handled before the name is typed.
        AppDevice.waitIdle();
        device.type(R.id.login_user_name, "alice@acme.example");
        device.click(R.id.login_next);
        device.type(R.id.login_password, "Alice#2024");
        device.click(R.id.login_next);
        // The activity started after sign-in shows the task list in its content area, proving the
        // link was carried through both steps.
        Activity main = device.next();
        assertTrue(((ClickMobile) main).getSupportFragmentManager().findFragmentById(R.id.activityContent) instanceof TaskListFragment);
    }

    @Test
    public void linksNeedTheirPartsAndANumericKey() {
        assertEquals("Task", ((OpenCollection) link("open?collection=Task")).getCollection());
        // The key segment is parsed into the number 602.
        assertEquals(602, ((OpenObject) link("open?collection=Task&key=602")).getKey());
        UpdateObject update = (UpdateObject) link("update?collection=Task&key=602&property_name=Priority&property_value=4");
        // property_name and property_value become one entry in values, with the value kept as the
        // string "4".
        assertEquals("4", update.getValues().getString("Priority"));
        // Each link below lacks one thing (a numeric key, a collection, a property value or a
        // known action) and yields null.
        assertNull(link("open?collection=Task&key=six"));
        assertNull(link("open?key=602"));
        assertNull(link("update?collection=Task&key=602&property_name=Priority"));
        assertNull(link("delete?collection=Task&key=602"));
    }

    private static DeepLinking link(String rest) {
        // rest follows the scheme, so its first segment is the host, which toDeepLink reads as the
        // action.
        return DeepLinkingKt.toDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("sfmobilenative://" + rest)));
    }
}
