/*
 * Entry point from app code to the local user database; each call is passed to a DAL opened on
 * that database, usually through a wrapper around the caller's callback. Write paths add follow-up
 * work once the DAL reports success: they post a LocalUpdateEvent with the saved keys and ask Sync
 * to sync the affected collection. Reads, drafts, locations and summaries go straight through.
 * getRelatedObjectName and getRelatedStringIdentifier take their schema from Cache, so they depend
 * on Cache holding that collection. The instance is created lazily, and destroy closes the DAL and
 * drops it.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.util.SparseArray;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;
import com.soldenix.clickmobile.marsupials.DAO.DAOObject;
import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.DAO.TypeSummary;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.Database.SQLiteDB;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.LocalUpdateEvent;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.QueryObject;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataGateway
{
	private final static String TAG = "DataGateway";
	private static DataGateway mInstance;
	private static final Object syncObj = new Object();
	private DAL dal;

	@Override
	protected void finalize() throws Throwable {
		// Closes the DAL if destroy has not already done so, then runs the superclass finalizer.
		clearDal();
		super.finalize();
	}

	private void clearDal() {
		if (null != dal)
		{
			dal.close();
			dal = null;
		}
	}

	private DataGateway()
	{
		// Opens the user database; when it is an SQLite database, the upgrade check runs once per
		// instance, so it runs again after each destroy followed by getInstance.
		dal = new DAL(DAL.DBType.USER);
		if(dal.USER_DB!=null && dal.USER_DB instanceof SQLiteDB)
			((SQLiteDB)dal.USER_DB).checkForDbUpgrade();
	}

	public static DataGateway getInstance()
	{
		synchronized (syncObj)
		{
			if (mInstance == null)
			{
				mInstance = new DataGateway();
			}
			syncObj.notifyAll();
		}

		return mInstance;
	}

	public void getBussinessObject(QueryObject qo, final ICallback<DAOObject> callback)
	{
		// Pass-through wrapper: results and errors reach the caller unchanged.
		ICallback<DAOObject> daoObjCallback = new ICallback<DAOObject>()
		{
			@Override
			public void onSuccess(DAOObject obj)
			{
				callback.onSuccess(obj);
			}

			@Override
			public void onError(Exception ex)
			{
				callback.onError(ex);
			}
		};
		dal.GetBusinessObject(qo, daoObjCallback);
	}

    public void getBussinessObjectList(QueryObject qo, final ICallback<DAOArray> callback)
    {
        ICallback<DAOArray> daoObjCallback = new ICallback<DAOArray>()
        {
            @Override
            public void onSuccess(DAOArray obj)
            {
                callback.onSuccess(obj);
            }

            @Override
            public void onError(Exception ex)
            {
                callback.onError(ex);
            }
        };
        dal.GetBussinessObjects(qo, daoObjCallback);
    }

	/**
	 * Saves a batch and, once every object has reported back, announces the saved keys and syncs
	 * the collection.
	 */
	public void updateBussinessObjects(final DAOArray daoArray, final ICallback<DAOObject> callback)
	{
		ICallback<DAOObject> daoObjCallback;
		daoObjCallback = new ICallback<DAOObject>()
		{
			// One callback is expected per object; count starts at the array size and handleCount
			// finishes the batch when it reaches zero. Example: three objects with two saved and
			// one failed take count through 3, 2, 1, 0, and at zero ids holds the two saved keys.
			int count = daoArray.size();
			final Object syncObj = new Object();
			List<Integer> succeededSavedKeys = new ArrayList<Integer>(count);
			private void handleCount() {
				synchronized (syncObj) {
					if (--count == 0) {
						// Nothing is posted or synced when the batch is empty or no object was
						// saved. The collection name comes from the first object, so every object
						// in the batch is treated as belonging to that collection.
						if(daoArray.size() > 0 && succeededSavedKeys.size() > 0)
						{
                            int size = succeededSavedKeys.size();
                            int[] ids = new int[size];
							for (int i = 0; i < size; i++) {
								ids[i] = succeededSavedKeys.get(i);
							}
							Events.getInstance().post(new LocalUpdateEvent(daoArray.get(0).GetCollectionName(), ids));
							// The sync result is ignored; the caller has already been told about
							// each object.
							Sync.getInstance().syncData(daoArray.get(0).GetCollectionName(), new ICallback() {
								@Override
								public void onSuccess(Object obj) {

								}

								@Override
								public void onError(Exception ex) {
								}
							});
						}
					}
					syncObj.notifyAll();
				}
			}

			@Override
			public void onSuccess(DAOObject obj)
			{
				// The caller hears about each object before its key is recorded and the batch is
				// counted down.
				callback.onSuccess(obj);
                succeededSavedKeys.add(obj.getKey());
                handleCount();
			}

			@Override
			public void onError(Exception ex)
			{
				callback.onError(ex);
                handleCount();
			}
		};

		dal.UpdateBussinessObjects(daoArray, true, false, false, daoObjCallback);
	}

	/**
	 * When asSync is false, the update is done as in the two-argument overload.
	 */
	public void updateBussinessObjects(final DAOArray daoArray, final boolean asSync, final ICallback<DAOObject> callback) {
		// When asSync is true, the same counting logic runs, but asSync is passed to the DAL as
		// its last flag.
		if (asSync) {
			ICallback<DAOObject> daoObjCallback;
			daoObjCallback = new ICallback<DAOObject>() {
				int count = daoArray.size();
				final Object syncObj = new Object();
				List<Integer> succeededSavedKeys = new ArrayList<Integer>(count);

				private void handleCount() {
					synchronized (syncObj) {
						if (--count == 0) {
							if (daoArray.size() > 0 && succeededSavedKeys.size() > 0) {
								int size = succeededSavedKeys.size();
								int[] ids = new int[size];
								for (int i = 0; i < size; i++) {
									ids[i] = succeededSavedKeys.get(i);
								}
								Events.getInstance().post(new LocalUpdateEvent(daoArray.get(0).GetCollectionName(), ids));
								Sync.getInstance().syncData(daoArray.get(0).GetCollectionName(), new ICallback() {
									@Override
									public void onSuccess(Object obj) {

									}

									@Override
									public void onError(Exception ex) {
									}
								});
							}
						}
						syncObj.notifyAll();
					}
				}

				@Override
				public void onSuccess(DAOObject obj) {
					callback.onSuccess(obj);
					succeededSavedKeys.add(obj.getKey());
					handleCount();
				}

				@Override
				public void onError(Exception ex) {
					callback.onError(ex);
					handleCount();
				}
			};
			dal.UpdateBussinessObjects(daoArray, true, false, asSync, daoObjCallback);
		} else {
			// Delegates so the DAL receives false as its last flag, as in the two-argument method.
			updateBussinessObjects(daoArray, callback);
		}
	}

	public void updateBussinessObject(final DAOObject daoObject, final ICallback<DAOObject> callback)
	{
		ICallback<DAOObject> daoObjCallback;
		daoObjCallback = new ICallback<DAOObject>()
		{

			@Override
			public void onSuccess(DAOObject obj)
			{
				// On success the steps run in order: the event with the single key, then the sync
				// request, then the caller's callback.
				Events.getInstance().post(new LocalUpdateEvent(obj.GetCollectionName(), new int[]{obj.getKey()}));
				Sync.getInstance().syncData(daoObject.GetCollectionName(), new ICallback()
				{
					@Override
					public void onSuccess(Object obj)
					{
					}

					@Override
					public void onError(Exception ex)
					{
						// Sync errors are only logged and never reach the caller, whose onSuccess
						// still runs.
						LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "Sync after updating object failed: " + ex);
					}
				});
				callback.onSuccess(obj);
			}

			@Override
			public void onError(Exception ex)
			{
				callback.onError(ex);
			}
		};

		dal.UpdateBussinessObject(daoObject, true, false, false, daoObjCallback);
	}

	public void deleteObject(String type, int objectKey, ICallback<Integer> callback)
	{
		// Goes straight to the DAL with no event or sync, unlike setObjectsIsDeleted.
		dal.DeleteBusinessObject(type, objectKey, callback);
	}

	public void setObjectsIsDeleted(final String scheduleType, int[] keysToDelete, final ICallback<?> callback)
	{
		// Marks the keys as deleted (the true flag) and, on success, requests a sync of that type
		// before reporting success with null; the sync outcome is ignored.
		dal.setObjectsIsDeleted(scheduleType, keysToDelete, true, new ICallback()
		{
			@Override
			public void onSuccess(Object obj)
			{
				Sync.getInstance().syncData(scheduleType, new ICallback()
				{
					@Override
					public void onSuccess(Object obj)
					{

					}

					@Override
					public void onError(Exception ex)
					{
					}
				});
				callback.onSuccess(null);
			}

			@Override
			public void onError(Exception ex)
			{
				callback.onError(ex);
			}
		});
	}

	public void getAllGOScheme(final ICallback<HashMap<String, DAOSchema>> callback)
	{
		ICallback<HashMap<String, DAOSchema>> daoObjCallback;
		daoObjCallback = new ICallback<HashMap<String, DAOSchema>>()
		{

			@Override
			public void onSuccess(HashMap<String, DAOSchema> list)
			{
				callback.onSuccess(list);
			}

			@Override
			public void onError(Exception ex)
			{
				callback.onError(ex);
			}
		};
		dal.getAllScheme(daoObjCallback);
	}

	public void getSettings(final String setting, final ICallback<JSONObject> callback)
	{
		// mainScreen comes from a separate DAL method that returns an array, which is wrapped as
		// {"modules": [...]}; a failure while building that object goes to onError. Every other
		// setting name is passed through unchanged.
		if ("mainScreen".equals(setting))
		{
			ICallback<JSONArray> daoObjCallback;
			daoObjCallback = new ICallback<JSONArray>()
			{

				@Override
				public void onSuccess(JSONArray obj)
				{
					try
					{
						JSONObject result = new JSONObject();
						result.put("modules", obj);
						callback.onSuccess(result);
					}
					catch (Exception ex)
					{
						callback.onError(ex);
					}
				}

				@Override
				public void onError(Exception ex)
				{
					callback.onError(ex);
				}
			};
			dal.getSettingsMainScreen(daoObjCallback);
		}
		else
		{
			dal.getSettings(setting, new ICallback<JSONObject>()
			{
				@Override
				public void onSuccess(JSONObject obj)
				{
					LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Return settings from DB");
					callback.onSuccess(obj);
				}

				@Override
				public void onError(Exception ex)
				{
					callback.onError(ex);
				}
			});
		}
	}

	public String getRelatedObjectName(String objectName, String propertyName)
	{
		// getScheme returns null for a collection that is not cached, and that null is handed to
		// the DAL as is.
		DAOSchema daoSc = Cache.getInstance().getScheme(objectName);
		return dal.GetRelatedObjectNameFromKeyOrMV(daoSc, propertyName);
	}

    public String getRelatedStringIdentifier(String objName, String propName)
    {
        DAOSchema daoSchema = Cache.getInstance().getScheme(objName);
        return dal.GetRelatedStringIdentifierFromKeyOrMV(daoSchema, propName);
    }

	public void getObjectTypesList(final ICallback<ArrayList<String>> callback) {
		dal.getObjectTypesList(callback);
	}

	public void setObjectViewed(String objectName, int key, boolean isViewed, ICallback callback) {
		dal.setObjectViewed(objectName, key, isViewed, callback);
	}

	public void getLocations(ICallback<List<LocationUnit>> callback) {
		dal.getLocations(callback);
	}

	public void saveDraft(String type, String title, int offset, JSONObject dataObj){
		dal.saveDraft(type, title, offset, dataObj);
	}

	public void deleteDraft(String title){
		dal.deleteDraft(title);
	}

	public DraftsManager.Draft getDraft(String title){
		return dal.getDraft(title);
	}

	public List<DraftsManager.Draft> getDrafts(){
		return dal.getDrafts();
	}

	public void clearDrafts(){
		dal.clearDrafts();
	}

	public SparseArray<TypeSummary> getActivitiesSummary(DataFilter filter)
	{
		return dal.getActivitiesSummary(filter);
	}

	public SparseArray<ArrayList<Integer>> findActivitiesCollisions(List<Integer> offsetsToCheck)
	{
		return dal.findActivitiesCollisions(offsetsToCheck);
	}

    public void getObjectByName(String scheme, String searchValue, HashMap<String, QueryObject.PropertyType> properties, final ICallback<DAOObject> callback){
        dal.getObjectByName(scheme, searchValue, properties, callback);
    }

	/**
	 * Closes the DAL before dropping the instance; the next getInstance opens a new DAL and
	 * repeats the upgrade check.
	 */
	public static synchronized void destroy()
	{
		if (mInstance != null)
		{
			mInstance.clearDal();
		}
		mInstance = null;
	}
}
