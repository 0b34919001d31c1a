package com.soldenix.clickmobile.marsupials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.UI.dialogs.ForbiddenNetworkRequestDialog

/**
 * Main activity opened after sign-in, from notifications and from deep links. Its screens are
 * placed in R.id.activityContent.
 */
class ClickMobile : AppCompatActivity() {

    /**
     * The result a selection screen hands back when it closes.
     */
    var selectionResult: SelectionResult? = null

    /**
     * The user was signed out (401 or "unauthorized"): back to sign-in, clearing this task and the
     * screens opened from it.
     */
    private val mCookieExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val signInIntent = Intent(this@ClickMobile, SignInActivity::class.java)
            signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(signInIntent)
            finish()
        }
    }

    private val mForbiddenNetworkRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ForbiddenNetworkRequestDialog(this@ClickMobile).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        content.id = R.id.activityContent
        setContentView(content)
        Events.getInstance().register(mCookieExpiredReceiver, EventsActions.COOKIE_EXPIRED)
        Events.getInstance().register(mForbiddenNetworkRequestReceiver, EventsActions.FORBIDDEN_NETWORK_REQUEST)
    }

    override fun onDestroy() {
        super.onDestroy()
        Events.getInstance().unregister(mCookieExpiredReceiver)
        Events.getInstance().unregister(mForbiddenNetworkRequestReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.action_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        return true
    }
}
