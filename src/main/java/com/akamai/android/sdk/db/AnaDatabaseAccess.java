/*
 * Wraps one writable SQLite database holding feed items, content sources, HTTP and session
 * statistics, user events, event logs, feed policies, segments, deleted feeds and a message list,
 * with query, insert, update and delete calls for each table. open() must run before anything
 * else, because every method uses the database field it sets; close() and handleDiskIOError()
 * release the connection and take it again. Writes to feeditem also tell VocAccelerator about
 * inserts, resourceready changes and full wipes. bulkInsert picks a table by an integer code and
 * inserts the whole batch in one transaction, while most single-row inserts catch SQLException and
 * report failure through their return value.
 */
package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

class AnaDatabaseAccess {
	/**
	 * Set by open(); null before the first open and after an open whose setup statements failed,
	 * which isOpen() reports as closed.
	 */
	private SQLiteDatabase database;
	private FeedDatabaseHelper helper;
	/**
	 * Used for the content resolver that bulkInsert notifies, the SDK shared preferences, and the
	 * database file path that open() deletes on corruption.
	 */
	private Context context;

	/**
	 * Default projection for feed item queries; queryFeedItemsByUri and queryFeedItemById always
	 * return these columns.
	 */
	private String[] feedItemColumns = { "_id", "provider", "title", "summary", "thumbfile", "url", "videofile",
			"feedtype", "size", "timestamp", "resourceready", "duration", "preference", "viewbookmark", "viewcount",
			"expirydate", "saved", "priority", "hidden", "shareurl", "creationtimestamp", "categories", "adserver",
			"tags", "preferredstream", "source", "metadata", "status", "keyserver", "drmstatus", "parentid", "scope",
			"childid", "responseheaders", "policyid", "refreshtimestamp", "maxage", "persisttoexpiration", "paused",
			"contentId", "lowcost_map_use", "lowcost_map_url", "lowcost_map_host", "sourcePath", "syncPending",
			"downloadState", "bytesDownloaded", "downloadFailureErrorCode", "markForDownloadTimestamp",
			"downloadCompletionTimestamp", "accessts", "drmfile", "maxdurationtocache", "storagePreference",
			"downloadInitiatedTimestamp", "preferredquality", "availability_ts", "segment" };

	private String[] contentSourceColumns = { "_id", "name", "url", "subscribed", "thumbfile", "signinrequired",
			"urlAuthRequired", "description", "language" };

	/**
	 * httpstats has no caller-chosen projection: queryHttpStats returns these columns unless the
	 * caller asks only for a row count.
	 */
	private String[] httpStatsColumns = { "_id", "feedid", "url", "downloadtype", "timestamp", "duration", "ttfb",
			"batterylevel", "ischarging", "connectiontype", "location", "signalstrength", "respcode",
			"requestheadersize", "responseheadersize", "contentlength", "mimetype", "mptype", "mpmethod", "mpwinner",
			"serverprofile", "amcid", "quicEnabled", "requestType", "v4Tries", "v6Tries", "contentLengthHeader",
			"maxRwnd", "brotliEnabled", "brotliUsed", "cacheable", "tpResult", "sessionId", "exceptionMessage",
			"precached", "redirected" };

	private String[] sessionStatsColumns = { "_id", "timestamp", "duration", "name" };

	private String[] userEventsColumns = { "_id", "name", "starttime", "stoptime", "connectiontype", "sessionId" };

	private String[] eventLogColumns = { "_id", "name", "timestamp", "sessionId" };

	private String[] feedpolicyColumns = { "policyid", "policytype", "displaywhenoffline", "mincontentexpiry" };

	private String[] segmentColumns = { "sgmntlname", "sgmntsname", "httpts", "timestamp", "subscribed",
			"downloadManifestTS", "fgSegment" };

	private String[] deletedfeedsColumns = { "_id", "timestamp" };

    private String[] messageListColumns = {
            "endpoint",
            "frequency",
            "timestamp"
    };

	AnaDatabaseAccess(Context context) {
		this.context = context;
		helper = new FeedDatabaseHelper(context, new DefaultDatabaseErrorHandler());
	}

