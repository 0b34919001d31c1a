/*
 * Carries a single online flag under the NETWORK_STATE action.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public class NetworkChangedEvent implements IEvent
{
	private static final String IS_ONLINE = "isOnline";

	private boolean isOnline;

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	@Override
	public Intent toIntent() {
		Intent intent = new Intent(getAction());
		intent.putExtra(IS_ONLINE, isOnline);
		return intent;
	}

	@Override
	public void fromIntent(Intent intent) {
		// The current field is the default, so a missing extra keeps the previous value; on a
		// fresh instance that value is false.
		isOnline = intent.getBooleanExtra(IS_ONLINE, isOnline);
	}

	@Override
	public String getAction() {
		return EventsActions.NETWORK_STATE;
	}
}
