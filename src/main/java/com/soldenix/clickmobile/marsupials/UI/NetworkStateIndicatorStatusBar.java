/*
 * Recolors the activity's status bar by network state, with both colors resolved once in the
 * constructor. Going offline also shows a toast, but only when the bar is not already in the
 * offline color, so repeated offline calls stay silent; setOnline recolors every time, and a null
 * window makes both do nothing.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.app.Activity;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

public class NetworkStateIndicatorStatusBar {
    private final int onlineColor;
    private final int offlineColor;
    private final Window mWindow;

   public NetworkStateIndicatorStatusBar(Activity activity) {
        mWindow = activity.getWindow();
        onlineColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        offlineColor = ContextCompat.getColor(activity, R.color.offline_color);
    }

    public void setOffline() {
        if (mWindow != null && mWindow.getStatusBarColor() != offlineColor) {
            mWindow.setStatusBarColor(offlineColor);
            Toast.makeText(mWindow.getContext(), R.string.working_offline_message, Toast.LENGTH_LONG).show();
        }
    }

    public void setOnline() {
        if (mWindow != null) {
            mWindow.setStatusBarColor(onlineColor);
        }
    }
}
