/*
 * Creates and migrates the SQLite file feed.db. It holds feed items with their streams and file
 * groups, categories and tags, playback, download, HTTP and session statistics, and the track and
 * variant rows tied to feed items by url. The platform's SQLiteOpenHelper calls onCreate on an
 * empty file, and onCreate builds the current schema in one pass. It calls onUpgrade when the
 * stored version is below DATABASE_VERSION, and onUpgrade runs a chain of private steps in
 * ascending threshold order. Each step is guarded by oldVersion < N, so a file at any older
 * version runs exactly the steps above its version and skips the rest. Most steps catch and log
 * their own exceptions, so one failed statement does not stop the steps after it.
 */
package com.akamai.android.sdk.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.util.VocUtils;

/**
 * Opening the database through the inherited getWritableDatabase or getReadableDatabase triggers
 * onCreate, onUpgrade or onDowngrade. The platform runs these inside one transaction, so an
 * exception that escapes onUpgrade rolls the whole upgrade back and leaves the stored version as
 * it was.
 */
class FeedDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Written to the file once onCreate or onUpgrade finishes. It equals the last step's
     * threshold, since addMustRevalidateColumn checks oldVersion < 170. A new step needs a
     * threshold above 170, and this value must rise to at least that threshold. Otherwise files
     * already at 170 never reach onUpgrade and the step never runs.
     */
    private static final int DATABASE_VERSION = 170;
	/**
	 * Used only by addSourcePathColumns, which passes it to VocUtils.getMediaPath. It is the
	 * Context given to the constructor and is held as long as this helper lives.
	 */
	private Context context;

    /**
     * Final feeditem layout used by onCreate. Each column here must also come out of the upgrade
     * chain for old files, and each column a step adds must appear here, or fresh and upgraded
     * installs get different tables. _id is the primary key and url is unique. The unique url is
     * what lets track, variant and dashtrack name feeditem(url) as their foreign key parent.
     */
    private static final String createFeedItemSql = "create table feeditem"
            + "(_id text not null primary key, provider text not null, " +
            "title text not null, summary text not null, " +
            "thumbfile text not null, url text not null unique, " +
            "videofile text not null, feedtype text not null, " +
            "size integer, " +
            "timestamp integer, " +
            "resourceready integer, " +
            "duration integer, " +
            "preference integer, " +
            "viewbookmark integer, " +
            "viewcount integer, " +
            "expirydate integer, " +
            "categories text, " +
            "saved integer, " +
            "priority integer, " +
            "hidden integer, " +
            "shareurl text not null,"+
            "creationtimestamp integer," +
            "adserver text, " +
            "tags text, " +
            "preferredstream integer default -1, " +
            "source integer default -1, " +
            "lowcost_map_use integer default 0, " +
            "lowcost_map_url text, " +
            "lowcost_map_host text, " +
            "status integer default 0," +
            "metadata text," +
            "keyserver text," +
            "drmstatus integer default 0," +
            "parentid text default '', " +
            "scope text, " +
            "childid text default '', " +
            "responseheaders text, "+
            "policyid text, "+
            "refreshtimestamp integer, "+
            "maxage integer, "+
            "persisttoexpiration integer default 0," +
            "billingheaders text default '', " +
            "paused integer default 0, " +
            "contentId text default '', " +
            "sourcePath text default '', " +
            "syncPending integer default 0, " +
            "downloadState integer default -1, " +
            "bytesDownloaded integer default 0, " +
            "downloadFailureErrorCode integer default -1," +
            "markForDownloadTimestamp integer," +
            "downloadCompletionTimestamp integer, " +
            "accessts integer, " +
            "drmfile text default '', " +
            "maxdurationtocache integer default 0, " +
            "storagePreference TEXT DEFAULT " + StoragePreference.PCD_DEFAULT.name() + ", " +
            "downloadInitiatedTimestamp integer default 0, " +
            "preferredquality integer default -1, " +
            "availability_ts integer default 0 , "+
            "segment text default '', " +
            "mustRevalidate integer default 0" +
            ");";
    
	/**
	 * The five-argument SQLiteOpenHelper constructor that takes a DatabaseErrorHandler exists from
	 * API 11. TargetApi lets lint accept the call without a version check here.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public FeedDatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
        // context, db name, cursor factory, version, error handler

        super(context, "feed.db", null, DATABASE_VERSION, errorHandler);
		this.context = context;
    }
	
	/**
	 * Called only for a file with no schema yet (stored version 0). It builds the DATABASE_VERSION
	 * layout directly without going through the upgrade steps, and onUpgrade is not called
	 * afterwards on the same open.
	 */
	@Override
    public void onCreate(SQLiteDatabase database) {
		// SQLite keeps foreign key enforcement per connection, so this affects only the connection
		// running onCreate. The ON DELETE CASCADE clauses below take effect only on connections
		// where enforcement is on.
		database.execSQL("PRAGMA foreign_keys=ON");

        // Built from the shared constant, so fresh files get exactly the column list above. The
        // statements that follow define the other 23 tables, the same set dropAllTables removes.
        database.execSQL(createFeedItemSql);

        // Keyed by the pair (policyid, policytype), so one policyid can hold one row for each
        // policytype. feeditem.policyid holds such ids, but no foreign key links them.
        database.execSQL(
                "create table feedpolicy(policyid text not null, policytype text not null, "+
                        "displaywhenoffline integer, mincontentexpiry integer default 0, "+
                        "PRIMARY KEY (policyid, policytype));");

        database.execSQL("create table contentsource" +
                "(_id text not null primary key, name text not null, url text, subscribed integer, " +
                "thumbfile text not null, signinrequired text, urlAuthRequired integer, description text, " +
                "language text );");
        // AUTOINCREMENT stops SQLite from reusing a rowid even after the highest rows are deleted.
        // itemid has no foreign key, so these rows stay when their feed item is deleted.
        database.execSQL("create table consumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, durationstart integer, durationend integer, whenwatched integer, firsttime integer, status integer default 0, network text default '' );");
        // One row per _id. ttfb defaults to -1 and downloadquality to 5, the same defaults the
        // v115 and v110 steps give upgraded files.
        database.execSQL("create table downloadstats(_id text not null primary key, downloadtime integer, downloadsize integer, downloadduration real, prioritized integer, downloadtype text, downloadquality integer default 5, ttfb integer default -1 );");
        database.execSQL("create table ratingstats(_id text not null primary key, userrating integer, evictioninfo integer );");

        // displayorder default 100 and lastModified default '' match what the v35 and v128 steps
        // add to older files.
        database.execSQL("create table feedcategory(_id text not null primary key, displayname text, subscribed integer, icon text, displayorder integer default 100, lastModified text default '' );");
        database.execSQL("create table adsconsumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, url text not null, duration integer, whenwatched integer, durationend integer, urlclicked text not null );");
        database.execSQL("create table feedtag(_id text not null primary key, score integer,type integer );");
        // Primary key (feedid, priority) allows several streams per feed item but only one per
        // priority value. Deleting a feeditem row removes its streams when foreign keys are on.
        database.execSQL("create table feedstream(feedid text not null, feedtype text not null, url text not null, size integer, preferredstream integer default -1, priority integer, lowcost_map_use integer default 0, lowcost_map_url text, lowcost_map_host text, quality integer default 5, PRIMARY KEY (feedid,priority),FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");

        // Each (categoryid, keyword) pair is stored once. Rows go with their feedcategory row
        // through the cascade.
        database.execSQL("create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);");
        database.execSQL("create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);");
        // timestamp is the integer primary key and so the rowid. Two words saved with the same
        // timestamp clash, while the same searchword may appear under different timestamps.
        database.execSQL("create table searchwords(searchword text, timestamp integer primary key);");
        // precached and redirected are text columns with the string 'false' as default, not
        // integers. Readers compare strings.
        database.execSQL("create table httpstats(_id integer primary key AUTOINCREMENT,feedid text,url text not null,downloadtype text not null,timestamp integer not null, duration integer not null, ttfb integer, batterylevel integer, ischarging text, connectiontype text, location text, signalstrength integer, respcode integer, requestheadersize integer, responseheadersize integer, mptype integer default -1, mpwinner integer default -1, mpmethod integer default -1, contentlength integer, mimetype text, serverprofile text default '', amcid text default '', quicEnabled integer default 0, requestType text default '', v4Tries integer default 0, v6Tries integer default 0, contentLengthHeader text default '', maxRwnd integer default 0, brotliEnabled integer default 0, brotliUsed integer default 0, cacheable integer default -1, tpResult integer default -1, sessionId text default '', exceptionMessage text default '',precached text default 'false',redirected text default 'false');");
        database.execSQL("create table sessionstats(_id integer primary key AUTOINCREMENT,timestamp integer not null, duration integer not null, name text not null, sessionId text default '');");
        database.execSQL("create table userevents(_id integer primary key AUTOINCREMENT,name text not null, starttime integer not null, stoptime integer not null, connectiontype text default '', sessionId text default '');");
        database.execSQL("create table eventlog(_id integer primary key AUTOINCREMENT,name text not null, timestamp integer not null, sessionId text default '');");
        // Each of the two name columns is unique on its own, so inserting a row that repeats
        // either name fails even if the other name differs.
        database.execSQL("create table segment(sgmntlname text not null unique, sgmntsname text not null unique, timestamp integer default 0, httpts text default '', subscribed integer default 0, downloadManifestTS integer default 0, fgSegment integer default 0);");
        database.execSQL("create table deletedfeeds(_id text not null primary key, timestamp integer default 0);");
        // No primary key, so identical rows can coexist. All rows for a feedid go when that feed
        // item is deleted with foreign keys on.
        database.execSQL("create table filegroup(feedid text not null, feedtype text not null, feedsubtype text not null, filename text not null, resourceready integer default 0, attribute text default '', url text not null, size integer, autodownload integer default 0, FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");
        database.execSQL("create table messagelist(endpoint text not null primary key, frequency integer default 0, timestamp integer default 0);");
        // uri is the primary key yet defaults to '', so only one track row can rely on that
        // default. Rows hang off feeditem through url, not _id.
        database.execSQL("create table track(baseUrl text not null, type text not null, groupId text not null, name text not null, defaultRendition text default 'NO', autoselect text default 'NO', language text default '', uri text default '', assocLanguage text default '', forced text default 'NO', inStreamId text default '', characteristics text default '', channels text default '', userSelect integer default 0, PRIMARY KEY(uri), FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);");
        // Both bandwidth and codecs are required, and uri identifies each variant across all feed
        // items.
        database.execSQL("create table variant(baseUrl text not null, uri text not null primary key, bandwidth integer not null, avgBandwidth integer default 0, audioGroup text default '', videoGroup text default '', subtitlesGroup text default '', resolution text default '', codecs text not null, closedCaptions text default '', frameRate text default '', hdcpLevel text default '', userSelect integer default 0, quality integer default 0, FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);");
        // No primary key, so repeated (adaptationSetIdx, representationIdx) rows for one baseUrl
        // are accepted.
        database.execSQL("create table dashtrack(baseUrl text not null, type text not null, adaptationSetIdx integer default 0, representationIdx integer default 0, bandwidth integer not null, language text default '', userSelect integer default 0, FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);");
    }
	
	/**
	 * First step, threshold 12. Unlike most steps it has no catch, so an SQLException leaves
	 * onUpgrade and the platform rolls back the whole upgrade. It also gives feeditem the adserver
	 * column with default ''.
	 */
	private void createAdsConsumptionStatsTable(SQLiteDatabase db,int oldVersion){
		if(oldVersion < 12){
			db.execSQL(
	                "create table adsconsumptionstats"
	                    + "(_id integer primary key AUTOINCREMENT,"
	                    + "itemid text not null, " +
	                    "url text not null, " +
	                    "duration integer, " +
	                    "whenwatched integer, " +
	                    "durationend integer, " +
	                    "urlclicked text not null " +
	                    ");");
			db.execSQL("ALTER TABLE feeditem ADD COLUMN adserver TEXT DEFAULT ''");
		}
	}
	/**
	 * Threshold 13. This step catches only SQLException, as do the steps for 14, 16, 17, 30, 31,
	 * 32 and 35. The later steps, from 33 on except 35, catch Exception.
	 */
	private void addTagsAndFeedTagTable(SQLiteDatabase db,int oldVersion){
		if(oldVersion < 13){
		     try{
               db.execSQL("ALTER TABLE feeditem ADD COLUMN tags TEXT DEFAULT ''");
               db.execSQL( "create table feedtag"
                     + "(_id text not null primary key, score integer,type integer );");
               // Seeds one tag per category: each displayname becomes a feedtag _id with score 100
               // and type 1. feedtag._id is a not-null primary key, so a repeated or NULL
               // displayname makes this throw. The catch then logs it and skips the update below,
               // while tags and feedtag from the lines above remain.
               db.execSQL("insert into feedtag ( _id,score,type )  select feedcategory.displayname , 100 , 1 " +
                     "from feedcategory ");
               // Example: categories News and Saved first give (News,100,1) and (Saved,100,1).
               // This line turns the second into (Saved,100,2).
               db.execSQL("update feedtag set type=2 where _id='Saved'");
            }catch (SQLException e){
               Logger.e("AnaDatabaseSchema: toDbVersion13", e);
            }
		}
	}


	/**
	 * Threshold 14. firsttime gets no default, so existing consumptionstats rows read NULL in it.
	 */
	private void addFirstTimeColumn(SQLiteDatabase db,int oldVersion) {
		if(oldVersion < 14){
		   try{
			db.execSQL("ALTER TABLE consumptionstats ADD COLUMN firsttime INTEGER ");
		    }catch (SQLException e){
			   Logger.e("AnaDatabaseSchema: toDbVersion14", e);
		    }
        }

	}
	/**
	 * Threshold 15, with no catch, so any failure aborts the upgrade. The table is created with
	 * quality and the lowcost_map columns already present. For files below 15, the later v36 and
	 * v45 ALTERs on feedstream therefore meet existing columns, SQLite rejects them, and those
	 * steps log the error.
	 */
	private void createFeedStreamTable(SQLiteDatabase db,int oldVersion){
		if(oldVersion < 15){
			db.execSQL("create table feedstream(feedid text not null, " +
					"feedtype text not null, " +
					"url text not null, " +
					"size integer, " +
					"preferredstream integer default -1, " +
					"priority integer, " +
                    "lowcost_map_use integer default 0, " +
                    "lowcost_map_url text, " +
                    "lowcost_map_host text, " +
                    "quality integer default 5, " +
					"PRIMARY KEY (feedid,priority)," +
					"FOREIGN KEY(feedid) " +
					"REFERENCES feeditem(_id) ON DELETE CASCADE" +
					");");

			// Copies each existing feed item into exactly one stream row. Example: an item with
			// _id a, url u and size 500 gives (a, 'mp4', u, 500, -1, 1), and the lowcost and
			// quality columns take their defaults.
			db.execSQL( "INSERT INTO feedstream ( " +
					"feedid,feedtype,url,size,preferredstream,priority"
					+ " ) "
					+ " SELECT _id, 'mp4', url, size, -1, 1 FROM feeditem" );

			// These columns are added after the copy, because the SELECT above reads only columns
			// that existed before version 15.
			db.execSQL("ALTER TABLE feeditem ADD COLUMN preferredstream INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE feeditem ADD COLUMN source INTEGER DEFAULT -1");			
		}
	}
	/**
	 * Threshold 16. Both creates share one try, so if feedtopics fails, categorykeywords is not
	 * attempted.
	 */
	private void createTopicsAndKeywordsTables(SQLiteDatabase db,int oldVersion){
		if(oldVersion < 16){
           try{
            db.execSQL("create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);");
            db.execSQL("create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);");
           }catch (SQLException e){
                  Logger.e("AnaDatabaseSchema: toDbVersion16", e);
           }
        }
	}
	
	/**
	 * Threshold 17. status defaults to 0. metadata has no default, so existing rows read NULL.
	 */
	private void addStatusAndMetadataColumns(SQLiteDatabase db,int oldVersion) {
		if(oldVersion < 17){
		   try{
			db.execSQL("ALTER TABLE feeditem ADD COLUMN status INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE feeditem ADD COLUMN metadata TEXT ");
		    }catch (SQLException e){
               Logger.e("AnaDatabaseSchema: toDbVersion17", e);
		    }
        }
		
	}
	
	/**
	 * Threshold 30. If adding description fails, language is skipped as well.
	 */
	private void addContentSourceColumns(SQLiteDatabase db,int oldVersion) {
	  if(oldVersion < 30){
		try{
			db.execSQL("ALTER TABLE contentsource ADD COLUMN description TEXT ");
			db.execSQL("ALTER TABLE contentsource ADD COLUMN language TEXT ");
        }catch (SQLException e){
            Logger.e("AnaDatabaseSchema: toDbVersion30", e);
        }
       }
	}
    /**
     * Threshold 31.
     */
    private void createSearchWordsTable(SQLiteDatabase db,int oldVersion) {
  	  if(oldVersion < 31){
  		   try{
  				db.execSQL("create table searchwords(searchword text, timestamp integer primary key);");
        	    }catch (SQLException e){
        	    	Logger.e("AnaDatabaseSchema: toDbVersion31", e);
        	    }

          }
  	}
	
	/**
	 * Threshold 32. keyserver has no default, while drmstatus starts at 0 for existing rows.
	 */
	private void addKeyserverAndDrmStatusColumns(SQLiteDatabase db, int oldVersion) {
		if(oldVersion < 32){
			try{
				db.execSQL("ALTER TABLE feeditem ADD COLUMN keyserver TEXT");
				db.execSQL("ALTER TABLE feeditem ADD COLUMN drmstatus INTEGER DEFAULT 0");
			}catch (SQLException e){
				Logger.e("AnaDatabaseSchema: toDbVersion32", e);
			}
		}
	}

	/**
	 * Threshold 33. The seven feeditem columns are added in order. If one throws, the catch logs
	 * it and the columns after it are not added.
	 */
	private void addPolicyAndScopeColumns(SQLiteDatabase db, int oldVersion) {
		if( oldVersion < 33 ){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN parentid TEXT DEFAULT ''" );
				// The enum constant's name is spliced in without quotes. SQLite takes that bare
				// word as a text default, so existing rows get the name as their scope.
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN scope TEXT DEFAULT " + VocScope.VIDEO.name());
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN childid TEXT DEFAULT ''" );
				// responseheaders is the column the v81 step later scans for set-cookie, which is
				// why that step must run after this one.
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN responseheaders TEXT" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN policyid TEXT" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN refreshtimestamp INTEGER" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN maxage INTEGER" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion33", e);
			}
		}
	}

	/**
	 * Threshold 34. Creates httpstats, sessionstats, userevents, eventlog and feedpolicy in their
	 * final layouts. For files below 34, later ALTERs on these tables, such as v37 mptype or v150
	 * sessionId, meet columns that exist, and those steps log the rejection. All five creates
	 * share one try, so if one fails, those after it are skipped.
	 */
	private void createHttpStatsAndSessionTables(SQLiteDatabase db, int oldVersion) {
		if(oldVersion < 34){
			try{
                db.execSQL("create table httpstats" +
                        "(_id integer primary key AUTOINCREMENT," +
                        "feedid text," +
                        "url text not null," +
                        "downloadtype text not null," +
						"timestamp integer not null, " +
						"duration integer not null, " +
                        "ttfb integer, "+					// time to first byte
                        "batterylevel integer, " +
						"ischarging text, " +
						"connectiontype text, " +
                        "location text, " +
                        "signalstrength integer, " +
                        "respcode integer, " +
                        "requestheadersize integer, " +
						"responseheadersize integer, " +
						"mptype integer default -1, " +
						"mpwinner integer default -1, " +
						"mpmethod integer default -1, " +
                        "contentlength integer, " +
                        "mimetype text, " +
                        "serverprofile text default '', " +
                        "amcid text default '', " +
                        "quicEnabled integer default 0, " +
                        "requestType text default '', " +
                        "v4Tries integer default 0, " +
                        "v6Tries integer default 0, " +
                        "contentLengthHeader text default '', " +
                        "maxRwnd integer default 0, " +
                        "brotliEnabled integer default 0, " +
                        "brotliUsed integer default 0, " +
                        "cacheable integer default -1, " +
                        "tpResult integer default -1, " +
                        "sessionId text default '', " +
                        "exceptionMessage text default '',"+
                        "precached text default 'false',"+
                        "redirected text default 'false'"+
                        ");");
				db.execSQL( "create table sessionstats" +
						"(_id integer primary key AUTOINCREMENT," +
						"timestamp integer not null, " +
						"duration integer not null, " +
						"name text not null, " +
                        "sessionId text default ''" +
						");" );
				db.execSQL( "create table userevents" +
						"(_id integer primary key AUTOINCREMENT," +
						"name text not null, " +
						"starttime integer not null, " +
                        "stoptime integer not null, " +
                        "connectiontype text default '', " +
                        "sessionId text default ''" +
						");" );
				db.execSQL( "create table eventlog" +
						"(_id integer primary key AUTOINCREMENT," +
						"name text not null, " +
                        "timestamp integer not null, " +
                        "sessionId text default ''" +
						");" );
				db.execSQL( "create table feedpolicy(policyid text not null, policytype text not null, "+
								"displaywhenoffline integer, mincontentexpiry integer default 0, "+
								"PRIMARY KEY (policyid, policytype));" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion34", e);
			}

		}
	}

	/**
	 * Threshold 35. Touches two tables. If the feedcategory ALTER fails, the feeditem column is
	 * not added.
	 */
	private void addDisplayOrderAndPersistColumns( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 35 ){
			try{
				db.execSQL( "ALTER TABLE feedcategory ADD COLUMN displayorder INTEGER DEFAULT 100" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN persisttoexpiration INTEGER DEFAULT 0" );
			}catch (SQLException e){
				Logger.e("AnaDatabaseSchema: toDbVersion35", e);
			}
		}
	}

	/**
	 * Threshold 36. Files at 15 to 35 gain quality here. Files below 15 already have it from the
	 * v15 create, so the ALTER fails and is logged.
	 */
	private void addFeedStreamQualityColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 36 ){
			try{
				db.execSQL( "ALTER TABLE feedstream ADD COLUMN quality INTEGER DEFAULT 5" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion36", e);
			}
		}
	}

	/**
	 * Threshold 37. Files at 34 to 36 gain the three columns here. Files below 34 already have
	 * them from the v34 create, and the first ALTER's failure skips the other two.
	 */
	private void addMpColumns( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 37 ){
			try{
				db.execSQL( "ALTER TABLE httpstats ADD COLUMN mptype INTEGER DEFAULT -1" );
				db.execSQL( "ALTER TABLE httpstats ADD COLUMN mpmethod INTEGER DEFAULT -1" );
				db.execSQL( "ALTER TABLE httpstats ADD COLUMN mpwinner INTEGER DEFAULT -1" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion37", e);
			}
		}
	}

	/**
	 * Threshold 38.
	 */
	private void addBillingHeadersColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 38){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN billingheaders TEXT DEFAULT ''" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion38", e);
			}
		}
	}

	/**
	 * Threshold 39. consumptionstats exists in every file this step sees, so only the column can
	 * clash.
	 */
	private void addConsumptionStatusColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 39){
			try{
				db.execSQL( "ALTER TABLE consumptionstats ADD COLUMN status INTEGER DEFAULT 0" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion39", e);
			}
		}
	}

	/**
	 * Threshold 40. The table is made with downloadManifestTS and fgSegment already present, so
	 * the v116 and v140 steps add them only to files created at 40 or later.
	 */
	private void createSegmentTable( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 40){
			try{
				db.execSQL( "create table segment(sgmntlname text not null " +
						"unique, sgmntsname text not null unique, timestamp integer default 0, " +
						"httpts text default '', subscribed integer default 0, downloadManifestTS integer default 0, "+
						"fgSegment integer default 0);" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion40", e);
			}
		}
	}

	/**
	 * Threshold 41.
	 */
	private void addPausedColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 41){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN paused INTEGER DEFAULT 0" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion41", e);
			}
		}
	}

	/**
	 * Threshold 42.
	 */
	private void addContentIdColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 42){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN contentId TEXT DEFAULT ''" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion42", e);
			}
		}
	}


	/**
	 * Threshold 45. The feeditem columns come first, then the feedstream ones. For a file below
	 * 15, the first feedstream ALTER throws after the three feeditem columns are in, because the
	 * v15 create made them, and the catch logs it.
	 */
	private void addLowcostMapColumns( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 45){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN lowcost_map_use integer default 0" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN lowcost_map_url text" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN lowcost_map_host text" );

				db.execSQL( "ALTER TABLE feedstream ADD COLUMN lowcost_map_use integer default 0" );
				db.execSQL( "ALTER TABLE feedstream ADD COLUMN lowcost_map_url text" );
				db.execSQL( "ALTER TABLE feedstream ADD COLUMN lowcost_map_host text" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion45", e);
			}
		}
	}

	/**
	 * Threshold 55. One row per _id, with timestamp defaulting to 0.
	 */
	private void createDeletedFeedsTable( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 55){
			try{
				db.execSQL( "create table deletedfeeds(_id text not null primary key, timestamp integer default 0);" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion55", e);
			}
		}
	}

    /**
     * Threshold 62. Adds two feeditem columns, then fills sourcePath for rows already in the
     * table.
     */
    private void addSourcePathColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 62){
            try{
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN sourcePath TEXT DEFAULT ''" );
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN syncPending INTEGER DEFAULT 0" );
                // Runs after the ALTER, since the column must exist first. Every existing row gets
                // the same path, from VocUtils.getMediaPath with the stored context and a null
                // second argument. If this throws, both new columns stay with their '' and 0
                // defaults.
                db.execSQL( "update feeditem set sourcePath = '"+ VocUtils.getMediaPath(context,null)+"'" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion62", e);
            }
        }
    }

    /**
     * Threshold 63. userevents got connectiontype in the v34 create, so the column is new only for
     * files at 34 to 62.
     */
    private void addUserEventConnectionTypeColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 63){
            try{
                db.execSQL( "ALTER TABLE userevents ADD COLUMN connectiontype TEXT DEFAULT ''" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion63", e);
            }
        }
    }

	/**
	 * Threshold 64. downloadState and downloadFailureErrorCode start at -1 and bytesDownloaded at
	 * 0. markForDownloadTimestamp has no default, so existing rows read NULL.
	 */
	private void addDownloadStateColumns( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 64){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN downloadState integer default -1" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN bytesDownloaded integer default 0" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN downloadFailureErrorCode integer default -1" );
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN markForDownloadTimestamp integer" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion64", e);
			}
		}
	}

    /**
     * Threshold 65. Same layout as in onCreate. Its cascade from feeditem acts only on connections
     * with foreign keys on.
     */
    private void createFileGroupTable( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 65){
            try{
                db.execSQL( "create table filegroup(feedid text not null, feedtype text not null, feedsubtype text not null, filename text not null, resourceready integer default 0, attribute text default '', url text not null, size integer, autodownload integer default 0, FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion65", e);
            }
        }
    }

	/**
	 * Threshold 66. No default, so existing rows read NULL.
	 */
	private void addDownloadCompletionTimestampColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 66){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN downloadCompletionTimestamp integer" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion66", e);
			}
		}
	}

	/**
	 * Threshold 75. No default, so existing rows read NULL.
	 */
	private void addAccesstsColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 75){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN accessts integer" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion75", e);
			}
		}
	}

    /**
     * Threshold 80.
     */
    private void addDrmfileColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 80){
            try{
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN drmfile text default ''" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion80", e);
            }
        }
    }

    /**
     * Threshold 81. A data change, not a schema change. It relies on responseheaders from the v33
     * step.
     */
    private void resetSetCookieItems( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 81){
            try{
                // SQLite's LIKE ignores ASCII case, so headers stored as Set-Cookie or SET-COOKIE
                // also match, and the % on each side allows any surrounding text. Rows whose
                // responseheaders is NULL do not match and keep their resourceready value.
                db.execSQL( "update feeditem set resourceready = 0 where responseheaders like '%set-cookie%'" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion81", e);
            }
        }
    }

    /**
     * Threshold 85. It adds to httpstats only for files at 34 to 84. Older files got serverprofile
     * from the v34 create, and this ALTER fails and is logged.
     */
    private void addServerProfileColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 85){
			try{
				db.execSQL( "ALTER TABLE httpstats ADD COLUMN serverprofile text default ''" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion85", e);
			}
		}
    }

	/**
	 * Threshold 90.
	 */
	private void addMaxDurationToCacheColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 90){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN maxdurationtocache integer default 0" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion90", e);
			}
		}
	}

	/**
	 * Threshold 95.
	 */
	private void addStoragePreferenceColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 95 ){
			try{
				// As with scope in the v33 step, the enum name goes in unquoted, and SQLite stores
				// that bare word as the text default. onCreate uses the same expression, so fresh
				// and upgraded files share the default.
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN storagePreference TEXT DEFAULT "
						+ StoragePreference.PCD_DEFAULT.name() );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion95", e);
			}
		}
	}

	/**
	 * Threshold 96. Existing rows start at 0.
	 */
	private void addDownloadInitiatedTimestampColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 96 ){
			try{
				db.execSQL( "ALTER TABLE feeditem ADD COLUMN downloadInitiatedTimestamp INTEGER DEFAULT 0" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion96", e);
			}
		}
	}

	/**
	 * Threshold 100. Files below 34 already have amcid from the v34 create.
	 */
	private void addAmcidColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 100){
			try{
				db.execSQL( "ALTER TABLE httpstats ADD COLUMN amcid text default ''" );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion100", e);
			}
		}
	}

    /**
     * Threshold 105. endpoint is the primary key, so each endpoint has at most one row.
     */
    private void createMessageListTable(SQLiteDatabase db,int oldVersion){
        if(oldVersion < 105){
            try{
                db.execSQL("create table messagelist(endpoint text not null primary key, frequency integer default 0, timestamp integer default 0);");
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion105", e);
            }
        }
    }

    /**
     * Threshold 110. Touches two tables. If the consumptionstats ALTER fails, downloadquality is
     * not added.
     */
    private void addNetworkAndDownloadQualityColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 110){
            try{
                db.execSQL( "ALTER TABLE consumptionstats ADD COLUMN network text default ''" );
                db.execSQL( "ALTER TABLE downloadstats ADD COLUMN downloadquality integer default 5" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion110", e);
            }
        }
    }

	/**
	 * Threshold 115. Existing download rows read -1, the same default onCreate declares.
	 */
	private void addTtfbColumn( SQLiteDatabase db, int oldVersion ) {
		if( oldVersion < 115 ){
			try{
				db.execSQL( "ALTER TABLE downloadstats ADD COLUMN ttfb integer default -1 " );
			}catch (Exception e){
				Logger.e("AnaDatabaseSchema: toDbVersion115", e);
			}
		}
	}

    /**
     * Threshold 116. Files with segment from the v40 create already have this column, so only
     * files at 40 to 115 reach it without an error.
     */
    private void addDownloadManifestTsColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 116 ){
            try{
                db.execSQL( "ALTER TABLE segment ADD COLUMN downloadManifestTS integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion116", e);
            }
        }
    }

    /**
     * Threshold 117.
     */
    private void addQuicEnabledColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 117 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN quicEnabled integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion117", e);
            }
        }
    }

    /**
     * Threshold 118. The three ALTERs stop at the first failure.
     */
    private void addRequestTypeAndTriesColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 118 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN requestType text default ''" );
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN v4Tries integer default 0" );
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN v6Tries integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion118", e);
            }
        }
    }

    /**
     * Threshold 119.
     */
    private void addPreferredQualityAndAvailabilityColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 119 ){
            try{
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN preferredquality integer default -1" );
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN availability_ts integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion119", e);
            }
        }
    }

    /**
     * Threshold 125. Both tables point at feeditem(url), which the unique constraint on url makes
     * a valid parent. If the track create fails, variant is not created.
     */
    private void createTrackAndVariantTables( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 125 ){
            try{
                db.execSQL( "create table track" +
                        "(baseUrl text not null, type text not null, groupId text not null, name text not null, defaultRendition text default 'NO', autoselect text default 'NO', language text default '', uri text default '', assocLanguage text default '', forced text default 'NO', inStreamId text default '', characteristics text default '', channels text default '', userSelect integer default 0, " +
                        "PRIMARY KEY(uri), FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);" );
                db.execSQL( "create table variant" +
                        "(baseUrl text not null, uri text not null primary key, bandwidth integer not null, avgBandwidth integer default 0, audioGroup text default '', videoGroup text default '', subtitlesGroup text default '', resolution text default '', codecs text not null, closedCaptions text default '', frameRate text default '', hdcpLevel text default '', userSelect integer default 0, quality integer default 0, " +
                        "FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion125", e);
            }
        }
    }

    /**
     * Threshold 126.
     */
    private void addContentLengthAndRwndColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 126 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN contentLengthHeader text default ''" );
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN maxRwnd integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion126", e);
            }
        }
    }

    /**
     * Threshold 127. Rows follow feeditem through url, as track and variant do.
     */
    private void createDashTrackTable( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 127 ){
            try{
                db.execSQL( "create table dashtrack" +
                        "(baseUrl text not null, type text not null, adaptationSetIdx integer default 0, representationIdx integer default 0, bandwidth integer not null, language text default '', userSelect integer default 0, " +
                        "FOREIGN KEY(baseUrl) REFERENCES feeditem(url) ON DELETE CASCADE);" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion127", e);
            }
        }
    }

    /**
     * Threshold 128.
     */
    private void addLastModifiedColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 128 ){
            try{
                db.execSQL( "ALTER TABLE feedcategory ADD COLUMN lastModified text default '' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion128", e);
            }
        }
    }

    /**
     * Threshold 130. If brotliEnabled is rejected, brotliUsed is not attempted.
     */
    private void addBrotliColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 130 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN brotliEnabled integer default 0" );
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN brotliUsed integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion130", e);
            }
        }
    }

    /**
     * Threshold 135. -1 is the default for rows already present.
     */
    private void addCacheableColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 135 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN cacheable integer default -1" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion135", e);
            }
        }
    }

    /**
     * Threshold 140. Files below 40 already have fgSegment from the v40 create.
     */
    private void addFgSegmentColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 140 ){
            try{
                db.execSQL( "ALTER TABLE segment ADD COLUMN fgSegment integer default 0" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion140", e);
            }
        }
    }

    /**
     * Threshold 141. Adds feeditem.segment with default ''.
     */
    private void addSegmentColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 141 ){
            try{
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN segment text default '' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion141", e);
            }
        }
    }

    /**
     * Threshold 146.
     */
    private void addTpResultColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 146 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN tpResult integer default -1" );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion146", e);
            }
        }
    }

    /**
     * Threshold 150. For files below 34, the httpstats ALTER throws first, so the eventlog and
     * userevents ALTERs are not reached. Those tables already have sessionId from the v34 create.
     */
    private void addSessionIdColumns( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 150 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN sessionId text default '' " );
                db.execSQL( "ALTER TABLE eventlog ADD COLUMN sessionId text default '' " );
                db.execSQL( "ALTER TABLE userevents ADD COLUMN sessionId text default '' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion150", e);
            }
        }
    }

    /**
     * Threshold 155.
     */
    private void addExceptionMessageColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 155 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN exceptionMessage text default '' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion155", e);
            }
        }
    }

    /**
     * Threshold 160. The default is the text 'false', matching onCreate.
     */
    private void addPrecachedColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 160 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN precached text default 'false' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion160", e);
            }
        }
    }

    /**
     * Threshold 165. The default is the text 'false', matching onCreate.
     */
    private void addRedirectedColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 165 ){
            try{
                db.execSQL( "ALTER TABLE httpstats ADD COLUMN redirected text default 'false' " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion165", e);
            }
        }
    }

    /**
     * Threshold 170, the last step and equal to DATABASE_VERSION. A file stored at 169 runs only
     * this step.
     */
    private void addMustRevalidateColumn( SQLiteDatabase db, int oldVersion ) {
        if( oldVersion < 170 ){
            try{
                db.execSQL( "ALTER TABLE feeditem ADD COLUMN mustRevalidate integer default 0 " );
            }catch (Exception e){
                Logger.e("AnaDatabaseSchema: toDbVersion170", e);
            }
        }
    }

    /**
     * IF EXISTS lets the drops go on when a table was never created. When foreign keys are on,
     * dropping feeditem or feedcategory first performs an implicit delete that cascades into their
     * child tables before those are dropped in turn.
     */
    private void dropAllTables( SQLiteDatabase db ) {
        db.execSQL("DROP TABLE IF EXISTS feedcategory");
        db.execSQL("DROP TABLE IF EXISTS feeditem");
        db.execSQL("DROP TABLE IF EXISTS feedpolicy");
        db.execSQL("DROP TABLE IF EXISTS contentsource");
        db.execSQL("DROP TABLE IF EXISTS consumptionstats");
        db.execSQL("DROP TABLE IF EXISTS downloadstats");
        db.execSQL("DROP TABLE IF EXISTS ratingstats");
        db.execSQL("DROP TABLE IF EXISTS adsconsumptionstats");
        db.execSQL("DROP TABLE IF EXISTS feedtag");
        db.execSQL("DROP TABLE IF EXISTS feedstream");
        db.execSQL("DROP TABLE IF EXISTS categorykeywords");
        db.execSQL("DROP TABLE IF EXISTS feedtopics");
        db.execSQL("DROP TABLE IF EXISTS searchwords");
        db.execSQL("DROP TABLE IF EXISTS httpstats");
        db.execSQL("DROP TABLE IF EXISTS sessionstats");
        db.execSQL("DROP TABLE IF EXISTS userevents");
        db.execSQL("DROP TABLE IF EXISTS eventlog");
        db.execSQL("DROP TABLE IF EXISTS segment");
        db.execSQL("DROP TABLE IF EXISTS deletedfeeds");
        db.execSQL("DROP TABLE IF EXISTS filegroup");
        db.execSQL("DROP TABLE IF EXISTS messagelist");
        db.execSQL("DROP TABLE IF EXISTS track");
        db.execSQL("DROP TABLE IF EXISTS variant");
        db.execSQL("DROP TABLE IF EXISTS dashtrack");
    }

	/**
	 * The platform's default onDowngrade throws. This empty override lets a file with a higher
	 * stored version open anyway: the platform then writes DATABASE_VERSION as the stored version
	 * and leaves the schema as it is.
	 */
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldversion,
                            int newversion)
    {}

	/**
	 * Example: stored version 140 and DATABASE_VERSION 170. Only the guards for 141, 146, 150,
	 * 155, 160, 165 and 170 pass, so seven steps add feeditem.segment, tpResult, the sessionId
	 * columns, exceptionMessage, precached, redirected and mustRevalidate.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
		Logger.d(FeedDatabaseHelper.class.getName()+": Upgrading database from version " + oldVersion+ " to "
                + newVersion);

        // Steps run in ascending threshold order, and the order matters where a step uses what an
        // earlier one made. The v81 update reads responseheaders from v33, and v36 and v45 alter
        // the feedstream table that v15 creates.
        if (newVersion>oldVersion) {
				  createAdsConsumptionStatsTable(db,oldVersion);
				  addTagsAndFeedTagTable(db,oldVersion);
				  addFirstTimeColumn(db,oldVersion);
				  createFeedStreamTable(db,oldVersion);
				  createTopicsAndKeywordsTables(db,oldVersion);
				  addStatusAndMetadataColumns(db,oldVersion);
				  addContentSourceColumns(db,oldVersion);
                  createSearchWordsTable(db,oldVersion);
                  addKeyserverAndDrmStatusColumns(db,oldVersion);
                  addPolicyAndScopeColumns(db, oldVersion);
				  createHttpStatsAndSessionTables(db,oldVersion);
				  addDisplayOrderAndPersistColumns(db, oldVersion);
				  addFeedStreamQualityColumn( db, oldVersion );
				  addMpColumns( db, oldVersion );
				  addBillingHeadersColumn( db, oldVersion );
				  addConsumptionStatusColumn( db, oldVersion );
				  createSegmentTable( db, oldVersion );
				  addPausedColumn( db, oldVersion );
				  addContentIdColumn( db, oldVersion );
				  addLowcostMapColumns( db, oldVersion );
				  createDeletedFeedsTable( db, oldVersion );
                  addSourcePathColumns( db, oldVersion );
                  addUserEventConnectionTypeColumn( db, oldVersion );
				  addDownloadStateColumns( db, oldVersion );
                  createFileGroupTable( db, oldVersion );
                  addDownloadCompletionTimestampColumn( db, oldVersion );
				  addAccesstsColumn( db, oldVersion );
                  addDrmfileColumn( db, oldVersion );
                  resetSetCookieItems( db, oldVersion );
				  addServerProfileColumn( db, oldVersion );
				  addMaxDurationToCacheColumn( db, oldVersion );
				  addStoragePreferenceColumn( db, oldVersion );
				  addDownloadInitiatedTimestampColumn( db, oldVersion );
				  addAmcidColumn( db, oldVersion );
                  createMessageListTable(db,oldVersion);
                  addNetworkAndDownloadQualityColumns( db, oldVersion );
                  addTtfbColumn( db, oldVersion);
                  addDownloadManifestTsColumn( db, oldVersion );
                  addQuicEnabledColumn( db, oldVersion );
                  addRequestTypeAndTriesColumns( db, oldVersion );
                  addPreferredQualityAndAvailabilityColumns( db, oldVersion );
                  createTrackAndVariantTables( db, oldVersion );
                  addContentLengthAndRwndColumns( db, oldVersion );
                  createDashTrackTable( db, oldVersion );
                  addLastModifiedColumn( db, oldVersion );
                  addBrotliColumns( db, oldVersion );
                  addCacheableColumn( db, oldVersion );
                  addFgSegmentColumn( db, oldVersion );
                  addSegmentColumn( db, oldVersion );
                  addTpResultColumn( db, oldVersion );
                  addSessionIdColumns( db, oldVersion );
                  addExceptionMessageColumn( db, oldVersion );
                  addPrecachedColumn( db, oldVersion );
                  addRedirectedColumn( db, oldVersion );
                  addMustRevalidateColumn( db, oldVersion );
        }else{
				  // not a real upgrade: rebuild the schema from scratch
				  dropAllTables( db );
				  // Rebuilds on the same connection, so the new schema is the current onCreate
				  // layout, with every row from the dropped tables gone.
				  onCreate(db);
			}
	 }
	 
}
