/*
 * Robolectric tests that register a Recorder for the SDK's status action and category, then drive
 * the SDK and check what reaches it: a refused cache fill, every status intent, event rows in the
 * content provider, and the TCP congestion probe answered by local ServerSockets. setUp must
 * register the receiver before any broadcast is sent, and tests idle the main looper because
 * receivers run there. The congestion tests write preferences on the context the SDK's singletons
 * hold and undo them in finally blocks. tearDown clears the accelerator's capabilities and closes
 * the probe connection, which would otherwise outlive the test.
 */
package com.akamai.android.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocNetworkPreference;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocStatusReceiver;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.evtevio.onemercerapp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Status broadcasts to VocStatusReceiver subclasses; events and network quality. */
@RunWith(RobolectricTestRunner.class)
public class StatusAndEventsTest {
    /**
     * Set afresh in each setUp; the congestion tests read the context the SDK's singletons hold
     * instead, which can be a different Application.
     */
    private Application app;
    /**
     * One receiver per test instance, so its events list holds only the callbacks of the current
     * test, in arrival order.
     */
    private final Recorder receiver = new Recorder();

    /** An app's VocStatusReceiver subclass that notes each callback. */
    static class Recorder extends VocStatusReceiver {
        /**
         * Compared through toString, so both the order and the exact text of each entry matter,
         * e.g. "[policy 5]".
         */
        final List<String> events = new ArrayList<>();

        @Override protected void onCacheSynchStart(Context c) { events.add("syncStart"); }
        @Override protected void onCacheSynchDone(Context c) { events.add("syncDone"); }
        @Override protected void onNewContentAvailable(Context c, int count) { events.add("newContent " + count); }
        @Override protected void onPolicyStatusFailure(Context c, int error) { events.add("policy " + error); }
        @Override protected void onUnregisterFromServer(Context c) { events.add("unregister"); }
        @Override protected void onManifestDownloaded(Context c) { events.add("manifest"); }
        @Override protected void onNetworkQualityStatus(Context c, int status) { events.add("quality " + status); }
        /**
         * Both values come from the intent's extras; eachStatusIntentReachesItsCallback sends
         * false and "refused", which gives "registration false refused".
         */
        @Override protected void onRegistrationStatus(Context c, boolean ok, String message) {
            events.add("registration " + ok + " " + message);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // An intent that carries categories matches only a filter that lists each of them, so the
        // category is added next to the action.
        IntentFilter filter = new IntentFilter("com.akamai.android.sdk.ACTION_VOC_STATUS");
        filter.addCategory("com.akamai.android.sdk");
        // A not-exported receiver still gets broadcasts sent from the app's own package, which is
        // how every intent in these tests is sent.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        // The accelerator is reached through getInstance for every test, so capabilities set in
        // one would otherwise be seen by the next.
        VocAccelerator.getInstance().clearCapabilities();
        // The TCP probe's connection is kept for the process; drop the one to this test's probe server.
        Method handler = Class.forName("com.akamai.android.sdk.internal.CongestionDetector$ConnectionHandler")
                .getDeclaredMethod("getInstance");
        // getInstance and closeConnection are not public, so each is looked up on the declared
        // class and made accessible.
        handler.setAccessible(true);
        Method close = handler.getDeclaringClass().getDeclaredMethod("closeConnection");
        close.setAccessible(true);
        // handler.invoke(null) works because getInstance is static; the instance it returns is the
        // target of closeConnection.
        close.invoke(handler.invoke(null));
    }

