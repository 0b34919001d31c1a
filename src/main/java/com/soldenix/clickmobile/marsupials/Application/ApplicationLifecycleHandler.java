/*
 * Tracks moves between foreground and background: a UI_HIDDEN trim marks background, and the next
 * activity resume marks foreground. Both are mirrored into the shared State taken from
 * ClickMobileApplication. On each move, if a user is signed in, it fetches synchronization
 * settings through a callback. Going to background stops location tracking and periodic sync
 * unless run-in-background is on, and a failed fetch also stops them. Coming back restarts them
 * only when run-in-background is off.
 */
package com.soldenix.clickmobile.marsupials.Application;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;
import com.soldenix.clickmobile.marsupials.Settings.SynchronizationSettings;

public class ApplicationLifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
	private static final String TAG = "AppLifecycleHandler";
	/**
	 * True from a UI-hidden trim until the next resume, so the restart logic runs once per return
	 * and not on every activity resume.
	 */
	private boolean isInBG;
	private State state;

	public ApplicationLifecycleHandler()
	{
		state = ClickMobileApplication.getStateInstance();
		//our app is initiated in the background, need to set this flag to false in the first resume
		isInBG = true;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// Resumes while moving between activities find the flag already false and do nothing.
		if (isInBG)
		{
			isInBG = false;
			state.setInForeground();

			if (Authentication.getInstance().hasCurrentUser())
			{
				// Check the configuration and start the services if needed
				LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "application returned from background, check if we need to start services");
				BusinessSettings.getInstance().getSynchronizationSettings(new ICallback<SynchronizationSettings>()
				{
					@Override
					public void onSuccess(SynchronizationSettings result)
					{
						// Services are restarted only when run-in-background is off, because with
						// it on they were not stopped when the UI was hidden.
						if (!result.getRunInBg())
						{
							// Checked again inside the callback, so a user who is gone by the time
							// settings are delivered does not restart services.
							if (Authentication.getInstance().hasCurrentUser())
							{
								LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "application returned from background, check if we need to start services");
								ClickMobileApplication.startPeriodicSync();
								DeviceInfo deviceInfo = new DeviceInfo();
								// Periodic sync starts without conditions, but location tracking
								// starts only when DeviceInfo reports location access.
								if (deviceInfo.hasLocationAccess())
								{
									ClickMobileApplication.startLocationTracking();
								}
							}
						}
					}

					@Override
					public void onError(Exception error)
					{
						LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getSynchronizationSettings failed: "+ error.getMessage());
					}
				});
			}

		}
	}


	@Override
	public void onActivityPaused(Activity activity)
	{
		// State is closed only when the activity is finishing, not on an ordinary pause.
		if (activity.isFinishing())
		{
			state.Close();
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outstate)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}


	@Override
	public void onTrimMemory(int i)
	{
		// The UI is hidden: the application moved to the background
		if (i == TRIM_MEMORY_UI_HIDDEN)
		{
			// Setting the flag here is what lets the next onActivityResumed treat that resume as a
			// return from background.
			isInBG = true;
			state.setInBackground();

			LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "application moved to background, check run in the background configuration");
			if (Authentication.getInstance().hasCurrentUser())
			{
				BusinessSettings.getInstance().getSynchronizationSettings(new ICallback<SynchronizationSettings>()
				{
					@Override
					public void onSuccess(SynchronizationSettings result)
					{
						if (result.getRunInBg())
						{
							LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "run in the background is on");
						}
						else
						{
							LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "run in the background is off, stop services");
							ClickMobileApplication.stopLocationTracking();
							ClickMobileApplication.stopPeriodicSync();
						}
					}

					@Override
					public void onError(Exception error)
					{
						// When the settings cannot be read, services are stopped anyway, so the
						// handler stops them rather than leaving them running.
						LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getSynchronizationSettings failed:, stop services, error: "+ error.getMessage());
						ClickMobileApplication.stopLocationTracking();
						ClickMobileApplication.stopPeriodicSync();
					}
				});
			}
		}
	}

	@Override
	public void onLowMemory()
	{

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{

	}
}
