package com.soldenix.clickmobile.marsupials

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.Application.Application
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.Events.SyncToServerFailed
import com.soldenix.clickmobile.marsupials.Fcm.FcmMessagingService
import com.soldenix.clickmobile.marsupials.Notifications.ExpandableInAppHost
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush
import com.soldenix.clickmobile.marsupials.Notifications.messages.location_based.FillFormMsgPerformer
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.Fragments.AppLoaderFragment
import com.soldenix.clickmobile.marsupials.UI.Fragments.EmptySettingsFragment
import com.soldenix.clickmobile.marsupials.UI.Fragments.MainScreenFragment
import com.soldenix.clickmobile.marsupials.UI.dialogs.ForbiddenNetworkRequestDialog
import com.soldenix.clickmobile.marsupials.UI.dialogs.ObjectUpdatedDialog
import com.soldenix.clickmobile.marsupials.UI.dialogs.SyncToServerFailedDialog
import com.soldenix.clickmobile.marsupials.UI.dialogs.VersionEnforcementDialog
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.SupportToolBarExtensions
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarExtension
import com.soldenix.clickmobile.marsupials.deep_linking.OpenCollection
import com.soldenix.clickmobile.marsupials.deep_linking.OpenObject
import com.soldenix.clickmobile.marsupials.deep_linking.UpdateObject
import com.soldenix.clickmobile.marsupials.deep_linking.clearDeepLinking
import com.soldenix.clickmobile.marsupials.deep_linking.copyDeepLinking
import com.soldenix.clickmobile.marsupials.deep_linking.isDeepLinking
import com.soldenix.clickmobile.marsupials.deep_linking.toDeepLink
import com.soldenix.clickmobile.marsupials.enforcement.appversion.AppVersionEnforcement
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementHandler
import com.soldenix.clickmobile.marsupials.enforcement.appversion.VersionEnforcementType
import com.soldenix.clickmobile.marsupials.jobs.Job

/**
 * Main activity opened after sign-in, from notifications and from deep links. It starts the app
 * module (Application/Application), which checks the signed-in user, then shows the main screen:
 * the modules of the settings, the loader while the first sync brings them, or the empty screen
 * when the settings have none. Its screens are placed in R.id.activityContent by Application/UI.
 */
class ClickMobile : AppCompatActivity(), Application.IApplicationListener, SupportToolBarExtensions {

    /**
     * The result a selection screen hands back when it closes.
     */
    var selectionResult: SelectionResult? = null

    private var application: Application? = null
    /**
     * Set only in onInitializeSucceed. Until then new intents wait, and neither a settings change
     * nor back brings up the main screen.
     */
    private var initialized = false
    /** The opening intent waits for the main screen, which its screens go on top of. */
    private var intentPending = false
    /** The first sync was asked for because no settings were stored yet. */
    private var firstSyncRequested = false

    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var extensionContainer: FrameLayout
    /**
     * A stack of attached extensions. Only the last one is shown in extensionContainer; the ones
     * below it come back when it is detached.
     */
    private val extensions = ArrayList<ToolBarExtension>()
    /**
     * Tracks the shown extension only. showExtension resets it to that extension's start state.
     */
    private var extensionExpanded = false

