/*
 * Central singleton that connects the SDK's network layer to the host app. init stores the
 * application context, system services and encrypted preferences, and registers activity lifecycle
 * callbacks. Slower setup goes to a single-thread executor: optional brotli, cronet and mpulse
 * engines loaded by reflection, static request params, and signal listening. That same executor
 * also runs most background work in order: feed URL cache loads and edits, analytics rows written
 * through the content provider, feed stat merges, and the cache-fill task started on each resume.
 * Boolean preferences are memoized in capabilityCache, so changed values are only reread after
 * clearCapabilities.
 */
package com.akamai.android.sdk.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.impulse.IAkaMpulse;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.brotliinter.IAkaBrotli;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VocAccelerator {

    /**
     * Built eagerly. The context it later holds comes from getApplicationContext in init, not from
     * an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private final static VocAccelerator instance = new VocAccelerator();
    /**
     * Submitted to the executor on every activity resume. It starts network-quality detection and
     * queues a foreground cache fill unless a sync is already running. It then rebuilds the cronet
     * engine only when QUIC hints exist, because buildNow is false, and finally measures used
     * internal storage. It does nothing before init has set appContext.
     */
    private static final Runnable fillCacheTask = new Runnable() {
        @Override
        public void run() {
            Context appContext = VocAccelerator.getInstance().appContext;
            if (appContext != null) {
                AnaServiceUtil.startNQDetection(appContext);
                if (!AnaCacheService.isSyncInProgress()) {
                    Intent foregroundIntent = new Intent(appContext, AnaCacheService.class);
                    foregroundIntent.setAction("com.akamai.anaina.FOREGROUND_FILL_CACHE");
                    AnaCacheService.enqueueWork(appContext, foregroundIntent);
                }
                VocAccelerator.getInstance().initCronetWithHints(false);
                try
                {
                    AnaDiskUtils.usedMemory(AnaDiskUtils.getInternalStoragePath(appContext));
                } catch (Exception en) {} // failures while measuring storage are ignored
            }
        }
    };
    /**
     * Set by init to the package name, with "/version" appended only when the host app version is
     * non-empty, e.g. "com.example.app/2.1".
     */
    public static String sPackageName;
    private boolean initialized = false;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private SharedPreferences sharedPreferences;
    private AkaNetUtils netUtils;
    private AkaMultiPathHandler multiPathHandler;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private EncryptedPrefs securePrefs;
    /**
     * Start of the current foreground stretch. It stays -1 until the lifecycle callbacks are built
     * and is reset on each resume; pause subtracts it from the current time to get how long the
     * activity was shown.
     */
    private long lastForegroundTs = -1;
    /**
     * Volatile because the UI thread writes it while executor tasks read it through getSessionId.
     */
    private volatile boolean appInForeground;
    private IAkaMpulse mpulse;
    /**
     * Named events that are still open. A second startEvent with the same name replaces the
     * earlier start time, and stopEvent removes the entry; only the synchronized start/stop
     * methods touch it.
     */
    private HashMap<String, EventSession> eventSessions = new HashMap<>();
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order. For
     * example, init's setup task always runs before the feed load queued right after it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Hashtable<String, Boolean> capabilityCache = new Hashtable<>();
    /**
     * Latest level from the phone state listener: 0 to 4 from SignalStrength.getLevel, or -1 when
     * unknown, below API 23, or after the listener is removed.
     */
    private transient volatile int signalStrength = -1;
    /**
     * Counts analytics rows inserted since the last upload was queued. It lives only in memory.
     */
    private int uploadCounter;
    /**
     * Holds "carrier=...;devicetype=N" as built by updateStaticParams, and stays null until init's
     * executor task has run.
     */
    transient private volatile String staticParams;
    private IAkaBrotli brotliDecoder;
    private IAkaCronetEngine cronetEngine;
    private final FeedUrlCache feedManager = new FeedUrlCache();
    /**
     * Maps a host to the absolute expiry time of its QUIC hint in epoch millis. Expired entries
     * are skipped when hints are built but are never removed here.
     */
    private ConcurrentHashMap<String, Long> quicMaxAges = new ConcurrentHashMap<>();
    /**
     * Replaced with a fresh UUID by init's task and by every activity resume.
     */
    private volatile String sessionId ="";
    private List<String> fgSegments = new ArrayList<>();
    private PhoneStateListener signalListener;
    private Context appContext;

    /**
     * Returns -1 below API 23 or if reading the level throws.
     */
    private int signalLevel(SignalStrength sigStrength) {
        int level = -1;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                level = sigStrength.getLevel();
            }
        } catch (Exception e) {
        }
        return level;
    }

    private VocAccelerator() {
    }

    /**
     * Builds the deferred writer for one activity visit. The visit is stored only when
     * store_session is on or registration is not active.
     */
    private Runnable buildSessionTask(final long startTs, final long duration, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                if (getSecurePreferenceBoolean("store_session", false)
                        || !VocService.createVocService(appContext).getRegistrationStatus().isActive()) {
                    recordActivityStats(startTs, duration, name);
                }
            }
        };
    }

    /**
     * Captures the start time and the connection type at startEvent, so a stopped event reports
     * the network type from its start, not its end.
     */
    private static class EventSession {
        long startTime;
        String connectionType;
    }

    /**
     * Loads the implementation by reflection; a missing class or any failure only logs and leaves
     * mpulse null. When use_mpulse is on, it registers with the stored license and server URL.
     * registerMpulse does not loop back here, because mpulse is already non-null at that point.
     */
    private void setupMpulse() {
        try {
            mpulse = (IAkaMpulse) Class.forName("com.soasta.mpulse.android.AkaMpulseImpl").getConstructor().newInstance();
            boolean shouldUse = getSecurePreferenceBoolean("use_mpulse", false);
            if (shouldUse) {
                String defLicense = getSecurePreferenceString("mpulse_license", "");
                String defUrl = getSecurePreferenceString("mpulse_server_url", null);
                registerMpulse(defLicense, defUrl);
            }
        } catch (Exception err) {
            Logger.dd("mPulse not setup. Check integration guide on setup guidelines." + err);
        }
    }

    /**
     * Runs on the executor. A row is written only when log_analytics is on or registration is not
     * active, and each written row counts toward the upload threshold.
     */
    private void recordUserEvent(final String eventName, final long startTs, final long stopTs, final String connectionType){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean logAnalytics = getSecurePreferenceBoolean("log_analytics", false);
                if (appContext != null && (logAnalytics
                        || !VocService.createVocService(appContext).getRegistrationStatus().isActive())) {
                    ContentValues values = new ContentValues();
                    values.put("name", eventName);
                    values.put("starttime", startTs);
                    values.put("stoptime", stopTs);
                    values.put("connectiontype", connectionType );
                    // The session id is read when the task runs, not when the event was recorded,
                    // so a resume in between changes it.
                    values.put("sessionId", getSessionId());
                    appContext.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI, values);
                    maybeUploadAnalytics();
                }
            }
        });
    }

    /**
     * Rejects a non-positive start time and any duration not smaller than the start time. For
     * example, startTs 1000000 with duration 5000 is stored, while duration 2000000 is dropped.
     */
    private void recordActivityStats(long startTs, long duration, String screenName) {
        if (appContext != null && startTs > 0 && duration < startTs) {
            ContentValues values = new ContentValues();
            values.put("timestamp", startTs);
            values.put("duration", duration);
            values.put("name", screenName);
            appContext.getContentResolver().insert(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, values);
            maybeUploadAnalytics();
        }
    }

    /**
     * Builds the carrier and device type parameters from the network
     * operator and the total device memory.
     */
    private void updateStaticParams() {
        StringBuilder paramBuilder = new StringBuilder();
        String carrierInfo = getCarrierInfo();
        if (!TextUtils.isEmpty(carrierInfo)) {
            paramBuilder.append("carrier=").append(carrierInfo);
        }
        // Device class comes from total RAM: up to 1 GB gives 1, up to 2 GB gives 2, and anything
        // larger gives 3. For example, 1.5 GB yields devicetype=2. When meminfo can't be read the
        // value is -1 and devicetype is left out.
        float memInGB = readMemoryGb();
        if (memInGB > 0.f) {
            int deviceType = 3;
            if (memInGB <= 1.f) {
                deviceType = 1;
            } else if (memInGB <= 2.f) {
                deviceType = 2;
            }
            // The separator is added only after a carrier part, e.g.
            // "carrier=Op/123,45;devicetype=2" or just "devicetype=2".
            if (paramBuilder.length() > 0) {
                paramBuilder.append(";");
            }
            paramBuilder.append("devicetype=").append(deviceType);
        }
        synchronized (VocAccelerator.class) {
            staticParams = paramBuilder.toString();
        }
    }

    /**
     * Reads the first MemTotal line of /proc/meminfo, whose second whitespace-separated token is
     * in kB. For example, "MemTotal: 3906852 kB" gives 3906852/1024/1024 ≈ 3.73 GB.
     */
    private float readMemoryGb() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.toLowerCase().startsWith("memtotal")) {
                    String[] vals = line.split("\\s+");
                    int memInKB = Integer.parseInt(vals[1]);
                    float memInGB = memInKB / 1024.f / 1024.f;
                    if (memInGB > 0.0f) {
                        return memInGB;
                    }
                    // Stops at the first MemTotal line even when its value is zero, so the method
                    // returns -1 in that case.
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                br.close();
            } catch (Exception ignore) {
            }
        }
        return -1.0f;
    }

    /**
     * Joins the operator name with the numeric operator code, which is split into its first three
     * digits and the rest. For example, name "Op" with code "12345" gives "Op/123,45". It returns
     * an empty string when there is no telephony manager, no name or no code, or when a code
     * shorter than three digits makes substring throw.
     */
    private String getCarrierInfo() {
        if (telephonyManager != null) {
            try {
                String carrierName = telephonyManager.getNetworkOperatorName();
                if (!TextUtils.isEmpty(carrierName)) {
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (!TextUtils.isEmpty(networkOperator)) {
                        String mcc = networkOperator.substring(0, 3);
                        String mnc = networkOperator.substring(3);
                        return carrierName + "/" + mcc + "," + mnc;
                    }
                }
            } catch (Exception err) {
                //ignore
            }
        }
        return "";
    }


    public static VocAccelerator getInstance() {
        return instance;
    }

    /**
     * PhoneStateListener binds to the Looper of the thread that creates it. When the caller has
     * none, as on the executor thread, creation is posted to the main looper instead.
     */
    private void startSignalListening() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            listenSignalStrength();
        } else {
            Handler handler = new Handler(appContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenSignalStrength();
                }
            });
        }

    }
    /**
     * Synchronized and guarded by the null check, so at most one listener is ever registered.
     */
    private synchronized void listenSignalStrength() {
        try {
            if (signalListener == null) {
                signalListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        synchronized (this) {
                            try {
                                VocAccelerator.this.signalStrength = signalLevel(signalStrength);
                            } catch (Exception ex) {
                            }
                        }
                    }
                };
                // From here on, the callback keeps signalStrength updated until
                // disableSignalListener unregisters it.
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception err) {
            //ignore
        }
    }

    /**
     * Of all the callbacks, only resume and pause do anything.
     */
    @TargetApi(14)
    private void initLifecycleCallbacks() {
        // Seeding the start time here means a pause that comes before any resume still measures
        // from a positive timestamp.
        lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                lastForegroundTs = AnaUtils.getCurrentUTCTimeInMillis();
                appInForeground = true;
                // Queues the cache fill on the executor, so the main thread does no I/O here.
                executor.submit(fillCacheTask);
                AnaServiceUtil.updateLastFgTs(appContext, lastForegroundTs);
                long lookupTs = AnaUtils.getSDKSharedPreferences(appContext).getLong("lookup_ts", 0);
                // A stored lookup timestamp above zero, with the lookup not yet done, leads to
                // another createVocService call.
                if (lookupTs > 0 && !AnaUtils.isLookupDone(appContext)) {
                    VocService.createVocService(appContext);
                }
                // Every resume starts a new session. Moving from activity A to B (pause A, resume
                // B) therefore gives later events a new id.
                sessionId = UUID.randomUUID().toString();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The stats task is built from the values at pause time, with the activity's local
                // class name as the screen name, before the app is marked as in the background.
                long duration = AnaUtils.getCurrentUTCTimeInMillis() - lastForegroundTs;
                executor.submit(buildSessionTask(lastForegroundTs, duration, activity.getLocalClassName()));
                appInForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    /**
     * Called after each analytics insert on the executor thread. With the default threshold of
     * 100, the 100th insert resets the counter and queues sendWebAnalytics on the same executor,
     * so the upload runs after the current task.
     */
    private void maybeUploadAnalytics() {
        uploadCounter++;
        int threshold = AnaUtils.getSDKSharedPreferences(appContext).getInt("upload_threshold", 100);
        if (uploadCounter >= threshold) {
            uploadCounter = 0;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    AnaServiceUtil.sendWebAnalytics(appContext);
                }
            });
        }
    }

    /**
     * Zeroing config_ts is done from init when the SDK build version differs from the stored older
     * one.
     */
    private void resetConfigTimestamp() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("config_ts", 0);
        editor.apply();
    }

    synchronized void enableSignalListener() {
        if (telephonyManager != null) {
            // Listening is started only on API 23 and above and only when no listener exists yet.
            if (signalListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startSignalListening();
            }
        }
    }

    /**
     * Adding needs the transport_opt preference to be on; removing always happens.
     */
    public synchronized void addOrRemoveSigStrengthListener(boolean add) {
        if (add) {
            boolean transportOpt = getInstance().getSecurePreferenceBoolean("transport_opt", false);
            if (!transportOpt) {
                return;
            }
            enableSignalListener();
        } else {
            disableSignalListener();
        }
    }

    synchronized void disableSignalListener() {
        try {
            // Reset first, so callers see -1 instead of a stale level once listening stops.
            signalStrength = -1;
            if (telephonyManager != null) {
                if (signalListener != null) {
                    telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                    signalListener = null;
                }
            }
        } catch (Exception err) {
            // ignore
        }
    }

    protected StringBuilder checkHeaderValue(StringBuilder headerValueBuilder) {
        try{
            StringBuilder filteredHeaderValueBuilder = new StringBuilder();
            int len = headerValueBuilder.length();
            for (int j = 0; j < len; j++) {
                char ch = headerValueBuilder.charAt(j);
                if (ch < 0x20 && ch != 0x09 || ch >= 0x7F) {
                    continue;
                }
                filteredHeaderValueBuilder.append(ch);
            }
            return filteredHeaderValueBuilder;
        }catch (Exception ecp){
            return headerValueBuilder;
        }
    }

    /**
     * Forces each boolean preference to be read again from the encrypted store on its next lookup.
     */
    public void clearCapabilities() {
        capabilityCache.clear();
    }

    public Context getAppContext() {
        return appContext;
    }

    public IAkaBrotli getBrotliDecoder() {
        return brotliDecoder;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public IAkaCronetEngine getCronetEngine() {
        return cronetEngine;
    }

    public FeedUrlCache getFeedManager() {
        return feedManager;
    }

    public ExecutorService getHandler() {
        return executor;
    }

    /**
     * Returns null when use_mpulse is off, even if an engine was loaded. isMpulseEnabled checks
     * only whether it was loaded.
     */
    public IAkaMpulse getMpulseEngine() {
        boolean shouldUse = getSecurePreferenceBoolean("use_mpulse", false);
        return shouldUse ? mpulse : null;
    }

    public AkaMultiPathHandler getMultiPathHandler() {
        return multiPathHandler;
    }

    public AkaNetUtils getNetUtils() {
        return netUtils;
    }

    /**
     * The first read of a key caches the stored value, and later reads return the cached value
     * until clearCapabilities or putSecurePreferenceBooleanToCache changes it. Before init,
     * securePrefs is null, so the read throws, an error is logged and the fallback is returned
     * without being cached.
     */
    public boolean getSecurePreferenceBoolean(String key, boolean fallbackVal) {
        boolean val = fallbackVal;
        if (capabilityCache.containsKey(key)) {
            val = capabilityCache.get(key);
        } else {
            try {
                val = securePrefs.getBoolean(key, fallbackVal);
                capabilityCache.put(key, val);
            } catch (Exception e) {
                if (securePrefs == null) {
                    Logger.e("SDK not initialized. Call VocService.createVocService() from your Application class or Base Activity class");
                }
            }
        }
        return val;
    }

    /**
     * Not cached, unlike the boolean reader; any failure returns the fallback.
     */
    public String getSecurePreferenceString(String key, String fallbackVal) {
        String val = fallbackVal;
        try {
            val = securePrefs.getString(key, fallbackVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * The FG_/BG_ prefix shows the foreground state at the moment of the call, not at the moment
     * the session started.
     */
    public String getSessionId() {
        String type;
        if(appInForeground) {
            type = "FG_";
        } else {
            type = "BG_";
        }
        return type + sessionId;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    protected int getSignalStrength() {
        return signalStrength;
    }
    protected String getStaticParams() {
        return staticParams;
    }

    /**
     * Runs only once; later calls return at once, even with another context. Everything after the
     * executor submit that needs setup, such as getCronetEngine, getBrotliDecoder or
     * getStaticParams, may return null until that task has run.
     */
    public synchronized void init(Context context, VocService vocService) {
        if (initialized) {
            return;
        }
        appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        securePrefs = new EncryptedPrefs(appContext);
        // Needs appContext set first, and the application context must be an Application because
        // of the cast inside.
        registerActivityLifecyleListener();
        multiPathHandler = new AkaMultiPathHandler(appContext);
        sharedPreferences = AnaUtils.getSDKSharedPreferences(appContext);
        netUtils = new AkaNetUtils(connectivityManager);
        String version = AnaUtils.getHostAppVersion(appContext);
        sPackageName = appContext.getPackageName() + ((TextUtils.isEmpty(version)) ? "" : ("/" + version));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                setup3rdPartyHandler();
                initCronetEngine();
                KeyStoreCipherHelper helper = new KeyStoreCipherHelper(appContext);
                helper.storeKey();
                netUtils.init(appContext);
                updateStaticParams();
                // Runs on the executor thread, which has no Looper, so listener creation goes
                // through the main-thread post.
                addOrRemoveSigStrengthListener(true);
                initBrotli();
                // A changed build version zeroes config_ts.
                if (!AnaUtils.getBuildVersion().equalsIgnoreCase(AnaUtils.getOldBuildVersion(appContext))) {
                    resetConfigTimestamp();
                }
                sessionId = UUID.randomUUID().toString();
                setupMpulse();
                fgSegments = AnaUtils.getFGSegments(appContext);
            }
        });
        // Queued after the setup task, so the feed cache loads only once setup has finished.
        initializeFeedManager();
        initialized = true;
    }

    /**
     * Optional library: when the class is missing, brotliDecoder stays null and only a debug line
     * is logged.
     */
    public void initBrotli() {
        try {
            Class<?> clazz = Class.forName("com.akamai.android.sdk.brotli.AkaBrotliImpl");
            Constructor<?> ctor = clazz.getConstructor(Context.class);
            brotliDecoder = (IAkaBrotli) ctor.newInstance(appContext);
        } catch (ClassNotFoundException cnfe) {
            Logger.d("VocAccelerator" + "akamai-brotli-lib not added to class path");
        } catch (Exception e) {
            Logger.d("VocAccelerator" + " Unable to initialize brotli library " + e);
        }
    }

    /**
     * The first build uses no QUIC hints and takes use_brotli from the encrypted preferences,
     * which init has already created.
     */
    public void initCronetEngine() {
        try {
            Class<?> clazz = Class.forName("com.akamai.android.sdk.quic.AkaCronetEngineImpl");
            Constructor<?> ctor = clazz.getConstructor(Context.class);
            cronetEngine = (IAkaCronetEngine) ctor.newInstance(appContext);
            boolean useBrotli = getSecurePreferenceBoolean("use_brotli", false);
            cronetEngine.buildEngine(null, useBrotli);
        } catch (ClassNotFoundException cnfe) {
            Logger.d("VocAccelerator" + "akamai-cronet-lib not added to class path");
        } catch (Exception e) {
            Logger.d("VocAccelerator" + " Unable to initialize cronet library " + e);
        }
    }

    /**
     * Rebuilds with every host whose expiry is still in the future. For example, entries {a:
     * now+60000, b: now-1} give hints [a]. A non-empty map rebuilds even when all entries have
     * expired. An empty map rebuilds with null hints only when buildNow is true.
     */
    public void initCronetWithHints(boolean buildNow) {
        boolean useBrotli = getSecurePreferenceBoolean("use_brotli", false);
        if (cronetEngine != null && !quicMaxAges.isEmpty()) {
            List<String> hints = new ArrayList<>();
            for (Map.Entry<String, Long> entry : quicMaxAges.entrySet()) {
                if (entry.getValue() > System.currentTimeMillis()) {
                    hints.add(entry.getKey());
                }
            }
            cronetEngine.buildEngine(hints, useBrotli);
        } else if (cronetEngine != null && buildNow) {
            cronetEngine.buildEngine(null, useBrotli);
        }
    }

    public void initializeFeedManager() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                feedManager.load(appContext);
            }
        });
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * A null segment list counts as no match.
     */
    public boolean isFgSegment(String segment) {
        try {
            return fgSegments != null && fgSegments.contains(segment);
        } catch (Exception ignore) {
            //ignore
        }
        return false;
    }

    public boolean isMpulseEnabled() {
        return mpulse != null;
    }

    /**
     * Asks the feed cache directly on the caller's thread, without going through the executor.
     */
    public boolean isURLCachedAndReady(String url) {
        return feedManager.isReady(url);
    }

    /**
     * Same gating as user events. The session id and foreground prefix are read when the task
     * runs.
     */
    public void logEvent(final String eventName, final long timestamp) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean logAnalytics = getSecurePreferenceBoolean("log_analytics", false);
                if (appContext != null && (logAnalytics
                        || !VocService.createVocService(appContext).getRegistrationStatus().isActive())) {
                    ContentValues values = new ContentValues();
                    values.put("name", eventName);
                    values.put("timestamp", timestamp);
                    values.put("sessionId", getSessionId());
                    appContext.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI, values);
                    maybeUploadAnalytics();
                }
            }
        });
    }

    /**
     * Queued, so the clear happens after any feed load queued earlier.
     */
    public void onClearCache() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                feedManager.clear();
            }
        });
    }

    public void onDelete(final Set<String> ids) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (ids != null) {
                    for (String id : ids) {
                        feedManager.removeById(id);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike onClearCache and onDelete, so it can take effect before
     * a load or clear that is still queued.
     */
    public void onInsert(String id, String cachePath) {
        feedManager.put(id, cachePath);
    }

    public void onUpdate(String id, boolean isReady) {
        feedManager.setReady(id, isReady);
    }

    public AkaURLConnection openAkaUrlConnection(URL url, boolean useMultiPath) {
        return new AkaURLConnection(url,useMultiPath);
    }

    /**
     * Overrides only the in-memory cache, not the stored preference; clearCapabilities discards
     * the override.
     */
    public void putSecurePreferenceBooleanToCache(String key, boolean value) {
        capabilityCache.put(key, value);
    }

    /**
     * Registers at most once. appContext must already be set and must be an Application.
     */
    public synchronized void registerActivityLifecyleListener() {
        if (lifecycleCallbacks == null) {
            initLifecycleCallbacks();
            ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * When no engine is loaded, this retries setupMpulse, which uses the stored license and URL
     * and ignores these arguments. A null or empty URL means no custom URL, and a malformed one
     * throws MalformedURLException.
     */
    public void registerMpulse(String apiKey, String customPixelUrl) throws MalformedURLException {
        if (mpulse == null) {
            setupMpulse();
            return;
        }
        AkaMetricHandler handler = AkaMetricHandler.getInstance();
        handler.loadPatterns(appContext);
        URL customUrl = null;
        if (customPixelUrl != null && customPixelUrl.length() > 0) {
            customUrl = new URL(customPixelUrl);
        }
        mpulse.initializeWithAPIKey(apiKey, customUrl, appContext);
    }

    /**
     * Default protocol handlers are installed only while registration is active.
     */
    public void setup3rdPartyHandler() {
        boolean isRegistered = VocService.createVocService(appContext).getRegistrationStatus().isActive();
        if(isRegistered){
            DefaultProtocolInitializer.init();
        }else {
            Logger.dd("Skip def protocol setup");
        }
    }

    /**
     * An event with the same name that is still open is overwritten, and the mpulse view group is
     * switched to this event.
     */
    public synchronized void startEvent(String eventName, long timestamp) {
        EventSession session = new EventSession();
        session.startTime = timestamp;
        session.connectionType = AkaHttpUtils.getConnectionType();
        eventSessions.put(eventName, session);
        if (mpulse != null) {
            mpulse.setViewGroup(eventName);
        }
    }

    /**
     * Duration is the stop time minus the start time; for example, a start at 1000 and a stop at
     * 4500 send 3500. For an unknown name nothing is recorded, but a matching view group is still
     * reset.
     */
    public synchronized void stopEvent(String eventName, long timestamp) {
        EventSession session = eventSessions.remove(eventName);
        if (session != null) {
            recordUserEvent(eventName, session.startTime, timestamp, session.connectionType );
        }
        if (mpulse != null) {
            if (mpulse.getViewGroup().equals(eventName)) {
                mpulse.resetViewGroup();
            }
            if (session != null) {
                long duration = timestamp - session.startTime;
                mpulse.sendCustomTimer(eventName, duration);
            }
        }
    }

    public void submitTask(Runnable task) {
        executor.submit(task);
    }

    /**
     * Also marks the app as in the background, so later session ids carry BG_.
     */
    public synchronized void unregisterActivityLifecyleListener() {
        if (lifecycleCallbacks != null) {
            ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        appInForeground = false;
    }

    /**
     * Merges so counters never go backwards. It takes the largest of the item's values, the given
     * accessTs and the stored row, then optionally adds one view. For example, an item view count
     * of 3 with a stored 5 writes 6. It runs on the executor under the class lock.
     */
    public void updateFeedStats(final AnaFeedItem item, final long accessTs, final boolean incrementViewCount) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                synchronized (VocAccelerator.class) {
                    if (item != null) {
                        long prevViewCount = item.getViewCount();
                        long prevAccessTs = Math.max(accessTs, item.getAccessTs());
                        try {
                            String[] args = {item.getId()};
                            final String[] projection = {"viewcount", "accessts"};
                            Cursor c = appContext.getContentResolver().query(
                                    AnaProviderContract.CONTENT_URI_FEEDS,
                                    projection,
                                    "_id=?", args, null
                            );
                            if (c != null) {
                                // With no stored row, the merge falls back to the values from the
                                // item.
                                if (c.moveToFirst()) {
                                    prevViewCount = Math.max(c.getLong(0), prevViewCount);
                                    prevAccessTs = Math.max(prevAccessTs, c.getLong(1));
                                }
                                c.close();
                            }
                            ContentValues values = new ContentValues();
                            if (incrementViewCount) {
                                values.put("viewcount", prevViewCount + 1);
                            }
                            values.put("accessts", prevAccessTs);
                            appContext.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI, values, "_id=?", args);
                        } catch (Exception err) {
                            Logger.dd("Failed to update stats for id: " + item.getId() + ", ex: " + err);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the list as a whole; isFgSegment reads whichever list it holds at the time.
     */
    public void updateFgSegments(List<String> segments) {
        fgSegments = segments;
    }

    /**
     * The expiry must be absolute epoch millis, since it is compared with System.currentTimeMillis
     * at the next hinted rebuild.
     */
    public void updateQuicMaxAge(String host, long expires) {
        quicMaxAges.put(host, expires);
    }
}
