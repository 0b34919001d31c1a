/*
 * Defines the contract every broadcastable event follows: encode itself to an Intent, decode from
 * one, and name its action.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public interface IEvent
{
	Intent toIntent();
	void fromIntent(Intent intent);
	String getAction();
}