	/**
	 * Removes a database side file if it is present; open() calls it for the main file and its
	 * journal, shm and wal companions.
	 */
	private void deleteFile(String fileName) {
		File f = new File(fileName);
		if (!f.exists()) {
			return;
		}
		f.delete();
	}

	/**
	 * Turns a value into a single-quoted SQL literal, with embedded quotes escaped, so ids and
	 * names can be concatenated into WHERE clauses and INSERT statements; null becomes an empty
	 * quoted literal rather than SQL NULL.
	 */
	private String quote(String value) {
		return (value != null ? DatabaseUtils.sqlEscapeString(value) : "''");
	}

	/**
	 * Called after SQLiteFullException: closing the helper drops the current connection, and
	 * open() takes a new one and runs its setup again; a failure here is only logged.
	 */
	private void handleDiskIOError() {
		Logger.e("AnaDatabaseAccess: handleDiskIOError closing db");
		try {
			close();
			open();
		} catch (Exception ex) {
			Logger.e("AnaDatabaseAccess: handleDiskIOError ", ex);
		}
	}

	/**
	 * Builds "SELECT count (*) from httpstats WHERE <selection>", so a non-empty selection is
	 * required because the WHERE keyword is always written.
	 */
	private Cursor queryHttpStatsCount(String selection, String[] selectionArgs) {
		StringBuffer query = new StringBuffer()
				.append("SELECT count (*) from ")
				.append("httpstats")
				.append(" WHERE ")
				.append(selection);
		return database.rawQuery(query.toString(), selectionArgs);
	}