    /**
     * The user was signed out (401 or "unauthorized"): back to sign-in, clearing this task and the
     * screens opened from it.
     */
    private val mCookieExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            goToSignIn()
        }
    }

    private val mForbiddenNetworkRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ForbiddenNetworkRequestDialog(this@ClickMobile).show()
        }
    }

    /** An object that the server refused: the user sees it with the error. */
    private val mSyncToServerFailedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val event = SyncToServerFailed()
            // A single event can carry several refused objects, and each gets its own dialog.
            event.fromIntent(intent)
            for (daoObject in event.daoObjects) {
                SyncToServerFailedDialog(this@ClickMobile, supportFragmentManager, daoObject).show()
            }
        }
    }

    /** New settings may add or remove the main screen's modules. */
    private val mSettingsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val current = UI.getInstance().getCurrentFragment(supportFragmentManager)
            // The main screen is rebuilt only while it, the empty screen or the loader is in
            // front. A form or list opened over it stays.
            if (initialized && (current is MainScreenFragment || current is EmptySettingsFragment || current is AppLoaderFragment)) {
                showMainScreen()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_click_mobile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        titleView = findViewById(R.id.toolBarTitle)
        subTitleView = findViewById(R.id.toolBarSubTitle)
        extensionContainer = findViewById(R.id.toolBarExtension)
        titleView.text = title
        // A tap on the title opens or closes the calendar that a list attached under the toolbar.
        findViewById<View>(R.id.toolBarTitleContainer).setOnClickListener { toggleExtension() }

        Events.getInstance().register(mCookieExpiredReceiver, EventsActions.COOKIE_EXPIRED)
        Events.getInstance().register(mForbiddenNetworkRequestReceiver, EventsActions.FORBIDDEN_NETWORK_REQUEST)
        Events.getInstance().register(mSettingsChangedReceiver, EventsActions.SETTINGS_CHANGED)
        Events.getInstance().register(mSyncToServerFailedReceiver, EventsActions.SYNC_TO_SERVER_FAILED)

        // The authenticating screen stays until Application answers with onInitializeSucceed or
        // onInitializeFailed.
        UI.getInstance().initScreen(supportFragmentManager, UI.SCREEN_NAME_AUTHENTICATING, Bundle())
        // Right after sign-in the user was just authenticated; otherwise the stored session is checked.
        application = Application(this, intent.getBooleanExtra("fromLogin", false))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Application is destroyed before the receivers are unregistered, so no event reaches
        // a closed screen through them.
        application?.destroy()
        Events.getInstance().unregister(mCookieExpiredReceiver)
        Events.getInstance().unregister(mForbiddenNetworkRequestReceiver)
        Events.getInstance().unregister(mSettingsChangedReceiver)
        Events.getInstance().unregister(mSyncToServerFailedReceiver)
    }

    /** Local messages show their banners here while this screen is in front. */
    override fun onResume() {
        super.onResume()
        LocalPush.inAppHost = findViewById<ExpandableInAppHost>(R.id.inAppHost)
    }

    override fun onPause() {
        super.onPause()
        // The host is cleared only while it is still this screen's, so a host set by another
        // screen is kept.
        if (LocalPush.inAppHost === findViewById<ExpandableInAppHost>(R.id.inAppHost)) {
            LocalPush.inAppHost = null
        }
    }

    /** Pushes and jobs reopen this screen (SINGLE_TOP | CLEAR_TOP) with what they ask for. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later steps (showScreen, goToSignIn) read `intent`, so it must hold the newest one.
        setIntent(intent)
        // Before initialization, or while the main screen is still pending, the intent is only
        // stored and handled later.
        if (initialized && !intentPending) {
            handleIntentActions(intent)
        }
    }

    override fun onInitializeSucceed() {
        // Application can answer after the screen started closing. Nothing starts then.
        if (isFinishing || isDestroyed) {
            return
        }
        initialized = true
        ClickMobileApplication.startPeriodicSync()
        ClickMobileApplication.startLocationTracking()
        ClickMobileApplication.registerObjectsUpdatesListeners()
        // Jobs that waited for the user to sign in again run now.
        Job.startPendingJobs()
        // Set before showMainScreen so that the first home or empty screen handles the opening
        // intent.
        intentPending = true
        showMainScreen()
        // The last local message comes back as a banner.
        LocalPush.restoreMessages()
        checkAppVersion()
    }

    /**
     * The supported versions: below the minimum the user must update (or sign out), below the
     * recommended one the update is suggested; a failed check leaves the user be.
     */
    private fun checkAppVersion() {
        AppVersionEnforcement.getProvider().getHandler(object : ICallback<VersionEnforcementHandler> {
            override fun onSuccess(result: VersionEnforcementHandler) {
                val type = result.getEnforcementType()
                // NONE shows nothing, and no dialog is shown on a closing screen.
                if (type == VersionEnforcementType.NONE || isFinishing || isDestroyed) {
                    return
                }
                // FORCE makes the dialog mandatory. Any other type is a suggestion.
                VersionEnforcementDialog(this@ClickMobile, type == VersionEnforcementType.FORCE, null).apply {
                    listener = object : VersionEnforcementDialog.VersionEnforcementListener {
                        override fun onUpdateClicked() {
                            goToAppPageInPlayStore()
                        }

                        override fun onSignOutClicked() {
                            dismiss()
                            Authentication.getInstance().signOut(object : ICallback<Any> {
                                // Sign-in follows whether the sign-out succeeded or failed.
                                override fun onSuccess(result: Any?) = goToSignIn()

                                override fun onError(e: Exception?) = goToSignIn()
                            })
                        }
                    }
                }.show()
            }

            // A failed check shows nothing, so the app keeps working.
            override fun onError(e: Exception?) {}
        })
    }

    /**
     * What the intent that opened this screen asks for, on top of the main screen: the object of a
     * push (its form, or the notice that it was deleted), a job to run again, the form of a fill-form
     * message, or a deep link's collection or object. Each is handled once.
     */
    private fun handleIntentActions(intent: Intent) {
        val fm = supportFragmentManager
        if (FcmMessagingService.isSyncNotificationIntent(intent)) {
            val data = FcmMessagingService.SyncNotificationData(intent)
            // A push meant for another user opens nothing, but its extras are still removed below.
            if (data.user.equals(Authentication.getInstance().currentUserName, ignoreCase = true)) {
                FcmMessagingService.cancelNotification(this, data.key)
                if (data.isDeleted) {
                    ObjectUpdatedDialog(this, true).apply {
                        setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                    }.show()
                } else {
                    UI.getInstance().initFormScreen(fm, data.objectType, data.key, false)
                }
            }
            // Extras and action are removed so the same intent is not handled again, e.g. when the
            // main screen is shown once more.
            data.removeExtras(intent)
            intent.action = null
        } else if (Job.isJobNotificationIntent(intent)) {
            Job.handleNotificationIntent(intent)
            intent.action = null
        }
        // A fill-form action is checked on its own, so it can come along with a push or job.
        FillFormMsgPerformer.extractAction(intent)?.let { action ->
            val presets = Bundle()
            val (statusKey, statusProperty) = action.statusInfo
            if (statusKey != null && statusProperty != null) {
                // statusKey and action.key must be numeric text, as toInt throws otherwise.
                presets.putInt(statusProperty, statusKey.toInt())
            }
            UI.getInstance().initFormScreen(fm, action.collection, action.key.toInt(), presets, true)
            intent.removeExtra(FillFormMsgPerformer.KEY_GO_TO_FORM_ACTION_INFO)
            intent.removeExtra(FillFormMsgPerformer.KEY_NOTIFICATION_ID)
        }
        if (intent.isDeepLinking()) {
            when (val link = intent.toDeepLink()) {
                is OpenCollection -> UI.getInstance().initScreen(fm, UI.SCREEN_NAME_GO_LIST,
                        Bundle().apply { putString(UI.ARG_OBJECT_NAME, link.collection) })
                is OpenObject -> UI.getInstance().initFormScreen(fm, link.collection, link.key, false)
                is UpdateObject -> updateObject(link)
                // A link that gives no target opens nothing, but is still cleared.
                null -> {}
            }
            // Cleared so a later handling or sign-in does not replay the link.
            intent.clearDeepLinking()
        }
    }

    /** A deep link's update: the object takes the link's values and is saved, which syncs it; then its form shows. */
    private fun updateObject(link: UpdateObject) {
        val query = QueryObject()
        query.set_ObjectType(link.collection)
        query.set_ObjectKey(link.key)
        DataGateway.getInstance().getBussinessObject(query, object : ICallback<DAOObject?> {
            override fun onSuccess(daoObject: DAOObject?) {
                // An object not found leaves the link without effect.
                daoObject ?: return
                for (name in link.values.keySet()) {
                    daoObject.SetPropertyValue(name, link.values.get(name))
                }
                DataGateway.getInstance().updateBussinessObject(daoObject, object : ICallback<DAOObject> {
                    // The callback may come on another thread. The form is opened on the UI
                    // thread, and only while the screen is alive.
                    override fun onSuccess(result: DAOObject?) = runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            UI.getInstance().initFormScreen(supportFragmentManager, link.collection, link.key, false)
                        }
                    }

                    override fun onError(e: Exception?) {}
                })
            }

            override fun onError(e: Exception?) {}
        })
    }

    override fun onInitializeFailed() {
        goToSignIn()
    }

    private fun goToSignIn() {
        val signInIntent = Intent(this, SignInActivity::class.java)
        // What opened this screen and is not handled yet waits for the next sign-in, which hands it back.
        if (FcmMessagingService.isSyncNotificationIntent(intent)) {
            signInIntent.action = FcmMessagingService.ACTION_HANDLE_SYNC_PUSH
            FcmMessagingService.SyncNotificationData(intent).addExtras(signInIntent)
        } else if (Job.isJobNotificationIntent(intent)) {
            Job.copyJobNotificationData(intent, signInIntent)
        }
        signInIntent.copyDeepLinking(intent)
        // NEW_TASK | CLEAR_TASK leaves nothing of this task under sign-in.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(signInIntent)
        finish()
    }

    /**
     * The main screen's modules come from the stored settings: none stored yet (the first sign-in)
     * shows the loader while the first sync brings them; settings without modules show the empty
     * screen.
     */
    private fun showMainScreen() {
        // Runs off the UI thread. Every screen change goes back to it through showScreen or
        // runOnUiThread.
        Thread {
            val settings = BusinessSettings.getInstance()
            // The flag allows a single first sync. If settings are still empty after it, or
            // SETTINGS_CHANGED arrives meanwhile, the code goes on to read the module settings
            // instead of syncing again.
            if (settings.userSettingsLastUpdate.isNullOrEmpty() && !firstSyncRequested) {
                firstSyncRequested = true
                showScreen(UI.SCREEN_NAME_APP_LOADER)
                // New settings end in "settings_changed", which shows the main screen again.
                runOnUiThread {
                    Sync.getInstance().runSync(object : ICallback<Any> {
                        override fun onSuccess(result: Any?) {
                            showMainScreen()
                        }

                        override fun onError(e: Exception?) {
                            // A failed first sync ends on the empty screen rather than on the
                            // loader.
                            showScreen(UI.SCREEN_NAME_EMPTY_SETTINGS)
                        }
                    })
                }
                return@Thread
            }
            settings.getModuleSettings("mainScreen", object : ICallback<SettingsGroup> {
                override fun onSuccess(result: SettingsGroup) {
                    // A group with no visible module, including an empty group, shows the empty
                    // screen.
                    showScreen(if (result.settingsGroup.values.none { it.isVisible }) UI.SCREEN_NAME_EMPTY_SETTINGS else UI.SCREEN_NAME_HOME)
                }

                override fun onError(e: Exception) {
                    showScreen(UI.SCREEN_NAME_EMPTY_SETTINGS)
                }
            })
        }.start()
    }

    private fun showScreen(screenName: String) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                UI.getInstance().initScreen(supportFragmentManager, screenName, Bundle())
                // What the opening intent asks for goes on top of the main screen.
                if (intentPending && screenName != UI.SCREEN_NAME_APP_LOADER) {
                    intentPending = false
                    handleIntentActions(intent)
                }
            }
        }
    }

    override fun onBackPressed() {
        val current = UI.getInstance().getCurrentFragment(supportFragmentManager)
        // Back is refused when any fragment in the current tree refuses it.
        if (current != null && !allowsBack(current)) {
            return
        }
        // Lists and reports replace the main screen without a back entry: back returns to it.
        if (initialized && supportFragmentManager.backStackEntryCount == 0 && current != null
                && current !is MainScreenFragment && current !is EmptySettingsFragment) {
            showMainScreen()
            return
        }
        super.onBackPressed()
    }

    private fun allowsBack(fragment: Fragment): Boolean {
        if (fragment is BackPressedIntercept && !fragment.allowBackPressed()) {
            return false
        }
        // Recursive: every child fragment, at any depth, must allow back too.
        return fragment.childFragmentManager.fragments.all { allowsBack(it) }
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        // This can run before onCreate sets titleView. onCreate copies the title there afterwards.
        if (::titleView.isInitialized) {
            titleView.text = title
        }
    }

    override fun setSubTitleText(text: String, contentDescription: String) {
        subTitleView.text = text
        subTitleView.contentDescription = contentDescription
        subTitleView.visibility = View.VISIBLE
    }

    override fun setExtensionVisibility(extension: ToolBarExtension, visible: Boolean) {
        // Only the top extension may show or hide the container. Calls from extensions below it
        // are ignored.
        if (extensions.lastOrNull() === extension) {
            extensionContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun attachExtension(extension: ToolBarExtension) {
        // Removed first, so attaching again moves the extension to the top without a duplicate.
        extensions.remove(extension)
        extensions.add(extension)
        showExtension(extension)
        extension.onAttached()
    }

    override fun detachExtension(extension: ToolBarExtension) {
        if (!extensions.remove(extension)) {
            return
        }
        // Only the detached extension's view is removed here. The next one is re-added by
        // showExtension.
        extensionContainer.removeView(extension.getExpandableView())
        extension.onDetached()
        val last = extensions.lastOrNull()
        if (last != null) {
            showExtension(last)
        } else {
            extensionContainer.visibility = View.GONE
            // With no extension left, the subtitle goes too.
            subTitleView.visibility = View.GONE
        }
    }

    private fun showExtension(extension: ToolBarExtension) {
        // Each time it is shown, the extension starts collapsed or expanded as it asks, not as it
        // was left.
        extensionExpanded = !extension.startAsCollapsed()
        val view = extension.getExpandableView()
        (view.parent as? ViewGroup)?.removeView(view)
        extensionContainer.removeAllViews()
        extensionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                if (extensionExpanded) extension.getExpandableFixedHeight() else extension.getMinimumHeight())
        extensionContainer.visibility = View.VISIBLE
    }

    /** Opens the shown extension to its full height, or closes it to its minimum one. */
    private fun toggleExtension() {
        val extension = extensions.lastOrNull() ?: return
        val view = extension.getExpandableView()
        val expand = !extensionExpanded
        extensionExpanded = expand
        // Starts from the present height, so a toggle during a running animation starts where the
        // view is.
        val from = view.height
        val to = if (expand) extension.getExpandableFixedHeight() else extension.getMinimumHeight()
        ValueAnimator.ofInt(from, to).apply {
            duration = 250
            addUpdateListener {
                // The height is set on every frame, and requestLayout applies it.
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    if (expand) extension.onExpandAnimationStart() else extension.onCollapseAnimationStart()
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (expand) extension.onExpandAnimationEnd() else extension.onCollapseAnimationEnd()
                }
            })
            start()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.action_settings)
        if (BuildConfig.ACTIVITY_REPORT_ENABLED) {
            menu.add(Menu.NONE, R.id.action_activity_report, Menu.NONE, R.string.activity_report_menu_item_name)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        if (item.itemId == R.id.action_activity_report) {
            UI.getInstance().initScreen(supportFragmentManager, UI.SCREEN_NAME_ACTIVITY_REPORT, Bundle())
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
