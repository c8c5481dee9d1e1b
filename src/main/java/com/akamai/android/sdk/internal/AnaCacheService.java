/*
 * Runs cache-related work requests for the SDK as a JobIntentService and dispatches each request
 * on its intent action. enqueueWork throttles PREPARE_SYNC and FORCE_FILL_CACHE through per-action
 * timestamps kept in the SDK shared preferences. onHandleWork sends prepare-sync and force-fill
 * requests into postStatusToServer. That method may call performCacheFill, which then calls
 * doFullCacheFill to refresh the manifest and download content, with the download policy checked
 * at each stage. The static syncInProgress flag keeps fills from overlapping, and preference keys
 * such as last_post_status, last_cache_fill, pending_sync and abortedNotification carry state
 * between runs.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Service that downloads the content.
 */
public class AnaCacheService extends JobIntentService {

    /**
     * Each fill path calls isDownloadPermitted() on this and compares the result with POLICY_OK.
     * Any other value is logged and broadcast through createPolicyResultIntent instead of
     * downloading.
     */
    private AnaDownloadPolicyManager policyManager;

    // sync status is used to decide whether to skip the sync request from
    // periodic service if a sync is already in progress.
    private static volatile boolean syncInProgress;


    /**
     * Set to true after a prepare sync posts its status. Cleared whenever setSyncInProgress(false)
     * runs.
     */
    private static boolean periodicSyncFlag;

    /**
     * Posts status, syncs registration, resets SSL state and updates registration after an SDK
     * version change.
     */
    private AnaRegistrationClient registrationSyncer;

    // Minimum time since the last status post before a prepare sync is handled.
    private static final long prepareSyncIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    // Minimum time since the last status post before a foreground fill is handled.
    private static final long foregroundFillIntervalMillis = TimeUnit.MINUTES.toMillis(5);

    public static final Object REGISTER_UPDATE_LOCK = new Object();

    // This is used to AVOID MULTIPLE SYNC REQUEST FROM
    // SAME APPLICATION WITHIN INTERVAL MILLIS.
    private static final long intentIntervalMillis = prepareSyncIntervalMillis;

    /**
     * Both helpers get this service as their context, so each service instance has its own pair.
     */
    public AnaCacheService() {
        policyManager = new AnaDownloadPolicyManager(this);
        registrationSyncer = new AnaRegistrationClient(this);
    }

    /**
     * The flag is set when a fill or post is skipped for policy reasons. performPeriodicFill reads
     * it to retry a post even when the last fill is recent.
     */
    public static boolean isAbortedServerNotification(Context c) {
        return AnaUtils.getSDKSharedPreferences(c)
                .getBoolean("abortedNotification", false);
    }

    public static boolean isPeriodicSyncFlagSet() {
        return periodicSyncFlag;
    }

    /**
     * Set to true by postStatusToServer when posting is permitted, and set back to false at the
     * end of each doFullCacheFill.
     */
    public static boolean isPendingSync(Context context) {
        return AnaUtils.getSDKSharedPreferences(context)
                .getBoolean("pending_sync", false);
    }

    public static String getResponseStr(Context context) {
        return CongestionDetector.getInstance(context).describe();
    }

    public static void detectCongestion(Context context) {
        CongestionDetector.getInstance(context).detectCongestion();
    }