	/**
	 * Inserts the values into the table selected by urlCode inside one transaction
	 * @param urlCode code of the target table
	 * @param values rows to insert
	 * @return number of rows processed
	 */
	public int bulkInsert(int urlCode, ContentValues[] values) {
		// Stays 0 for any urlCode not listed below.
		int count = 0;
		switch (urlCode) {
			// Codes 10 and 20 both go to feeditem; insertFeedItem catches its own SQL errors, so
			// each value is counted whether or not its row was stored.
			case 10:
			case 20:
				try {
					// Each case opens its own transaction; if an uncaught exception escapes the
					// loop, setTransactionSuccessful is skipped and endTransaction rolls back
					// every row of the batch.
					database.beginTransaction();
					for (ContentValues value : values) {
						insertFeedItem(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			// Code 40 goes to contentsource and counts only rows that insertContentSource reports
			// as stored.
			case 40:
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						boolean result = insertContentSource(value);
						if (result) {
							count++;
						}
					}
					// Observers of the sources URI are notified inside the transaction, before it
					// is marked successful and committed.
					context.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_SOURCES, null);
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			case 220: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						insertUserEvent(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}
			case 210: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						insertSessionStats(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}
			case 200: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						insertHttpStats(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}
			case 230: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						insertEventLog(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}
			case 240: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						addOrUpdateFeedPolicy(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}

			case 250: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
						addOrUpdateSegment(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
				break;
			}

			// Code 300 upserts message list rows keyed by endpoint; values without an endpoint are
			// skipped by addOrUpdateMessage but still counted.
			case 300: {
				try {
					database.beginTransaction();
					for (ContentValues value : values) {
					    addOrUpdateMessage(value);
						count++;
					}
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					Logger.e("AnaDatabaseAccess: Database Transaction failed " + ex);
				} finally {
					database.endTransaction();
				}
			    break;
            }
		}

		return count;
	}

    /**
     * Method to update all feed items that match with selection parameter with values
     * @param values values to update
     * @param selection selection parameter
     * @param selectionArgs selection parameter args
     * @return number of rows updated
     */
	public int updateFeedItem(ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		try {
			// Running out of disk space triggers a reconnect; other SQL errors are only logged,
			// and in both cases 0 is returned.
			count = database.update("feeditem", values, selection, selectionArgs);
		} catch (SQLiteFullException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			handleDiskIOError();
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
		}
		return count;
	}

    /**
     * Method used to update feed items with id as the input parameter
     * @param id Id of the feed item to be updated
     * @param values to be updated
     * @param selection selection parameter
     * @param selectionArgs selection parameter args
     * @return number of rows updated
     */
	public int updateFeedItemById(String id, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		try {
			// The id is always quoted into the clause and ANDed with any extra selection; when no
			// selection is given, selectionArgs are dropped because the clause then has no
			// placeholders.
			if (selection != null && !selection.isEmpty()) {
				count = database.update("feeditem", values, "_id=" + quote(id)
						+ " and " + selection, selectionArgs);
			} else {
				count = database.update("feeditem", values, "_id="
						+ quote(id), null);
			}
            
			// Notify VocAccelerator
			if (count == 1) {
				if (values.containsKey("resourceready")) {
					VocAccelerator.getInstance().onUpdate(id, values.getAsBoolean("resourceready"));
				}
			}
		} catch (SQLiteFullException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			handleDiskIOError();
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
		}
		return count;
	}

    /**
     * Method to delete all feed items that match with selection parameter
     * @param selection selection parameter
     * @param selectionArgs selection parameter args
     * @return number of rows deleted
     */
	public int deleteFeedItems(String selection, String[] selectionArgs) {
		int delCount = 0;
		// A selective delete leaves VocAccelerator alone; only deleting every row, with an empty
		// or null selection, also clears its cache.
		if (selection != null && !selection.isEmpty()) {
			delCount = database.delete("feeditem", selection, selectionArgs);
		} else {
			delCount = database.delete("feeditem", null, null);
			VocAccelerator.getInstance().onClearCache();
		}
		return delCount;
	}

    /**
     * Method to query feed items matching the feed query parameters in URI
     * @param uri contains query params names and query values
     * @param orderBy additional selection clause
     * @return database cursor
     */
	public Cursor queryFeedItemsByUri(Uri uri, String orderBy) {
		// Builds "hidden = not hidden [AND orderBy] [AND conditions…]". For example,
		// ?provider=X&title=foo&summary=bar becomes "… AND provider = 'X' AND (title LIKE ? OR
		// summary LIKE ?)" with the arguments %foo% and %bar%.
		Set<String> queryNames = uri.getQueryParameterNames();
		StringBuffer sb = new StringBuffer("");

		// only the items that are not hidden
		sb.append("hidden").append("=").append(AnaFeedItem.FEED_NOT_HIDDEN);

		// Despite its name, orderBy is ANDed into the WHERE clause here; the result is always
		// sorted by timestamp DESC.
		if (orderBy != null && orderBy.isEmpty() == false) {
			sb.append(" AND ").append(orderBy);
		}

		Iterator<String> i = queryNames.iterator();

		// Opens the link between the hidden filter and the first URI condition when there is at
		// least one query parameter.
		if (i.hasNext()) {
			sb.append(" AND ");
		}

		boolean title = false;
		boolean summary = false;
		String queryTitle = null;
		String querySummary = null;

		// Joiner placed between conditions; it starts as AND and switches to OR, for every later
		// join, once a title, summary or tags condition has been written.
		String comparePart = " AND ";
		// The LIKE arguments, in the order of their placeholders.
		List<String> likeArgs = new ArrayList<String>();

		while (i.hasNext()) {
			String name = i.next();
			if (name.equals("provider")) {
				String providerNames = uri.getQueryParameter(name);
				if (providerNames != null && providerNames.isEmpty() == false) {
					sb.append("provider").append(" = ").append(quote(providerNames));
				}
			}
			if (name.equals("resourceready")) {
				String resourceReady = uri.getQueryParameter(name);
				if (resourceReady != null && resourceReady.isEmpty() == false) {
					sb.append("resourceready");
					// Only the exact value "true" selects ready rows (resourceready != '0'); any
					// other value selects rows where it equals '0'.
					sb.append(resourceReady.equals("true") ? " !='0' " : " ='0' ");
				}
			}
			if (name.equals("categories")) {
				String query = uri.getQueryParameter(name);
				if (query != null && query.isEmpty() == false) {
					// A category ending in "Saved" is treated as a request for saved items instead
					// of a category substring match.
					if (query.endsWith("Saved")) {
						sb.append("saved").append(" = ").append(AnaFeedItem.FEED_SAVED);
					} else {
						sb.append("categories");
						sb.append(" LIKE  ").append(DatabaseUtils.sqlEscapeString("%" + query + "%"));
					}
				}
			}
			if (name.equals("scope")) {
				String query = uri.getQueryParameter(name);
				if (!TextUtils.isEmpty(query)) {
					sb.append("scope").append(" = ").append(quote(query));
				}
			}
			if (name.equals("title")) {
				queryTitle = uri.getQueryParameter(name);
				if (queryTitle != null && queryTitle.isEmpty() == false) {
					// Title and summary form one bracketed group, in whichever order they come.
					sb.append(summary ? "" : "(");
					sb.append("title");
					sb.append(" LIKE  ?");
					sb.append(summary || TextUtils.isEmpty(uri.getQueryParameter("summary")) ? ")" : "");
					// Title and summary use bound placeholders, so their arguments are added in
					// the order they appear in the clause.
					likeArgs.add("%" + queryTitle + "%");
					title = true;
					comparePart = " OR ";
				}
			}
			if (name.equals("summary")) {
				querySummary = uri.getQueryParameter(name);
				if (querySummary != null && querySummary.isEmpty() == false) {
					// Mirrors the title branch: opens the bracket when title has not been written
					// yet, and closes it when title came first or has no value.
					sb.append(title ? "" : "(");
					sb.append("summary");
					sb.append(" LIKE  ?");
					sb.append(title || TextUtils.isEmpty(uri.getQueryParameter("title")) ? ")" : "");
					likeArgs.add("%" + querySummary + "%");
					comparePart = " OR ";
					summary = true;
				}
			}
			if (name.equals("tags")) {
				String query = uri.getQueryParameter(name);
				if (query != null && query.isEmpty() == false) {
					sb.append("tags");
					sb.append(" LIKE  ").append(DatabaseUtils.sqlEscapeString("%" + query + "%"));
					comparePart = " OR ";
				}
			}
			// Adds the current joiner after each parameter name except the last one in iteration
			// order.
			if (i.hasNext()) {
				sb.append(comparePart);
			}
		}

		String[] selectionArgs = null;
		// Only title and summary add "?" placeholders, so arguments are passed only when one of
		// them was written; otherwise null keeps the placeholder and argument counts equal.
		if (summary || title) {
			 selectionArgs = likeArgs.toArray(new String[likeArgs.size()]);
		}

		return database.query("feeditem", feedItemColumns, sb.toString(), selectionArgs, null, null,
				"timestamp DESC", null);
	}

    /**
     * Generic feed items query method
     * @param uri unused
     * @param retColumnNames selection columns
     * @param whereClause where clause
     * @param whereArgs where clause arguments
     * @param orderBy order by
     * @return database cursor
     */
	public Cursor queryFeedItems(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs, String orderBy) {
		// A null or empty projection falls back to every feed item column, and a missing sort
		// order to newest first.
		if (retColumnNames == null || retColumnNames.length == 0) {
			retColumnNames = feedItemColumns;
		}

		if (orderBy == null || orderBy.isEmpty()) {
			orderBy = "timestamp DESC";
		}

		return database.query("feeditem", retColumnNames, whereClause, whereArgs, null, null, orderBy,
				null);

	}

    /**
     * Method to count the feed items matching the where clause
     * @param uri unused
     * @param retColumnNames unused
     * @param whereClause where clause
     * @param whereArgs where clause arguments
     * @param orderBy unused
     * @return database cursor holding the count
     */
	public Cursor queryFeedItemsCount(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// The projection, orderBy and uri are ignored; whereClause must be non-empty because the
		// WHERE keyword is always written.
		StringBuffer query = new StringBuffer().append("SELECT count (*) from ").append("feeditem").append(" WHERE ")
				.append(whereClause);
		return database.rawQuery(query.toString(), whereArgs);
	}

    /**
     * Method to query a feed item by id
     * @param id id of the feed item to be queried
     * @return database cursor
     */
	public Cursor queryFeedItemById(String id) {
		return database.query("feeditem", feedItemColumns, "_id = " + quote(id), null, null, null, "_id DESC", null);
	}

	/**
	 * A null projection selects endpoint, frequency and timestamp.
	 */
	public Cursor queryMessageList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		if (projection == null)
			cursor = database.query("messagelist", messageListColumns, selection, selectionArgs, null, null,
					sortOrder, null);
		else
			cursor = database.query("messagelist", projection, selection, selectionArgs, null, null,
					sortOrder, null);
		return cursor;
	}

