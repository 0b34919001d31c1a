/*
 * Lets the settings screen pick the notification sound. It opens the system ringtone picker for
 * notification sounds with the saved choice preselected, and it stores a picked URI in the default
 * shared preferences. init must run before launchNativeSoundPicker and getSelectedSoundName,
 * because both use the context and fragment it stores. The saved URI is read again on each
 * request, and the system default notification URI is used when nothing is saved.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.preference.PreferenceManager

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.SettingsActivity

class NotificationSoundManager{

    companion object {
        const val NOTIFICATION_SOUND_SELECTED = "notification_sound_selected"
        const val NOTIFICATION_ACTIVITY_REQUEST_CODE = 1
    }

    val TAG = "SoundManager"
    var context : Context? = null
    var fragment: SettingsActivity.SettingsFragment? = null
    private var mSelectedSoundUri : Uri? = null

    fun init(context : Context, activity: SettingsActivity.SettingsFragment){
        this.context = context
        fragment = activity
    }

    fun launchNativeSoundPicker(){

        val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, fragment!!.getString(R.string.settings_notification_tone_title))
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getSelectedSoundUri())
        // The picker's result goes back to the fragment under NOTIFICATION_ACTIVITY_REQUEST_CODE.
        fragment?.startActivityForResult(i, NOTIFICATION_ACTIVITY_REQUEST_CODE)

    }

    fun getDefaultUri() : Uri {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    fun getSelectedSoundUri() : Uri {

        // Preferences are read on every call and overwrite the cached field, so a value saved by
        // setSelectedSoundPref is seen at once.
        mSelectedSoundUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).
                getString(NOTIFICATION_SOUND_SELECTED, getDefaultUri().toString()))

        mSelectedSoundUri?.let {
                return it
        }

        return getDefaultUri()
    }

    fun getSelectedSoundName() : String {
        // The title is looked up from the saved URI on each call, using the context set by init.
        return RingtoneManager.getRingtone(context, getSelectedSoundUri()).getTitle(context)
    }

    fun setSelectedSoundPref(selectedSound : Uri){
        this.mSelectedSoundUri = selectedSound;
        // apply() writes in the background. The field already holds the new URI, but
        // getSelectedSoundUri reads preferences, not the field.
        PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).edit().putString(
                NOTIFICATION_SOUND_SELECTED, this.mSelectedSoundUri.toString()).apply()

        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "User changed notification sound ");
    }



}