    /**
     * Creates the internal storage folder if it is missing and stores its path under media_path.
     * Any exception is only logged, so initCache still goes on to the first fill if this step
     * fails.
     */
    private void setDefaultMediaPath() {
        try {
            String mediaPath = AnaDiskUtils
                    .getInternalStoragePath(getApplicationContext());
            File path = new File(mediaPath);
            if (!path.exists()) {
                path.mkdirs();
            }
            SharedPreferences pref = AnaUtils.getSDKSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("media_path", mediaPath);
            editor.apply();
            Logger.d("AnaCacheService Default media path set for MAP SDK "
                    + mediaPath);
        } catch (Exception e) {
            Logger.d("Exception setting default path " + e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Requests with no intent or no action are dropped before any SDK setup runs.
        if (null == intent || intent.getAction() == null) {
            return;
        }

        // The VOC service and the provider contract are set up before any action branch runs, so
        // every branch can rely on them.
        VocService.createVocService(this);

        Context ctx = getApplicationContext();
        AnaProviderContract.initialize(ctx);

        Logger.d("AnaCacheService: " + intent.getAction());

        // An action that matches none of the branches does nothing beyond the setup above.
        if (intent.getAction().equals("com.akamai.anaina.INIT_CACHE")) {
            Logger.d("AnaCacheService: Init cache request");
            initCache();
        } else if
                (intent.getAction().equals("com.akamai.anaina.CLEAR_CACHE")) {
            Logger.d("AnaCacheService: Clear cache request");
            AnaServiceUtil.clearAllCachedData(this);
            AnaDiskUtils.resetUsedMemory();
        } else if
                (intent.getAction().equals("com.akamai.anaina.PERIODIC_FILL_CACHE")) {
            // A periodic fill runs only when a non-empty registration id is stored for this app.
            if (!TextUtils.isEmpty(AnaGooglePlaySdkWrapper.getInstance().
                    getRegistrationId(ctx))) {
                Logger.d("AnaCacheService: Periodic fill cache request");
                performPeriodicFill();
            }
        } else if
                (intent.getAction().equals("com.akamai.anaina.FORCE_FILL_CACHE")) {
            Logger.d("AnaCacheService: Force fill cache request");
            // The SDK version check runs before the forced fill, so a changed version updates
            // registration first.
            handleSdkVersionChange();
            initForceCacheFill(false);
        } else if
                (intent.getAction().equals("com.akamai.anaina.NOTIFICATION_FILL_CACHE")) {
            Logger.d("AnaCacheService: Notification based fill cache request");
            // A missing extra leaves the data empty, and performCacheFill then skips the vocId and
            // kill-switch checks. The FOREGROUND_FILL_CACHE extra is passed on as
            // performCacheFill's isInit, which later reaches doFullCacheFill as isForeground.
            String notificationData = "";
            if (intent.hasExtra("notification")) {
                notificationData = intent.getStringExtra("notification");
            }

            Logger.dd("AnaCacheService: Notification data: " + notificationData);
            performCacheFill(notificationData,
                    intent.getBooleanExtra(
                            "com.akamai.anaina.FOREGROUND_FILL_CACHE", false));
        } else if (intent.getAction().equals("com.akamai.anaina.PREPARE_SYNC")) {
            Logger.d("AnaCacheService: Prepare sync cache request");
            // The post can reach performCacheFill, which calls setSyncInProgress(false) and so
            // clears periodicSyncFlag. Setting the flag after the post keeps it true until the
            // next sync ends.
            if (isPrepareSyncDue() && !isSyncInProgress()) {
                SharedPreferences.Editor editor =
                        AnaUtils.getSDKSharedPreferences(getApplicationContext()).edit();
                editor.putLong("gcm_recv_ts",
                        AnaUtils.getCurrentUTCTimeInMillis());
                editor.apply();
                String msg = "";
                if (intent.hasExtra("com.akamai.vocsdk")) {
                    msg = intent.getStringExtra("com.akamai.vocsdk");
                }
                postStatusToServer(false, msg, false);
                periodicSyncFlag = true;
            } else {
                Logger.d("AnaCacheService: Prepare sync req within cache fill interval");
            }
        } else if (intent.getAction().equals("com.akamai.anaina.PURGE_CACHE")) {
            // isPurgeRequire defaults to true, and idList is null when the purgeId extra is
            // absent. Both are passed to handlePurge as they are.
            String purgeType = intent.getStringExtra("purgeType");
            boolean isPurgeRequire = intent.getBooleanExtra("isPurgeRequire", true);
            ArrayList<String> idList = intent.getStringArrayListExtra("purgeId");
            Logger.d("AnaCacheService: purge cache request " + purgeType + " " + idList);
            AnaServiceUtil.handlePurge(purgeType, idList, isPurgeRequire, this);
        } else if
                (intent.getAction().equals("com.akamai.anaina.FOREGROUND_FILL_CACHE")) {
            // A foreground fill needs more than five minutes since last_post_status. Otherwise it
            // is only logged.
            if (isForegroundFillDue()) {
                Logger.d("AnaCacheService: FG fill cache request");
                initForceCacheFill(true);
            } else {
                Logger.d("AnaCacheService: FG fill cache request within the threshold");
            }
        }
    }

    /**
     * Example: last_post_status 30 s ago gives 30000 <= 60000, so the method returns false. A
     * missing value (0) gives a huge difference, so the check passes. With idleDetectionTime
     * 600000 and last_fg_ts 900000 ms ago, 900000 > 600000, so the sync is skipped as idle. An
     * idleDetectionTime of 0 turns the idle check off.
     */
    private boolean isPrepareSyncDue() {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        long lastTime = sharedPreferences.getLong("last_post_status", 0);
        if (System.currentTimeMillis() - lastTime <= prepareSyncIntervalMillis) {
            return false;
        } else {
            // When idle detection is enabled, skip prepare sync if the device
            // has been idle longer than the configured time.
            long idleDetectionTime = sharedPreferences.getLong("idleDetectionTime", 0);
            if (idleDetectionTime > 0) {
                long lastFGTime = sharedPreferences.getLong("last_fg_ts", 0);
                if (AnaUtils.getCurrentUTCTimeInMillis() - lastFGTime > idleDetectionTime) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The comparison is strict: exactly 300000 ms since the last post is not yet due.
     */
    private boolean isForegroundFillDue() {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        long lastTime = sharedPreferences.getLong("last_post_status", 0);
        return System.currentTimeMillis() - lastTime > foregroundFillIntervalMillis;
    }

    /**
     * Each throttled action is keyed in preferences by its own action string, as written by
     * recordTimestamp. Example: a PREPARE_SYNC recorded 40 s ago gives 40000 <= 60000, so the
     * intent is rejected. Every other action, and a null intent or action, is allowed.
     */
    private static boolean isIntentAllowed(Context context, Intent intent) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        if(null == intent || intent.getAction() == null) {
            return true;
        }
        switch (intent.getAction()) {
            case "com.akamai.anaina.PREPARE_SYNC":
                long lastPrepareSync = sharedPreferences.getLong("com.akamai.anaina.PREPARE_SYNC", 0);
                return !(System.currentTimeMillis() - lastPrepareSync <= intentIntervalMillis);
            case "com.akamai.anaina.FORCE_FILL_CACHE":
                long lastForceFillSync = sharedPreferences.getLong("com.akamai.anaina.FORCE_FILL_CACHE", 0);
                return !(System.currentTimeMillis() - lastForceFillSync <= intentIntervalMillis);
        }
        return true;
    }

    /**
     * Both accessors are static synchronized, so every service instance in the process shares one
     * flag.
     */
    public static synchronized boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Changing this clearing rule changes what isPeriodicSyncFlagSet reports to callers.
     */
    public static synchronized void setSyncInProgress(boolean status) {
        syncInProgress = status;
        // Ending any sync also clears the periodic flag, so isPeriodicSyncFlagSet() is true only
        // while a prepare sync's effect is outstanding.
        if (false == status) {
            periodicSyncFlag = false;
        }
    }

    /**
     * Does very first cache initialization if data cache is newly created.
     */

    private void initCache() {
        // The first fill runs only when no .json file exists in the data path, and it passes
        // force=true. The flag is cleared at the end even when no fill ran, which also clears a
        // flag set by another path.
        if (isDataCacheEmpty()) {
            setSyncInProgress(true);
            setDefaultMediaPath();
            doFullCacheFill("", true, false);
        }
        setSyncInProgress(false);
    }

    /**
     * Checks the data cache folder is empty or not.
     *
     * @return true if data cache is empty
     */
    private boolean isDataCacheEmpty() {
        // The check looks only at direct children of the data path, matched by name suffix.
        String dataPath = VocUtils.getDataPath(getApplicationContext());
        File folder = new File(dataPath);

        File[] files = folder.listFiles();

        // listFiles returns null when the folder is missing or is not a directory, and that case
        // counts as an empty cache.
        if (files == null) {
            return true;
        }

        // Example: a folder holding only "a.tmp" returns true, while one holding "feed.json"
        // returns false.
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".json")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs the cache fill for the given notification data
     *
     * @param notificationData
     * @param isInit
     */

    private void performCacheFill(String notificationData, boolean isInit) {
        // Empty notification data skips both checks and goes straight to the policy-checked fill.
        if (!TextUtils.isEmpty(notificationData)) {
            //check for kill switch and vocId mismatch
            AnaNotificationData notificationObj = new AnaNotificationData(notificationData);
            // A notification is ignored only when it carries a non-empty vocId that differs from
            // the stored one. A notification without a vocId is accepted.
            if (
                    !(TextUtils.isEmpty(notificationObj.getVocId()))
                            &&
                            !notificationObj.getVocId().equals(AnaUtils.getVocId(getApplicationContext()))) {
                Logger.e("AnaCacheService: Notification vocId mismatch...ignore");
                return;
            }
            // When the kill switch is set, kill_switch is stored, the SDK signs out, and no fill
            // runs.
            if (notificationObj.isDisabled()) {
                SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("kill_switch", true);
                editor.apply();
                Logger.e("AnaCacheService: Notification Kill Switch...");
                AnaServiceUtil.signOut(getApplicationContext(), null);
                return;
            }
        }

        int downloadPermitted;
        // This method sets and clears the shared flag on its own. When postStatusToServer calls
        // it, the flag is cleared before that caller returns.
        setSyncInProgress(true);
        downloadPermitted = policyManager.isDownloadPermitted();
        if (AnaDownloadPolicyManager.POLICY_OK == downloadPermitted) {
            int result = doFullCacheFill(notificationData, false, isInit);
            if (result > 0) {
                Intent intent = AnaStatusHelper.createNewContentIntent(
                        getApplicationContext(), result);
                sendBroadcast(intent);
            }
        } else {
            // Marking the notification as aborted lets the next periodic fill retry the post.
            setAbortedServerNotification(this, true);
            Logger.dd("AnaCacheService: performCacheFill: Outside policy window: " +
                    AnaDownloadPolicyManager.getPolicyMessage(downloadPermitted));
            Intent intent = AnaStatusHelper.createPolicyResultIntent(getApplicationContext(),
                    downloadPermitted);
            sendBroadcast(intent);
        }
        setSyncInProgress(false);
    }

    /**
     * The in-progress check and the set are two separate synchronized calls, so only the flag
     * itself guards against overlap.
     */
    private void initForceCacheFill(boolean isForeground) {
        // Prevent multiple sync from same application.
        if (!isSyncInProgress()) {
            setSyncInProgress(true);

            int downloadPermitted = policyManager.isDownloadPermitted();
            if (AnaDownloadPolicyManager.POLICY_OK == downloadPermitted) {
                postStatusToServer(true, "", isForeground);

            } else {
                Logger.dd("AnaCacheService: initForceCacheFill: policy failure: " +
                        AnaDownloadPolicyManager.getPolicyMessage(downloadPermitted));
                // Only a foreground request updates the config timestamp on policy failure, and it
                // passes empty data.
                if (isForeground) {
                    ContentSyncable contentSync =
                            createCacheFillTask(getApplicationContext());
                    contentSync.updateConfigTimestamp("");
                }
                sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(),
                        downloadPermitted));
            }
            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }

    /**
     * On the first run the stored version is "Unknown", so any build version counts as a change.
     * The comparison ignores case.
     */
    private void handleSdkVersionChange() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        String sdkVersion = prefs.getString("sdk_version", "Unknown");
        String newSDKVersion = AnaUtils.getBuildVersion();
        // The editor is applied only when the version changed. The old value is kept under
        // sdk_version_old before registration is updated.
        if (!sdkVersion.equalsIgnoreCase(newSDKVersion)) {
            editor.putString("sdk_version_old", sdkVersion);
            editor.putString("sdk_version", newSDKVersion);
            editor.apply();
            registrationSyncer.updateRegistration(null,
                    false, false, true);
        }
    }

    /**
     * Pushes the state data to VOC Server
     *
     * @param force            set to true to force fill the cache
     * @param notificationData
     * @param isForeground
     */

    private void postStatusToServer(boolean force, String notificationData, boolean isForeground) {
        // Re-registration is attempted unless delay_registration is set. The post stops early if
        // registration is not active afterwards.
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        boolean delayRegistration = sharedPreferences.getBoolean("delay_registration", false);
        if (!delayRegistration) {
            reRegisterIfNeeded(getApplicationContext());
        }

        if (!VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive()) {
            Logger.e("AnaCacheService: postStatusToServer: not registered");
            return;
        }

        // A stored SSL error is reported once through updateSslState(false), then the flag is
        // cleared.
        if (sharedPreferences.getBoolean("sslError", false)) {
            registrationSyncer.updateSslState(false);
            sharedPreferences.edit().putBoolean("sslError", false).apply();
        }

        int downloadPermitted = policyManager.isDownloadPermitted();
        if (AnaDownloadPolicyManager.POLICY_OK == downloadPermitted) {
            // pending_sync stays true until a later doFullCacheFill resets it. A post that does
            // not fill leaves it set.
            setPendingSync(getApplicationContext(), true);
            registrationSyncer.postStatus
                    (false);
            registrationSyncer.syncRegistration(isForeground, force, isForeground);

            // A fill runs only when not in the foreground and either notification data is present
            // or force is set. Examples: a force fill (force=true, foreground=false) fills; a
            // prepare sync with empty data only posts; any foreground call never fills here.
            if ((!TextUtils.isEmpty(notificationData) && (!isForeground)) || (force && (!isForeground))) {
                performCacheFill(notificationData, false);
            }
            clearPolicySkip(getApplicationContext());
        } else {
            Logger.d("AnaCacheService: postStatusToServer, policy failure: " +
                    AnaDownloadPolicyManager.getPolicyMessage(downloadPermitted));
            // On policy failure, non-empty notification data is still recorded through
            // updateConfigTimestamp. The aborted flag is then set so a periodic fill retries.
            if (!TextUtils.isEmpty(notificationData)) {
                ContentSyncable contentSync =
                        createCacheFillTask(getApplicationContext());
                contentSync.updateConfigTimestamp(notificationData);
            }
            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(),
                    downloadPermitted));
            setAbortedServerNotification(getApplicationContext(), true);
        }
    }

