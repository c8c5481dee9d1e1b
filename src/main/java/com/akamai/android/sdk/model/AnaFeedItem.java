/*
 * Holds the stored state of one media item, including descriptive text, playback position, cache
 * and expiry data, DRM status and download progress, and moves that state between a database row,
 * an Android Parcel and the rest of the program. An item is built empty, from a Cursor row or from
 * a Parcel. A 59-column row is read mostly by position, and any other row is read column by column
 * by name. The Parcel constructor and writeToParcel must stay in step field by field. A few
 * methods decode the integer codes held in status, syncPending and drmStatus into booleans or DRM
 * types; the rest are plain accessors over the instance fields.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.VocScope;

import java.util.UUID;

/**
 * AnaVoc item
 */
public class AnaFeedItem implements Parcelable {

	/**
	 * Codes for the status field. isMarkedForDownload and isMarkedForDelete compare status against
	 * the last two by exact value. An item built with no arguments has status 0, so it matches
	 * neither.
	 */
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_MARKED_FOR_DOWNLOAD = 1;
	public static final int STATUS_MARKED_FOR_DELETE = 2;

    /**
     * These are the usual file extensions for a plain MP4 file, an HLS playlist and a DASH
     * manifest. No method in this class compares feedType against them.
     */
    public static final String CONTENT_TYPE_MP4 = "mp4";
    public static final String CONTENT_TYPE_HLS = "m3u8";
    public static final String CONTENT_TYPE_DASH = "mpd";

	/**
	 * These are codes for drmStatus. The trailing bit patterns show VERIMATRIX and ADOBE as single
	 * bits and OTHER as both bits together. getDrmType tests VERIMATRIX as a bit but ADOBE and
	 * WIDEVINE_STREAMING_ONLY as exact values, so a drmStatus of 3 is reported as VERIMATRIX.
	 */
	public static final int DRM_TYPE_NONE = 0; // 0000
    public static final int DRM_TYPE_VERIMATRIX = 1; // 0001
    public static final int DRM_TYPE_ADOBE = 2; // 0010
    public static final int DRM_TYPE_OTHER = 3; // 0011
    public static final int DRM_TYPE_WIDEVINE_STREAMING_ONLY = 4;
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /**
     * Values held in syncPending. setSyncPending(boolean) can store only 0 or 1, so
     * SYNC_PENDING_DOWNLOAD_LATER reaches an item only through a cursor row or a parcel.
     */
    public static final int SYNC_DONE_METADATA = 0; // sync done on metadata
    public static final int SYNC_PENDING_METADATA = 1; // sync pending on metadata
    public static final int SYNC_PENDING_DOWNLOAD_LATER = 2; // sync pending on DFL

    /**
     * Codes compared with hiddenStatus and savedStatus by callers; this class stores those fields
     * as plain ints and never checks them against these constants.
     */
    public static final int FEED_HIDDEN = 1;
    public static final int FEED_NOT_HIDDEN = 0;

    public static final int FEED_SAVED = 1;

    public final static int SYSTEM_EVICTED = 1;
    public final static int SYSTEM_PURGED = 3;


    /**
     * The platform finds this factory by the field name CREATOR. createFromParcel hands the Parcel
     * to the Parcel constructor, which reads fields in the order writeToParcel wrote them. The
     * field uses the raw Creator type, so code that reaches it through this declared type gets
     * Object back and must cast.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
	        
	        public AnaFeedItem[] newArray(int size) {
	            return new AnaFeedItem[size];
	        }
	        
	        public AnaFeedItem createFromParcel(Parcel source) {
	            return new AnaFeedItem(source);
	        }
	    };
    /**
     * String fields start as empty strings, so an item built with no arguments has no null text
     * here. A cursor or parcel can still replace them with null, because Cursor.getString returns
     * null for a null cell and Parcel.readString returns null for a null that was written.
     */
    private String itemId = "";
	private String provider = "";
	private String title = "";
	private String summary = "";
    private String thumbFile = ""; //represents the thumbnail
	private String url = "";
    private String videoFileName = "";
	private String feedType = "";
	/**
	 * Paired with bytesDownloaded in getBytesRemaining, which subtracts one from the other.
	 */
	private long size;
	private long timeStamp;
	private long duration;
	private boolean resourceReady;
	private int preference;

    private int viewCount; //no. of times the entity got played
    private int viewBookMark; //last position the entity was played to

    private long expiryDate;
    private int savedStatus;
    private int priority;
    private int hiddenStatus;

    private String shareUrl = "";
    private long creationTimestamp;
    private String categories = "";
    private String adServer = "";

    private String tags = "";
    private int preferredBitrate;
    private int source;
    private String metaData = "";
    private int status;
    private String keyServer = "";
    private int drmStatus;

    private String parentId = "";
    /**
     * scope has no default, so it stays null unless a cursor supplies a scope column or setScope
     * is called. writeToParcel calls scope.name(), so a null scope cannot be parceled.
     */
    private VocScope scope;
    private String childId = "";

