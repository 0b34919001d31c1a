/*
 * Holds the action strings that tag broadcast intents; IntentFilter compares actions as whole
 * strings, so a sender and a receiver meet only when both use the same value. Two families of
 * actions are built from a name: localDbUpdate and propertyValueChanged prepend a private prefix
 * to a collection or property name, and those prefixes are not exposed for direct use.
 */
package com.soldenix.clickmobile.marsupials.Events;

public class EventsActions
{
	public static final String SMS_PERMISSION_GRANTED = "smsPermissionGranted";
	public static final String SETTINGS_CHANGED = "settings_changed";
	public static final String NETWORK_STATE = "networkState";
	public static final String SYNC_TO_SERVER_FAILED = "syncToServerFailed";
	public static final String FORM_SAVE_COMPLETED = "formSaveCompleted";
	public static final String CHANGE_SETTINGS_FAILED = "change_settings_failed";
	public static final String SETTINGS_RECEIVED = "settings_received";
	public static final String DB_REBUILT = "database_rebuilt";
	public static final String FORBIDDEN_NETWORK_REQUEST = "ForbiddenNetworkRequest";
	public static final String TAB_PROPERTY_CHANGED = "tabPropertyChanged";
	public static final String OBJECT_KEY_CHANGE = "objKeyChanged";
	public static final String LOCAL_UPDATE = "localUpdate";
	private static final String PROPERTY_VALUE_CHANGED = "propertyValueChanged";
	private static final String COLLECTION_UPDATE = "collectionUpdate";
	public static final String GPS_PROVIDER_CHANGED = "gpsProviderChanged";
	public static final String TIME_ZONE_CHANGED = "TimeZoneChanged";
	public static final String USER_LOGGED_OUT = "userLoggedOut";
	public static final String FILE_TRANSFER = "fileTransfer";
	public static final String IN_APP_HOST = "inAppHostEvent";
	public static final String NOTIFICATION_DISMISSED = "notificationDismissed";
	/**
	 * The constant's name and its string value differ; receivers match on the value
	 * "unauthorized", and CookieExpiredEvent posts under it.
	 */
	public static final String COOKIE_EXPIRED = "unauthorized";
	public static final String SHOW_ON_MAP_CLICKED = "showOnMapClicked";
	public static final String SHOW_MAP_ROUTE_CLICKED = "showMapRouteClicked";
	public static final String TASK_STATUS_CHANGED = "TaskStatusChanged";
	public static final String SYNC_STATE_CHANGED = "sync_state_changed";
	public static final String TIME_SHEET_SUBMISSION = "TimeSheetSubmission";
	public static final String TIME_SHEET_SUBMISSION_PROGRESS = "TimeSheetSubmissionProgress";
	public static final String TIME_SHEET_UN_SUBMISSION_PROGRESS = "TimeSheetUnSubmissionProgress";
	public static final String TIME_SHEET_SUBMISSION_CANCELLATION = "TimeSheetSubmissionCancellation";
    public static final String ACTION_LOCATION_SYNC_ALARM_LISTENER = "locationSyncListener";
	public static final String SELECTION = "selection";

	/**
	 * The prefix and the name are joined with no separator, so "orders" becomes
	 * "collectionUpdateorders". A receiver registered for one collection does not receive another
	 * collection's updates.
	 */
	public static String localDbUpdate(String collectionName)
	{
		return COLLECTION_UPDATE + collectionName;
	}

	/**
	 * Uses the same scheme with its own prefix: property "color" becomes
	 * "propertyValueChangedcolor".
	 */
	public static String propertyValueChanged(String propertyName)
	{
		return PROPERTY_VALUE_CHANGED + propertyName;
	}
}
