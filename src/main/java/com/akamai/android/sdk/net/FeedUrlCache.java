/*
 * Keeps an in-memory two-way map between feed ids and URLs, plus the set of URLs whose resource is
 * ready. It is filled from the feeds content provider by load and kept current through put,
 * setReady and removeById. All map access synchronizes on the instance, and until load has
 * finished isReady reports every URL as ready.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;

import java.util.HashMap;
import java.util.HashSet;

class FeedUrlCache
{
	private HashMap<String, String> idToUrl = new HashMap<>(100);
	private HashMap<String, String> urlToId = new HashMap<>(100);
	private HashSet<String> readyUrls = new HashSet<>(100);
	
	private volatile boolean loaded;
	
	public void clear()
	{
		synchronized (this)
		{
			this.idToUrl.clear();
			this.readyUrls.clear();
			this.urlToId.clear();
		}
	}
	
	public void load(Context context)
	{
		// The projection order fixes the column indexes read below: 0 id, 1 url, 2 resourceready.
		Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
				new String[]{ "_id", "url", "resourceready" }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					String id = cursor.getString(0);
					String url = cursor.getString(1);
					int readyFlag = cursor.getInt(2);

					// Locks per row, so lookups from other threads are not blocked for the whole
					// cursor walk.
					synchronized (this)
					{
						this.idToUrl.put(id, url);
						this.urlToId.put(url, id);

						if (readyFlag == 1)
						{
							this.readyUrls.add(url);
						}
					}

					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		synchronized (this)
		{
			// Set even when the query returned no cursor; from then on only URLs in readyUrls
			// count as ready.
			this.loaded = true;
		}
	}
	
	public void removeById(String id)
	{
		synchronized (this)
		{
			String url = this.idToUrl.get(id);
			// An unknown id is ignored.
			if (url != null)
			{
				this.idToUrl.remove(id);
				this.urlToId.remove(url);
				this.readyUrls.remove(url);
			}
		}
	}
	
	/**
	 * Does not touch readyUrls, so a newly put URL counts as not ready once load has run, until
	 * setReady marks it.
	 */
	public void put(String id, String url)
	{
		synchronized (this)
		{
			this.idToUrl.put(id, url);
			this.urlToId.put(url, id);
		}
	}
	
	/**
	 * Works only for ids already mapped; setReady for an id not yet put or loaded has no effect.
	 */
	public void setReady(String id, boolean ready)
	{
		synchronized (this)
		{
			String url = this.idToUrl.get(id);
		
			if (url != null)
			{
				if( ready )
				{
					this.readyUrls.add(url);
				}
				else
				{
					this.readyUrls.remove(url);
				}
			}
		}
	}

	protected boolean isReady(String url)
	{
		synchronized (this)
		{
			// Example: before load, isReady of any URL is true; after load, it is true only for
			// URLs with resourceready 1 or marked by setReady.
			return !this.loaded || this.readyUrls.contains(url);
		}
	}
	
	public synchronized String getIdByUrl(String url)
	{
		String id;
		
		synchronized (this)
		{
			id = this.urlToId.get(url);
		}
		
		return id;
	}
}
