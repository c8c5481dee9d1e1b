/*
 * Registers a device token with Amazon SNS off the main thread. doInBackground calls
 * registerDevice, which creates a platform endpoint for the token and subscribes that endpoint to
 * a topic. onPostExecute then calls finishRegistration on the main thread. The outcome is kept in
 * the AWS_REGISTRATION_STATUS preference: TRUE only after the subscribe call returns, and FALSE
 * for a null token, any exception or any other leftover value. The context is held weakly and
 * copied into appContext in the background step, for the post-execute step to use.
 */
package com.evtevio.onemercerapp.sns;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import java.lang.ref.WeakReference;

public class AwsSubscriptionTask extends AsyncTask<String, Void, Void> {

    private String deviceToken;
    private String logTag = AwsSubscriptionTask.class.getSimpleName();
    /**
     * Held weakly so a queued or running task does not keep the passed context, here the messaging
     * service, alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * Null until registerDevice runs and resolves the weak reference; finishRegistration checks it
     * before touching preferences.
     */
    private Context appContext;

    public AwsSubscriptionTask(Context context, String deviceToken) {
        contextRef = new WeakReference<>(context);
        this.deviceToken = deviceToken;
    }

    private void subscribeToTopic() {

        // Cognito supplies the AWS credentials for the SNS client from the identity pool in the
        // configured region.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(appContext, "YOUR_COGNITO_IDENTITY_POOL_ID", AwsConfig.SNS_REGION);
        AmazonSNSClient pushClient = new AmazonSNSClient(credentialsProvider);
        // The client region is set to match the region named in the ARNs below.
        pushClient.setRegion(Region.getRegion(AwsConfig.SNS_REGION));
        String applicationArn = "arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION";
        CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
        Log.d(logTag, "AmazonSNS 1: platformEndpointRequest : " + platformEndpointRequest.getAttributes());

        platformEndpointRequest.setCustomUserData("");
        Log.d(logTag, "AmazonSNS 2: setCustomUserData : ");

        platformEndpointRequest.setToken(deviceToken);
        Log.d(logTag, "AmazonSNS 3: setToken : " + deviceToken);

        platformEndpointRequest.setPlatformApplicationArn(applicationArn);
        Log.d(logTag, "AmazonSNS 4: setPlatformApplicationArn : " + applicationArn);

        // A blocking network call. It throws AmazonClientException (AmazonServiceException is a
        // subclass of it) on failure, which registerDevice catches, so the TRUE write below is
        // skipped.
        CreatePlatformEndpointResult platformEndpointResult = pushClient.createPlatformEndpoint(platformEndpointRequest);
        Log.d(logTag, "AmazonSNS 5: createPlatformEndpoint");

        String endpointArn = platformEndpointResult.getEndpointArn();
        Log.d(logTag, "AmazonSNS 6: getEndpointArn : " + endpointArn);

        // The "application" protocol makes the topic deliver its messages to the platform endpoint
        // just created.
        SubscribeRequest subscribeRequest = new SubscribeRequest("arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:YOUR_TOPIC", "application", endpointArn);
        Log.d(logTag, "AmazonSNS 7: subscribeRequest : " + subscribeRequest.toString());

        pushClient.subscribe(subscribeRequest);
        Log.d(logTag, "AmazonSNS 8: pushClient.subscribe done");

        // The only place TRUE is written. It is reached only after both SNS calls have returned
        // without throwing.
        SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_TRUE");
        Log.d(logTag, "AmazonSNS 9: AWS_REGISTRATION_STATUS : " + "AWS_REGISTRATION_STATUS_TRUE");
    }

    protected Void registerDevice(String... strings) {

        // Resolved here, on the background thread, and kept in the field for finishRegistration.
        appContext = contextRef.get();

        if(appContext == null) {
            Log.i(logTag, "Context is null");
            return null;
        }
        try {
            // A null token skips the network entirely and records FALSE, so the next token event
            // can start a fresh attempt.
            if (deviceToken != null) {
                AppUtils.log(appContext.getPackageResourcePath() + " : AmazonSNS AWSSubscriptionTask 1 : " + SharedPrefsHelper.getPref(appContext, "AWS_REGISTRATION_STATUS"), Log.VERBOSE);
                subscribeToTopic();
            }
            else
                SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
        }

        catch (AmazonClientException e) {
            // Recording FALSE lets a later onNewToken start registration again, because
            // registerWithSns starts a task when it finds FALSE.
            Log.i(logTag, "AmazonSNS : AmazonClientException : " + e.getMessage());
            SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
        }
        catch(Exception e) {
            Log.i(logTag, "AmazonSNS : Exception : " + e.getMessage());
            SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
        }

        String awsRegistrationStatus = SharedPrefsHelper.getPref(appContext, "AWS_REGISTRATION_STATUS");

        AppUtils.log("AmazonSNS AWSSubscriptionTask 2 : " + awsRegistrationStatus, Log.VERBOSE);

        // Reduces the status to exactly TRUE or FALSE, so no in-progress WIP value outlives the
        // task.
        if (!awsRegistrationStatus.equalsIgnoreCase("AWS_REGISTRATION_STATUS_TRUE"))
            SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");

        AppUtils.log("AmazonSNS AWSSubscriptionTask 3 : " + SharedPrefsHelper.getPref(appContext, "AWS_REGISTRATION_STATUS"), Log.VERBOSE);

        return null;
    }

    /**
     * Repeats the same reduction on the main thread. putPref uses apply, which updates the
     * in-memory values at once, so this read sees the background writes.
     */
    protected void finishRegistration(Void v){

        AppUtils.log("AmazonSNS onPostExecute", Log.VERBOSE);

        // The context may have been collected before the task ran
        if (appContext == null)
            return;

        String awsRegistrationStatus = SharedPrefsHelper.getPref(appContext, "AWS_REGISTRATION_STATUS");
        AppUtils.log("AmazonSNS onPostExecute 1 : " + awsRegistrationStatus, Log.VERBOSE);

        if (!awsRegistrationStatus.equalsIgnoreCase("AWS_REGISTRATION_STATUS_TRUE"))
            SharedPrefsHelper.putPref(appContext, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");


        AppUtils.log("AmazonSNS onPostExecute 2 : " + SharedPrefsHelper.getPref(appContext, "AWS_REGISTRATION_STATUS"), Log.VERBOSE);
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The varargs are ignored; the token comes from the constructor.
        return registerDevice(strings);
    }

    @Override
    protected void onPostExecute(Void v) {
        finishRegistration(v);
    }
}