    private String respHeaders = ""; //resp header for the entity
    private String policyId = "";
    private boolean persistToExpiration;
    private boolean downloadPaused;

    //cache management parameters
    private long refreshTimeStamp;
    private int maxAge;
    private boolean mustRevalidate;

    //Low Cost Stuff
    private boolean useLowcostMap;
    private String lowcostMapUrl = "";
    private String lowcostMapHost = "";
    private String contentId = "";

    private String sourcePath = "";

    private int syncPending;
    /**
     * Starts at -1 rather than 0. An item read from a cursor without a downloadState column keeps
     * -1. This class has no getter or setter for the field and only copies it between cursor,
     * parcel and this instance.
     */
    private int downloadState  = -1;
    private long bytesDownloaded;
    private int downloadFailureErrorCode;
    private long markForDownloadTimestamp;
    private long downloadCompletionTimestamp;
    private long accessTs;

    /**
     * Unlike most string fields this one has no empty-string default, so it is null until a
     * drmfile column, a parcel or setDrmFilePath fills it.
     */
    private String drmFilePath;
    private int maxDurationToCache;
    /**
     * PCD_DEFAULT remains when a cursor has no storagePreference column. writeToParcel calls
     * name() on this field, so setting it to null breaks parceling.
     */
    private StoragePreference storagePreference = StoragePreference.PCD_DEFAULT;
    private long downloadInitiateTimestamp;

    private int preferredQuality;
    private long availabilityTS;
    /**
     * segment has no default and stays null unless loaded or set.
     */
    private String segment;