    /**
     * sets the server notification aborted flag
     *
     * @param flag to set the flag to true
     */

    public static void setAbortedServerNotification(Context c, boolean flag) {
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("abortedNotification", flag);
        editor.apply();
    }

    public static void setPendingSync(Context context, boolean pending) {
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("pending_sync", pending);
        editor.apply();
    }

    /**
     * Performs the cache fill on the periodic alarm expiry
     */

    private void performPeriodicFill() {
        // The VOC status broadcast with CACHE_INIT_RESPONSE false goes out before the network
        // check, so it is sent even without network.
        if (!isSyncInProgress()) {
            setSyncInProgress(true);
            Intent intent = new Intent();
            intent.addCategory("com.akamai.android.sdk");
            intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
            intent.putExtra("com.akamai.anaina.CACHE_INIT_RESPONSE", false);
            sendBroadcast(intent);
            long lastTime = 0;
            if (policyManager.isNetworkAvailable()) {
                SharedPreferences sharedPreferences =
                        AnaUtils.getSDKSharedPreferences(getApplicationContext());
                lastTime = sharedPreferences.getLong("last_cache_fill", 0);
                // Example: a fill 4 hours ago gives 14400000 > 10800000 (3 hours), so status is
                // posted. A last_cache_fill of 0 triggers a post only when the aborted flag is
                // set.
                if ((lastTime > 0 &&
                        System.currentTimeMillis() - lastTime > 10800000L) ||
                        isAbortedServerNotification(this)) {
                    postStatusToServer(false, "", false);
                    // The aborted flag is cleared after the post returns, so a flag set by a
                    // policy failure inside that post is reset here.
                    setAbortedServerNotification(this, false);
                }
            } else {
                Logger.d("AnaCacheService: No network");
            }
            setSyncInProgress(false);
        } else {
            Logger.d("AnaCacheService: Sync already in progress");
        }
    }