    /**
     * Method to insert a new feed item to global database
     * @param values feed item values to be inserted
     * @return Uri corresponding to inserted feed item
     */
	public Uri insertFeedItem(ContentValues values) {
		Uri uri = null;
		try {
			// insertOrThrow turns a failed insert into an exception, so the URI and the
			// VocAccelerator call are reached only after the row is stored.
			database.insertOrThrow("feeditem", null, values);
			// The URI is built from the caller-supplied _id, so values must carry _id; on failure
			// null is returned.
			uri = Uri.parse("feeditems/" + values.getAsString("_id"));
			VocAccelerator.getInstance().onInsert(values.getAsString("_id"),
					values.getAsString("url"));
		} catch (SQLiteFullException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			handleDiskIOError();
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
		}
		return uri;
	}

    /**
     * Method to open database connection. If the database cannot be opened, destroys and re-creates the database.
     * @throws SQLException Database connection exception
     */
	public synchronized void open() throws SQLException {
		try {
			database = helper.getWritableDatabase();
			database.execSQL("PRAGMA foreign_keys=ON");
			database.execSQL("VACUUM");
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: open: ", ex);
			// Store the last corruption time stamp in SharedPreferences
			AnaUtils.getSDKSharedPreferences(context).edit().putLong("last_db_corruption_ts",
					Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis()).apply();
			// A null database means getWritableDatabase itself failed, so the files are deleted
			// and recreated; otherwise only the setup statements failed, and the connection is
			// closed and left null for isOpen() to report.
			if (database == null) {
				// delete the database files as the db is corrupt.
				String dbfilepath = context.getDatabasePath("feed.db").getPath();
				deleteFile(dbfilepath);
				deleteFile(dbfilepath + "-journal");
				deleteFile(dbfilepath + "-shm");
				deleteFile(dbfilepath + "-wal");
				try {
					// Second attempt on fresh files; if it fails too, database stays null and the
					// error is only logged.
					database = helper.getWritableDatabase();
					database.execSQL("PRAGMA foreign_keys=ON");
					database.execSQL("VACUUM");
				} catch (Exception reopenEx) {
					Logger.e("AnaDatabaseAccess: open: exception within exception handling: ", reopenEx);
				}
				// Clear the SDK cache
                VocService.createVocService(context.getApplicationContext()).clearCache();
            } else {
				database.close();
				database = null;
			}
		} catch (Exception ex) {
			Logger.e("AnaDatabaseAccess: open: Non SQL exception: ", ex);
		}
	}

