/*
 * Carries a JSONArray of settings objects and a last-updated string under SETTINGS_RECEIVED. The
 * array is turned into JSON text for the intent and parsed again by fromIntent.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsReceivedEvent implements IEvent
{
	private static final String LIST= "list";
	private static final String LU = "lu";

	/**
	 * Package-private, so other classes in this package can read and replace it directly.
	 */
	JSONArray listOfObjects;

	String lastUpdated;

	public SettingsReceivedEvent(JSONArray list, String lu)
	{
		this.listOfObjects = list;
		this.lastUpdated = lu;
	}

	public SettingsReceivedEvent(Intent settingsIntent)
	{
		fromIntent(settingsIntent);
	}

	public JSONArray getListOfObjects()
	{
		return listOfObjects;
	}

	public String getLastUpdated()
	{
		return lastUpdated;
	}

	@Override
	public Intent toIntent()
	{
		Intent intent = new Intent();
		// Throws NullPointerException if the list is null.
		intent.putExtra(LIST,this.listOfObjects.toString());
		intent.putExtra(LU,this.lastUpdated);
		return intent;
	}

	@Override
	public void fromIntent(Intent settingsReceivedIntent)
	{
		try
		{
			// If the text is not valid JSON, the stack trace is printed and an empty array is used
			// instead.
			this.listOfObjects = new JSONArray(settingsReceivedIntent.getStringExtra(LIST));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.listOfObjects = new JSONArray();
		}
		this.lastUpdated = settingsReceivedIntent.getStringExtra(LU);
	}

	@Override
	public String getAction()
	{
		return EventsActions.SETTINGS_RECEIVED;
	}
}
