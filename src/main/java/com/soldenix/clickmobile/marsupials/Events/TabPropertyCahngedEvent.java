/*
 * Carries a property name and a boolean value under the fixed TAB_PROPERTY_CHANGED action. Every
 * registered receiver gets every change and has to check the name itself.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public class TabPropertyCahngedEvent implements IEvent
{
	private static final String PROPERTY_VALUE = "propertyValue";
	private static final String PROPERTY_NAME = "propertyName";

	private String propertyName;
	private boolean newValue;

	public TabPropertyCahngedEvent(String propertyName, boolean newValue)
	{
		this.propertyName = propertyName;
		this.newValue = newValue;
	}

	public TabPropertyCahngedEvent(Intent intent)
	{
		fromIntent(intent);
	}

	@Override
	public Intent toIntent()
	{
		Intent intent = new Intent(getAction());
		intent.putExtra(PROPERTY_NAME, this.propertyName);
		intent.putExtra(PROPERTY_VALUE, this.newValue);

		return intent;
	}

	@Override
	public void fromIntent(Intent intent)
	{
		this.propertyName = intent.getStringExtra(PROPERTY_NAME);
		// A missing value extra decodes as true, not false.
		this.newValue = intent.getBooleanExtra(PROPERTY_VALUE, true);
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Unlike in PropertyValueChangedEvent, renaming here does not change the action.
	 */
	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}

	@Override
	public String getAction()
	{
		return EventsActions.TAB_PROPERTY_CHANGED;
	}
}
