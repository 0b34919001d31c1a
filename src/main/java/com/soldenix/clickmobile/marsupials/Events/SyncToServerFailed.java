/*
 * Reports objects that failed to sync to the server, together with a message. The objects are kept
 * as a JSONArray of their JSON data and sent as text. getDaoObjects wraps the same array in a
 * DAOArray for callers that work with DAO types.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncToServerFailed implements IEvent
{
	private static final String OBJECTS = "objectsData";
	private static final String MSG = "msg";

	private JSONArray objects;
	private String msg;

	public SyncToServerFailed()
	{
		this.objects = new JSONArray();
		this.msg = "";
	}

	public SyncToServerFailed(JSONArray objects, String msg)
	{
		this.objects = objects;
		this.msg = msg;
	}

	public SyncToServerFailed(DAOObject object, String msg) throws JSONException
	{
		this.objects = new JSONArray();
		// Wraps one object's JSON as a one-element array; any JSONException is passed on to the
		// caller.
		this.objects.put(object.GetJsonData());
		this.msg = msg;
	}

	@Override
	public Intent toIntent()
	{
		Intent intent = new Intent(getAction());
		intent.putExtra(OBJECTS, this.objects.toString());
		intent.putExtra(MSG, this.msg);

		return intent;
	}

	@Override
	public void fromIntent(Intent syncToServerFailedIntent)
	{
		try
		{
			// If parsing fails, the error is printed and an empty array is used, so getObjects is
			// non-null after this parse; msg can still be null if its extra is missing.
			this.objects = new JSONArray(syncToServerFailedIntent.getStringExtra(OBJECTS));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.objects = new JSONArray();
		}

		this.msg = syncToServerFailedIntent.getStringExtra(MSG);
	}

	public JSONArray getObjects()
	{
		return this.objects;
	}

	public DAOArray getDaoObjects()
	{
		// Builds a new DAOArray on each call, over the current array.
		return new DAOArray(this.objects);
	}

	public String getMessage()
	{
		return this.msg;
	}

	@Override
	public String getAction()
	{
		return EventsActions.SYNC_TO_SERVER_FAILED;
	}
}
