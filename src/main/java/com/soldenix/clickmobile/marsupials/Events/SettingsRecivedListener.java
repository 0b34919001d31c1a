package com.soldenix.clickmobile.marsupials.Events;

/**
 * Implemented this interface in a class whose instance needs to be notified that the settings
 * have just been received.
 */
public interface SettingsRecivedListener
{
	/**
	 * This method is called when the settings list is received.
	 */
	void onSettingRecived();
}
