/*
 * Gives the Robolectric tests their run support. start() readies each test, settle() pumps the
 * main looper so replies posted back to it are handled, and launch() and next() turn started
 * intents into running activities. describe() and save() capture what a screen shows as text and
 * as a PNG. The two server fields are static and started lazily, so one content server and one AWS
 * server serve the whole JVM run. Every start() call points AppConfig.serviceBaseUrl back at the
 * shared content server, undoing any test that moved it.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevio.onemercerapp.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import standin.AwsServer;
import standin.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: the content stand-in on 127.0.0.1, a main looper that
 * is run while replies arrive from the network, the next screen that a screen starts, and what a
 * screen shows (as text and as a PNG).
 */
public final class Host {
    /**
     * Null until the first start(), then kept for every later test in the run.
     */
    public static ContentServer server;
    public static AwsServer aws;

    static {
        // On a device Retrofit and OkHttp see the Android runtime and hand replies to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Static helpers only; never instantiated.
     */
    private Host() {
    }

    /**
     * Does what Android does at a process start and Robolectric leaves out: creates the manifest's
     * content providers (FirebaseInitProvider, the SDK's provider). Then starts the content stand-in
     * once and points the app and the catalog stand-in at it; starts the Cognito and SNS stand-in once,
     * points the AWS SDK's us-east-1 endpoints at it and trusts its certificate.
     */
    public static ContentServer start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created by reflection from its class name and registered under its
            // authority; a class missing from the classpath makes Class.forName throw and fails
            // the setup.
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
        }
        if (server == null) {
            // Port 0 lets the server take any free port.
            server = ContentServer.start(0);
        }
        if (aws == null) {
            aws = AwsServer.start(0);
            // The region file override and the default SSL socket factory affect the whole JVM, so
            // they are set only once, together with the server they point at.
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", aws.regionsFile().toString());
            HttpsURLConnection.setDefaultSSLSocketFactory(AwsServer.sslContext().getSocketFactory());
        }
        // Reset on every start because a test may have moved the base URL.
        AppConfig.serviceBaseUrl = server.baseUrl();
        System.setProperty("brightcove.catalog.url", server.baseUrl() + "catalog/");
        return server;
    }

    /** Runs the main looper, clock included, for about ms milliseconds while background work ends. */
    public static void settle(long ms) {
        // Each step advances the looper clock 50 ms and then sleeps 25 ms of real time so
        // background threads can post; settle(1500) runs 30 steps, and any ms from 1 to 50 runs
        // one.
        for (long waited = 0; waited < ms; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the remaining sleeps throw at once and the
                // loop finishes without waiting.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Creates, starts and resumes the activity that an intent names. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, or getComponent() returns null here and the
        // call fails.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, then the settle lets the
        // first network replies land.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(1500);
        return activity;
    }

    /** Follows the next screen of the app that the activity started, or returns null if it started none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent;
        // getNextStartedActivity removes each intent from the queue; intents with no component,
        // such as implicit ones, are skipped until an explicit one or none remains.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : launch(intent);
    }

    /** The texts of the visible views, one a line, in layout order. */
    public static String describe(Activity activity) {
        // The first line is the activity's simple class name; each visible non-empty text follows
        // on its own line, indented two spaces, with inner newlines turned into spaces.
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1 by 1, since createBitmap rejects a zero
        // size before the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // target/screens is created under the working directory if missing, and a save under the
        // same name overwrites the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
