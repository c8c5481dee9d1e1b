/*
 * Exposes the SDK's local database to content resolvers. A static UriMatcher maps each path to an
 * int code, and query, delete, update, insert and bulkInsert switch on that code to call the
 * matching AnaDatabaseAccess method. onCreate registers the paths and opens the database. Each
 * later operation reopens the database if needed and returns null or 0 if it stays closed. Writes
 * announce changes through notifyChange, so cursors that query has bound to a URI can refresh.
 */
package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.model.AnaFeedItem;

public class AnaContentProvider extends ContentProvider {
    
        // database object for accessing the database 
	    private AnaDatabaseAccess database;
        
        // used for the URI matching
        private static final int FEEDITEMS = 10;
        private static final int FEEDITEM_ID = 20;
        private static final int FEEDITEM_URI = 30;
        private static final int CONTENTSOURCES = 40;
        private static final int CONTENTSOURCE_ID = 50;
        private static final int CONTENTSOURCES_URI = 60;
        private static final int HTTP_STATS = 200;
        private static final int SESSION_STATS = 210;
        private static final int USER_EVENTS = 220;
        private static final int EVENT_LOGS = 230;
        private static final int FEED_POLICY = 240;
        private static final int SEGMENTS = 250;
        private static final int DELETED_FEEDS = 260;
        /**
         * Codes only need to be distinct; match returns 130 for "feeditemcount", and only query
         * handles that code.
         */
        private static final int FEEDITEM_COUNT = 130;
        private static final int FEED_STATS = 290;
        private static final int MESSAGE_LIST = 300;
        
        //用于uri matching
        private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        
        public static void initialize() {
            uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems", FEEDITEMS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter", FEEDITEM_URI);        
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter/*", FEEDITEM_URI);        
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/*", FEEDITEM_ID);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditemcount", FEEDITEM_COUNT);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources", CONTENTSOURCES);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/filter/*", CONTENTSOURCES_URI);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/*", CONTENTSOURCE_ID);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "httpstats", HTTP_STATS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "sessionstats", SESSION_STATS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "userevents", USER_EVENTS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "eventlogs", EVENT_LOGS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedpolicy", FEED_POLICY);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "segments", SEGMENTS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "deletedfeeds", DELETED_FEEDS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstats", FEED_STATS);
        	uriMatcher.addURI(AnaProviderContract.AUTHORITY, "messagelist", MESSAGE_LIST);
        }

        /**
         * Reopens a closed database and reports whether the open worked; an open database returns
         * true untouched. This relies on onCreate having already assigned database.
         */
        private boolean ensureInitialized() {

            if (!database.isOpen()) {
                database.open();
                return database.isOpen();
            }

            return true;
        }

        /*****************************
         *   ContentProvider methods
         *****************************/
        
        /**
         * Opens the database used in the provider
         */
        
        @Override
        public boolean onCreate() {
            
            // The contract is given the context before the matcher registration reads
            // AnaProviderContract.AUTHORITY.
            AnaProviderContract.initialize(getContext());
            AnaContentProvider.initialize();
        	database = new AnaDatabaseAccess(this.getContext());
            // If this open fails, ensureInitialized tries again at the start of each later
            // operation.
            database.open();
	        
        	return false;
        }
        