    /**
     * Method to delete a feed item from global DB if it exists
     * @param id of the feed item to be deleted
     */
    public void deleteFeedItem(String id) {
		database.delete("feeditem", "_id = " + quote(id), null);
	}

    /**
     * Method to update feed items matching the selection parameters
     * @param values values to update
     * @param selection selection parameters
     * @param args selection parameter arguments
     * @return no of rows updated
     */
    public int updateFeedItemsWhere(ContentValues values, String selection, String[] args) {
		// An empty or null selection updates every feed item row.
		if (!TextUtils.isEmpty(selection)) {
			return database.update("feeditem", values, selection, args);
		} else {
			return database.update("feeditem", values, null, null);
		}
	}

    /**
     * Method to update a content source by id. If the content source does not exist, returns 0.
     * @param id of the content source to be updated
     * @param values values to update
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     * @return no of rows updated
     */
	public int updateContentSource(String id, ContentValues values, String selection, String[] selectionArgs) {
		// As in updateFeedItemById, the quoted id is always part of the clause, and args are
		// dropped when no extra selection is given.
		if (selection != null && !selection.isEmpty()) {
			return database.update("contentsource", values,
					"_id=" + quote(id) + " and " + selection, selectionArgs);
		} else {
			return database.update("contentsource", values,
					"_id=" + quote(id), null);
		}
	}

