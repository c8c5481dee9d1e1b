/*
 * Static helpers for the SDK service, working on the feed and content-source tables of the content
 * provider, the SDK shared preferences and the cache directories. updateProviderList syncs the
 * content-source table with a server list: it upserts each entry and deletes whatever was not
 * listed. handlePurge and purgeCachedContentByUrl remove feeds globally, by provider, by id or by
 * url. Tree deletes collect the affected feed ids so that VocAccelerator can be told and the rows
 * removed. The remaining methods bundle or persist registration data and delegate to
 * AnaRegistrationClient or CongestionDetector.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class having commonly used utility methods for service
public class AnaServiceUtil {
    
    /**
     * Returns the source id so the caller can drop it from its stale list. If an exception occurs
     * after the name is read, that id is still returned, and the source is kept even though the
     * write may not have happened.
     */
    private static String upsertContentSource(Context context, JSONObject ps, HashMap<String, AnaContentSource> oldPs) {

        String id = "";
        try {
            id = ps.getString("name");
            // For a known source, only a description or language that differs case-insensitively
            // is written, and no update is issued when nothing changed.
            if (oldPs != null && oldPs.containsKey(id)) {
                ContentValues values = new ContentValues();
                AnaContentSource oldPsItem = oldPs.get(id);
                if (ps.has("description") && !(ps.getString("description").equalsIgnoreCase(oldPsItem.getDescription()))) {
                    values.put("description", ps.getString("description"));
                }
                if (ps.has("language") && !(ps.getString("language").equalsIgnoreCase(oldPsItem.getLanguage()))) {
                    values.put("language", ps.getString("language"));
                }
                if (values.size() > 0) {
                    context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + id), values, null, null);
                }
            } else {
                // New sources need contentProvider, icons and autoSubscribe. If any is missing,
                // the JSON getter throws, no row is inserted and only a log line remains.
                ContentValues values = new ContentValues();
                String url = ps.has("signInURL") ? ps.getString("signInURL") : "";
                String signInRequired = ps.has("signInRequired")? ps.getString("signInRequired"): "";
                values.put("_id", ps.getString("name"));
                values.put("name", ps.getString("contentProvider"));
                values.put("thumbfile", ps.getString("icons"));
                values.put("subscribed", ps.getBoolean("autoSubscribe"));
                values.put("url", url);
                values.put("signinrequired", signInRequired);
                if (ps.has("authRequired")) {
                    values.put("urlAuthRequired", ps.getBoolean("authRequired"));
                }
                if (ps.has("description")) {
                    values.put("description", ps.getString("description"));
                }
                if (ps.has("language")) {
                    values.put("language", ps.getString("language"));
                }
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SOURCES, values);
            }
        } catch (Exception e) {
            Logger.e("AnaServiceUtil: Exception adding a content source");
        }
        return id;
    }
    
    /**
     * Walks the feed tree breadth-first from parent, removing each item's files and queueing
     * children named in its comma-separated child id list. The ids set keeps a shared or cyclic
     * child from being expanded twice. The method returns every id it reached, and database rows
     * are left to the caller. The level argument is not read.
     */
    private static Set<String> deleteFeedTree(AnaFeedItem parent, int level, Context context) {
        Set<String> ids = new HashSet<String>();
        Queue<AnaFeedItem> queue = new LinkedList<AnaFeedItem>();
        queue.add(parent);
        while (!queue.isEmpty()) {
            AnaFeedItem feedItem = queue.remove();
            try{
              AnaFeedController.deleteFeedInFileSystem(context, feedItem);
              if (!ids.contains(feedItem.getId())) {
                  ids.add(feedItem.getId());
                  if (!TextUtils.isEmpty(feedItem.getChildId())) {
                      final String delimiter = ",";
                      String[] children = feedItem.getChildId().split(delimiter);
                      for (String id : children) {
                          AnaFeedItem childItem = AnaFeedController.getAnaFeedItem(context.getApplicationContext(), id);
                          if (childItem != null) {
                              queue.add(childItem);
                          }
                      }
                  }
              }
            }
            catch (Exception e){
               Logger.e("AnaServiceUtil: Cannot delete feed id: "+feedItem.getId()+", reason: "+e );
            }
        }
        return ids;
    }
    
    static Set<String> deleteFeedItem(AnaFeedItem feedItem, Context context) {
        return deleteFeedTree(feedItem, 1, context);
    }
    
    /**
     * Drops every cookie, empties the media, internal and removable storage folders, and removes
     * .json and .json.old files from the config folder. It then deletes all feed rows and blanks
     * each segment subscription's httpts and timestamp.
     */
    static void clearAllCachedData(Context context) {
        // Fails harmlessly, and is ignored, when the default handler is not a CookieManager.
        try{
            ((CookieManager) CookieManager.getDefault()).getCookieStore().removeAll();
        }
        catch(Exception e){
        	// ignore
        }
        Context appContext = context.getApplicationContext();
        String dataRoot = VocUtils.getMediaPath(appContext, null);
        String configDir =VocUtils.getDataPath(appContext);
        File internal = new File(dataRoot);
        if (internal.exists()) {
            File files[] = internal.listFiles();
            if (files != null) {
                // Only direct children are deleted. File.delete leaves a non-empty subdirectory in
                // place.
                for(File file:files) {
                    file.delete();
                }
            }
        }
        
        String internalPath = AnaDiskUtils.getInternalStoragePath(appContext);
        File internalFile = new File(internalPath);
        if( internalFile.exists() ){
            File files[] = internalFile.listFiles();
            if (files != null) {
                for(File file:files) {
                    file.delete();
                }
            }
        }
        
    	String externalPath = AnaDiskUtils.getRemovableStoragePath(appContext, true);
    	if (!TextUtils.isEmpty(externalPath)) {    	    
    		File externalFile = new File(externalPath);
    		if( externalFile.exists() ){
	            File files[] = externalFile.listFiles();
	            if (files != null) {
	                for(File file:files) {
	                    file.delete();
	                }
	            }
	        }
    	}
        
        File configPath = new File(configDir);
        if( configPath.exists() ){
            File files[] = configPath.listFiles();
            if (files != null) {
                for(File file:files) {
                    if( file.getName().endsWith(".json") ){
                    	file.delete();
                    }
                    if( file.getName().endsWith(".json.old") ){
                    	file.delete();
                    }
                }
            }
        }
        ContentResolver cr = appContext.getContentResolver();
        cr.delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, null);
        ContentValues lastTimes = new ContentValues();
        lastTimes.put("httpts", "");
        lastTimes.put("timestamp", 0L);
        cr.update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, lastTimes, null, null);
    }

    /**
     * Deletes the cached video file only when the item reports its resource as ready. The path is
     * the internal storage path concatenated directly with the file name.
     */
    private static void deleteCachedContent(Context context, AnaFeedItem feedItem, Set<String> ids) {
        if( feedItem.isResourceReady() ){
        	String dataRoot = AnaDiskUtils.getInternalStoragePath(context);
        	File fileToDelete;
        	try{
        		fileToDelete = new File( dataRoot + feedItem.getVideoFileName() );
	            if( fileToDelete.exists() ){
	            	fileToDelete.delete();
	            }else{
	            	Logger.e("deleteCachedContentByUrl: no such file "+fileToDelete.getName());
	            }
        	}catch(Exception e){
        		Logger.e("deleteCachedContentByUrl exception deleting cached file");
        	}
        }

        ContentResolver cr = context.getContentResolver();        
        // Only rows for this url with syncPending equal to "1" are removed. The item's id is
        // recorded for the accelerator even if no row matched.
        cr.delete( AnaProviderContract.CONTENT_URI_FEEDS, 
        			"url=? and syncPending=?", 
        			new String[]{ feedItem.getUrl(), "1" });
        ids.add(feedItem.getId()); 
    }

    /**
     * Setting maxage to 0 keeps the row but marks it as expired. It uses the same url and
     * syncPending filter as deleteCachedContent.
     */
    private static void expireFeedByUrl(Context context, String url) {
        ContentValues values = new ContentValues();
        values.put("maxage", 0);
        ContentResolver cr = context.getContentResolver();        
        cr.update( AnaProviderContract.CONTENT_URI_FEEDS, values,
        			"url=? and syncPending=?", 
        			new String[]{ url, "1" });  
    }
    
    /**
     * Deletes each listed source and every feed whose provider column equals that source's id.
     */
    private static void deleteContentSources( Context context, HashMap<String, AnaContentSource> deleteList) {
        for (String key : deleteList.keySet()) {
            String[] psArg = { key };
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_SOURCES, "_id = ?", psArg);
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, "provider = ?", psArg);
        }
    }

    /**
     * A global purge always reports to the backend. The provider and identifier purges report only
     * when sendResponse is true, and only when ids is non-empty. A null or empty ids list with any
     * other type does nothing at all.
     */
    static void handlePurge(String purgeType, ArrayList<String> ids, boolean sendResponse, Context context) {
        AnaRegistrationClient regClient = new AnaRegistrationClient(context.getApplicationContext());
        if (purgeType.equals("globalPurge")) {
            clearAllCachedData(context);
            AnaDiskUtils.resetUsedMemory();
            SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // A blank registration id makes getRegistrationId return empty, so beginRegistration
            // will allow a new registration.
            editor.putString("registration_id", "");
            editor.apply();
            regClient.purge(purgeType, ids);
            context.getApplicationContext().sendBroadcast(AnaStatusHelper.createUnregisterIntent(context.getApplicationContext()));
        } else if (ids != null && ids.size() > 0) {
            String clause;
            if( purgeType.equals("providerPurge") ){
                clause = AnaProviderContract.getProviderSelectionClause(ids);
            }
            else if( purgeType.equals("identifierPurge") ){
                clause = AnaProviderContract.getIdSelectionClause(ids);
            }
            else{
                // An unknown purge type yields no clause, so nothing is deleted. The backend may
                // still be told when sendResponse is true.
                clause = "";
            }
            if (!clause.isEmpty()) {
                Set<String> allDeletedIds = new HashSet<String>();
                Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, clause, null, null);
                if ( c != null ) {
                    if (c.moveToFirst()) {
                        while(c.isAfterLast() == false) {
                            AnaFeedItem feedItem = new AnaFeedItem(c);
                            // Each matching feed is expanded to its whole child tree, and the ids
                            // are merged so that rows shared between trees are deleted once.
                            Set<String> treeIds = deleteFeedTree(feedItem, 3, context);
                            for(String id: treeIds) {
                                allDeletedIds.add(id);
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                if (allDeletedIds.size() > 0) {
                    clause = AnaProviderContract.getIdSelectionClause(allDeletedIds);
                    if (!clause.isEmpty()) {
                        // The accelerator is notified before the rows for those ids are deleted.
                        VocAccelerator.getInstance().onDelete(allDeletedIds);

                        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, clause, null);
                    }
                    AnaDiskUtils.resetUsedMemory();
                }
            }
            if (sendResponse) {
                regClient.purge(purgeType, ids);
            }
        }
    }
    
    /**
     * userId is sent under both userId and emailAddress. The country and network codes come from
     * preferences and default to empty, and pushToken is the stored registration id, which is
     * empty when none exists.
     */
    public static Bundle bundleRegistration(Context context, VocRegistrationInfo regInfo) {
	    SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
	    Bundle userConfig = new Bundle();
	    userConfig.putString("userId", regInfo.getUserId());
	    userConfig.putString("emailAddress", regInfo.getUserId());
	    userConfig.putString("password", regInfo.getPassword());
	    userConfig.putString("publicKey", regInfo.getLicenseKey());
	    userConfig.putString("region", regInfo.getRegion());
	    userConfig.putString("sdkUser", regInfo.getSdkUserId());
	    userConfig.putStringArray("segments", regInfo.getSegments());
	    userConfig.putString("mobileCountryCode",sharedPrefs.getString("mobileCountryCode",""));
	    userConfig.putString("mobileNetworkCode",sharedPrefs.getString("mobileNetworkCode",""));
	    String pushToken = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
	    userConfig.putString("pushToken",pushToken);
	    return userConfig;
	}

    /**
     * Returns the content-source rows keyed by id. An empty cursor is already past the end after
     * moveToFirst, which yields an empty map.
     */
    public static HashMap<String, AnaContentSource> getContentSources(Context context) {
        HashMap<String,AnaContentSource> pSources = new HashMap<String,AnaContentSource>();
        Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SOURCES, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                AnaContentSource provider = new AnaContentSource(c);
                pSources.put(provider.getId(), provider);
                c.moveToNext();
            }
            c.close();
        }
        return pSources;
    }

    public static AnaNetworkQualityStatus getNetworkQuality(Context context) {
      return CongestionDetector.getInstance(context).getNetworkQuality();
    }
    
    /**
     * A null argument is ignored. Otherwise the license key, region and SDK user are written
     * asynchronously with apply.
     */
    public static void persistRegistrationInfo(VocRegistrationInfo loginData, Context context) {
        if (loginData == null) {
            return;
        }
        SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("publicKey", loginData.getLicenseKey());
        editor.putString("region", loginData.getRegion());
        editor.putString("sdkUser", loginData.getSdkUserId());
        editor.apply();
    }
    
    /**
     * Each entry needs url, timeStamp and type. timeStamp is in seconds and is compared with the
     * feed's refresh time in milliseconds divided by 1000. For example, 1000 against 999500 ms,
     * which is 999 s, acts, while 999 would not. A type of DELETE, matched case-insensitively,
     * removes the content, and any other type only expires it.
     */
    public static void purgeCachedContentByUrl(Context context, JSONArray urls){
        Set<String> deletedIds = new HashSet<String>();
        if (context == null || urls == null){
            Logger.e("purgeCachedContentByUrl: invalid parameters");
            return;
        }
        try {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject jo = urls.getJSONObject(i);
                if (jo != null && jo.has("url") && jo.has("timeStamp") && jo.has("type")){
                    String url = jo.getString("url");
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemByUrl(context,url);
                    if( feedItem != null && jo.getLong("timeStamp") > feedItem.getRefreshTimeStamp()/1000 ){
                        if (jo.getString("type").equalsIgnoreCase("DELETE")) {
                            deleteCachedContent(context, feedItem, deletedIds);
                        }
                        else {
                            expireFeedByUrl(context, url);
                        }
                    }
                }
                else {
                    Logger.e("purgeCachedContentByUrljson content missing items");
                }
            }
        }
        catch (Exception e) {
            Logger.e("purgeCachedContentByUrl exception parsing the item");
            e.printStackTrace();
        }
        if (!deletedIds.isEmpty()) {
            VocAccelerator.getInstance().onDelete(deletedIds);
        }
    }
    
    public static void sendWebAnalytics(Context context) {
        AnaDownloadPolicyManager dlPolicyMgr = new AnaDownloadPolicyManager(context);
        AnaRegistrationClient regClient = new AnaRegistrationClient(context);
        // Web analytics are turned off when the download policy reports POLICY_OK. For any other
        // policy result, the analytics are sent.
        if( dlPolicyMgr.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK ){
            regClient.setWebAnalyticsEnabled(false);
        }
        else{
            regClient.sendWebAnalytics();
        }
    }
    
    public static void signOut(Context context, VocService.VocAysncResponseHandler responseHandler){
        AnaRegistrationClient regClient = new AnaRegistrationClient(context);
        regClient.signOut(responseHandler);
    }
    
    public static void startNQDetection(Context context) {
      CongestionDetector.getInstance(context).startDetection();
    }
    
    public static void unregister(Context context, VocService.VocAysncResponseHandler responseHandler){
        AnaRegistrationClient regClient = new AnaRegistrationClient(context);
        regClient.unregister(responseHandler);
    }
    
    /**
     * Stores the last foreground timestamp under last_fg_ts with apply.
     */
    public static void updateLastFgTs(Context context, long lastFgTs){
        SharedPreferences settings = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("last_fg_ts", lastFgTs);
        editor.apply();
    }
    
    /**
     * Starts from all stored sources, removes each id the server list upserts, and deletes
     * whatever remains together with its feeds. A null list deletes nothing. An entry that is not
     * a JSON object is skipped, so an existing source it names would be deleted.
     */
    public static void updateProviderList(Context context, JSONArray sources) {
        HashMap<String, AnaContentSource> pSources = AnaServiceUtil.getContentSources(context);
        if (sources != null) {
            for (int i = 0; i < sources.length(); ++i) {
                try {
                    JSONObject ps = sources.getJSONObject(i);
                    String id = upsertContentSource(context, ps, pSources);
                    pSources.remove(id);
                } catch (JSONException e) {
                    Logger.e("AnaServiceUtil: returned array not a valid json");
                }
            }
            AnaServiceUtil.deleteContentSources(context, pSources);
        }
    }

}
