/*
 * Starts the application module: the constructor logs, stores the listener, then asks the
 * Authentication singleton to authenticate and passes allowInitServices through. The callback
 * turns success or error into postInitialize, which reports the outcome to the listener unless
 * destroy has cleared it first.
 */
package com.soldenix.clickmobile.marsupials.Application;

import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;

public class Application
{
	private static final String TAG = "Application";
	private LogManager logManager = LogManager.getLogManager();

	/**
	 * Set once in the constructor and nulled by destroy; it is the only link to the caller.
	 */
	IApplicationListener mListener;

	public Application(IApplicationListener listener, boolean allowInitServices)
	{
		LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Start Application Module");
		mListener = listener;

		Authentication auth = Authentication.getInstance();
		auth.authenticate(allowInitServices, new ICallback<Object>()
		{
			@Override
			public void onSuccess(Object result)
			{
				postInitialize(true);
			}

			@Override
			public void onError(Exception error)
			{
				postInitialize(false);
			}
		});
	}


	public void destroy()
	{
		mListener = null;
	}

	private void postInitialize(boolean succeed)
	{

		// A null listener means destroy already ran, so an outcome that arrives after that is
		// dropped silently.
		if (mListener != null)
		{
			if (succeed)
				mListener.onInitializeSucceed();
			else
				mListener.onInitializeFailed();
		}
	}

	public interface IApplicationListener
	{
		void onInitializeSucceed();

		void onInitializeFailed();
	}
}
