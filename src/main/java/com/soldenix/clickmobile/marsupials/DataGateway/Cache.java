/*
 * Process-wide cache with two stores: a map of collection schemas keyed by name and an LruCache of
 * arbitrary objects. The single instance is created lazily. At creation, if a user is signed in,
 * the schema map is replaced by all schemas loaded through DataGateway. destroy empties both
 * stores and drops the instance, so the next getInstance builds a fresh one and loads again.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

import android.util.LruCache;

import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Security.Authentication;

import java.util.HashMap;
import java.util.Set;

public class Cache
{
	private HashMap<String, DAOSchema> schemeCacheList;
	private static Cache cacheInstance = null;
	private LruCache<String, Object> mLruCache = null;
	private final static String TAG = "Cache";
	private static final Object syncObj = new Object();
	/**
	 * With LruCache's default size of 1 per entry, this limit is an entry count: 1024*1024*30 =
	 * 31,457,280 entries.
	 */
	private static final int LRU_CACHE_SIZE = 1024 * 1024 * 30;

	public static Cache getInstance()
	{
		synchronized (syncObj)
		{
			if (cacheInstance == null)
			{
				cacheInstance = new Cache();
			}
			syncObj.notifyAll();
		}
		return cacheInstance;
	}

	private Cache()
	{
		schemeCacheList = new HashMap<String, DAOSchema>(10);
		mLruCache = new LruCache<String, Object>(LRU_CACHE_SIZE);

		// Without a current user, the schema map holds only what setScheme adds.
		if (Authentication.getInstance().hasCurrentUser()) {
			initFromDB(new ICallback() {
				@Override
				public void onSuccess(Object obj) {

				}

				@Override
				public void onError(Exception error) {
					LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "initFromDB failed: " + error.getMessage(), error.getStackTrace());
				}
			});
		}
	}

	public DAOSchema getScheme(String schemeName)
	{
		return schemeCacheList.get(schemeName);
	}

	public void setScheme(String schemaName, DAOSchema scheme)
	{
		schemeCacheList.put(schemaName, scheme);
	}

	private void initFromDB(final ICallback callback)
	{
		DataGateway.getInstance().getAllGOScheme(new ICallback<HashMap<String, DAOSchema>>()
		{
			@Override
			public void onSuccess(HashMap<String, DAOSchema> list)
			{
				// The old map is cleared and then replaced by the loaded map object itself, so
				// schemas added through setScheme before this point are lost.
				schemeCacheList.clear();
				schemeCacheList = list;
				callback.onSuccess(null);
			}

			@Override
			public void onError(Exception ex)
			{
				LogManager.getLogManager().WriteLog(
						TAG,
						LogManager.LogLevel.error,
						"Cant get scheme list from DB");
				callback.onError(ex);
			}
		});
	}

	public void put(String key, Object value)
	{
		mLruCache.put(key, value);
	}

	public Object get(String key)
	{
		return mLruCache.get(key);
	}

	public Set<String> getObjectList(){
        return schemeCacheList.keySet();
    }

	public boolean has(String key)
	{
		// LruCache cannot store null keys or values, so a null from get means the key is absent.
		// The lookup also marks the entry as most recently used.
		return get(key) != null;
	}

	private void clear()
	{
		if (null != schemeCacheList)
		{
			schemeCacheList.clear();
			schemeCacheList = null;
		}
		if (null != mLruCache)
		{
			mLruCache.evictAll();
			mLruCache = null;
		}
	}

	public static synchronized void destroy()
	{
		if (cacheInstance != null)
		{
			cacheInstance.clear();
			cacheInstance = null;
		}
	}

}