    /** A cache fill that the network preference refuses reaches the app's receiver as a policy failure. */
    @Test
    public void refusedCacheFillIsBroadcastToTheReceiver() {
        // NODOWNLOAD is the preference that refuses the fill; a battery minimum of 0 keeps the
        // expected refusal down to the one that preference gives.
        new VocConfigBuilder(app).networkPreference(VocNetworkPreference.NODOWNLOAD).minBatteryLevelForPrefetch(0);

        AnaCacheService service = Robolectric.buildService(AnaCacheService.class).create().get();
        // onHandleWork is called directly with the force-fill action instead of the work being
        // enqueued.
        service.onHandleWork(new Intent(app, AnaCacheService.class).setAction("com.akamai.anaina.FORCE_FILL_CACHE"));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback is expected: the policy failure with POLICY_DOWNLOAD_NOT_PERMITTED,
        // and no sync start or sync done around it.
        assertEquals("[policy " + AnaDownloadPolicyManager.POLICY_DOWNLOAD_NOT_PERMITTED + "]", receiver.events.toString());
    }

    /** Each intent AnaStatusHelper builds is dispatched to its own callback with its value. */
    @Test
    public void eachStatusIntentReachesItsCallback() {
        Bundle registration = new Bundle();
        // The registration intent is built from this bundle, whose two keys carry the status and
        // its message.
        registration.putBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", false);
        registration.putString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE", "refused");
        // Intents are sent in the order of the expected list and delivered in that order; the
        // values 3, 5 and 0 are passed through to the callbacks unchanged.
        for (Intent intent : new Intent[]{AnaStatusHelper.createCacheSyncStartIntent(app),
                AnaStatusHelper.createCacheSyncDoneIntent(app), AnaStatusHelper.createNewContentIntent(app, 3),
                AnaStatusHelper.createPolicyResultIntent(app, 5), AnaStatusHelper.createManifestDownloadedIntent(app),
                AnaStatusHelper.createUnregisterIntent(app), AnaStatusHelper.createCongestionStatusIntent(app, 0),
                AnaStatusHelper.createRegistrationStatusIntent(app, registration)}) {
            app.sendBroadcast(intent);
        }
        // Nothing is delivered until the looper runs, so every callback fires here, after all
        // eight sends.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[syncStart, syncDone, newContent 3, policy 5, manifest, unregister, quality 0, registration false refused]",
                receiver.events.toString());
    }

    /** logEvent and start/stopEvent write their rows; without congestion_control the quality is -1. */
    @Test
    public void eventsWriteTheirRowsAndQualityIsUnknownWithoutCongestionControl() throws Exception {
        VocService sdk = VocService.createVocService(app);
        sdk.logEvent("opened");
        sdk.startEvent("watch");
        sdk.stopEvent("watch");
        // Submitting an empty task and waiting up to 10 s for it lets the event writes queued
        // before it on the accelerator's handler finish first.
        VocAccelerator.getInstance().getHandler().submit(() -> { }).get(10, TimeUnit.SECONDS);

        // Selecting by name keeps rows left by other tests out of the count; a single logEvent
        // must write exactly one row.
        try (Cursor log = app.getContentResolver().query(AnaProviderContract.EVENT_LOG_URI, null, "name=?", new String[]{"opened"}, null)) {
            assertEquals(1, log.getCount());
        }
        try (Cursor event = app.getContentResolver().query(AnaProviderContract.USER_EVENTS_URI, null, "name=?", new String[]{"watch"}, null)) {
            // startEvent and stopEvent fill one row, whose start time must not be later than its
            // stop time.
            assertTrue(event.moveToFirst());
            assertTrue(event.getLong(event.getColumnIndex("starttime")) <= event.getLong(event.getColumnIndex("stoptime")));
        }
        // congestion_control is never stored in this test, so no measurement is made and the
        // quality stays -1.
        assertEquals(-1, sdk.getNetworkQuality());
    }

