/*
 * Drives VocService registration, sign-out and unregister against a LicenceServer started for each
 * test. Outcomes are seen through an async handler and the broadcasts the application recorded.
 * The handler appends "success" or "failure: ..." to a list, and result() settles the looper until
 * an entry appears, then takes the oldest. Each SDK call must therefore be followed by exactly one
 * result() to keep answers aligned with calls. setUp points the SDK at the server through
 * VocConfigBuilder; tearDown stops the server and undoes sign-out and kill-switch state, because
 * the SDK's singletons outlive each test.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.evtevio.onemercerapp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LicenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration with a licence key, sign-out, unregister and status, against the licence-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Filled by the handler and drained oldest-first by result().
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final VocService.VocAysncResponseHandler handler =
            new VocService.VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                @Override
                public void onFailure(String error) {
                    results.add("failure: " + error);
                }

                @Override
                public void onSuccess() {
                    results.add("success");
                }
            };
    private LicenceServer licence;
    private VocService voc;
    private Context app;

    @Before
    public void setUp() throws Exception {
        licence = LicenceServer.start();
        voc = VocService.createVocService(RuntimeEnvironment.getApplication());
        // The SDK's singletons keep the Application of the sandbox's first test; the SDK is set up in that one.
        app = VocAccelerator.getInstance().getAppContext();
        // Attaches AnaContentProvider on the contract's authority so the SDK's queries in this
        // test have a provider to reach.
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.AUTHORITY);
        new VocConfigBuilder(app).serverIpAddress(licence.baseUrl());
    }

    @After
    public void tearDown() {
        licence.stop();
        // The SDK's Application and singletons outlive this test: downloads on again (as register() does), no kill switch.
        AnaDownloadManager.getInstance(app).setSignOut(false);
        AnaUtils.getSDKSharedPreferences(app).edit().remove("kill_switch").commit();
    }

    /** The handler's answer, once the main looper has delivered it. */
    private String result() {
        // Waits at most 200 rounds of Host.settle(50), then returns "no answer" instead of failing
        // here, so the caller's assertion shows what was missing.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Host.settle(50);
        }
        return results.isEmpty() ? "no answer" : results.remove(0);
    }

    /** The unregister broadcasts sent, once the main looper has run until there are expected ones (or a timeout). */
    private int unregisterBroadcasts(int expected) {
        int sent = 0;
        // The recorded broadcast list only grows, so each round recounts it from zero, counting
        // intents whose unregister extra is true.
        for (int i = 0; i < 200 && sent < expected; i++) {
            Host.settle(50);
            sent = 0;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                sent += intent.getBooleanExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER", false) ? 1 : 0;
            }
        }
        return sent;
    }

    @Test
    public void licenceIsRefusedAndSignOutAndUnregisterClearTheDevice() throws Exception {
        voc.register(new VocRegistrationInfo("any-key"), handler);
        // The server refuses the key, and its refusal text reaches onFailure unchanged after the
        // "failure: " prefix.
        assertEquals("failure: " + LicenceServer.REFUSAL, result());
        assertFalse(voc.getRegistrationStatus().isActive());

        File cached = new File(AnaDiskUtils.getInternalStoragePath(app), "file_1");
        File manifest = new File(VocUtils.getDataPath(app), "seg1.json");
        // A cached file and a manifest are created so that sign-out can be seen deleting both.
        assertTrue(cached.createNewFile() && manifest.createNewFile());
        voc.signOut(handler);
        assertEquals("success", result());
        assertFalse(cached.exists() || manifest.exists());
        voc.unregister(handler);
        assertEquals("success", result());

        assertFalse(voc.getRegistrationStatus().isActive());
        // The server received exactly these three requests, in this order.
        assertEquals(Arrays.asList("POST /register", "POST /signout", "POST /unregister"), licence.requests());
        // By the end of the sequence two broadcasts carrying the unregister extra are expected.
        assertEquals(2, unregisterBroadcasts(2));
    }

    /** An unreachable server, and a push from the server that disables the SDK, each end a registration in onFailure. */
    @Test
    public void registrationFailsWithoutServerAndAfterADisablingPush() {
        // With the server stopped, the connection fails and the exception's text becomes the
        // failure message.
        licence.stop();
        voc.register(new VocRegistrationInfo("any-key"), handler);
        assertTrue(result().startsWith("failure: java.net.ConnectException"));

        // The instance initialiser attaches the SDK's Application as base context, so onHandleWork
        // can be called directly on this service.
        AnaCacheService service = new AnaCacheService() {
            {
                attachBaseContext(app);
            }
        };
        // A fill-cache notification whose JSON sets disable to true yields one unregister
        // broadcast and makes the next register fail; tearDown removes the kill_switch preference
        // afterwards.
        service.onHandleWork(new Intent("com.akamai.anaina.NOTIFICATION_FILL_CACHE").putExtra("notification", "{\"disable\":true}"));
        assertEquals(1, unregisterBroadcasts(1));
        voc.register(new VocRegistrationInfo("any-key"), handler);
        assertEquals("failure: Service disabled, SDK not available", result());
    }
}
