/*
 * These are static helpers around one static context field, which callers must set before any
 * method runs. Downloads go through the private get, which turns any thrown exception into a
 * failed response, so callers only check for success. A downloaded config and the server's reply
 * to a subscription update both go to applyConfig. applyConfig writes the segment rows, refreshes
 * the accelerator's foreground segments and the content sources, and stores the congestion
 * thresholds. downloadSegmentManifest then relies on the httpts that applyConfig preserves to make
 * conditional requests across runs.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads of the config, the policy and the segment manifests, and the segment subscription
 * update. The context is the one the latest AnaRegistrationClient was made with (every content
 * downloader makes one before it downloads).
 * <p>
 * The config (config_path) is a JSON object: "segments" [{name (the short name manifests and push
 * timestamps use), longName, subscribed (default true), fgSegment (default false)}],
 * "contentSources" [{name, contentProvider, icons, autoSubscribe, ...}] and "congestionThresholds"
 * [{radio, highThreshold, lowThreshold, timeout}]. The policy (policy_path) is a JSON array (see
 * VocPolicyController). A segment manifest is manifest_path + name + ".json", a JSON array of
 * items {uniqueId, url, objectType, objectSize, provider, priority, children, policyName,
 * headers}, saved as dataPath + name + ".json".
 */
class ManifestFiles {

    /**
     * This field is not guarded; every method reads it through getContext, so a null here fails on
     * the first call.
     */
    static Context context;

    private ManifestFiles() {
    }

    private static Context getContext() {
        // The application context is used for the resolver and preference work, so that work does
        // not depend on the lifetime of whichever context was stored.
        return context.getApplicationContext();
    }

    /**
     * Records the time of this config check, so the check without a notification runs at most
     * once a day.
     */
    static void prepareConfigDownload() {
        // The time is saved before the download is attempted, so it is recorded even when the
        // download that follows fails.
        AnaUtils.getSDKSharedPreferences(getContext()).edit().putLong("lastconfigupdate_ts", System.currentTimeMillis()).apply();
    }

    /**
     * Downloads and applies the config; ts (seconds) is sent as If-Modified-Since when positive.
     */
    static boolean downloadConfig(String path, long ts) {
        // A ts of 0 or less sends an empty string, which get treats as no header, so the download
        // is unconditional.
        AnaRegistrationClient.Response response = get(path, ts > 0 ? AnaUtils.getHttpTime(ts) : "");
        if (!response.isSuccess()) {
            Logger.d("ManifestFiles: config not downloaded: " + response.getErrorMessage());
            return false;
        }
        try {
            // Only a body that parses as an object is applied; applyConfig then acts on whichever
            // of its keys are present.
            applyConfig(new JSONObject(response.getBody()));
        } catch (JSONException e) {
            Logger.e("ManifestFiles: config is not a JSON object");
            return false;
        }
        return true;
    }

    /**
     * Downloads the policy array, or returns null; ts (seconds) is sent as If-Modified-Since when
     * positive.
     */
    static JSONArray downloadPolicy(String path, long ts) {
        AnaRegistrationClient.Response response = get(path, ts > 0 ? AnaUtils.getHttpTime(ts) : "");
        if (!response.isSuccess()) {
            Logger.d("ManifestFiles: policy not downloaded: " + response.getErrorMessage());
            return null;
        }
        try {
            // The array is returned without checking its entries; the caller interprets them.
            return new JSONArray(response.getBody());
        } catch (JSONException e) {
            Logger.e("ManifestFiles: policy is not a JSON array");
            return null;
        }
    }

    /**
     * Downloads one segment manifest, sending the segment's stored httpts as If-Modified-Since.
     * On 200 with a JSON array the file is saved and the segment gets the reply's Last-Modified as
     * its httpts; any other reply (304 included) returns false.
     */
    static boolean downloadSegmentManifest(String base, String segment, String httpTs) {
        Context context = getContext();
        // Base and segment are joined with exactly one slash: base "a/" or "a" with segment s both
        // give "a/s.json".
        String url = base.endsWith("/") ? base + segment + ".json" : base + "/" + segment + ".json";
        AnaRegistrationClient.Response response = get(url, httpTs);
        if (!response.isSuccess()) {
            Logger.d("ManifestFiles: manifest " + segment + " not downloaded: " + response.getErrorMessage());
            return false;
        }
        try {
            // The body is parsed only to validate it; the result is discarded and the raw bytes
            // are saved, so a body that is not an array never reaches disk.
            new JSONArray(response.getBody());
            // The file is named after the short segment name and overwrites the previous copy of
            // the same manifest.
            FileOutputStream out = new FileOutputStream(new File(VocUtils.getDataPath(context) + segment + ".json"));
            try {
                out.write(response.body);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            Logger.e("ManifestFiles: manifest " + segment + " is not a JSON array");
            return false;
        } catch (IOException e) {
            Logger.e("ManifestFiles: unable to save manifest " + segment, e);
            return false;
        }
        ContentValues values = new ContentValues();
        // This value is sent back as If-Modified-Since on the next fetch, so an unchanged manifest
        // then yields a non-success reply and false.
        values.put("httpts", response.getHeader("Last-Modified"));
        values.put("downloadManifestTS", System.currentTimeMillis());
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values,
                "sgmntsname=?", new String[]{segment});
        return true;
    }

