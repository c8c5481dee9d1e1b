/*
 * Static helpers that create, look up and delete feed item rows through the content provider at
 * CONTENT_URI_FEEDS, and remove the media files that belong to them. Rows are turned back into
 * AnaFeedItem objects either by the AnaFeedItem Cursor constructor or, for the web projection, by
 * createFeedItemFromCursor. Deleting a feed runs in a fixed order: notify VocAccelerator, mark the
 * row, remove its files, delete the row, then record the id in the deleted feeds table. The class
 * holds no state, and every method works only through the Context it is given.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * FeedItem Controller
 */
public class AnaFeedController {

	/**
	 * Creates a web feed item object with provided values in media feed database
	 * @param url Key for the feeditem
	 */
	static AnaFeedItem createWebFeedItem(final Context context, String url, 
			String id, long size) {
		ContentValues values = new ContentValues();
		int extraIdx = url.lastIndexOf("imformat=chrome");
		String finalURL = null;
		if (extraIdx > 0) {
			finalURL = url.substring(0, extraIdx-1);
		} else {
			finalURL = url;
		}
		// The new row starts hidden, not resource ready and pending sync. Its media file name
		// comes from the id, so the same id always maps to the same file.
		values.put("_id", id);
		values.put("url", finalURL); 
		values.put("size", size); 
		values.put("provider", "sdk"); 
		values.put("title", ""); 
		values.put("summary", ""); 
		values.put("thumbfile", ""); 
		values.put("duration", "0"); 
		
		values.put("feedtype", "sdk/fg"); 
		values.put("scope", VocScope.WEBCONTENT.name());
		values.put("timestamp", AnaUtils.getCurrentUTCTimeInMillis());
		values.put("videofile", 
				"file_" + id);
		// Expires in 30 days
		values.put("expirydate", 
				AnaUtils.getCurrentUTCTimeInMillis() + 2592000000L);
		values.put("viewbookmark", 0);
		values.put("viewcount", 0);
		values.put("resourceready", 0);
		values.put("hidden",1);
		values.put("shareurl", "");
		values.put("categories", "");
		values.put("tags", "");
		values.put("priority", "10");
		values.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());
		values.put("syncPending", 1);
		