	/**
	 * Leaves every field at its declared default: empty strings, zero numbers, downloadState -1,
	 * storage PCD_DEFAULT, and a null scope, drmFilePath and segment.
	 */
	public AnaFeedItem() 
	{
		super();
		
	}

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. A null cursor returns at once and leaves the same defaults as the
     * no-argument constructor.
     */
    public AnaFeedItem(Cursor cursor) 
	{
		super();
		
		if (cursor == null) {
			return;
		}
		
		// a full rendition row is read by position, anything else by column name
		if (cursor.getColumnCount() == 59){

            // This branch assumes a 59-column row has the fixed layout used below. Indexes 0 to 49
            // are read by number, and the later columns from accessts on are still looked up by
            // name. A change to the table's column order must be mirrored in these indexes, or
            // values land in the wrong fields without any error.
            itemId = cursor.getString(0);
            provider = cursor.getString(1);
            title = cursor.getString(2);
            summary = cursor.getString(3);
            thumbFile = cursor.getString(4);
            url = cursor.getString(5);
            videoFileName = cursor.getString(6);
            feedType = cursor.getString(7);
            size = cursor.getLong(8);
            timeStamp = cursor.getLong(9);
            // The positions do not follow field order. resourceReady is column 10 and duration is
            // column 11. viewBookMark 13 comes before viewCount 14, keyServer 28 before drmStatus
            // 29, and contentId 39 before the lowcost columns 40 to 42.
            duration = cursor.getLong(11);
            resourceReady = (cursor.getInt(10) == 0) ? false : true;
            preference = cursor.getInt(12);
            viewCount = cursor.getInt(14);
            viewBookMark = cursor.getInt(13);
            expiryDate = cursor.getLong(15);
            savedStatus = cursor.getInt(16);
            priority = cursor.getInt(17);
            hiddenStatus = cursor.getInt(18);
            shareUrl = cursor.getString(19);
            creationTimestamp = cursor.getLong(20);
            categories = cursor.getString(21);
            adServer = cursor.getString(22);
            tags = cursor.getString(23);
            preferredBitrate = cursor.getInt(24);
            source = cursor.getInt(25);
            metaData = cursor.getString(26);
            status = cursor.getInt(27);
            drmStatus = cursor.getInt(29);
            keyServer = cursor.getString(28);
            parentId = cursor.getString(30);
            // Enum valueOf throws IllegalArgumentException for a string that is not a constant
            // name and NullPointerException for a null cell. The scope column must therefore hold
            // an exact VocScope name, or the whole constructor fails.
            scope = VocScope.valueOf(cursor.getString(31));
            childId = cursor.getString(32);
            respHeaders = cursor.getString(33);
            policyId = cursor.getString(34);
            refreshTimeStamp = cursor.getLong(35);
            maxAge = cursor.getInt(36);
            this.persistToExpiration = (cursor.getInt(37) != 0);
            // In this branch only a stored 1 counts as paused. The by-name branch treats any
            // non-zero value as paused, so a stored 2 gives false here and true there.
            this.downloadPaused = cursor.getInt(38) == 1;
            useLowcostMap = (cursor.getInt(40) != 0);
            lowcostMapUrl = cursor.getString(41);
            lowcostMapHost = cursor.getString(42);
            contentId = cursor.getString(39);
            sourcePath = cursor.getString(43);
            syncPending = cursor.getInt(44);
            downloadState = cursor.getInt(45);
            bytesDownloaded = cursor.getLong(46);
            downloadFailureErrorCode = cursor.getInt(47);
            markForDownloadTimestamp = cursor.getLong(48);
            downloadCompletionTimestamp = cursor.getLong(49);
            // From here on each column is found by name and skipped when absent, which leaves the
            // field at its default. Example: a row without accessts keeps accessTs at 0.
            int accessTsColId = cursor.getColumnIndex("accessts");
            if (accessTsColId != -1) {
                accessTs = cursor.getLong(accessTsColId);
            }

            int drmFileColId = cursor.getColumnIndex("drmfile");
            if(drmFileColId != -1) {
                drmFilePath = cursor.getString(drmFileColId);
            }
            int anaColMaxDuration = cursor.getColumnIndex("maxdurationtocache");
            if(anaColMaxDuration != -1) {
                maxDurationToCache = cursor.getInt(anaColMaxDuration);
            }
            int anaColStoragePref = cursor.getColumnIndex("storagePreference");
            if(anaColStoragePref != -1) {
                // The same valueOf rule as scope applies: the cell must hold an exact
                // StoragePreference name and must not be null.
                storagePreference = StoragePreference.valueOf(cursor.getString(anaColStoragePref));
            }
            int anaColDownloadInitTs = cursor.getColumnIndex("downloadInitiatedTimestamp");
            if(anaColDownloadInitTs != -1){
                downloadInitiateTimestamp = cursor.getLong(anaColDownloadInitTs);
            }
            int preferredQualityColId = cursor.getColumnIndex("preferredquality");
            if(preferredQualityColId != -1){
                preferredQuality = cursor.getInt(preferredQualityColId);
            }

            int anaColAvailabilityTs = cursor.getColumnIndex("availability_ts");
            if(anaColAvailabilityTs != -1){
                availabilityTS = cursor.getLong(anaColAvailabilityTs);
            }

            int anaColSegment = cursor.getColumnIndex("segment");
            if(anaColSegment != -1){
                segment = cursor.getString(anaColSegment);
            }

            int mustRevalidateColId = cursor.getColumnIndex("mustRevalidate");
            if (mustRevalidateColId != -1) {
                mustRevalidate = cursor.getInt(mustRevalidateColId) != 0;
            }
        } else {

            // This branch handles rows with any other column count. Every column is optional, so a
            // partial projection fills only the fields it names. Example: a query selecting just
            // _id and title yields an item with itemId and title set, scope still null and
            // downloadState still -1. The item id comes from the column named _id.
            int idColId = cursor.getColumnIndex("_id");
            if(idColId != -1) {
                itemId = cursor.getString(idColId);
            }
            int providerColId = cursor.getColumnIndex("provider");
            if(providerColId != -1) {
                provider = cursor.getString(providerColId);
            }

            int titleColId = cursor.getColumnIndex("title");
            if(titleColId != -1) {
                title = cursor.getString(titleColId);
            }

            int anaColSummary = cursor.getColumnIndex("summary");
            if(anaColSummary != -1) {
                summary = cursor.getString(anaColSummary);
            }

            int thumbFileColId = cursor.getColumnIndex("thumbfile");
            if(thumbFileColId != -1) {
                thumbFile = cursor.getString(thumbFileColId);
            }

            int urlColId = cursor.getColumnIndex("url");
            if(urlColId != -1) {
                url = cursor.getString(urlColId);
            }

            int anaColVideoFileName = cursor.getColumnIndex("videofile");
            if(anaColVideoFileName != -1) {
                videoFileName = cursor.getString(anaColVideoFileName);
            }

            int anaColFeedType = cursor.getColumnIndex("feedtype");
            if(anaColFeedType != -1) {
                feedType = cursor.getString(anaColFeedType);
            }

            int anaColSize = cursor.getColumnIndex("size");
            if(anaColSize != -1) {
                size = cursor.getLong(anaColSize);
            }

            int anaColTS = cursor.getColumnIndex("timestamp");
            if(anaColTS != -1) {
                timeStamp = cursor.getLong(anaColTS);
            }

            int anaColDuration = cursor.getColumnIndex("duration");
            if(anaColDuration != -1) {
                duration = cursor.getLong(anaColDuration);
            }

            int anaColResourceReady = cursor.getColumnIndex("resourceready");
            if(anaColResourceReady != -1) {
                resourceReady = (cursor.getInt(anaColResourceReady) == 0) ? false : true;
            }

            int preferenceColId = cursor.getColumnIndex("preference");
            if(preferenceColId != -1) {
                preference = cursor.getInt(preferenceColId);
            }

            int vCountColId = cursor.getColumnIndex("viewcount");
            if(vCountColId != -1) {
                viewCount = cursor.getInt(vCountColId);
            }

            int bookMarkColId = cursor.getColumnIndex("viewbookmark");
            if(bookMarkColId != -1) {
                viewBookMark = cursor.getInt(bookMarkColId);
            }

            int expiryColId = cursor.getColumnIndex("expirydate");
            if(expiryColId != -1) {
                expiryDate = cursor.getLong(expiryColId);
            }

            int savedColId = cursor.getColumnIndex("saved");
            if(savedColId != -1) {
                savedStatus = cursor.getInt(savedColId);
            }

            int priorityColId = cursor.getColumnIndex("priority");
            if(priorityColId != -1) {
                priority = cursor.getInt(priorityColId);
            }

            int hiddenColId = cursor.getColumnIndex("hidden");
            if(hiddenColId != -1) {
                hiddenStatus = cursor.getInt(hiddenColId);
            }

            int shareUrlColId = cursor.getColumnIndex("shareurl");
            if(shareUrlColId != -1) {
                shareUrl = cursor.getString(shareUrlColId);
            }

            int creationTimestampColId = cursor.getColumnIndex("creationtimestamp");
            if(creationTimestampColId != -1) {
                creationTimestamp = cursor.getLong(creationTimestampColId);
            }

            int anaColCategories = cursor.getColumnIndex("categories");
            if(anaColCategories != -1) {
                categories = cursor.getString(anaColCategories);
            }

            int anaColAdServer = cursor.getColumnIndex("adserver");
            if(anaColAdServer != -1) {
                adServer = cursor.getString(anaColAdServer);
            }

            int anaColTags = cursor.getColumnIndex("tags");
            if(anaColTags != -1) {
                tags = cursor.getString(anaColTags);
            }

            // preferredBitrate is filled from the column named preferredstream, not from a column
            // named after the field.
            int anaColPreferredBitrate = cursor.getColumnIndex("preferredstream");
            if(anaColPreferredBitrate != -1) {
                preferredBitrate = cursor.getInt(anaColPreferredBitrate);
            }

            int anaColSource = cursor.getColumnIndex("source");
            if(anaColSource != -1) {
                source = cursor.getInt(anaColSource);
            }

            int anaColMetaData = cursor.getColumnIndex("metadata");
            if(anaColMetaData != -1) {
                metaData = cursor.getString(anaColMetaData);
            }

            int statusColId = cursor.getColumnIndex("status");
            if(statusColId != -1) {
                status = cursor.getInt(statusColId);
            }


            int drmStatusColId = cursor.getColumnIndex("drmstatus");
            if(drmStatusColId != -1) {
                drmStatus = cursor.getInt(drmStatusColId);
            }

            int keyServerColId = cursor.getColumnIndex("keyserver");
            if(keyServerColId != -1) {
                keyServer = cursor.getString(keyServerColId);
            }

            int parentIdColId = cursor.getColumnIndex("parentid");
            if(parentIdColId != -1) {
                parentId = cursor.getString(parentIdColId);
            }

            int scopeColId = cursor.getColumnIndex("scope");

            if(scopeColId != -1) {
                // A present scope column must hold an exact VocScope name. A null or unknown value
                // throws, as in the positional branch.
                this.scope = VocScope.valueOf(cursor.getString(scopeColId));
            }

            int childIdColId = cursor.getColumnIndex("childid");
            if(childIdColId != -1) {
                childId = cursor.getString(childIdColId);
            }

            int respHdrColId = cursor.getColumnIndex("responseheaders");
            if(respHdrColId != -1) {
                respHeaders = cursor.getString(respHdrColId);
            }

            int policyIdColId = cursor.getColumnIndex("policyid");
            if(policyIdColId != -1) {
                policyId = cursor.getString(policyIdColId);
            }

            int refreshTimeStampColId = cursor.getColumnIndex("refreshtimestamp");
            if (refreshTimeStampColId != -1) {
                refreshTimeStamp = cursor.getLong(refreshTimeStampColId);
            }

            int maxAgeColId = cursor.getColumnIndex("maxage");
            if(maxAgeColId != -1) {
                maxAge = cursor.getInt(maxAgeColId);
            }

            int persistToExpirationColId = cursor.getColumnIndex("persisttoexpiration");
            if(persistToExpirationColId != -1) {
                this.persistToExpiration = (cursor.getInt(persistToExpirationColId) != 0);
            }


            int pausedColID = cursor.getColumnIndex("paused");
            if(pausedColID != -1) {
                // Any non-zero value counts as paused in this branch.
                this.downloadPaused = (cursor.getInt(pausedColID) != 0);
            }

            int anaColLowcostMapUse = cursor.getColumnIndex("lowcost_map_use");
            if(anaColLowcostMapUse != -1) {
                useLowcostMap = (cursor.getInt(anaColLowcostMapUse) != 0);
            }

            int anaColLowcostMapUrl = cursor.getColumnIndex("lowcost_map_url");
            if(anaColLowcostMapUrl != -1) {
                lowcostMapUrl = cursor.getString(anaColLowcostMapUrl);
            }

            int anaColLowcostMapHost = cursor.getColumnIndex("lowcost_map_host");
            if(anaColLowcostMapHost != -1) {
                lowcostMapHost = cursor.getString(anaColLowcostMapHost);
            }

            int anaColContentId = cursor.getColumnIndex("contentId");
            if(anaColContentId != -1) {
                contentId = cursor.getString(anaColContentId);
            }

            int anaColSourcePath = cursor.getColumnIndex("sourcePath");
            if(anaColSourcePath != -1) {
                sourcePath = cursor.getString(anaColSourcePath);
            }

            int anaColSyncPending = cursor.getColumnIndex("syncPending");
            if(anaColSyncPending != -1) {
                syncPending = cursor.getInt(anaColSyncPending);
            }


            int anaColDownloadState = cursor.getColumnIndex("downloadState");
            if(anaColDownloadState != -1) {
                downloadState = cursor.getInt(anaColDownloadState);
            }

            int anaColBytesDownloaded = cursor.getColumnIndex("bytesDownloaded");
            if(anaColBytesDownloaded != -1) {
                bytesDownloaded = cursor.getLong(anaColBytesDownloaded);
            }

            int anaColErrorCode = cursor.getColumnIndex("downloadFailureErrorCode");
            if(anaColErrorCode != -1) {
                downloadFailureErrorCode = cursor.getInt(anaColErrorCode);
            }

            int anaColMarkForDownloadTs = cursor.getColumnIndex("markForDownloadTimestamp");
            if(anaColMarkForDownloadTs != -1) {
                markForDownloadTimestamp = cursor.getLong(anaColMarkForDownloadTs);
            }

            int anaColDownloadCompletionTs = cursor.getColumnIndex("downloadCompletionTimestamp");
            if(anaColDownloadCompletionTs != -1) {
                downloadCompletionTimestamp = cursor.getLong(anaColDownloadCompletionTs);
            }
            int accessTsColId = cursor.getColumnIndex("accessts");
            if(accessTsColId != -1) {
                accessTs = cursor.getLong(accessTsColId);
            }

            int drmFileColId = cursor.getColumnIndex("drmfile");
            if(drmFileColId != -1) {
                drmFilePath = cursor.getString(drmFileColId);
            }
            int anaColMaxDuration = cursor.getColumnIndex("maxdurationtocache");
            if(anaColMaxDuration != -1) {
                maxDurationToCache = cursor.getInt(anaColMaxDuration);
            }
            int anaColStoragePref = cursor.getColumnIndex("storagePreference");
            if(anaColStoragePref != -1) {
                // A present storagePreference column must hold an exact enum name; a null or
                // unknown value throws.
                storagePreference = StoragePreference.valueOf(cursor.getString(anaColStoragePref));
            }
            int anaColDownloadInitTs = cursor.getColumnIndex("downloadInitiatedTimestamp");
            if(anaColDownloadInitTs != -1){
                downloadInitiateTimestamp = cursor.getLong(anaColDownloadInitTs);
            }

            int preferredQualityColId = cursor.getColumnIndex("preferredquality");
            if(preferredQualityColId != -1){
                preferredQuality = cursor.getInt(preferredQualityColId);
            }

            int anaColAvailabilityTs = cursor.getColumnIndex("availability_ts");
            if(anaColAvailabilityTs != -1){
                availabilityTS = cursor.getLong(anaColAvailabilityTs);
            }

            int anaColSegment = cursor.getColumnIndex("segment");
            if(anaColSegment != -1){
                segment = cursor.getString(anaColSegment);
            }

            int mustRevalidateColId = cursor.getColumnIndex("mustRevalidate");
            if (mustRevalidateColId != -1) {
                mustRevalidate = cursor.getInt(mustRevalidateColId) != 0;
            }
        }
	}	
	
