/*
 * Holds one foreground flag, written by the lifecycle handler and read through isInForeground, and
 * Close has an empty body.
 */
package com.soldenix.clickmobile.marsupials.Application;

public class State
{
	private static final String TAG = "State";
	private boolean isInForeground;

	public void setInForeground()
	{
		isInForeground = true;
	}

	public void setInBackground()
	{
		isInForeground = false;
	}

	public boolean isInForeground()
	{
		return isInForeground;
	}

	void Close()
	{
	}
}
