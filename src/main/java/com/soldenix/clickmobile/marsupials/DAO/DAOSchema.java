/*
 * Turns a JSON array of property descriptors for one collection into lookup maps. Callers use
 * these maps to query property types, string lengths and key relations. The constructor is the
 * only place the maps are filled: it reads the collection name from the first element, then walks
 * every element. For each property it records a small JSON descriptor in propPref and the raw type
 * in schemaMap, so both maps end up with the same key set. The getters and compare read these maps
 * afterwards, and finalize empties everything, including the source array.
 */
package com.soldenix.clickmobile.marsupials.DAO;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.IComparator;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAOSchema implements IComparator<DAOSchema>
{
	public static final String PROPERTY_NAME = "PropertyName";
	public static final String PROPERTY_TYPE = "PropertyType";
	public static final int UNLIMITED_STRING = 0;
	/**
	 * Maps a property name to a descriptor holding PropertyType plus, depending on the type,
	 * PropertyLength, RelationTo, StringIdentifier and ValueType.
	 */
	private HashMap<String, JSONObject> propPref;
	/**
	 * Maps a property name to its raw PropertyType string; it is written together with propPref,
	 * so both hold the same names.
	 */
	private HashMap<String, String> schemaMap;
	private String SchemeObjectName;
	private String CreationString;
	private LogManager logManager;
	private final static String TAG = "DAOSchema";
	private JSONArray mSchemaJson;

	public final class Type
	{
		public static final String DURATION = "Duration";
		public static final String DATE = "Date";
		public static final String MULTI_VALUE = "MultiValue";
		public static final String DOUBLE = "Double";
		public static final String KEY = "Key";
		public static final String LONG = "Long";
	}

	public DAOSchema(JSONArray schemaJson)
	{
		this.propPref = new HashMap<String, JSONObject>();
		this.schemaMap = new HashMap<String, String>();
		this.logManager = LogManager.getLogManager();
		mSchemaJson = schemaJson;
		// Captured once here, so the text reflects the array as it was passed in.
		CreationString = schemaJson.toString();
		// Gets the scheme object name
		try
		{
			// Only the first element is read for the collection name; if it has no CollectionName
			// the error is logged, the name stays null and the property loop still runs.
			SchemeObjectName = mSchemaJson.getJSONObject(0).getString("CollectionName");
		}
		catch (Exception ex)
		{
			logManager.WriteLog(
					TAG,
					LogManager.LogLevel.error,
					ClickMobileApplication.getAppContext().getString(R.string.Error_DAOScheme_Constractor_CollectionNAmeNotFound),
					ex.getStackTrace(), ex);
		}

		// A JSONException on one element, such as a missing PropertyName, PropertyType or required
		// sub-field, skips only that element, because both maps are written at the end of the try
		// block.
		for (int i = 0; i < schemaJson.length(); i++)
		{
			try
			{
				JSONObject property = schemaJson.getJSONObject(i);
				JSONObject props = new JSONObject();
				String propertyName = property.getString(PROPERTY_NAME);
				String propertyType = property.getString(PROPERTY_TYPE);
				// BinaryData never enters either map, so containProperty returns false for it.
				if (propertyName.equals("BinaryData"))
				{
					continue;
				}
				props.put(PROPERTY_TYPE, propertyType);
				if (propertyType.equals("String"))
				{
					// String properties need StringTypeInfo.Length; without it the whole property
					// is dropped by the catch below.
					props.put("PropertyLength", property.getJSONObject("StringTypeInfo").getInt("Length"));
				}

				if (propertyType.equals(Type.KEY))
				{
					props.put("RelationTo", property.getJSONObject("KeyTypeInfo").getString("RelationTo"));
					if (property.getJSONObject("KeyTypeInfo").has("StringIdentifier"))
						props.put("StringIdentifier", property.getJSONObject("KeyTypeInfo").getString("StringIdentifier"));
				}

				if (propertyType.equals(Type.MULTI_VALUE))
				{
					// Multi value properties that are not keys are left out of the schema
					if (property.getJSONObject("MultiValueTypeInfo").isNull("KeyTypeInfo") || !property.getJSONObject("MultiValueTypeInfo").getString("ValueType").equals("TYPE_KEY"))
					{
						continue;
					}
					String relationTo = property.getJSONObject("MultiValueTypeInfo").getJSONObject("KeyTypeInfo").getString("RelationTo");
					String stringIdentifier = property.getJSONObject("MultiValueTypeInfo").getJSONObject("KeyTypeInfo").getString("StringIdentifier");
					String valueType = property.getJSONObject("MultiValueTypeInfo").getString("ValueType");
					props.put("RelationTo", relationTo);
					props.put("StringIdentifier", stringIdentifier);
					props.put("ValueType", valueType);
				}

				propPref.put(propertyName, props);
				schemaMap.put(propertyName, propertyType);
			}
			catch (JSONException ex)
			{
				logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOScheme_ConstratorError), ex.getStackTrace(), ex);
			}
		}
	}

	public HashMap<String, JSONObject> GetSchemaMap()
	{
		return propPref;
	}

	public String GetCollectionName()
	{
		return SchemeObjectName;
	}

	public HashMap<String, String> GetSchemePropertiesList()
	{
		return schemaMap;
	}

	public String GetPropertyType(String propertyName)
	{
		try
		{
			// Returns an empty string both when the name is unknown and when the descriptor has no
			// type. For an unknown name, get yields null and the resulting exception is caught
			// below.
			return propPref.get(propertyName).getString(PROPERTY_TYPE);
		}
		catch (Exception ex)
		{
			logManager.WriteLog(TAG, LogManager.LogLevel.error, String.format(ClickMobileApplication.getAppContext().getString(R.string.Error_DAOScheme_GetPropertyType), propertyName), ex.getStackTrace(), ex);
		}
		return "";
	}

	public int GetPropertyLength(String propertyName)
	{
		try
		{
			// Only String properties carry PropertyLength, so for a Long property getInt throws
			// and UNLIMITED_STRING (0) is returned.
			return propPref.get(propertyName).getInt("PropertyLength");
		}
		catch (JSONException ex)
		{
			logManager.WriteLog(TAG, LogManager.LogLevel.error, String.format(ClickMobileApplication.getAppContext().getString(R.string.Error_DAOScheme_GetPropertyLength), propertyName), ex.getStackTrace(), ex);
		}
		return UNLIMITED_STRING;
	}

	public boolean containProperty(String propertyName)
	{
		return propPref.containsKey(propertyName);
	}


	public String GetCreationString()
	{
		return CreationString;
	}

	public String getPropertyNameByTable(String tablename){
		// Only Key-typed entries match; MultiValue entries also hold RelationTo but are excluded
		// by their type. HashMap iteration order decides which name is returned when several keys
		// relate to the same table, and null means none matched.
		for(String key: propPref.keySet()){
			try {
				if(propPref.get(key).getString(PROPERTY_TYPE).equals(Type.KEY) &&
						propPref.get(key).getString("RelationTo").equals(tablename)){
					return key;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean compare(DAOSchema t) {
		// Two schemas match when their name sets are equal and their type values print identically
		// in each map's iteration order. The propPref descriptors, such as lengths and relations,
		// are not compared.
		if (schemaMap.size() != t.schemaMap.size()) return false;
		if (!schemaMap.keySet().equals(t.schemaMap.keySet())) return false;
		if (!schemaMap.values().toString().equals(t.schemaMap.values().toString())) return false;
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		logManager = null;
		if (null != propPref)
		{
			propPref.clear();
			propPref = null;
		}
		if (null != schemaMap)
		{
			schemaMap.clear();
			schemaMap = null;
		}
		// mSchemaJson is the same array object handed to the constructor, so stripping it here
		// also empties it for anything else holding that array.
		if (mSchemaJson != null) {
			try {
				while (mSchemaJson.length() > 0) {
					JSONObject json = mSchemaJson.getJSONObject(0);
					JSONArray names = json.names();
					while (names.length() > 0) {
						json.remove(names.getString(0));
						names.remove(0);
					}
					mSchemaJson.remove(0);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			mSchemaJson = null;
		}
		CreationString = null;
		SchemeObjectName = null;
	}

}
