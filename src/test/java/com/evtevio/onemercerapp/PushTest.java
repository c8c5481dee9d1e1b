/*
 * Feeds data messages to AppFirebaseMessagingService, created through Robolectric, and checks the
 * notification it posts. tap then fires that notification's content intent, checks that it starts
 * SplashActivity, and follows the splash to the screen it leads to through Host. The registration
 * tests read the AWS_REGISTRATION_STATUS preference, polling with settledStatus while it reads
 * WIP. They then inspect the endpoints and subscriptions recorded by Host.aws.
 * AppConfig.offlineMode is reset after every test because a static value would otherwise leak into
 * the next one.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.activities.splash.SplashActivity;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.sns.AppFirebaseMessagingService;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AwsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages become notifications that open the right screen; token registration with SNS. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Preference key for the registration status; these tests see the values WIP, TRUE and FALSE.
     */
    private static final String STATUS = "AWS_REGISTRATION_STATUS";
    private Application app;
    private AppFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // A fresh service per test, with create already run.
        service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // A process start clears it; the sandbox keeps the app's static fields between tests.
        AppConfig.offlineMode = false;
    }

    private List<Notification> posted() {
        // Every notification posted so far, as recorded by the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Delivers a data message, taps the notification it posts and follows SplashActivity to the screen it opens. */
    private Activity tap(String type, String id, String title) throws Exception {
        // The message carries all three fields the service needs: type, id and title.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("type", type).addData("id", id).addData("title", title).build());
        // Exactly one notification must be posted, and its title is the message title.
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("onemercer_channel_id_default", notification.getChannelId());

        // Sending the content intent records the activity it starts on the application, which is
        // read next.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The splash is launched from that intent, and Host.next follows it to the screen it
        // opens.
        return Host.next(Host.launch(started));
    }

    private String status() {
        return SharedPrefsHelper.getPref(app, STATUS);
    }

    /** Runs the main looper until the status leaves WIP (the SNS task ends), for up to a minute. */
    private String settledStatus() {
        // At most 60 rounds of 1000 ms; after that the status is returned as it stands, even if it
        // still reads WIP.
        for (int i = 0; i < 60 && status().equals("AWS_REGISTRATION_STATUS_WIP"); i++) {
            Host.settle(1000);
        }
        return status();
    }

    @Test
    public void videoNotificationOpensThePlayer() throws Exception {
        Activity player = tap("video", "5980000000101", "The Future of Work in Three Minutes");
        assertTrue(player instanceof BrightCovePlayerActivity);
        // The default true makes a missing extra fail; the video path carries a VideoEntry while
        // the podcast path carries a VideoItem.
        assertFalse(player.getIntent().getBooleanExtra("IS_PODCAST", true));
        assertEquals("5980000000101", ((VideoEntry) player.getIntent().getSerializableExtra("VIDEO_MODEL_DATA")).getVideoId());
        assertTrue(Host.describe(player).contains("The Future of Work in Three Minutes"));
    }

    @Test
    public void podcastNotificationOpensThePlayerAsPodcast() throws Exception {
        Activity player = tap("podcast", "5980000000201", "Talent Talk: Hiring for Skills");
        assertTrue(player instanceof BrightCovePlayerActivity);
        assertTrue(player.getIntent().getBooleanExtra("IS_PODCAST", false));
        assertEquals("5980000000201", ((VideoItem) player.getIntent().getSerializableExtra("VIDEO_MODEL_DATA")).getVideoId());
        assertTrue(Host.describe(player).contains("Talent Talk: Hiring for Skills"));
    }

    @Test
    public void articleNotificationOpensTheArticle() throws Exception {
        Activity article = tap("article", "/content/onemercer/articles/rising-cost-of-care", "Care costs");
        assertTrue(article instanceof ArticleDetailsAct);
        // The described screen is the failure message, so a failed check shows what the screen did
        // display.
        assertTrue(Host.describe(article), Host.describe(article).contains("The Rising Cost of Care and What Employers Can Do"));
    }

    @Test
    public void otherNotificationTypeOpensTheErrorPage() throws Exception {
        Activity error = tap("webinar", "42", "Join us");
        assertTrue(error instanceof ErrorPageActivity);
        // A type the service does not handle still posts a notification, but the tap leads to the
        // error page.
        assertEquals("Invalid Push Notification Type", error.getIntent().getStringExtra("ERROR_PAGE_ERROR_TYPE"));
    }

    @Test
    public void messageMissingAFieldPostsNoNotification() {
        // Each message lacks one of title, id or type, and none of them may post anything.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("type", "video").addData("id", "5980000000101").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("type", "video").addData("title", "A title").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("id", "5980000000101").addData("title", "A title").build());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void firstLaunchRegistrationEndsFalseOffline() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A plain launcher start, with no push involved, ends on the home screen.
        Activity home = Host.next(Host.launch(launcher));
        assertTrue(home instanceof HomeScreenActivity);
        assertEquals("AWS_REGISTRATION_STATUS_FALSE", settledStatus());
        // The failed registration must not close the home screen.
        assertFalse(home.isFinishing());
    }

    @Test
    public void newTokenRegistersWithSnsAndEndsFalseWhenSnsIsStopped() throws Exception {
        service.onNewToken("device-token-1");
        // The status reads WIP right after onNewToken returns, before the registration finishes.
        assertEquals("AWS_REGISTRATION_STATUS_WIP", status());
        assertEquals("AWS_REGISTRATION_STATUS_TRUE", settledStatus());
        // Exactly one endpoint is recorded, mapped to the token, and it is the only subscribed
        // endpoint.
        String endpoint = Host.aws.endpoints().keySet().iterator().next();
        assertEquals(Collections.singletonMap(endpoint, "device-token-1"), Host.aws.endpoints());
        assertEquals(Collections.singletonList(endpoint), new ArrayList<>(Host.aws.subscriptions().values()));

        // The port is kept so the finally block can restart the server on it, leaving Host.aws
        // usable for later tests even when a check fails.
        int port = Host.aws.port();
        Host.aws.stop();
        try {
            SharedPrefsHelper.putPref(app, STATUS, "AWS_REGISTRATION_STATUS_FALSE");
            service.onNewToken("device-token-2");
            assertEquals("AWS_REGISTRATION_STATUS_FALSE", settledStatus());
        } finally {
            Host.aws = AwsServer.start(port);
        }
    }
}