		// A failed insert is only logged. The read-back below then returns null, or returns
		// whatever row already holds this id.
		try {
			context.getApplicationContext()
				.getContentResolver()
					.insert(Uri.parse(
							AnaProviderContract.CONTENT_URI_FEEDS.toString()),	values);
		}catch(Exception ex)
		{
			Logger.dd("AnaFeedController: createWebFeedItem, ex: "+ex);
		}
		return getAnaFeedItem(context, id);
	}

	/**
	 * Reads columns by position, not by name, so this order must match the WEBFEEDITEM_COLUMNS
	 * projection used in getWebFeedItemByUrl. Integer flags count as true only when they equal 1.
	 * VocScope.valueOf throws if the stored scope is not an enum constant name.
	 */
	private static AnaFeedItem createFeedItemFromCursor(Cursor cursor) {
		if (cursor == null) 
			return null;
		
		AnaFeedItem feedItem = new AnaFeedItem();
		int iter  = 0;
		feedItem.setId(cursor.getString(iter++));
		feedItem.setUrl(cursor.getString(iter++));
		feedItem.setResourceReady(cursor.getInt(iter++) == 1);
		feedItem.setRefreshTimeStamp(cursor.getLong(iter++));
		feedItem.setMaxAge(cursor.getInt(iter++));
		feedItem.setParentId(cursor.getString(iter++));
		feedItem.setChildId(cursor.getString(iter++));
		feedItem.setRespHeaders(cursor.getString(iter++));
		feedItem.setPolicyId(cursor.getString(iter++));
		feedItem.setVideoFileName(cursor.getString(iter++));
		feedItem.setType(cursor.getString(iter++));
		feedItem.setScope(VocScope.valueOf(cursor.getString(iter++)));
		feedItem.setViewCount(cursor.getInt(iter++));
		feedItem.setAccessTs(cursor.getLong(iter++));
		feedItem.setSyncPending(cursor.getInt(iter++) == 1);
		feedItem.setSegment(cursor.getString(iter++));
		feedItem.setSize(cursor.getLong(iter++));
		feedItem.setMustRevalidate(cursor.getInt(iter++) == 1);

		return feedItem;
	}
	
	/**
	 * Clears https web contents from the cache
	 */
	public static void clearHttpsWebContent(final Context context) {

		Cursor cursor = null;
		try {
			// Matches WEBCONTENT rows whose URL begins with "https", using a SQL LIKE prefix
			// pattern.
			String selection = "scope='" + VocScope.WEBCONTENT.name() + "'" +
					" and url like 'https%'";
			cursor = context.getContentResolver().
					query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, selection, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				// One set of values is reused for every row. Rows stay in the database but are
				// marked not ready and lose their stored headers, while their files are deleted.
				ContentValues values = new ContentValues();
				values.put("resourceready", false);
				values.put("responseheaders", "");
				AnaFeedItem feedItem;
				while (!cursor.isAfterLast()) {
					feedItem = new AnaFeedItem(cursor);
					// delete the files
					String fullPathMedia = VocUtils.getMediaPath(context, null);
					File thumbFile = new File(fullPathMedia + feedItem.getThumbFileName());
					File videoFile = new File(fullPathMedia + feedItem.getVideoFileName());
					
					if (thumbFile.exists()) {
						thumbFile.delete();
					}
					if (videoFile.exists()) {
						videoFile.delete();
					}
					// Updates a single row by appending its id to the feeds URI.
					context.getContentResolver()
						.update(Uri.parse(
								AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), 
								values, null,  null);
					cursor.moveToNext(); 
				}
			}
		} catch(Exception ex) {
			// Any exception ends the loop. Rows handled before it stay cleared, and later rows are
			// left as they were.
			Logger.e("AnaFeedController: clearHttpsContent: ", ex);
		} finally {
			if (cursor != null) {
					try {
						cursor.close();
					}
					catch(Exception ex) { }
			}
		}
	}
	
	/**
	 * Deletes depth-first, children before their parent, because File.delete fails on a non-empty
	 * directory. All delete results are ignored.
	 */
	public static void deleteDirectory(File dir) {
		Logger.d("AnaFeedControllerdeleteDirectory: file = " + dir.getAbsolutePath());
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					deleteDirectory(file);
				}
			}
		}
		dir.delete();
	}
	
	/**
	 * Deletes a feed item with its files and records it as deleted
	 * @return number of deleted rows
	 */
	public static int deleteFeed(Context context, String feedId, int reason) {
		int result = 0;
		// If no row has this id, nothing happens and 0 is returned.
		AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
		if (feedItem != null) {
			Set<String> removeFeeds = new HashSet<String>();
			removeFeeds.add(feedItem.getId());
			// Alert the accelerator
			VocAccelerator.getInstance().onDelete(removeFeeds);
			ContentValues values = new ContentValues();
			values.put("status", AnaFeedItem.STATUS_MARKED_FOR_DELETE);
			values.put("paused", 0); // Reset pause status
			values.put("resourceready", 0); // Disable resource
			context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()+"/"+feedItem.getId()),
					values, null, null);

			// Clean up the fs
			AnaFeedController.deleteFeedInFileSystem(context, feedItem);
			// Now remove the feed item from the database
			result = context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()+"/"+feedItem.getId()), 
					null, null);

			// Put an entry in a db so that the response will contain deleted feeds
			values.clear();
			// The values object is cleared and reused, and the caller's feedId is recorded with
			// the current time.
			values.put("_id", feedId);
			values.put("timestamp", System.currentTimeMillis());
			context.getContentResolver()
					.insert(Uri.parse(
							AnaProviderContract.DELETED_FEEDS_URI.toString()),	values);

		} 

		return result;
	}

	
	/**
	 * Cleanup file system associated with a feeditem
	 */
	public static void deleteFeedInFileSystem(final Context context, AnaFeedItem feedItem) {
		if (feedItem == null)
			return;

		// Each file path is the source path and the file name joined with no separator added
		// between them.
		String fullPathMedia = feedItem.getSourcePath();
		File thumbFile = new File(fullPathMedia + feedItem.getThumbFileName());
		File videoFile = new File(fullPathMedia + feedItem.getVideoFileName());
		if (thumbFile.exists()) {
			thumbFile.delete();
		}
		if (videoFile.exists()) {
			videoFile.delete();
		}
		// Runs even when neither file existed.
		AnaDiskUtils.resetUsedMemory();
	} 

	/**
	 * Retrieves a single Feed item from the DB based on the given ID
	 */
	public static AnaFeedItem getAnaFeedItem(final Context context, String id) {
		// A null context or an empty id returns null without running a query.
		if ((context != null) && (!TextUtils.isEmpty(id))) {	
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(id);
			// The selection clause is built from a one-element id list, so it matches a single id.
			Cursor cursor = context.getContentResolver().
					query(AnaProviderContract.CONTENT_URI_FEEDS, null, 
							AnaProviderContract.getIdSelectionClause(ids),
							null, null);
			
			if (cursor != null) {
				AnaFeedItem feedItem=null;
				if(cursor.moveToFirst())
					feedItem = new AnaFeedItem(cursor);
				// Only the first row is used, and the cursor is closed before returning.
				cursor.close();
				return feedItem;
			}
		}
		return null;
	}

	/**
	 * The method can be used to obtain the Akamai Feed Item from the database associated with the
	 * remote source URL provided by the client application.
	 *
	 * @return AnaFeedItem
	 */
	public static AnaFeedItem getAnaFeedItemByUrl(final Context context, String providerUrl) {
		// Matches the URL exactly as a bound argument and returns only the first matching row, or
		// null if there is none.
		Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, 
				"url=?", new String[] {providerUrl}, null);
		AnaFeedItem feedItem = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				feedItem = new AnaFeedItem(cursor);
			}
			cursor.close();
		}
		return feedItem;
	}


	/**
	 * Returns the cached feed item matching the given URL
	 */
	public static AnaFeedItem getWebFeedItemByUrl(final Context context, String webUrl) {
	AnaFeedItem feedItem = null;
	// Only rows with resourceready equal to 1 are returned. The narrower WEBFEEDITEM_COLUMNS
	// projection is why createFeedItemFromCursor is used instead of the AnaFeedItem Cursor
	// constructor.
	Cursor cursor = context.getContentResolver()
				.query(AnaProviderContract.CONTENT_URI_FEEDS, 
						AnaProviderContract.WEBFEEDITEM_COLUMNS, 
				"url=?" + " and " + "resourceready" 
				+ "=?", new String[] {webUrl, "1"}, null);
	if (cursor != null) {
		try {
			if (cursor.moveToFirst()) {
				feedItem = createFeedItemFromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
	}
	return feedItem;
}

}
