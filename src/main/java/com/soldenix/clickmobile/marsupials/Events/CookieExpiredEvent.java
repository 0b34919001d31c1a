/*
 * Signals an expired session with no payload; the intent carries only the COOKIE_EXPIRED action,
 * so fromIntent has nothing to read.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public class CookieExpiredEvent implements IEvent
{

		@Override
		public Intent toIntent()
		{
			return new Intent(getAction());
		}

		@Override
		public void fromIntent(Intent intent)
		{
		}

		@Override
		public String getAction()
		{
			return EventsActions.COOKIE_EXPIRED;
		}
}