        /**
         * Helper function to query the database based on the URIs
         */
        
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {

            // Returns null without querying when the database cannot be opened.
            if (!ensureInitialized()) {
                return null;
            }
            
            Cursor cursor = null;
            switch (uriMatcher.match(uri)) {
                case FEEDITEMS:
                    cursor = database.queryFeedItems(uri, columns, selection, selectionArgs, sortOrder);
                    break;
                case FEEDITEM_ID:
                	// A single-item query runs only without a selection; otherwise the cursor
                	// stays null and null is returned. For example, feeditems/42 with no selection
                	// looks up id "42", but with selection "status=1" it returns null.
                	if (TextUtils.isEmpty(selection)) {
                        String id = uri.getLastPathSegment();
    					cursor = database.queryFeedItemById(id);
                	}
                    break;
                case FEEDITEM_URI:
                    cursor = database.queryFeedItemsByUri(uri, selection);
                    break;
                case FEEDITEM_COUNT:
                    cursor = database.queryFeedItemsCount(uri, columns, selection, selectionArgs, sortOrder);
                    break;
               // The plain and filtered content-source paths share one query; the filter segment
               // is not parsed here, only passed along inside uri.
               case CONTENTSOURCES:
                case CONTENTSOURCES_URI:
                    cursor = database.queryContentSources(uri, columns, selection, selectionArgs, sortOrder);
                    break;
               case CONTENTSOURCE_ID:
                   cursor = database.queryContentSourceById(uri.getLastPathSegment());
            	   break;
            		
               case HTTP_STATS:
                    cursor = database.queryHttpStats(uri, columns, selection, selectionArgs, sortOrder);
                    break;
               case SESSION_STATS:
                   cursor = database.querySessionStats(uri, columns, selection, selectionArgs, sortOrder);
                   break;
               case USER_EVENTS:
                   cursor = database.queryUserEvents(uri, columns, selection, selectionArgs, sortOrder);
                   break;
               case EVENT_LOGS:
                   cursor = database.queryEventLog(uri, columns, selection, selectionArgs, sortOrder);
                   break;
               case FEED_POLICY:
                   cursor = database.queryFeedPolicies(uri, columns, selection, selectionArgs, sortOrder);
                   break;
               case SEGMENTS:
                   cursor = database.querySegments(uri, columns, selection, selectionArgs, sortOrder);
                   break;
               case DELETED_FEEDS:
                   cursor = database.queryDeletedFeeds(uri, columns, selection, selectionArgs, sortOrder);
                   break;
                case MESSAGE_LIST:
                    // The message-list lookup is the only query that does not receive uri.
                    cursor = database.queryMessageList(columns, selection, selectionArgs, sortOrder);
                    break;
                    
                default:
                    // Unregistered paths throw. So does FEED_STATS, which only update handles.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // Binding the cursor to the request uri lets a later notifyChange on that uri tell the
            // cursor's observers to requery.
            if (cursor != null && getContext() != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;

        }
        
        /**
         * Helper function used to delete the contents of a database or all tables based on the URIs
         */
        
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {

            // Deletes nothing and reports 0 when the database cannot be opened.
            if (!ensureInitialized()) {
                return 0;
            }
            
            switch (uriMatcher.match(uri)) {
                case FEEDITEMS:
                    database.deleteFeedItems(selection, selectionArgs);
                   break;
               case FEEDITEM_ID:
                   // As in query, a single-item delete runs only without a selection. When it
                   // runs, observers of both the feed list and the deleted-feed list are notified.
                   if (TextUtils.isEmpty(selection)) {
                       database.deleteFeedItem(uri.getLastPathSegment());
       		          if (getContext() != null) {
 		             	  getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
  		              	  getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
 		           	  }	        		   
                   }
                   break;
               case CONTENTSOURCES:
            	   database.deleteContentSources(selection, selectionArgs);
            	   break;
               case HTTP_STATS:
            	   database.deleteHttpStats(selection, selectionArgs);
            	   break;
               case SESSION_STATS:
            	   database.deleteSessionStats(selection, selectionArgs);
            	   break;
               case USER_EVENTS:
            	   database.deleteUserEvents(selection, selectionArgs);
            	   break; 
               case EVENT_LOGS:
            	   database.deleteEventLog(selection, selectionArgs);
            	   break; 
               case FEED_POLICY:
            	   // Every feed policy is removed; selection and selectionArgs are not passed on.
            	   database.deleteFeedPolicies();
            	   break; 
               case SEGMENTS:
            	   database.deleteSegments(selection, selectionArgs);
            	   break; 
               case DELETED_FEEDS:
            	   database.deleteDeletedFeeds(selection, selectionArgs);
            	   break; 
               case MESSAGE_LIST:
            	   database.deleteMessageList(selection, selectionArgs);
                   break; 
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // The results of the database calls are not read; 1 is returned for every matched URI.
            return 1;

        }

        /**
         * Helper function to update the contents of a database or table based on the code that was sent
         */

        @Override
        public int update(Uri uri, ContentValues updateValues, String selection, String[] selectionArgs) {

            // Updates nothing and reports 0 when the database cannot be opened.
            if (!ensureInitialized()) {
                return 0;
            }
            
            // Each case assigns rowsAffected or throws, so it is always set before use.
            int rowsAffected;

            switch (uriMatcher.match(uri)) {
                case FEEDITEMS:
                     rowsAffected = database.updateFeedItem(updateValues, selection, selectionArgs);
                    break;
                case FEEDITEM_ID:
                     String id = uri.getLastPathSegment();
                     rowsAffected = database.updateFeedItemById(id, updateValues, selection, selectionArgs);
                    break;
                case CONTENTSOURCE_ID:
                     String prdId = uri.getLastPathSegment();
                     rowsAffected = database.updateContentSource(prdId, updateValues, selection, selectionArgs);
                    break;
                case SEGMENTS:
                    rowsAffected = database.updateSegments(updateValues, selection, selectionArgs);
                    break;
                 case FEED_STATS:
                    rowsAffected = database.updateFeedItemsWhere(updateValues, selection, selectionArgs);
                    break;
                 case MESSAGE_LIST:
                    rowsAffected = database.updateMessageList(updateValues, selection, selectionArgs);
                    break;
                 default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            
            // If the status is marked as deleted, notify observers of deleted feeds.
            if (updateValues != null && updateValues.getAsInteger("status") != null &&
            		updateValues.getAsInteger("status").intValue() == AnaFeedItem.STATUS_MARKED_FOR_DELETE && getContext() != null) {
      		   	  // Setting status to STATUS_MARKED_FOR_DELETE counts as a deletion, so observers
      		   	  // of deleted feeds are told as well as observers of uri.
      		   	  getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
            }
            
            if (getContext() != null) {
               getContext().getContentResolver().notifyChange(uri, null);
            }
            
            // Notify observers of the resource-ready feed filter too
            
            if (uriMatcher.match(uri) != FEED_STATS) {
                // Every update except FEED_STATS also notifies the feed filter URI with
                // resourceready=true appended. For example, marking feeditems/7 for delete sends
                // three notifications: the deleted-feeds URI, feeditems/7, and
                // CONTENT_URI_FEEDS_FILTER?resourceready=true.
                Uri sourceUri = AnaProviderContract.CONTENT_URI_FEEDS_FILTER;
                Uri.Builder builder = sourceUri.buildUpon();
                builder.appendQueryParameter("resourceready",
                		Boolean.toString(true));
                Uri newUri = builder.build(); 
            	if (getContext() != null) {
            		getContext().getContentResolver().notifyChange(newUri, null);
            	}
            }
            
            // Returns the count given by the database method that matched the code.
            return rowsAffected;

        }

        /**
         * Insert an item into the provider
         */

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            
            // Inserts nothing and returns null when the database cannot be opened.
            if (!ensureInitialized()) {
                return null;
            }
            
            switch (uriMatcher.match(uri)) {
            	case HTTP_STATS:
            		database.insertHttpStats(values);
            		break;
            	case SESSION_STATS:
            		database.insertSessionStats(values);
            		break;
            	case USER_EVENTS:
            		database.insertUserEvent(values);
             		break;
            	case EVENT_LOGS:
            		database.insertEventLog(values);
            		break;
            	case FEED_POLICY:
            		database.addOrUpdateFeedPolicy(values);
            		break;
            	case SEGMENTS:
            		database.addOrUpdateSegment(values);
            		break;
            	case DELETED_FEEDS:
            		database.addDeletedFeed(values);
            		break;
                case CONTENTSOURCES:
                	// A failed content-source insert returns null and sends no notification. A
                	// successful one notifies and returns the request uri itself, not the uri of a
                	// new row.
                	if (!database.insertContentSource(values)) {
                		return null;
                	}
                	if (getContext() != null) {
                		getContext().getContentResolver().notifyChange(uri, null);
                	}
                	return uri;
                case FEEDITEMS:
                case FEEDITEM_ID:
                    // Feed-item inserts return whatever insertFeedItem returns and send no
                    // notification from here.
                    return database.insertFeedItem(values);
                case MESSAGE_LIST:
                	database.addOrUpdateMessage(values);
                    break;
                // Unknown paths fall through and return null instead of throwing, unlike query,
                // delete and update.
                default:
                    break;
            }
            // only feed items and content sources report an inserted uri
            return null;
        }

        /**
         * Insert multiple items into the provider
         */

        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {

            // The database is opened before the argument check, so a closed database returns 0
            // even when the arguments are null.
            if (!ensureInitialized()) {
                return 0;
            }            
            if (uri==null || values==null) {
                throw new IllegalArgumentException("Method arguments cannot be null");
            }

            int match = uriMatcher.match(uri);
            // The raw match code goes to the database, including UriMatcher.NO_MATCH (-1) for
            // unregistered paths, so any per-table handling happens inside bulkInsert.
            return database.bulkInsert(match, values);
         }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }


}
