/*
 * Lists the names of collections whose settings were modified, removed or added, sent as three
 * HashSet extras under the SETTINGS_CHANGED action. The no-argument constructor starts with three
 * empty sets. The Intent constructor keeps whatever fromIntent reads, which is null for any
 * missing extra.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

import java.util.HashSet;

public class SettingsChangedEvent implements IEvent
{
	private static final String MODIFIED_COLLECTIONS = "m_c";
	private static final String REMOVED_COLLECTIONS = "r_c";
	private static final String ADDED_BVS = "a_b";

	private HashSet<String> modifiedCollections;

	private HashSet<String> removedCollections;

	private HashSet<String> addedCollections;

	public SettingsChangedEvent()
	{
		this.modifiedCollections = new HashSet<String>(0);
		this.removedCollections = new HashSet<String>(0);
		this.addedCollections = new HashSet<String>(0);
	}

	/**
	 * Stores the given sets by reference, so later changes made by the caller show through the
	 * getters and in toIntent.
	 */
	public SettingsChangedEvent(HashSet<String> modifiedCollections, HashSet<String> removedCollections, HashSet<String> addedCollections)
	{
		this.modifiedCollections = modifiedCollections;
		this.removedCollections = removedCollections;
		this.addedCollections = addedCollections;
	}

	public SettingsChangedEvent(Intent intent)
	{
		fromIntent(intent);
	}

	@Override
	public Intent toIntent()
	{
		// The intent is built without an action; Events.post sets SETTINGS_CHANGED from getAction
		// before broadcasting.
		Intent settingsChangedIntent = new Intent();

		settingsChangedIntent.putExtra(MODIFIED_COLLECTIONS,this.modifiedCollections);
		settingsChangedIntent.putExtra(REMOVED_COLLECTIONS,this.removedCollections);
		settingsChangedIntent.putExtra(ADDED_BVS,this.addedCollections);

		return settingsChangedIntent;
	}

	@Override
	public void fromIntent(Intent settingsChangesIntent)
	{
		// There is no empty-set fallback here, unlike in CollectionSyncedEvent: an absent extra
		// leaves the field null, and the getter then returns null.
		this.modifiedCollections = (HashSet<String>) settingsChangesIntent.getSerializableExtra(MODIFIED_COLLECTIONS);
		this.removedCollections = (HashSet<String>) settingsChangesIntent.getSerializableExtra(REMOVED_COLLECTIONS);
		this.addedCollections = (HashSet<String>) settingsChangesIntent.getSerializableExtra(ADDED_BVS);
	}

	public HashSet<String> getModifiedCollections()
	{
		return this.modifiedCollections;
	}

	public HashSet<String> getRemovedCollections()
	{
		return this.removedCollections;
	}

	public HashSet<String> getAddedCollections()
	{
		return this.addedCollections;
	}

	@Override
	public String getAction()
	{
		return EventsActions.SETTINGS_CHANGED;
	}
}