	/**
	 * Reads fields in exactly the order and with the types writeToParcel writes them. Adding,
	 * removing or reordering a field in one method without the other shifts every later value and
	 * can make the enum valueOf calls throw. Booleans travel as single bytes, except
	 * useLowcostMap, which is an int on both sides.
	 */
	public AnaFeedItem(Parcel in)
	{		
		super();
		
		itemId = in.readString();
		provider = in.readString();
		title = in.readString();
		summary = in.readString();
		thumbFile = in.readString();
		url = in.readString();
        videoFileName = in.readString();
		feedType = in.readString();
		resourceReady = in.readByte() != 0;
		size = in.readLong();
		timeStamp = in.readLong();
		duration = in.readLong();
		preference = in.readInt();
		viewBookMark = in.readInt();
        viewCount = in.readInt();
        expiryDate =  in.readLong();
        savedStatus = in.readInt();
        priority = in.readInt();
        hiddenStatus = in.readInt();
        shareUrl = in.readString();
        creationTimestamp = in.readLong();
        categories = in.readString();
        adServer = in.readString();
        tags = in.readString();
        preferredBitrate = in.readInt();
        source = in.readInt();
        metaData = in.readString();
        status = in.readInt();
        drmStatus = in.readInt();
        keyServer = in.readString();
        parentId = in.readString();
        // writeToParcel writes scope.name() here, so a well-formed parcel always has a valid name
        // at this position.
        scope = VocScope.valueOf(in.readString());
        childId = in.readString();
        respHeaders = in.readString();
        policyId = in.readString();
        refreshTimeStamp =  in.readLong();
        maxAge=  in.readInt();
        this.persistToExpiration =  in.readByte() != 0;
        this.downloadPaused = in.readByte() !=0;
        this.useLowcostMap = in.readInt() != 0;
        this.lowcostMapUrl = in.readString();
        this.lowcostMapHost = in.readString();
        this.contentId = in.readString();
        this.sourcePath = in.readString();
        this.syncPending = in.readInt();
        this.downloadState = in.readInt();
        this.bytesDownloaded = in.readLong();
        this.downloadFailureErrorCode = in.readInt();
        this.markForDownloadTimestamp = in.readLong();
        this.downloadCompletionTimestamp = in.readLong();
        this.accessTs = in.readLong();
        this.drmFilePath = in.readString();
        this.maxDurationToCache = in.readInt();
        this.storagePreference = StoragePreference.valueOf(in.readString());
        this.downloadInitiateTimestamp = in.readLong();
        this.preferredQuality = in.readInt();
        this.availabilityTS =  in.readLong();
        this.segment = in.readString();
        this.mustRevalidate = in.readByte() != 0;
    }	
    
