/*
 * Carries a property name and its new string value. The action is derived from the name, so a
 * receiver registered for one property hears only changes to that property.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

public class PropertyValueChangedEvent implements IEvent
{
	private static final String PROPERTY_VALUE = "propertyValue";
	private static final String PROPERTY_NAME = "propertyName";

	private String propertyName;
	private String newValue;

	public PropertyValueChangedEvent(String propertyName, String newValue)
	{
		this.propertyName = propertyName;
		this.newValue = newValue;
	}

	public PropertyValueChangedEvent(Intent intent)
	{
		fromIntent(intent);
	}

	@Override
	public String getAction()
	{
		// Depends on propertyName, so the name must be set before toIntent or posting.
		return EventsActions.propertyValueChanged(this.propertyName);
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
		this.newValue = intent.getStringExtra(PROPERTY_VALUE);
	}

	public String getPropertyName()
	{
		return this.propertyName;
	}

	/**
	 * Changing the name also changes what getAction returns, so a later post goes to a different
	 * set of receivers.
	 */
	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}
}
