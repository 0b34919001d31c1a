/*
 * Describes a database rebuild: the collections rebuilt, added and removed, a map of new settings
 * JSON keyed by string, and a last-update time string. All five values travel as extras, and
 * fromIntent casts each one back without null checks, so a missing extra leaves its field null.
 * clear empties the four collections in place, which also affects anyone holding the same set or
 * map references.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class DBRebuiltEvent implements IEvent
{
	private static final String REBUILT_COLLECTIONS = "rebuiltCollections";
	private static final String NEW_COLLECTIONS = "newCollections";
	private static final String REMOVED_COLLECTIONS = "removedCollections";
	/**
	 * These short key names only have to match between toIntent and fromIntent in this class.
	 */
	private static final String NEW_SETTINGS = "n_s";
	private static final String LU = "l_u";

	private HashSet<String> rebuiltCollections;

	private HashSet<String> newCollections;

	private HashSet<String> removedCollections;

	private HashMap<String, JSONObject> newSettings;

	private String lastUpdateTime;


	/**
	 * Parameter order differs from field order: removed collections come before new collections,
	 * so callers must pass them in that order. The references are stored as given, not copied.
	 */
	public DBRebuiltEvent(HashSet<String> rebuiltCollections, HashSet<String> removedCollections, HashSet<String> newCollections, HashMap<String, JSONObject> newSettings, String lastUpdateTime)
	{
		this.rebuiltCollections = rebuiltCollections;
		this.newCollections = newCollections;
		this.removedCollections = removedCollections;
		this.newSettings = newSettings;
		this.lastUpdateTime = lastUpdateTime;
	}

	public DBRebuiltEvent(Intent rebuiltIntent)
	{
		fromIntent(rebuiltIntent);
	}

	@Override
	public Intent toIntent()
	{
		// No action is set; Events.post supplies DB_REBUILT from getAction.
		Intent rebuiltIntent = new Intent();

		rebuiltIntent.putExtra(REBUILT_COLLECTIONS,this.rebuiltCollections);
		rebuiltIntent.putExtra(NEW_COLLECTIONS,this.newCollections);
		rebuiltIntent.putExtra(REMOVED_COLLECTIONS,this.removedCollections);
		rebuiltIntent.putExtra(NEW_SETTINGS,this.newSettings);
		rebuiltIntent.putExtra(LU,this.lastUpdateTime);

		return rebuiltIntent;
	}

	@Override
	public void fromIntent(Intent rebuiltIntent)
	{
		this.rebuiltCollections = (HashSet<String>) rebuiltIntent.getSerializableExtra(REBUILT_COLLECTIONS);
		this.newCollections = (HashSet<String>) rebuiltIntent.getSerializableExtra(NEW_COLLECTIONS);
		this.removedCollections = (HashSet<String>) rebuiltIntent.getSerializableExtra(REMOVED_COLLECTIONS);
		this.newSettings = (HashMap<String, JSONObject>) rebuiltIntent.getSerializableExtra(NEW_SETTINGS);
		this.lastUpdateTime = (String) rebuiltIntent.getSerializableExtra(LU);
	}

	@Override
	public String getAction()
	{
		return EventsActions.DB_REBUILT;
	}

	public HashSet<String> getRebuiltCollections()
	{
		return this.rebuiltCollections;
	}

	public HashSet<String> getNewCollections()
	{
		return this.newCollections;
	}

	public HashSet<String> getRemovedCollections()
	{
		return this.removedCollections;
	}

	public HashMap<String, JSONObject> getNewSettings()
	{
		return this.newSettings;
	}

	public String getLastUpdateTime()
	{
		return this.lastUpdateTime;
	}

	/**
	 * Throws NullPointerException if any of the four fields is null, for example after decoding an
	 * intent that lacked one of those extras; lastUpdateTime is left unchanged.
	 */
	public void clear()
	{
		this.rebuiltCollections.clear();
		this.newCollections.clear();
		this.removedCollections.clear();
		this.newSettings.clear();
	}
}
