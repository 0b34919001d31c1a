/*
 * A lazily created singleton that routes IEvent objects through the app-local
 * LocalBroadcastManager, using ClickMobileApplication's context. To publish, it turns an event
 * into an Intent with toIntent, overwrites the action with getAction and broadcasts it. Receivers
 * subscribe by action string with register and must later unregister.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;

public class Events
{
	private static Events mInstance;


	public static Events getInstance()
	{
		if (mInstance == null) {
			mInstance = new Events();
		}
		return mInstance;
	}

	public void register(BroadcastReceiver receiver, String... actions)
	{
		IntentFilter actionsFilter = new IntentFilter();
		// An empty actions list gives a filter with no actions, so the receiver gets none of the
		// posted events.
		for (String action : actions) {
			actionsFilter.addAction(action);
		}
		LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).registerReceiver(receiver, actionsFilter);
	}

	public void unregister(BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).unregisterReceiver(receiver);
	}

	public void post(IEvent event)
	{
		Intent broadcastIntentEvent = event.toIntent();
		// This overwrites any action set in toIntent, so events that build an action-less intent
		// still reach receivers filtered on getAction.
		broadcastIntentEvent.setAction(event.getAction());

		// sendBroadcastSync runs the matching receivers on the calling thread before it returns;
		// postAsync queues delivery instead.
		LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).sendBroadcastSync(broadcastIntentEvent);
	}

	public void postAsync(IEvent event)
	{
		Intent broadcastIntentEvent = event.toIntent();
		broadcastIntentEvent.setAction(event.getAction());

		LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).sendBroadcast(broadcastIntentEvent);
	}
}