    /**
     * Sends the segment subscription to the segments path: the segments the app asked for
     * (segments_not_send), else the subscribed ones, and the foreground segments. Returns 2 when
     * not registered, or when nothing changed and the send is not forced; 0 when the server took it
     * (its reply is applied like a config and the pending change is cleared); 1 otherwise.
     */
    static int sendRegistrationUpdate(Map<String, AnaWebContentDownloader.SegmentSubscription> segmentList,
                                      boolean registered, boolean changed, boolean force) {
        // An unregistered client never sends, even when the send is forced.
        if (!registered || (!changed && !force)) {
            return 2;
        }
        Context context = getContext();
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        String requested = preferences.getString("segments_not_send", null);
        JSONArray segments = new JSONArray();
        JSONArray fgSegments = new JSONArray();
        if (requested != null) {
            // Empty names from leading, trailing or doubled commas are dropped; for example,
            // "a,,b," gives [a, b].
            for (String name : requested.split(",")) {
                if (!name.isEmpty()) {
                    segments.put(name);
                }
            }
        }
        for (AnaWebContentDownloader.SegmentSubscription subscription : segmentList.values()) {
            // Any stored requested list, even one that yields no names, replaces the subscribed
            // segments; the foreground segments are added from the list either way.
            if (requested == null && subscription.subscribed) {
                segments.put(subscription.longName);
            }
            if (subscription.fgSegment) {
                fgSegments.put(subscription.longName);
            }
        }
        JSONObject request = AnaRegistrationClient.newRequest(context);
        try {
            request.put("segments", segments);
            request.put("fgSegments", fgSegments);
        } catch (JSONException e) {
            // Returning here sends nothing, so the pending requested list stays for the next
            // attempt.
            return 1;
        }
        AnaRegistrationClient.Response response = AnaRegistrationClient.post(context, "segments", request);
        if (!response.isSuccess()) {
            Logger.e("ManifestFiles: segment update failed: " + response.getErrorMessage());
            return 1;
        }
        // The reply is applied as a config, so it can change segments, sources and thresholds; the
        // pending lists are removed only after that.
        applyConfig(response.getJson());
        preferences.edit().remove("segments_not_send").remove("fg_segments_not_send").apply();
        return 0;
    }

    /**
     * Stores the segments, content sources and congestion thresholds a config or server reply
     * carries; absent keys change nothing. A stored segment keeps its download timestamps.
     */
    static void applyConfig(JSONObject config) {
        Context context = getContext();
        JSONArray segments = config.optJSONArray("segments");
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                // Entries without a name are skipped, because the name is the key of the row.
                if (segment == null || TextUtils.isEmpty(segment.optString("name"))) {
                    continue;
                }
                String name = segment.optString("name");
                ContentValues values = new ContentValues();
                values.put("sgmntlname", segment.optString("longName", name));
                values.put("sgmntsname", name);
                // These are the defaults for a new segment. For an existing row they are replaced
                // below, so a config refresh keeps its httpts and does not turn the next manifest
                // fetch into an unconditional one.
                values.put("timestamp", 0L);
                values.put("httpts", "");
                values.put("downloadManifestTS", 0L);
                Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                        null, "sgmntsname=?", new String[]{name}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        values.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        values.put("httpts", cursor.getString(cursor.getColumnIndex("httpts")));
                        values.put("downloadManifestTS", cursor.getLong(cursor.getColumnIndex("downloadManifestTS")));
                    }
                    cursor.close();
                }
                // subscribed and fgSegment always come from the config, so a config that omits
                // subscribed marks the segment subscribed again.
                values.put("subscribed", segment.optBoolean("subscribed", true) ? 1 : 0);
                values.put("fgSegment", segment.optBoolean("fgSegment", false) ? 1 : 0);
                context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
            }
            // This runs once, after every row of the array is written, and hands the accelerator
            // the foreground segments as AnaUtils reads them from the context.
            VocAccelerator.getInstance().updateFgSegments(AnaUtils.getFGSegments(context));
        }
        if (config.has("contentSources")) {
            // The provider list is updated only when the key is present; an absent key leaves it
            // as it was.
            AnaServiceUtil.updateProviderList(context, config.optJSONArray("contentSources"));
        }
        // Unlike the other keys, this runs on every call and receives null when the config has no
        // congestionThresholds array.
        AnaUtils.storeCongestionThresholds(config.optJSONArray("congestionThresholds"),
                AnaUtils.getSDKSharedPreferences(context).edit());
    }

    /**
     * GETs through AkaHttpClientHelper, so the certificate setting applies.
     */
    private static AnaRegistrationClient.Response get(String url, String ifModifiedSince) {
        AnaRegistrationClient.Response response = new AnaRegistrationClient.Response();
        try {
            AkaHttpClientHelper helper = new AkaHttpClientHelper();
            if (!TextUtils.isEmpty(ifModifiedSince)) {
                helper.setHeader("If-Modified-Since", ifModifiedSince);
            }
            helper.get(getContext(), url, response);
        } catch (Exception e) {
            // Any exception, including one from setting up the helper, is recorded on the response
            // through onFailure with code 0, so callers never see it thrown.
            response.onFailure(0, null, e);
        }
        return response;
    }
}
