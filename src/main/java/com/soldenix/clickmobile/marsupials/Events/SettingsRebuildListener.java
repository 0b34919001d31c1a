package com.soldenix.clickmobile.marsupials.Events;

/**
 * Implemented this interface in a class whose instance needs to be notified that the database
 * has just been rebuilt.
 */
public interface SettingsRebuildListener
{
	/**
	 * This method is called when the database is rebuilt (New tables are created and old ones modified or deleted)
	 */
	void onSettingsRebuilded();
}
