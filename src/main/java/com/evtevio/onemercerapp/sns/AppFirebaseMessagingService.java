/*
 * Receives Firebase Cloud Messaging events and acts on two of them. A data message is reduced to
 * its type, id and title values, which become a notification whose tap opens SplashActivity with
 * type-specific extras. A new device token is checked against the AWS_REGISTRATION_STATUS value in
 * shared preferences, which decides whether an AwsSubscriptionTask is started to register the
 * token with SNS. That task later sets the same value to TRUE or FALSE, so this class and the task
 * share it as a small state machine.
 */
package com.evtevio.onemercerapp.sns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.splash.SplashActivity;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = AppFirebaseMessagingService.class.getSimpleName();

    /**
     * Shows a notification built from the notification type, id and title
     */
    private void showNotification(String type, String id,String title) {

        try {
            // All three values must be non-empty or nothing is shown. handleDataPayload passes ""
            // for any key the payload lacks, so a payload missing type, id or title produces no
            // notification.
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title)) {

                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("type", type);

                // Types are matched ignoring case. An unrecognised type still posts a
                // notification, but the intent carries only the "type" extra.
                if (type.equalsIgnoreCase("video")) {
                    intent.putExtra("videoID", id);
                    intent.putExtra("videoDescription", title);
                }
                else if (type.equalsIgnoreCase("podcast")) {
                    intent.putExtra("podcastID", id);
                    intent.putExtra("podcastDescription", title);
                }
                else if (type.equalsIgnoreCase("article")) {
                    // For articles the id value is passed on as the article link.
                    intent.putExtra("articleLink", id);
                    intent.putExtra("articleDescription", title);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 with the same target activity means every notification shares one
                // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras, so an older
                // notification would open with the latest content.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int statusColor = android.support.v4.content.ContextCompat.getColor(this, R.color.hamburger_divider);

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // This channel id must equal the one created below, or Android 8+ will not display
                // the notification.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "onemercer_channel_id_default")
                        .setSmallIcon(R.drawable.notification_icon1)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setColor(statusColor)
                        .setSound(sound)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26. Creating a channel that already
                // exists with the same id does not add a second one.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("onemercer_channel_id_default",
                            "Channel human readable title",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed id 0 makes each new notification replace the one already shown rather
                // than stack.
                notificationManager.notify(0, builder.build());
            }

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Handles data payload of FCM messages.
     */
    private void handleDataPayload(Map<String,String> payLoad) {
        String type = "";
        String id = "";
        String title  = "";

        // Keys are compared ignoring case, so "Type" and "TYPE" both count. If two keys differ
        // only in case, the last one visited by the map's iteration wins.
        for (Map.Entry<String,String>entry : payLoad.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.equalsIgnoreCase("type"))
                type = value;
            if (key.equalsIgnoreCase("id"))
                id = value;
            if (key.equalsIgnoreCase("title"))
                title = value;
        }

        showNotification(type,id,title);
    }

    private void registerWithSns(String deviceToken) {

        // getPref returns "" for a missing key, so a first run takes the empty-status branch
        // below.
        String awsRegistrationStatus = SharedPrefsHelper.getPref(this.getApplicationContext(), "AWS_REGISTRATION_STATUS");

        AppUtils.log("AmazonSNS AppFirebaseMessagingService 1 : " + awsRegistrationStatus, Log.VERBOSE);

        // With status WIP, a new token only resets the status to FALSE and starts no task. The
        // following token event then finds FALSE, sets WIP and starts registration. A status of
        // TRUE skips both branches, so an already registered device is not re-registered.
        if (awsRegistrationStatus.equalsIgnoreCase("AWS_REGISTRATION_STATUS_WIP"))
            SharedPrefsHelper.putPref(this.getApplicationContext(), "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
        else if (awsRegistrationStatus == null || awsRegistrationStatus.trim().equalsIgnoreCase("") || awsRegistrationStatus.equalsIgnoreCase("AWS_REGISTRATION_STATUS_FALSE")) {
            // WIP is written before the task starts, so a second token arriving while the task
            // runs does not start a parallel registration.
            SharedPrefsHelper.putPref(this.getApplicationContext(), "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_WIP");
            new AwsSubscriptionTask(this, deviceToken).execute();
        }

        AppUtils.log("AmazonSNS AppFirebaseMessagingService 2 : " + SharedPrefsHelper.getPref(this.getApplicationContext(), "AWS_REGISTRATION_STATUS"), Log.VERBOSE);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null || remoteMessage.getData() == null) {
            Log.i(TAG, "Remote Message is null");
            return;
        }

        Map<String,String>payLoad = remoteMessage.getData();
        // Only the data map is handled here; a message whose data map is empty is ignored.
        if (payLoad != null && payLoad.size() > 0) {
            // Handle data payload of FCM messages.
            handleDataPayload(payLoad);
        }
    }

    /**
     * Receives a device token and registers it with SNS.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The fresh token goes straight into the registration state check above.
        registerWithSns(token);
    }
}