    public String getId() 
	{
		return itemId;
	}
	
	public void setId(String id) 
	{
		this.itemId = id;
	}
	
	public String getProvider() 
	{
		return provider;
	}
	
	public void setProvider(String provider) 
	{
		this.provider = provider;
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	public String getSummary() 
	{
		return summary;
	}
	
	public void setSummary(String summary) 
	{
		this.summary = summary;
	}
	
	public String getThumbFile() 
	{
		return thumbFile;
	} //get the thumbnail File

    public String getVideoFileName(){
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }
	
	public void setThumbFile(String thumbFile) 
	{
		this.thumbFile = thumbFile;
	}
	
	public String getUrl() 
	{
		return url;
	}
	
	public void setUrl(String url) 
	{
		this.url = url;
	}
	
	/**
	 * Builds a file name from "img" plus a string hash: thumbFile's hash when it is non-empty,
	 * otherwise itemId's. Example: an empty thumbFile and itemId "a" give "img97". A negative hash
	 * yields a name with a minus sign. thumbFile must not be null, because isEmpty would throw.
	 * Different strings can share a hash and so share a name.
	 */
	public String getThumbFileName() 
	{
		return "img" + (thumbFile.isEmpty() ? itemId.hashCode() : thumbFile.hashCode());
	}
	
	public String getType() 
	{
		return feedType;
	}
	
	public void setType(String feedType) 
	{
		this.feedType = feedType;
	}

	/**
	 * gets size in bytes
	 */
	public long getSize() 
	{
		return size;
	}
	
	public void setSize(long size) 
	{
		this.size = size;
	}
	
	public long getTimeStamp() 
	{
		return timeStamp;
	}
	
	public void setTimeStamp(long timeStamp) 
	{
		this.timeStamp = timeStamp;
	}
	
	public long getDuration() 
	{
		return duration;
	}
	
	public void setDuration(long duration) 
	{
		this.duration = duration;
	}
	
	public boolean isResourceReady() 
	{
		return resourceReady;
	}
	
	public void setResourceReady(boolean resourceReady) 
	{
		this.resourceReady = resourceReady;
	}
	
	public int getPreference() 
	{
		return preference;
	}
	
	public void setPreference(int pref) 
	{
		this.preference = pref;
	}

    public int getViewCount() //return the view count
    {
        return viewCount;
    }

    public void setViewCount(int viewCount){ //sets the view count
        this.viewCount = viewCount;
    }

    public int getViewBookMark(){ //returns the bookmark for the view
        return viewBookMark;
    }

    public void setViewBookMark(int viewBookMark){
        this.viewBookMark = viewBookMark;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getSavedStatus() {
        return savedStatus;
    }

    public void setSavedStatus(int savedStatus) {
        this.savedStatus = savedStatus;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getHiddenStatus() {
        return hiddenStatus;
    }

    public void setHiddenStatus(int hiddenStatus) {
        this.hiddenStatus = hiddenStatus;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Returns the whole stored categories string as-is; this class does not split it into separate
     * categories.
     */
    public String getCategory(){
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getAdServer() {
        return adServer;
    }

    public void setAdServer(String adServer) {
        this.adServer = adServer;
    }

    /**
     * Returns the whole stored tags string; the singular name does not mean a single tag is
     * extracted.
     */
    public String getTag() {
        return tags;
    }

    public void setTag(String tags) {
        this.tags = tags;
    }

    public int getPreferredBitrate() {
        return preferredBitrate;
    }

    public void setPreferredBitrate(int preferredBitrate) {
        this.preferredBitrate = preferredBitrate;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Returns false for drmStatus 2 and for zero or negative values. Otherwise it shifts drmStatus
     * left 16 bits and ANDs the result with drmStatus, so it is true only when some bit k in the
     * low half and bit k+16 are both set. Example: 0x00010001 gives mask 0x00010000 and returns
     * true. 0x00020001 also gives mask 0x00010000 and returns false, even though both halves hold
     * a bit. A drmStatus of 1 returns false.
     */
    public boolean getOfflineDrmKeyStatus() {
        // true when some bit is set in both the low and the high 16-bit half of drmStatus
        if (drmStatus != DRM_TYPE_ADOBE && drmStatus > 0) {
            int mask = drmStatus << 16;
            return (drmStatus & mask) != 0;
        }
        return false;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Exact comparison: only status 2 counts, and any other code, including unknown ones, returns
     * false.
     */
    public boolean isMarkedForDelete(){
        return (status == STATUS_MARKED_FOR_DELETE);
    }

    public boolean isMarkedForDownload(){
        return (status == STATUS_MARKED_FOR_DOWNLOAD);
    }

    public String getKeyServer() {
        return keyServer;
    }

    public void setKeyServer(String keyServer) {
        this.keyServer = keyServer;
    }

    /**
     * Checks drmStatus in this order. Exactly 2 is ADOBE. Any value with bit 0 set is VERIMATRIX.
     * Exactly 4 is WIDEVINE_STREAMING_ONLY. Everything else, such as 0, 6 or 0x20000, is NONE.
     * Example: 3 and 0x00010001 both return VERIMATRIX, so this method never returns
     * DRM_TYPE_OTHER.
     */
    public int getDrmType() {
        return (drmStatus == DRM_TYPE_ADOBE)
                ? DRM_TYPE_ADOBE
                :  ((drmStatus & DRM_TYPE_VERIMATRIX) != 0
                ? DRM_TYPE_VERIMATRIX
                : (drmStatus == DRM_TYPE_WIDEVINE_STREAMING_ONLY ? DRM_TYPE_WIDEVINE_STREAMING_ONLY : DRM_TYPE_NONE));
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public VocScope getScope() {
        return scope;
    }

    public void setScope(VocScope scope) {
        this.scope = scope;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getRespHeaders() {
        return respHeaders;
    }

    public void setRespHeaders(String respHeaders) {
        this.respHeaders = respHeaders;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public long getRefreshTimeStamp() {
        return refreshTimeStamp;
    }

    public void setRefreshTimeStamp(long refreshTimeStamp) {
        this.refreshTimeStamp = refreshTimeStamp;
    }

    public boolean isPersistToExpirationSet(){
        return persistToExpiration;
    }

    public void setPersistToExpiration(boolean persistToExpiration) {
        this.persistToExpiration = persistToExpiration;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Filled by name in both cursor branches and travels as the last byte of the parcel.
     */
    public boolean mustRevalidate() {
        return mustRevalidate;
    }

    public void setMustRevalidate(boolean mustRevalidate) {
        this.mustRevalidate = mustRevalidate;
    }

    public boolean isUseLowcostMap() {
        return useLowcostMap;
    }

    public void setUseLowcostMap(boolean useLowcostMap) {
        this.useLowcostMap = useLowcostMap;
    }

    public String getLowcostMapUrl() {
        return lowcostMapUrl;
    }

    public void setLowcostMapUrl(String lowcostMapUrl) {
        this.lowcostMapUrl = lowcostMapUrl;
    }

    public String getLowcostMapHost() {
        return lowcostMapHost;
    }

    public void setLowcostMapHost(String lowcostMapHost) {
        this.lowcostMapHost = lowcostMapHost;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    // For Parcelable
	@Override
	public int describeContents() 
	{
		// Returns 0 because none of the written fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(itemId);
		out.writeString(provider);
		out.writeString(title);
		out.writeString(summary);
		out.writeString(thumbFile);
		out.writeString(url);
        out.writeString(videoFileName);
		out.writeString(feedType);
		out.writeByte((byte) (resourceReady ? 1 : 0));
		out.writeLong(size);		
		out.writeLong(timeStamp);
		out.writeLong(duration);
		out.writeInt(preference);
        out.writeInt(viewBookMark);
        out.writeInt(viewCount);
        out.writeLong(expiryDate);
        out.writeInt(savedStatus);
        out.writeInt(priority);
        out.writeInt(hiddenStatus);
        out.writeString(shareUrl);
        out.writeLong(creationTimestamp);
        out.writeString(categories);
        out.writeString(adServer);
        out.writeString(tags);
        out.writeInt(preferredBitrate);
        out.writeInt(source);
        out.writeString(metaData);
        out.writeInt(status);
        out.writeInt(drmStatus);
        out.writeString(keyServer);
        out.writeString(parentId);
        out.writeString(scope.name());
        out.writeString(childId);
        out.writeString(respHeaders);
        out.writeString(policyId);
        out.writeLong(refreshTimeStamp);
        out.writeInt(maxAge);
        out.writeByte((byte) (persistToExpiration ? 1 : 0));
        out.writeByte((byte) (downloadPaused ? 1 : 0));
        // useLowcostMap is written as an int rather than a byte so that it matches the readInt in
        // the Parcel constructor.
        out.writeInt(useLowcostMap ? 1 : 0);
        out.writeString(lowcostMapUrl);
        out.writeString(lowcostMapHost);
        out.writeString(contentId);
        out.writeString(sourcePath);
        out.writeInt(syncPending);
        out.writeInt(downloadState);
        out.writeLong(bytesDownloaded);
        out.writeInt(downloadFailureErrorCode);
        out.writeLong(markForDownloadTimestamp);
        out.writeLong(downloadCompletionTimestamp);
        out.writeLong(accessTs);
        out.writeString(drmFilePath);
        out.writeInt(maxDurationToCache);
        out.writeString(storagePreference.name());
        out.writeLong(downloadInitiateTimestamp);
        out.writeInt(preferredQuality);
        out.writeLong(availabilityTS);
        out.writeString(segment);
        out.writeByte((byte) (mustRevalidate ? 1 : 0));
	}

    /**
     * True only for SYNC_PENDING_METADATA. An item pending for download later, code 2, returns
     * false here and true from isSyncPendingForDFL.
     */
    public boolean isSyncPending() {
        return (syncPending == SYNC_PENDING_METADATA);
    }

    public boolean isSyncPendingForDFL() {
        return (syncPending == SYNC_PENDING_DOWNLOAD_LATER);
    }

    /**
     * Returns the raw code (0, 1, 2 or any other stored int), unlike the two boolean checks above.
     */
    public int getSyncPending() {
        return syncPending;
    }

    /**
     * Takes a boolean, so true stores 1 and false stores 0. Calling it on an item whose code is 2
     * replaces that code, whichever argument is passed.
     */
    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending ? SYNC_PENDING_METADATA : SYNC_DONE_METADATA;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Returns size minus bytesDownloaded with no clamping. Example: size 1000 with 250 bytes
     * downloaded gives 750. If size is still 0 or bytesDownloaded exceeds size, the result is
     * negative.
     */
    public long getBytesRemaining() {
        return size - bytesDownloaded;
    }

    public long getMarkForDownloadTimestamp() {
        return markForDownloadTimestamp;
    }

    public void setMarkForDownloadTimestamp(long markForDownloadTimestamp) {
        this.markForDownloadTimestamp = markForDownloadTimestamp;
    }

    public long getDownloadCompletionTimestamp() {
        return downloadCompletionTimestamp;
    }

    public void setDownloadCompletionTimestamp(long downloadCompletionTimestamp) {
        this.downloadCompletionTimestamp = downloadCompletionTimestamp;
    }

    public long getAccessTs() {
        return accessTs;
    }

    public void setAccessTs(long accessTs) {
        this.accessTs = accessTs;
    }

    /**
     * There is no setter; the value comes only from a cursor row or a parcel, and it is false for
     * an item built with no arguments.
     */
    public boolean isDownloadPaused() {
        return downloadPaused;
    }

    /**
     * May return null, since the field has no default and a cursor may lack the drmfile column.
     */
    public String getDrmFilePath() {
        return drmFilePath;
    }

    public void setDrmFilePath(String drmFilePath) {
        this.drmFilePath = drmFilePath;
    }

    public int getMaxDurationToCache() {
        return maxDurationToCache;
    }

    public void setMaxDurationToCache(int maxDurationToCache) {
        this.maxDurationToCache = maxDurationToCache;
    }

    public StoragePreference getStoragePreference() {
        return storagePreference;
    }

    public void setStoragePreference(StoragePreference storagePreference) {
        this.storagePreference = storagePreference;
    }

    public long getDownloadInitiateTimestamp() {
        return downloadInitiateTimestamp;
    }

    public void setDownloadInitiateTimestamp(long downloadInitiateTimestamp) {
        this.downloadInitiateTimestamp = downloadInitiateTimestamp;
    }

    public int getPreferredQuality() {
        return preferredQuality;
    }

    public void setPreferredQuality(int preferredQuality) {
        this.preferredQuality = preferredQuality;
    }

    public long getAvailabilityTS() {
        return availabilityTS;
    }

    public void setAvailabilityTS(long availabilityTS) {
        this.availabilityTS = availabilityTS;
    }

    /**
     * May return null when no segment column or setter has filled the field.
     */
    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }
}
