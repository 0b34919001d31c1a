/*
 * Carries an error description as one string extra under the CHANGE_SETTINGS_FAILED action. A
 * receiver rebuilds it with the no-argument constructor followed by fromIntent, and a missing
 * extra decodes as null.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public class ChangeSettingsFailed implements IEvent
{
	private static final String EXCEPTION_DESCRIPTION = "exceptionDescription";
	private String exceptionDescription;

	public ChangeSettingsFailed(String exceptionDescription) {
		this.exceptionDescription = exceptionDescription;
	}

	public ChangeSettingsFailed() {}

	@Override
	public Intent toIntent()
	{
		// No action is set here; Events.post and postAsync stamp it from getAction before
		// broadcasting.
		Intent changeSettingsFailedIntent = new Intent();
		changeSettingsFailedIntent.putExtra(EXCEPTION_DESCRIPTION, this.exceptionDescription);
		return changeSettingsFailedIntent;
	}

	@Override
	public void fromIntent(Intent changeSettingsFailedIntent)
	{
		this.exceptionDescription = changeSettingsFailedIntent.getStringExtra(EXCEPTION_DESCRIPTION);
	}

	@Override
	public String getAction()
	{
		return EventsActions.CHANGE_SETTINGS_FAILED;
	}
}
