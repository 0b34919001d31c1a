/*
 * Routes every screen change of the app through one shared instance, which turns a screen name
 * plus a Bundle of arguments into a fragment and commits it into the activity's content container.
 * Form and list screens get helpers that build the Bundle and pick the fragment class from the
 * object name. The first call to initScreen with a given FragmentManager attaches a lifecycle
 * listener to it. That listener records the arguments of the last resumed fragment, which
 * isObjectInForeground reads. Dialogs are shown directly unless the manager's state is already
 * saved; in that case a BaseDialog's title and message go out as a local notification instead.
 */
package com.soldenix.clickmobile.marsupials.Application;

import android.content.Context;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ActivityForm;
import com.soldenix.clickmobile.marsupials.UI.Fragments.ActivityReportFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.AppLoaderFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.AttachmentImageFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.AuthenticationLoadingFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.EmptySettingsFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.FormFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.HomeFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.LDSelectionFrag;
import com.soldenix.clickmobile.marsupials.UI.Fragments.LocationOffFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.MainScreenFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.MultipleSelectionFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SingleCollectionFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.SingleSelectionFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.StoragePermissionsFragment;
import com.soldenix.clickmobile.marsupials.UI.Fragments.TaskListFragment;
import com.soldenix.clickmobile.marsupials.UI.Notifications;
import com.soldenix.clickmobile.marsupials.activityreport.dialog.BaseDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class UI {
    public static final String TAG = "UI";
    /**
     * Request code passed to setTargetFragment when a form screen is opened with the attach-target
     * flag.
     */
    public static final int TARGET_FRAGMENT_STATUS_CODE = 1;

    public static final String ARG_OBJECT_NAME = "ObjectName";
    public static final String ARG_OBJECT_KEY = "ObjectKey";
    public static final String ARG_ATTACH_TARGET_FRAGMENT = "attachTargetFrag";

    public static final String SCREEN_NAME_HOME = "Home";
    public static final String SCREEN_NAME_GO_VIEW = "GOViewScreen";
    public static final String SCREEN_NAME_GO_LIST = "GOListScreen";
    public static final String SCREEN_NAME_AUTHENTICATING = "AuthenticationLoadingFragment";
    public static final String SCREEN_NAME_APP_LOADER = "al";
    public static final String SCREEN_NAME_SINGLE_SELECTION = "SingleSelectionFragment";
    public static final String SCREEN_NAME_LARGE_DICTIONARY_SINGLE_SELECTION = "LDSingleSelectionFragment";
    public static final String SCREEN_NAME_MULTIPLE_SELECTION = "MultipleSelectionFragment";
    public static final String SCREEN_NAME_LOCATION_OFF = "LocOff";
    public static final String SCREEN_NAME_ACCESS_ALL_FILES_PERMISSION = "accessAFP";
    public static final String SCREEN_NAME_EMPTY_SETTINGS = "es";
    public static final String SCREEN_NAME_ATTACHMENT_IMAGE = "ai";
    public static final String SCREEN_NAME_ACTIVITY_REPORT = "activityReport";

    /**
     * Created lazily by getInstance; the lifecycle listener also reaches the shared foreground
     * state through it.
     */
    private static UI ui;

    private String mainScreenName = "mainScreen";

    /**
     * Cache for the default branch of initScreen; entries are only ever stored under
     * mainScreenName.
     */
    private HashMap<String,Fragment> screenList = new HashMap<>();

    private FragmentLifecycleListener lifecycleListener = new FragmentLifecycleListener();
    /**
     * Keyed by FragmentManager hashCode so that the one listener is registered at most once per
     * manager, and callbacks are not delivered twice.
     */
    private Set<Integer> registredFragmentManager = new HashSet<>();

    public static UI getInstance(){
        if (ui == null)
            ui = new UI();

        return ui;
    }

    /**
     * Detaching and re-attaching the same fragment in one transaction tears down and rebuilds its
     * view while keeping the instance and its arguments.
     */
    public void recreateScreen(FragmentManager fm, Fragment f) {
        fm.beginTransaction()
                .detach(f)
                .attach(f)
                .commitAllowingStateLoss();
    }

    /**
     * Read-only style entry point: no extra data, no validation and no target fragment.
     */
    public void initFormScreen(FragmentManager fm, @Nullable String objName, int objKey, boolean forceDisabled)
    {
        initFormScreen(fm,objName,objKey, forceDisabled,null,false,false);
    }

    public void initFormScreen(FragmentManager fm, @Nullable String objName, int objKey, Bundle extraData, boolean validate)
    {
        initFormScreen(fm,objName,objKey, false,extraData,validate,false);
    }

    public void initFormScreen(FragmentManager fm, @Nullable String objName, int objKey, Bundle extraData, boolean validate, boolean attachTargetFragment)
    {
        initFormScreen(fm,objName,objKey, false,extraData,validate,attachTargetFragment);
    }

    /**
     * Example: initFormScreen(fm, "Task", 5, true) builds {ObjectName:"Task", ObjectKey:5,
     * forceDisabled:true, validate:false, attachTargetFrag:false}. No extraData entry is added, so
     * initScreen opens a FormFragment with back-stack entry "GOViewScreen".
     */
    public void initFormScreen(FragmentManager fm, @Nullable String objName, int objKey, boolean forceDisabled, Bundle extraData, boolean validate, boolean attachTargetFragment)
    {
        Bundle bnd = new Bundle();
        bnd.putString(ARG_OBJECT_NAME,objName);
        bnd.putInt(ARG_OBJECT_KEY,objKey);
        // These three keys are plain literals rather than ARG_ constants, so a fragment reading
        // them must use the same spelling.
        bnd.putBoolean("forceDisabled",forceDisabled);
        bnd.putBoolean("validate",validate);
        if (extraData != null) {
            bnd.putBundle("extraData", extraData);
        }
        bnd.putBoolean(ARG_ATTACH_TARGET_FRAGMENT,attachTargetFragment);

        getInstance()
                .initScreen(fm,UI.SCREEN_NAME_GO_VIEW,bnd);
    }

    /**
     * bnd must be non-null for the form, list, selection, attachment and activity-report screens,
     * because those branches read or forward it; the remaining screens ignore it.
     */
    public void initScreen(FragmentManager fm, String screenName, Bundle bnd) {

        // Recursive registration, so the listener also sees child fragments and nested fragments
        // update the foreground info too.
        if (!registredFragmentManager.contains(fm.hashCode())) {
            fm.registerFragmentLifecycleCallbacks(lifecycleListener, true);
            registredFragmentManager.add(fm.hashCode());
        }

       switch (screenName) {
           case UI.SCREEN_NAME_GO_VIEW:
               Fragment frag;

               String objName = bnd.getString(ARG_OBJECT_NAME,"");
               // Case-insensitive match, so "activity_so" also gets the activity form.
               if (objName.equalsIgnoreCase("Activity_SO")) {
                   frag = new ActivityForm();
               }
               else
                   frag = new FormFragment();

               frag.setArguments(bnd);

               // Each form screen slides in over 150 ms.
               Transition fade = new Slide();
               fade.setDuration(150);
               frag.setEnterTransition(fade);

               boolean attachTargetFrag = bnd.getBoolean(ARG_ATTACH_TARGET_FRAGMENT,false);
               // The target is whatever fragment currently fills activityContent, captured before
               // the replace so that the new form can return a result to it.
               if (attachTargetFrag) {
                   frag.setTargetFragment(getCurrentFragment(fm),TARGET_FRAGMENT_STATUS_CODE);
               }

               // Forms go on the back stack, so Back returns to the previous screen.
               replaceScreen(fm, frag, UI.SCREEN_NAME_GO_VIEW,true);
               break;
           case UI.SCREEN_NAME_GO_LIST:

               objName = bnd.getString(ARG_OBJECT_NAME);
               Fragment fragment;
               // The list screen receives only the object name; any other arguments the caller
               // passed are dropped here.
               bnd = new Bundle();
               bnd.putString(ARG_OBJECT_NAME,objName);

               // A null name falls through to SingleCollectionFragment instead of throwing.
               if (objName != null && objName.equalsIgnoreCase("Task"))
                    fragment = new TaskListFragment();
               else
                   fragment = new SingleCollectionFragment();

               fragment.setArguments(bnd);
               // List screens are not pushed on the back stack, so Back from a list skips past it.
               replaceScreen(fm, fragment, UI.SCREEN_NAME_GO_LIST,false);

               break;
           case UI.SCREEN_NAME_SINGLE_SELECTION:
               SingleSelectionFragment fg = new SingleSelectionFragment();
               fg.setArguments(bnd);
               replaceScreen(fm,fg, UI.SCREEN_NAME_SINGLE_SELECTION,true);
               break;
           case UI.SCREEN_NAME_LARGE_DICTIONARY_SINGLE_SELECTION:
               LDSelectionFrag fragLD = new LDSelectionFrag();
               fragLD.setArguments(bnd);
               replaceScreen(fm,fragLD,UI.SCREEN_NAME_LARGE_DICTIONARY_SINGLE_SELECTION,true);
               break;
           case UI.SCREEN_NAME_MULTIPLE_SELECTION:
               MultipleSelectionFragment multipleFG = new MultipleSelectionFragment();
               multipleFG.setArguments(bnd);
               replaceScreen(fm, multipleFG, UI.SCREEN_NAME_MULTIPLE_SELECTION,true);
               break;
           case UI.SCREEN_NAME_HOME:
               replaceScreen(fm, new HomeFragment(), UI.SCREEN_NAME_HOME,false);
               break;
           case UI.SCREEN_NAME_ACCESS_ALL_FILES_PERMISSION:
               replaceScreen(fm, new StoragePermissionsFragment(), UI.SCREEN_NAME_ACCESS_ALL_FILES_PERMISSION,true);
               break;
           case UI.SCREEN_NAME_LOCATION_OFF:
               replaceScreen(fm, new LocationOffFragment(), UI.SCREEN_NAME_LOCATION_OFF,true);
               break;
           case UI.SCREEN_NAME_AUTHENTICATING:
               replaceScreen(fm, new AuthenticationLoadingFragment(), UI.SCREEN_NAME_AUTHENTICATING,false);
               break;
           case UI.SCREEN_NAME_APP_LOADER:
               replaceScreen(fm, new AppLoaderFragment(), SCREEN_NAME_APP_LOADER,false);
               break;
           case UI.SCREEN_NAME_EMPTY_SETTINGS:
               replaceScreen(fm, new EmptySettingsFragment(), SCREEN_NAME_EMPTY_SETTINGS,false);
               break;
           case UI.SCREEN_NAME_ATTACHMENT_IMAGE:
               Fragment fragment1 = new AttachmentImageFragment();
               fragment1.setArguments(bnd);
               // Added on top rather than replaced, so the screen underneath stays in place while
               // the image is shown.
               addScreen(fm, fragment1, SCREEN_NAME_ATTACHMENT_IMAGE);
               break;
           case UI.SCREEN_NAME_ACTIVITY_REPORT:
               fragment1 = new ActivityReportFragment();
               fragment1.setArguments(bnd);
               replaceScreen(fm, fragment1, SCREEN_NAME_ACTIVITY_REPORT,false);
               break;
           default:
               // Any unrecognised name lands here. Example: the first call with "mainScreen"
               // creates and caches a MainScreenFragment, and the next call with "mainScreen"
               // reuses that same instance. Any other unknown name never matches the cache key and
               // gets a fresh instance, which overwrites the cached one.
               Fragment fragmentToDisplay = null;
               if (screenList.containsKey(screenName))
                   fragmentToDisplay = screenList.get(screenName);
               else
               {
                   fragmentToDisplay = new MainScreenFragment();
                   screenList.put(mainScreenName,fragmentToDisplay);
               }

               // Always tagged mainScreenName, whatever name was requested.
               replaceScreen(fm, fragmentToDisplay, mainScreenName, false);
       }
    }

    /**
     * Pure type test: true for SingleCollectionFragment and its subclasses, false for null.
     */
    public boolean isBVList(Fragment fragment)
    {
        return fragment instanceof SingleCollectionFragment;
    }

    /**
     * Same guard as replaceScreen, but the transaction adds the fragment and always records a
     * back-stack entry, so Back removes it.
     */
    private void addScreen(FragmentManager fm, Fragment fragmentToDisplay, String fragmentName) {
        Fragment f = fm.findFragmentById(android.R.id.content);

        FragmentTransaction ft;

        // The transaction runs only when no fragment is found under android.R.id.content;
        // otherwise the call does nothing.
        if (f == null) {
            ft = fm.beginTransaction();
            ft.add(R.id.activityContent, fragmentToDisplay, fragmentName);
            ft.addToBackStack(fragmentName);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Swaps whatever is in activityContent for the given fragment, tagged with fragmentName. The
     * back-stack entry is optional and uses the same name.
     */
    private void replaceScreen(FragmentManager fm, Fragment fragmentToDisplay, String fragmentName, boolean addToBackStack) {
        Fragment f = fm.findFragmentById(android.R.id.content);

        FragmentTransaction ft;

        if (f == null) {
            ft = fm.beginTransaction();
            ft.replace(R.id.activityContent, fragmentToDisplay, fragmentName);
            if (addToBackStack) {
                ft.addToBackStack(fragmentName);
            }
            // Allows committing after the activity's state is saved, at the cost of the change
            // possibly not being restored.
            ft.commitAllowingStateLoss();
        }
    }

    public Fragment getCurrentFragment(FragmentManager fm)
    {
        // Reads activityContent, the container that addScreen and replaceScreen write into.
        return fm.findFragmentById(R.id.activityContent);
    }

    public void clearStack(FragmentManager fm){
        // A null name with the inclusive flag pops every back-stack entry, returning to the bottom
        // screen.
        fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void popBackStack(FragmentManager fm)
    {
        // popBackStack is asynchronous; any exception it throws here is logged and swallowed, so
        // callers never see it.
        try
        {
            fm.popBackStack();
        }
        catch(Exception e)
        {
            LogManager.getLogManager().WriteLog(TAG,LogManager.LogLevel.error,"Error in poping backStack",e.getStackTrace(),e);
        }
    }

    public void remove(FragmentManager fm,Fragment fragment)
    {
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Set and cleared only by FragmentLifecycleListener; it is null whenever the last event was a
     * pause.
     */
    private ForegroundInfo foregroundInfo;
    public boolean isObjectInForeground(String objName, int objKey)
    {
        // True only when the resumed fragment's arguments hold the same object name
        // (case-insensitive) and the same key. A fragment without arguments never matches.
        return foregroundInfo != null && foregroundInfo.getObjectName() != null && foregroundInfo.getObjectName().equalsIgnoreCase(objName) && foregroundInfo.getObjectKey() == objKey;
    }


    public void showDialog(@NonNull FragmentManager fm, @NonNull DialogFragment fragment) {
        // Showing a dialog after onSaveInstanceState would throw, so that case takes the
        // notification path.
        if (!fm.isStateSaved()) {
            fragment.show(fm, fragment.getClass().getSimpleName());
        } else {
            // Workaround: the dialog can't be shown, so send a notification to the user instead
            if (fragment instanceof BaseDialog) {
                Context context = ClickMobileApplication.getAppContext();
                NotificationCompat.Builder builder = Notifications.Companion.getBuilder(context, Notifications.Channel.LOCAL);
                builder.setSmallIcon(R.mipmap.notification_icon);

                BaseDialog dialog = (BaseDialog) fragment;

                Integer title = dialog.getTitle();
                if (title != null) {
                    builder.setContentTitle(context.getString(title));
                }

                String msg = dialog.getMsg();
                builder.setContentText(msg);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Random id in [100000, 2000000000), so that repeated fallback notifications do
                // not replace one another.
                final int notificationId = ThreadLocalRandom.current().nextInt(100000, 2000000000);
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Removes the fragment with the given tag if it exists. It uses plain commit, unlike the other
     * transactions here, so it is subject to the saved-state check.
     */
    public void removeDialog(FragmentManager fm, String tag) {
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Wraps a resumed fragment's arguments. Missing arguments yield a null name and key -1, which
     * isObjectInForeground never matches.
     */
    private static class ForegroundInfo{
        final Bundle args;

        ForegroundInfo(Bundle bnd)
        {
            this.args = bnd;
        }

        public String getObjectName() {
            if (this.args != null)
                return this.args.getString(ARG_OBJECT_NAME, null);

            return null;
        }

        public int getObjectKey() {
            if (this.args != null)
                return this.args.getInt(ARG_OBJECT_KEY, -1);

            return -1;
        }
    }

    /**
     * One shared instance serves all registered managers and writes into the singleton, so the
     * most recent resume or pause event wins.
     */
    private static class FragmentLifecycleListener extends FragmentManager.FragmentLifecycleCallbacks{
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            super.onFragmentResumed(fm,f);
            // Every resumed fragment overwrites the record, child fragments included.
            getInstance().foregroundInfo = new ForegroundInfo(f.getArguments());
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            super.onFragmentPaused(fm,f);
            // Any pause clears the record, even if another fragment is still resumed; the next
            // resume restores it.
            getInstance().foregroundInfo = null;
        }
    }
}