    /**
     * Method to update segments matching the selection parameters
     * @param values values to update
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     * @return no of rows updated
     */
    public int updateSegments(ContentValues values, String selection, String[] selectionArgs) {
		// selection is passed through unchanged, so null updates every segment.
		return database.update("segment", values, selection, selectionArgs);
	}

    /**
     * Method to delete the segments matching the selection, or all segments if the selection is empty
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     * @return no of rows deleted
     */
    public int deleteSegments(String selection, String[] selectionArgs) {
		int delCount = 0;
		if (selection != null && !selection.isEmpty()) {
			delCount = database.delete("segment", selection, selectionArgs);
		} else {
			delCount = database.delete("segment", null, null);
		}
		return delCount;
	}

    /**
     * Method to delete entries from http stats database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     */
    public void deleteHttpStats(String selection, String[] selectionArgs) {
		// An empty selection deletes every row; its args are cleared too, so arguments without
		// placeholders are never bound.
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("httpstats", selection, selectionArgs);
	}

    /**
     * Method to delete user events from database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     */
    public void deleteUserEvents(String selection, String[] selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("userevents", selection, selectionArgs);
	}

    /**
     * Method to delete event logs from database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     */
    public void deleteEventLog(String selection, String[] selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("eventlog", selection, selectionArgs);
	}

    /**
     * Method to delete session stats from database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     */
    public void deleteSessionStats(String selection, String[] selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("sessionstats", selection, selectionArgs);
	}

    /**
     * Method to delete entries from messagelist database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     * @return number of rows deleted
     */
    public int deleteMessageList(String selection, String[] selectionArgs) {
		int delCount = 0;
		if (!TextUtils.isEmpty(selection)) {
			delCount = database.delete("messagelist", selection, selectionArgs);
		} else {
			delCount = database.delete("messagelist", null, null);
		}
		return delCount;
	}

    /**
     * Method to delete all feed policies from global database
     * @return number of rows deleted
     */
    public int deleteFeedPolicies() {
		return database.delete("feedpolicy", null, null);
	}

    /**
     * Method to delete entries from deletedfeeds database
     * @param selection selection parameter
     * @param selectionArgs selection parameter arguments
     * @return no of rows deleted
     */
    public int deleteDeletedFeeds(String selection, String[] selectionArgs) {
		if (selection != null && !selection.isEmpty()) {
			return database.delete("deletedfeeds", selection, selectionArgs);
		} else {
			return database.delete("deletedfeeds", null, null);
		}
	}

    /**
     * Method to delete the content sources matching the selection
     * @return no of rows deleted
     */
    public int deleteContentSources(String selection, String[] selectionArgs) {
		// A null selection deletes every content source.
		return database.delete("contentsource", selection, selectionArgs);
	}

    /**
     * Method to query all columns from contentsource database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryContentSources(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// The projection and orderBy arguments are ignored; every content source column is
		// returned, sorted by _id ascending.
		return database.query("contentsource", contentSourceColumns, whereClause, whereArgs,
				null, null, "_id ASC", null);

	}

    /**
     * Method to query content source by id
     * @param sourceId id of the content source to be queried
     * @return database cursor
     */
    public Cursor queryContentSourceById(String sourceId) {
		return database.query("contentsource", contentSourceColumns,
				"_id = " + quote(sourceId), null, null, null,
				"_id DESC", null);

	}

    /**
     * Method to close the helper instance linked with database
     */
    public void close() {
		// Closing the helper also closes the database it handed out; the database field keeps
		// pointing at the closed instance until open() runs again.
		helper.close();
	}