    /**
     * With congestion_control stored the way the server's capabilities are, getNetworkQuality
     * measures: the TCP probe's cell load 95 is poor (2), returned and broadcast.
     */
    @Test
    public void congestionControlMeasuresQualityWithTheProbe() throws Exception {
        // The SDK's singletons keep the first Application of the sandbox: configure the one they read.
        Context sdkContext = VocAccelerator.getInstance().getAppContext();
        // Port 0 picks a free port; a backlog of 1 fits the single probe connection, bound to the
        // same loopback address set as serverIpAddress below.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server answers on another thread so the SDK can connect while the test thread
            // polls; the future yields the request line the SDK sent.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> answer(probe));
            new VocConfigBuilder(sdkContext).serverIpAddress("127.0.0.1");
            // One probe a second while the app is in the foreground, so the loop ends soon after the test.
            AnaUtils.getSDKSharedPreferences(sdkContext).edit().putString("network_quality_method", "tcp")
                    .putString("congestion_server_port", Integer.toString(probe.getLocalPort()))
                    .putInt("network_quality_ping_count", 1).putInt("network_quality_frequency", 1).commit();
            // Clears the calculator's stored state so values from earlier tests do not feed into
            // this measurement.
            AnaBitRateCalculator.getInstance().clear();
            // Congestion control is switched on only after the method, port and probe counts are
            // stored.
            new SecurePreferences(sdkContext).putSecureBoolean("congestion_control", true);
            VocService sdk = VocService.createVocService(app);

            // The first call can return before the probe has answered; polling every 100 ms for up
            // to 100 tries, about 10 s, waits for level 2.
            int quality = sdk.getNetworkQuality();
            for (int i = 0; i < 100 && quality != 2; i++) {
                Thread.sleep(100);
                quality = sdk.getNetworkQuality();
            }
            assertEquals(2, quality);
            // The request line must begin with the AVCQ message followed by the Vocid field.
            assertTrue(request.get(5, TimeUnit.SECONDS).startsWith("Message=AVCQ,Vocid="));
            // The quality broadcast is delivered on the main looper; the events list is the
            // failure message if quality 2 is missing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(receiver.events.toString(), receiver.events.contains("quality 2"));
        } finally {
            new SecurePreferences(sdkContext).putSecureBoolean("congestion_control", false);
            // After an app test the SDK sees the app in the foreground, where the detection loop
            // goes on until congestion control is off: wait for it to end.
            Field detecting = CongestionDetector.class.getDeclaredField("detecting");
            // detecting is private; it is read up to 100 times at 100 ms intervals until the loop
            // reports it has stopped.
            detecting.setAccessible(true);
            for (int i = 0; i < 100 && (boolean) detecting.get(CongestionDetector.getInstance(sdkContext)); i++) {
                Thread.sleep(100);
            }
            // Removing the keys, rather than resetting them, lets later tests see the SDK's
            // defaults.
            AnaUtils.getSDKSharedPreferences(sdkContext).edit().remove("network_quality_method").remove("congestion_server_port")
                    .remove("network_quality_ping_count").remove("network_quality_frequency").commit();
        }
    }

    /**
     * TCP probes on LTE whose bit rates fall from one probe to the next, far below this cell's
     * earlier ones and between the thresholds, fit a falling slope: poor (2), not medium (1).
     */
    @Test
    public void fallingBitRatesMarkTheNetworkPoor() throws Exception {
        Context sdkContext = VocAccelerator.getInstance().getAppContext();
        ConnectivityManager cm = (ConnectivityManager) sdkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile LTE network makes the detector judge rates against the cong_lte
        // thresholds stored below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        GsmCellLocation cell = new GsmCellLocation();
        // A fixed location area and cell id so that both detection runs are counted for the same
        // cell.
        cell.setLacAndCid(7, 42);
        shadowOf((TelephonyManager) sdkContext.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // Answer delays in ms: none at first, then 160, 200, 240, 280, 320 (the first probe of a run is not counted).
        AtomicInteger slow = new AtomicInteger(-1);
        // Backlog 5 because a detection run can open several probe connections.
        try (ServerSocket probe = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                // Serves connections until the ServerSocket closes at the end of the try block;
                // accept then throws and the task returns.
                while (true) {
                    try (Socket socket = probe.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        while (in.readLine() != null) {
                            // n stays -1 until the test sets slow to 0; after that each answered
                            // line takes the next index, e.g. index 3 waits 160 + 40 * 3 = 280 ms.
                            int n = slow.get() < 0 ? -1 : slow.getAndIncrement();
                            Thread.sleep(n < 0 ? 0 : 160 + 40 * n);
                            // The reply carries no cell load, unlike the other probe test, so the
                            // level has to come from the measured bit rates.
                            socket.getOutputStream().write("ServerTS=1\n".getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            new VocConfigBuilder(sdkContext).serverIpAddress("127.0.0.1");
            // With the low threshold at 0 and the high at 3000000, the slowed probes fall between
            // them, so neither threshold alone can pick poor.
            AnaUtils.getSDKSharedPreferences(sdkContext).edit().putString("network_quality_method", "tcp")
                    .putString("congestion_server_port", Integer.toString(probe.getLocalPort()))
                    .putInt("network_quality_ping_frequency", 1).putLong("cong_lte_high_threshold", 3000000L)
                    .putLong("cong_lte_low_threshold", 0L).commit();
            AnaBitRateCalculator.getInstance().clear();
            new SecurePreferences(sdkContext).putSecureBoolean("congestion_control", true);

            AnaCacheService.detectCongestion(sdkContext);
            // Prompt answers record this cell's earlier bit rates and rate the network good (0).
            assertEquals(0, CongestionDetector.getInstance(sdkContext).getQualityLevel());
            // From here each answer is delayed longer than the one before, so the rates fall from
            // probe to probe.
            slow.set(0);
            AnaCacheService.detectCongestion(sdkContext);
            // Between the thresholds the level would otherwise be medium; the falling slope is
            // what makes it 2.
            assertEquals(2, CongestionDetector.getInstance(sdkContext).getQualityLevel());
        } finally {
            // Congestion control goes off first, then the probe keys are removed so later tests
            // see the SDK's defaults.
            new SecurePreferences(sdkContext).putSecureBoolean("congestion_control", false);
            AnaUtils.getSDKSharedPreferences(sdkContext).edit().remove("network_quality_method").remove("congestion_server_port")
                    .remove("network_quality_ping_frequency").remove("cong_lte_high_threshold").remove("cong_lte_low_threshold").commit();
        }
    }

    /** Secure values stored by SecurePreferences (through PrefsCipher) read back through the accelerator's EncryptedPrefs. */
    @Test
    public void securePreferencesReadBack() throws Exception {
        SecurePreferences store = new SecurePreferences(app);
        store.putEncryptedString("access_token", "tok-1");
        // Stored through SecurePreferences in this test's app; both values are read back through a
        // separate reader below.
        store.putSecureBoolean("use_quic", true);

        // The accelerator's own reader holds the first Application's preferences; read this one's.
        Constructor<?> reader = Class.forName("com.akamai.android.sdk.net.EncryptedPrefs").getDeclaredConstructor(Context.class);
        reader.setAccessible(true);
        // The reader class and its methods are not public, so they are reached by reflection and
        // made accessible.
        Object prefs = reader.newInstance(app);
        Method getString = prefs.getClass().getDeclaredMethod("getString", String.class, String.class);
        Method getBoolean = prefs.getClass().getDeclaredMethod("getBoolean", String.class, boolean.class);
        getString.setAccessible(true);
        getBoolean.setAccessible(true);
        assertEquals("tok-1", getString.invoke(prefs, "access_token", ""));
        assertEquals(true, getBoolean.invoke(prefs, "use_quic", false));
        // A key that was never written falls back to the default passed in, false.
        assertEquals(false, getBoolean.invoke(prefs, "use_brotli", false));
    }

    /** The probe server: reads one request line and answers a high cell load. */
    private static String answer(ServerSocket probe) {
        try (Socket socket = probe.accept()) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            OutputStream out = socket.getOutputStream();
            // Cellload 95 is the load the congestion test expects the SDK to rate poor (2).
            out.write("Cellload=95,ServerTS=1\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return line;
        } catch (Exception e) {
            return e.toString();
        }
    }
}
