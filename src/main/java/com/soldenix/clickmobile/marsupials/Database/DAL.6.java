package com.soldenix.clickmobile.marsupials.Database;

import android.database.Cursor;
import android.util.Pair;

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings;
import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.Settings.SettingsForm;
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneConversion;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAL
{

	private LogManager logManager;

	/*
     	Rewrites the related multi-value tables of the given properties from the object's values,
     	and records temp key references for keys below -1
     */
	private void UpdateMultiValueTable(final DAOObject daoObject, final ArrayList<String> mvProperties, final ICallback<DAOObject> Callback)
	{
		try
		{
			// Each property starts its own asynchronous delete and re-insert chain, so Callback
			// can be called several times, once per inserted child and once per error.
			for (final String mvPropName: mvProperties)
			{
				final String parentName = daoObject.GetCollectionName();
				final String childName = GetRelatedObjectNameFromKeyOrMV(daoObject.GetDAOScheme(), mvPropName);
				final Integer parentKey = (Integer) daoObject.GetPropertyValue("Key");

				// Existing rows for this parent are deleted before the new ones are inserted, so
				// the table ends up holding exactly the keys in the current value.
				deleteDataFromMVPerProp(parentName, childName, mvPropName, parentKey,
                          new ICallback()
                          {
                              @Override
                              public void onSuccess(Object data)
							  {

								final String objectName = daoObject.GetCollectionName();
								BusinessSettings.getInstance().getFormSettings(objectName, new ICallback<SettingsForm>()
								{
									@Override
									public void onSuccess(SettingsForm settings)
									{
										try
										{
											final String mobileKey = (String) daoObject.GetPropertyValue(settings.getMobileKeyProperty());
											JSONArray mvPropertyValue = (JSONArray) daoObject.GetPropertyValue(mvPropName);
											// An empty array only clears the table. Callback is
											// then never called, because it is only called per
											// inserted child.
											for (int i = 0; i < mvPropertyValue.length(); i++)
											{
												final int childKey = mvPropertyValue.getJSONObject(i).getInt("Key");
												AddDataToMultiValue(parentName, childName, mvPropName, parentKey, childKey,
														new ICallback<DAOObject>()
														{
															@Override
															public void onSuccess(DAOObject data)
															{
																// Success is reported before the temp key references
																// below are written, and errors from those writes
																// are ignored.
																Callback.onSuccess(null);

																// Keys below -1 are treated as temporary. A parent
																// of exactly -1 with a temporary child matches no
																// branch, so no reference is recorded for it.
																if (parentKey < -1 && childKey < -1)
																{ //insert temp key for parent, and child
																	insertTempKeyReference(parentKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ParentKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																					insertTempKeyReference(childKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ChildKey",
																							new ICallback()
																							{
																								@Override
																								public void onSuccess(Object data)
																								{
																								}

																								@Override
																								public void onError(Exception e)
																								{
																								}
																							}

																					);
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}
																	);

																} else if (parentKey < -1)
																{ //insert temp key for parent
																	insertTempKeyReference(parentKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ParentKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}
																	);
																} else if (parentKey > -1 && childKey < -1)
																{ //insert temp key for child
																	insertTempKeyReference(childKey, mobileKey, getRelatedTableName(parentName, childName, mvPropName), "ChildKey",
																			new ICallback()
																			{
																				@Override
																				public void onSuccess(Object data)
																				{
																				}

																				@Override
																				public void onError(Exception e)
																				{
																				}
																			}

																	);
																}
															}

															@Override
															public void onError(Exception exception)
															{
																LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "error adding Multi Value Item - " + exception);
																Callback.onError(exception);
															}
														}
												);

											}
										}
										catch (Exception e)
										{
											Callback.onError(e);
										}
									}

									// If the form settings can't be loaded, nothing is inserted
									// and Callback is never called.
									@Override
									public void onError(Exception e)
									{
									}
								});
							  }

							  @Override
							  public void onError(Exception exception)
							  {
								  Callback.onError(exception);
							  }
						  }
				);
			}
		}
		catch (Exception e)
		{
			LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.ERROR_MESSAGE_UPDATE_MULTIVALUE) + " - " + e);
			Callback.onError(e);
		}
	}

	private void deleteAllDataFromMVByObjectName(String objectName, final ICallback<Integer> iCallback)
	{
		final DAOSchema scheme = Cache.getInstance().getScheme(objectName);

		ArrayList<Pair<String, String>> mvObjectWithProp = getMVObjectWithProp(scheme);
		if (!mvObjectWithProp.isEmpty())
		{
			// The deletes run without waiting for each other, so success is reported below before
			// they finish, and a later failure can call onError after onSuccess.
			for (Pair<String, String> objectWithProp: mvObjectWithProp)
			{
				String parentName = objectName,
						childName = objectWithProp.first,
						mvPropertyName = objectWithProp.second;
				final String relatedTableName = getRelatedTableName(parentName, childName, mvPropertyName);

				getUserDb().DeleteData(relatedTableName, null, new ICallback<Integer>()
				{
					@Override
					public void onSuccess(Integer data)
					{
					}

					@Override
					public void onError(Exception e)
					{
						logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on delete data from table Table: " + relatedTableName);
						iCallback.onError(e);
					}
				});
			}
			iCallback.onSuccess(null);

		} else
		{
			iCallback.onSuccess(null);
		}
	}

	private void deleteDataFromMV(String objectName, int key, final ICallback<Integer> callback)
	{
		final DAOSchema scheme = Cache.getInstance().getScheme(objectName);

		ArrayList<Pair<String, String>> mvObjectWithProp = getMVObjectWithProp(scheme);
		if (!mvObjectWithProp.isEmpty())
		{
			// The same callback is passed to every property's delete, so it can be called once per
			// multi-value property.
			for (Pair<String, String> objectWithProp: mvObjectWithProp)
			{
				String parentName = objectName,
						childName = objectWithProp.first,
						mvPropertyName = objectWithProp.second;
				deleteDataFromMVPerProp(parentName, childName, mvPropertyName, key, callback);
			}
		} else
		{
			// With no multi-value properties, the result is 0; otherwise it is null from each
			// delete.
			callback.onSuccess(0);
		}
	}

	private void deleteDataFromMVPerProp(String parentName, String childName, String mvPropName,
                                         int parentKey, final ICallback iCallback)
	{
		final String relatedTableName = getRelatedTableName(parentName, childName, mvPropName);

		ArrayList<Object> deleteList = new ArrayList<Object>();
		deleteList.add("ParentKey");
		deleteList.add("=");
		// This deletes every child row linked to parentKey, whatever its child key.
		deleteList.add(parentKey);

		getUserDb().DeleteData(relatedTableName, deleteList, new ICallback()
		{
			@Override
			public void onSuccess(Object data)
			{
				iCallback.onSuccess(null);
			}

			@Override
			public void onError(Exception e)
			{
				logManager.WriteLog("DAL", LogManager.LogLevel.error, "Error on delete data from table Table: " + relatedTableName);
				iCallback.onError(e);
			}
		});
	}

	private void AddDataToMultiValue(final String parentName, final String childName, final String mvPropertyName,
                                     int parentKey, int childKey, final ICallback<DAOObject> Callback)
	{
		HashMap<String, Pair<?, SQLiteDB.DataType>> params = new HashMap<>();
		params.put("ParentKey", new Pair(parentKey, SQLiteDB.DataType.INTEGER));
		params.put("ChildKey", new Pair(childKey, SQLiteDB.DataType.INTEGER));
		//table name
		final String tableName = getRelatedTableName(parentName, childName, mvPropertyName);

		getUserDb().InsertData(tableName, params, new ICallback<Cursor>()
		{
			@Override
			public void onSuccess(Cursor data)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.debug, ClickMobileApplication.getAppContext().getString(R.string.Message_MultiValueAddedToTable) + parentName + " - " + childName + " - " + mvPropertyName);
				Callback.onSuccess(null);
			}

			@Override
			public void onError(Exception e)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.ERROR_MESSAGE_ErrorAddingItemsToMultiValueTable) + tableName + " - " + e);
				Callback.onError(e);
			}
		});
	}

	/*
    Function to read the child keys of a multi-value property from its related table
     */
	public List<Long> getChildrenKeysFromMultiValueTable(String objectType, int parentKey, String mvPropertyName)
	{
		// The list is returned at once and filled only inside the SelectData callback, so callers
		// see the rows only if SelectData calls back before returning; otherwise the list is
		// empty.
		final List<Long> childrenKeys = new ArrayList<>(0);
		DAOSchema schema = Cache.getInstance().getScheme(objectType);

		if (schema != null)
		{
			final String mvTableName = getRelatedTableName(objectType, GetRelatedObjectNameFromKeyOrMV(schema, mvPropertyName), mvPropertyName);

			ArrayList<String> columns = new ArrayList<>(1);
			columns.add("ChildKey");

			ArrayList<Object> whereList = new ArrayList<>(3);
			whereList.add("ParentKey");
			whereList.add("=");
			// The key is bound as a string here, while deletes bind it as an int.
			whereList.add(String.valueOf(parentKey));

			getUserDb().SelectData(mvTableName, columns, whereList, null, new ICallback<ArrayList<HashMap<String, String>>>()
			{
				@Override
				public void onSuccess(ArrayList<HashMap<String, String>> rows)
				{
					if (rows != null)
					{
						for (HashMap<String, String> row : rows)
						{
							String childKey = row.get("ChildKey");
							// Empty or unparsable child keys are logged and skipped, so the result
							// can hold fewer keys than the table has rows.
							if (childKey != null && !childKey.isEmpty())
							{
								try
								{
									childrenKeys.add(Long.parseLong(childKey));
								}
								catch (Exception e)
								{
									LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query result error: " + e.getMessage(), e.getStackTrace());
								}
							}
							else
							{
								LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query result, child key is null or empty");
							}
						}
					}
				}

				@Override
				public void onError(Exception e)
				{
					LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable: select query failed, mv table name: " + mvTableName + ", error: " + e.getMessage(), e.getStackTrace());
				}
			});
		}
		else
		{
			LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "getChildrenKeysFromMultiValueTable can't perform, the schema is null from cache, object type: " + objectType);
		}

		return childrenKeys;
	}

	private DAOSchema CreateDAOSchemeFromDBData(HashMap<String, String> itemData) throws JSONException
	{
		DAOSchema result;

		if (itemData != null)
		{
			try
			{
				// Returns null if the data is null, the Scheme column is missing, or the JSON
				// doesn't parse.
				if (itemData.get("Scheme") != null)
				{
					final JSONArray jsonSchema = new JSONArray(itemData.get("Scheme"));
					result = new DAOSchema(jsonSchema);
					return result;
				}
				else
				{
					logManager.WriteLog("DAL", LogManager.LogLevel.info, "Scheme is null for object: " + itemData.get("Collection_Name"));
				}
			}
			catch (Exception e)
			{
				LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "error while creating scheme in CreateDAOSchemeFromDBData - " + e);
			}
		}

		return null;
	}

	private DAOObject CreateDAOObjectFromDBData(HashMap<String, String> itemData, String objectType, EngineerTimeZoneConversion engineerTimeZoneConversion) throws JSONException
	{
		Object parsedObj = null;
		try
		{
			final DAOSchema schema = Cache.getInstance().getScheme(objectType);
			final JSONObject jsonObject = new JSONObject();
			// A missing schema throws here, and the catch below turns that into a null result.
			jsonObject.put("@objectType", schema.GetCollectionName());
			HashMap<String, String> schemaPropertiesList = schema.GetSchemePropertiesList();

			for (Map.Entry<String, String> entry : schemaPropertiesList.entrySet())
			{
				final String propertyName = entry.getKey();
				final String type = entry.getValue();
				JSONArray multiValueObject;

				if (type.equals("MultiValue"))
				{
					String key = itemData.get("Key");
					if (key != null && !key.isEmpty())
					{
						// Multi-value properties are rebuilt from the related table's ChildKey
						// rows, each wrapped as {"Key": n}, rather than read from the row's own
						// column.
						List<Long> childrenKeys = getChildrenKeysFromMultiValueTable(objectType, Integer.parseInt(key), propertyName);
						multiValueObject = new JSONArray();
						for (long child: childrenKeys)
						{
							final JSONObject jsonChild = new JSONObject();
							jsonChild.put("Key", child);
							multiValueObject.put(jsonChild);
						}
						parsedObj = multiValueObject;
					}
					else
					{
						LogManager.getLogManager().WriteLog("DAL", LogManager.LogLevel.error, "CreateDAOObjectFromDBData, object key not exist build mv value from related table can't be performed");
						parsedObj = GetDataFromCorserInSOType(itemData, propertyName, type);
					}
				}
				else if ("Date".equalsIgnoreCase(type))
				{
					parsedObj = GetDataFromCorserInSOType(itemData, propertyName, type);
					// Stored dates are in the engineer's time zone and are converted back here.
					// ConvertColumnsToSQLType does the reverse when writing.
					if (parsedObj != null && !String.valueOf(parsedObj).isEmpty())
						parsedObj = engineerTimeZoneConversion.fromEngineerTimeZone(String.valueOf(parsedObj));
				}
				else
				{
					parsedObj = GetDataFromCorserInSOType(itemData, propertyName, type);
				}

				jsonObject.put(propertyName, parsedObj);
			}

			final DAOObject result = new DAOObject(jsonObject);

			// String.valueOf turns a missing flag into "null", which reads as false.
			result.setIsViewed(String.valueOf(itemData.get("CM_isViewed")).equalsIgnoreCase("true"));
			result.setIndirect(String.valueOf(itemData.get("CM_isIndirect")).equalsIgnoreCase("true"));
			String revisionInSO = String.valueOf(itemData.get("CM_RevisionInSO"));
			// A missing or empty revision counts as 0. A non-numeric one throws, and the whole
			// object becomes null.
			result.setRevisionInSO((revisionInSO.isEmpty() || revisionInSO.equals("null")) ? 0 : Integer.parseInt(revisionInSO));

			return result;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private Object GetDataFromCorserInSOType(HashMap<String, String> itemData, String propertyName, String type)
	{
		Object parsedObj;
		String objString = itemData.get(propertyName);

		parsedObj = parseValueByType(propertyName, type, objString);
		return parsedObj;
	}

	private Object parseValueByType(String propertyName, String type, String objString)
	{
		// A missing column stays null, and it is still written into the JSON object under its
		// property name.
		if (objString == null)
			return null;

		try
		{
			switch (type)
			{
				case "Boolean":
					return Boolean.parseBoolean(String.valueOf(objString));

				case "MultiValue":
					return (Object) new JSONArray(objString);

				case "Double":
					return Double.valueOf(objString);

				case "Key":
				case "Duration":
				case "Long":
					// Key, Duration and Long values are all parsed as Integer, so a value beyond
					// the int range fails and comes back null.
					return Integer.valueOf(objString);

				case "String":
				case "Relative time":
				case "Date":
				// Date values pass through unchanged here; the time zone conversion is done by the
				// caller.
				default:
					return objString;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logManager.WriteLog("DAL", LogManager.LogLevel.error, String.format("Error in GetDataFromCoarserInSOType %s:%s - ", propertyName, type));
		}
		return null;
	}

	private HashMap ConvertToSQLOrderBy(QueryObject queryData)
	{
		HashMap<String, QueryObject.QueryOrderByType> orderBy = queryData.get_orderBy();
		HashMap orderBySQL = new HashMap();
		for (Map.Entry entry : orderBy.entrySet())
		{
			orderBySQL.put(entry.getKey().toString(), ConvertOrderByType(entry.getValue().toString()));
		}
		return orderBySQL;
	}

	private SQLiteDB.OrderByType ConvertOrderByType(String orderBy)
	{
		switch (orderBy)
		{
			case "ASC":
				return SQLiteDB.OrderByType.ASC;
			case "DESC":
				return SQLiteDB.OrderByType.DESC;
			default:
				// Any value other than ASC or DESC falls back to ascending order.
				return SQLiteDB.OrderByType.ASC;
		}
	}

	private HashMap<String, Pair<?, SQLiteDB.DataType>> ConvertColumnsToSQLType(DAOObject modelData, EngineerTimeZoneConversion engineerTimeZoneConversion)
	{
		try
		{
			Object object;
			HashMap<String, JSONObject> scheme = modelData.GetDAOScheme().GetSchemaMap();
			HashMap<String, Pair<?, SQLiteDB.DataType>> columnsInSQLType = new HashMap<>();

			Iterator<String> i = modelData.GetJsonData().keys();
			while (i.hasNext())
			{
				String col = i.next();
				// Only properties in both the object's data and its schema become columns;
				// @objectType is metadata and is skipped.
				if ("@objectType".equals(col) || scheme.get(col) == null)
				{
					continue;
				}
				Pair<String, JSONObject> schemeCol = ConvertJsonObjectToPair(scheme.get(col));
				SQLiteDB.DataType colType = ConvertToSQLType(schemeCol.first);

				if (colType == SQLiteDB.DataType.TEXT)
				{
					Object value = modelData.GetPropertyValue(col);
					// For date columns the raw value replaces this string form and is then
					// converted to the engineer's time zone.
					object = value != null ? value.toString() : null;
					if (engineerTimeZoneConversion != null && "Date".equalsIgnoreCase(schemeCol.first))
					{
						object = modelData.GetPropertyValue(col);
						if (object != null && !String.valueOf(object).isEmpty())
							object = engineerTimeZoneConversion.toEngineerTimeZone(String.valueOf(object));
					}
				}
				else if (((colType == SQLiteDB.DataType.INTEGER) && (modelData.GetPropertyValue(col) != null) &&
						(modelData.GetPropertyValue(col) instanceof JSONObject)))
					object = ((JSONObject) modelData.GetPropertyValue(col)).getInt("Key");
				else
					object = modelData.GetPropertyValue(col);

				columnsInSQLType.put(col, new Pair<>(object, colType));
			}

			return columnsInSQLType;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any failure, including a missing PropertyType in the schema, makes the whole map null.
		return null;
	}

	private HashMap ConvertSchemeHashMapToSQLType(HashMap schemeMap)
	{
		try
		{
			HashMap schemeSqlType = new HashMap();

			for (Object name : schemeMap.entrySet())
			{
				Map.Entry nameEntry = (Map.Entry) name;
				SQLiteDB.DataType colType = ConvertToSQLType(nameEntry.getValue().toString());
				schemeSqlType.put(nameEntry.getKey().toString(), colType);
			}

			return schemeSqlType;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/*
	Function to convert the JSONObject to Pair <type, scheme>, where type is the value of "PropertyType"
	 */
	private Pair<String, JSONObject> ConvertJsonObjectToPair(JSONObject scheme)
	{
		try
		{
			// Returns the pair (PropertyType value, same schema object), or null if PropertyType
			// is missing.
			String key = scheme.getString("PropertyType");
			// This removes the entry whose name equals the type value, not PropertyType, and it
			// changes the cached schema object in place.
			scheme.remove(key);
			return new Pair<>(key, scheme);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/*
    Function To create array list of columns
     */
	private ArrayList<String> CreateColumnsList(HashMap params)
	{
		ArrayList<String> columns = new ArrayList<>();
		for (Object name : params.entrySet())
		{
			Map.Entry nameEntry = (Map.Entry) name;
			columns.add((String) nameEntry.getKey());
		}

		return columns;
	}

	/*
    Function to create queryObject from dao object
     */
	private QueryObject CreateQueryObjectFromDOAObject(DAOObject data, SettingsForm settings)
	{
		QueryObject queryObject = new QueryObject();
		try
		{
			queryObject.set_ObjectType(data.GetCollectionName());
			queryObject.set_filterList(CreateWhereListFromDAOObject(data, settings));
			queryObject.set_orderBy(null);
			return queryObject;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Builds a query with a filter taken from the object and settings and no ordering;
			// returns null if building the filter fails.
			return null;
		}
	}

}