    /**
     * Method to insert content source details in contentsource database
     * @param values values to insert
     * @return true: successfully inserted
     */
    public boolean insertContentSource(ContentValues values) {
		boolean result = true;
		try {
			// Any SQL failure, including a constraint violation, returns false; the bulk path
			// counts only true results.
			database.insertOrThrow("contentsource", null, values);
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to insert http stats details in httpstats database
     * @param values values to insert
     * @return true: successfully inserted
     */
    public boolean insertHttpStats(ContentValues values) {
		boolean result = true;
		try {
			// insertOrThrow reports failure by exception; the -1 check covers a failure signalled
			// by return value.
			long retVal = database.insertOrThrow("httpstats", null, values);
			if (retVal == -1) {
				result = false;
			}
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to update entries in messagelist database that match with the selection parameters
     * @param values values to update
     * @param selection selection parameter
     * @param args selection parameter arguments
     * @return no of rows updated
     */
    public int updateMessageList(ContentValues values, String selection, String[] args) {
		if (!TextUtils.isEmpty(selection)) {
			return database.update("messagelist", values, selection, args);
		} else {
			return database.update("messagelist", values, null, null);
		}
	}

    /**
     * Method to insert a deleted feed entry in deletedfeeds database
     * @param values values to insert
     * @return true: successfully inserted
     */
    public boolean addDeletedFeed(ContentValues values) {
		try {
			// Returns true only when a row id comes back; SQL errors are logged and give false.
			long retVal = database.insertOrThrow("deletedfeeds", null, values);
			if (retVal != -1) {
				return true;
			}
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: addDeletedFeeds" + ex);
		}

		return false;
	}

    /**
     * Method to query navigation segments from database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor querySegments(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// Returns every segment column with no ordering, whatever projection or order the caller
		// passes.
		return database.query("segment", segmentColumns, whereClause, whereArgs, null, null,
				null, null);

	}

    /**
     * Method to query deleted feeds from deletedfeeds database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryDeletedFeeds(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// Defaults apply only to null: an empty projection or an empty orderBy string is passed
		// through as given.
		if (retColumnNames == null) {
			retColumnNames = deletedfeedsColumns;
		}
		if (orderBy == null) {
			orderBy = "timestamp ASC";
		}
		return database.query("deletedfeeds", retColumnNames, whereClause, whereArgs, null, null,
				orderBy, null);
	}

    /**
     * Method to query http stats from database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryHttpStats(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		Cursor cursor = null;
		// A projection of exactly ["count (*)"] is answered by the raw count query; any other
		// projection is ignored in favour of all httpstats columns.
		if (retColumnNames != null && retColumnNames.length == 1 && retColumnNames[0].equals("count (*)")) {
			cursor = queryHttpStatsCount(whereClause, whereArgs);

		} else {
			cursor = database.query("httpstats", httpStatsColumns, whereClause, whereArgs, null, null,
					orderBy, null);
		}
		return cursor;

	}

    /**
     * Method to check if the database is open or not
     * @return true, if database is open
     */
    boolean isOpen() {
		// False when open() has never succeeded, when it left the field null after a failure, or
		// when the connection has been closed.
		if (database == null || !database.isOpen()) {
			return false;
		}
		return true;
	}

    /**
     * Method to insert session stats to global database
     * @param values values to insert
     * @return true if successfully inserted, false otherwise
     */
    public boolean insertSessionStats(ContentValues values) {
		boolean result = true;
		try {
			long retVal = database.insertOrThrow("sessionstats", null, values);
			if (retVal == -1) {
				result = false;
			}
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to query session stats from global database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor querySessionStats(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// Always returns the four session columns sorted by timestamp ascending; projection and
		// orderBy are ignored.
		return database.query("sessionstats", sessionStatsColumns, whereClause, whereArgs, null, null,
				"timestamp ASC", null);

	}

    /**
     * Method to insert user events to global database
     * @param values values to insert
     * @return true: successfully inserted
     */
    public boolean insertUserEvent(ContentValues values) {
		boolean result = true;
		try {
			long retVal = database.insertOrThrow("userevents", null, values);
			if (retVal == -1) {
				result = false;
			}
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to query user events from global database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryUserEvents(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		// The caller's orderBy is honoured here, but the projection is always the full userevents
		// column list.
		return database.query("userevents", userEventsColumns, whereClause, whereArgs, null, null,
				orderBy, null);

	}

    /**
     * Method to query event logs from global database
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryEventLog(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		return database.query("eventlog", eventLogColumns, whereClause, whereArgs, null, null,
				orderBy, null);

	}

    /**
     * Method to insert event logs to global database
     * @param values values to insert
     * @return true: successfully inserted
     */
    public boolean insertEventLog(ContentValues values) {
		boolean result = true;
		try {
			long retVal = database.insertOrThrow("eventlog", null, values);
			if (retVal == -1) {
				result = false;
			}
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to add/update feed policy details to global database
     * @param values values to insert
     * @return true: success insert operation
     */
    public boolean addOrUpdateFeedPolicy(ContentValues values) {
		boolean result = true;
		try {
			// INSERT OR REPLACE with positional VALUES, so they must follow the table's column
			// order; a row with the same key is replaced. Text fields are quoted, while numeric
			// fields are written as their string form, and a missing value becomes the literal
			// null.
			String sql = "INSERT OR REPLACE INTO " + "feedpolicy" + " VALUES (" + " "
					+ quote(values.getAsString("policyid")) + ","
					+ quote(values.getAsString("policytype")) + ","
					+ values.get("displaywhenoffline") + ","
					+ values.get("mincontentexpiry") + ")";
			database.execSQL(sql);
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: " + ex.toString());
			result = false;
		}
		return result;
	}

    /**
     * Method to query all feed policies
     * @param uri
     * @param retColumnNames
     * @param whereClause
     * @param whereArgs
     * @param orderBy
     * @return database cursor
     */
    public Cursor queryFeedPolicies(Uri uri, String[] retColumnNames, String whereClause, String[] whereArgs,
			String orderBy) {
		return database.query("feedpolicy", feedpolicyColumns, whereClause, whereArgs, null, null, null,
				null);
	}

    /**
     * Method to add/update navigation segment
     * @param values values to insert
     */
    public void addOrUpdateSegment(ContentValues values) {
		try {
			// Positional INSERT OR REPLACE in the order sgmntlname, sgmntsname, timestamp, httpts,
			// subscribed, downloadManifestTS, fgSegment, which must match the order in which the
			// segment table declares its columns.
			String sql = "INSERT OR REPLACE INTO " + "segment" + " VALUES (" + " "
					+ quote(values.getAsString("sgmntlname")) + ","
					+ quote(values.getAsString("sgmntsname")) + ","
					+ values.get("timestamp") + ","
					+ quote(values.getAsString("httpts")) + ","
					+ values.get("subscribed") + ","
					+ values.get("downloadManifestTS") + ","
					+ values.get("fgSegment") + ")";
			database.execSQL(sql);
		} catch (SQLException ex) {
			Logger.e("AnaDatabaseAccess: addOrUpdateSegment: " + ex);
		}
	}

    /**
     * Method to add/update message list
     * @param values values to insert
     */
	public void addOrUpdateMessage(ContentValues values) {
        String endpoint = values.getAsString("endpoint");
	    // Rows are keyed by endpoint, so values without one are silently ignored.
	    if (!TextUtils.isEmpty(endpoint)) {
            try {
            // All params to INSERT OR REPLACE should be passed, so get timestamp column value from db for this endpoint
	        String sql = "INSERT OR REPLACE INTO " + "messagelist" + " VALUES (" + " "
                    + quote(endpoint) + ","
                    + values.get("frequency") + ","
                    + "(SELECT " + "timestamp"
                              + " FROM " + "messagelist" + " WHERE "
                              + "endpoint" + " = " + quote(endpoint) + ")"
                    + ")";

            // REPLACE deletes the conflicting row before inserting, so the subquery copies the
            // existing timestamp forward; for a new endpoint it yields NULL.
            database.execSQL(sql);
            } catch (SQLException ex) {
                Logger.e("AnaDatabaseAccess: addOrUpdateMessageList: " + ex);
            }
        }
    }
}
