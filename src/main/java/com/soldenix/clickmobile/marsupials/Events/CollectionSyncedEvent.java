/*
 * Reports which integer keys of one named collection were updated or deleted, sent as HashSet
 * extras. The broadcast action embeds the collection name, so receivers subscribe per collection
 * through EventsActions.localDbUpdate. fromIntent reads the name and both sets back, and
 * substitutes empty sets for missing extras, so both key getters return non-null sets after
 * decoding.
 */
package com.soldenix.clickmobile.marsupials.Events;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashSet;

public class CollectionSyncedEvent implements IEvent
{
	private static final String UPDATED_KEYS = "updatedKeys";
	private static final String DELETED_KEYS = "deletedKeys";
	private static final String COLLECTION_NAME = "collectionName";

	private String collectionName;
	private HashSet<Integer> updatedKeys;
	private HashSet<Integer> deletedKeys;

	public CollectionSyncedEvent(String colName, HashSet<Integer> updatedKeys, HashSet<Integer> deletedKeys)
	{
		this.collectionName = colName;
		this.updatedKeys = updatedKeys;
		this.deletedKeys = deletedKeys;
	}

	/**
	 * Leaves every field null; call fromIntent before using the getters.
	 */
	public CollectionSyncedEvent() {}

	public CollectionSyncedEvent(Intent intent)
	{
		fromIntent(intent);
	}

	@Override
	public String getAction()
	{
		// The action depends on collectionName, so it must be set before toIntent or posting:
		// "orders" gives "collectionUpdateorders", and a null name gives "collectionUpdatenull".
		return EventsActions.localDbUpdate(this.collectionName);
	}

	@Override
	public Intent toIntent()
	{
		Intent intent = new Intent(getAction());
		intent.putExtra(COLLECTION_NAME, this.collectionName);
		intent.putExtra(UPDATED_KEYS, this.updatedKeys);
		intent.putExtra(DELETED_KEYS, this.deletedKeys);

		return intent;
	}

	@Override
	public void fromIntent(Intent localUpdateIntent)
	{
		this.collectionName = localUpdateIntent.getStringExtra(COLLECTION_NAME);

		Serializable updatedKeysArray = localUpdateIntent.getSerializableExtra(UPDATED_KEYS);
		if (updatedKeysArray != null) {
			// The cast is unchecked; an extra of another Serializable type under this key fails
			// only when an element is later used as an Integer.
			this.updatedKeys = (HashSet<Integer>) updatedKeysArray;
		}
		else {
			this.updatedKeys = new HashSet<>(0);
		}

		Serializable deletedKeysArray = localUpdateIntent.getSerializableExtra(DELETED_KEYS);
		if (deletedKeysArray != null) {
			this.deletedKeys = (HashSet<Integer>) deletedKeysArray;
		}
		else {
			this.deletedKeys = new HashSet<>(0);
		}
	}

	public HashSet<Integer> getUpdatedKeys()
	{
		return this.updatedKeys;
	}

	public HashSet<Integer> getDeletedKeys()
	{
		return this.deletedKeys;
	}

	public void setDeletedKeys(HashSet<Integer> deletedKeys)
	{
		this.deletedKeys = deletedKeys;
	}

	public String getCollectionName()
	{
		return this.collectionName;
	}
}