    /**
     * Clear the preferences flag for policy skip
     *
     * @param c
     */

    public static void clearPolicySkip(Context c) {
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("skip_policy", false);
        editor.apply();
    }

    /**
     * Updates the last cache fill time in preferences
     *
     * @param time
     */
    private void setLastCacheFillTime(long time) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_cache_fill", time);
        editor.apply();
    }

    /**
     * Updated timestamp in preferences, for an Intent action. This is used
     * to prevent same intent from being processsed multiple times within
     * a time window.
     *
     * @param c            context
     * @param intentAction intent action
     */

    private static void recordTimestamp(Context c, String intentAction) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(intentAction, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Does contents download and refresh beacon config.
     *
     * @param notificationData
     * @param force
     * @param isForeground
     * @return 0
     */
    private int doFullCacheFill(String notificationData, boolean force, boolean isForeground) {
        int numDownloaded = 0;

        // Each call gets a fresh downloader from createCacheFillTask.
        ContentSyncable contentSync = createCacheFillTask(getApplicationContext());
        int downloadPermitted = policyManager.isDownloadPermitted();
        if (AnaDownloadPolicyManager.POLICY_OK == downloadPermitted) {
            sendBroadcast(AnaStatusHelper.createCacheSyncStartIntent(
                    getApplicationContext()));
            // The fill time is recorded before the manifest refresh, so a fill that fails
            // afterwards still counts for the periodic interval.
            setLastCacheFillTime(System.currentTimeMillis());
            AbstractContentDownloader.DownloadState state = contentSync.refreshManifest(force, notificationData);
            // With force set and no manifest needed, content download is skipped. Otherwise
            // content loads only when the state reports no success. A foreground request whose
            // manifest was not needed also skips the download.
            if (force && !state.getNeeded()) {
                // Manifest could not be downloaded; skip content download.
                Logger.e("AnaCacheService: Unable to download manifest on init cache");
            } else if (!state.getSuccess()) {
                if (isForeground && !state.getNeeded()) {
                    Logger.d("AnaCacheService: Foreground sync and NO manifest download, skip content download");
                } else {
                    contentSync.loadFeeds();
                    contentSync.prefetchContent();
                }
            } else {
                Logger.e("AnaCacheService: Register update failed, skip content download");
            }

            // The done broadcast is skipped after a sign-out during the fill.
            if (!AnaDownloadManager.getInstance(getApplicationContext()).isSignOut()) {
                sendBroadcast(AnaStatusHelper.createCacheSyncDoneIntent(getApplicationContext()));
            }
        } else {
            Logger.dd("AnaCacheService: doFullCacheFill, policy failure: " +
                    AnaDownloadPolicyManager.getPolicyMessage(downloadPermitted));
            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(
                    getApplicationContext(), downloadPermitted));
        }
        // pending_sync is cleared on both the permitted and the policy-failure branches.
        setPendingSync(this, false);
        return numDownloaded;
    }

    /**
     * Returns a new CompositeContentDownloader for each call.
     */
    static ContentSyncable createCacheFillTask(Context c) {
        return new CompositeContentDownloader(c);
    }

    /**
     * Being static synchronized, the throttle check and the timestamp write happen together for
     * callers in this process. All work is enqueued under job id 7853, and exceptions are only
     * logged.
     */
    static synchronized public void enqueueWork(Context context, Intent intent) {
        try {
            if (!isIntentAllowed(context, intent)) {
                Logger.d("AnaCacheService: " + intent.getAction() + " called within interval");
                return;
            }

            // The timestamp is written before enqueuing, so an action is throttled for the next
            // minute even if the enqueue then throws.
            recordTimestamp(context, intent.getAction());
            AnaCacheService.enqueueWork(context, AnaCacheService.class, 7853, intent);
        } catch (Exception e) {
            Logger.e("Enqueue work exception " + e);
        }
    }

    /**
     * Reregisters with the subscribed segments when flagged in preferences.
     *
     * @param context
     */
    private static void reRegisterIfNeeded(Context context) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        boolean registrationSyncRequired = sharedPreferences.getBoolean("re_register_on_cache_fill", false);
        // Registration details come from stored preferences, and each missing value defaults to an
        // empty string.
        if (registrationSyncRequired) {
            String publicKey = sharedPreferences.getString("publicKey", "");
            VocRegistrationInfo vri = new VocRegistrationInfo(publicKey);
            String region = sharedPreferences.getString("region", "");
            vri.setRegion(region);
            String sdkUser = sharedPreferences.getString("sdkUser", "");
            vri.setSdkUserId(sdkUser);

            // Only segments with subscribed=1 are read, and only their sgmntlname column.
            Cursor cursor = context.getContentResolver().query(Uri.parse((AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString())),
                    new String[]{"sgmntlname"}, "subscribed=?", new String[]{"1"}, null);
            if (null != cursor) {
                // The array is sized from getCount and filled in cursor order. An empty result or
                // a null cursor leaves the segments unset.
                if (cursor.moveToFirst()) {
                    String[] segments = new String[cursor.getCount()];
                    int count = 0;
                    while (!cursor.isAfterLast()) {
                        segments[count] = cursor.getString(0);
                        cursor.moveToNext();
                        count++;
                    }
                    vri.setSegments(segments);
                }
                cursor.close();
            }
            Bundle b = AnaServiceUtil.bundleRegistration(context, vri);
            // Registration runs asynchronously with callbacks posted to the main looper, and both
            // callbacks only log the result.
            AnaRegistrationClient registration = new AnaRegistrationClient(context);
            registration.register
                    (b, new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onSuccess() {
                            Logger.d("AnaCacheService: postStatusToServer, re-registration success!!!");
                        }

                        @Override
                        public void onFailure(String message) {
                            Logger.e("AnaCacheService: postStatusToServer, re-registration failed with error message:  " +
                                    message);
                        }
                    });
        }
    }
}
