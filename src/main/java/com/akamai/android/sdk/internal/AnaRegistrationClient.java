/*
 * Drives the SDK's exchanges with its registration server. Each operation builds a JSON body with
 * newRequest and sends it with post, whose Response collects the outcome before post returns. A
 * successful reply goes to applyReply, which spreads its values over the SDK preferences,
 * SecurePreferences, the purge code and ManifestFiles. Most operations first check isRegistered,
 * which reads the registration id kept by AnaGooglePlaySdkWrapper; register stores that id and
 * leave clears it. Results for the app go out through sendResult as code 0 or -1.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the registration ("VOC") server. Every call is a JSON POST to
 * scheme://AnaUtils.getVocServer()/path, where the scheme is https unless the stored server address
 * names one itself (serverIpAddress("http://127.0.0.1:8080")). The paths are register,
 * register/update, register/sync, status, ssl, segments (ManifestFiles), purge, analytics, signout
 * and unregister. Every request carries "vocId" (the stored voc id, "" before registration) and
 * "sdkVersion". A reply other than 2xx is a failure, and its message is the reply's "error" field
 * when it has one.
 * <p>
 * The registration reply must carry "vocId", which becomes the registration id. That reply and the
 * sync, update, ssl and status replies may also carry config_path, policy_path, manifest_path,
 * sslCertificate, token_expiry (seconds), access_token, refresh_token, capabilities (an object of
 * secure boolean flags), purge ([{url, timeStamp, type}]) and what a config file carries
 * (ManifestFiles.applyConfig); a new config_path is downloaded at once.
 * <p>
 * Requests run on the calling thread; only signOut starts its own thread, since apps call it from
 * the main thread.
 */
class AnaRegistrationClient {

    private final Context context;

    AnaRegistrationClient(Context context) {
        // The service passes itself before it is attached, so the application context is taken
        // only when a call is made. ManifestFiles has no context of its own and uses this one.
        this.context = context;
        ManifestFiles.context = context;
    }

    /**
     * Registers a device that the caller has already checked and marked as registering, and then
     * clears that mark.
     */
    void sendRegistration(Bundle regInfo, VocService.VocAysncResponseHandler responseHandler) {
        try {
            register(regInfo, responseHandler);
        } finally {
            // In finally, so the registering mark is cleared even when register throws or returns
            // early on failure.
            AnaGooglePlaySdkWrapper.getInstance().resetRegInProgress();
        }
    }

    /**
     * Posts the registration bundle (plus the app package) to register. On success the voc id is
     * stored as the registration id, the reply is applied and the initial cache fill is queued.
     */
    void register(Bundle regInfo, VocService.VocAysncResponseHandler responseHandler) {
        Context appContext = context.getApplicationContext();
        Response response;
        try {
            JSONObject request = newRequest(appContext);
            for (String key : regInfo.keySet()) {
                Object value = regInfo.get(key);
                // String[] values become JSON arrays; other values go in unchanged. The bundle is
                // copied after newRequest, so a bundle key named vocId or sdkVersion replaces that
                // field.
                request.put(key, value instanceof String[] ? new JSONArray(Arrays.asList((String[]) value)) : value);
            }
            // Put last, so the app package always wins over a bundle key of the same name.
            request.put("appPackage", appContext.getPackageName());
            response = post(appContext, "register", request);
        } catch (JSONException e) {
            // A JSONException becomes a status-0 failure. Its body is null, so getErrorMessage
            // falls back to the exception's text.
            response = new Response();
            response.onFailure(0, null, e);
        }
        if (!response.isSuccess()) {
            Logger.e("AnaRegistrationClient: registration failed: " + response.getErrorMessage());
            sendResult(responseHandler, response.getErrorMessage());
            return;
        }
        JSONObject reply = response.getJson();
        String vocId = reply.optString("vocId", "");
        // A 2xx reply without a vocId still counts as a failure: nothing is stored and no cache
        // fill is queued.
        if (vocId.isEmpty()) {
            sendResult(responseHandler, "Registration reply without vocId");
            return;
        }
        // voc_id is saved before applyReply runs, and the registration id is stored only after it.
        // The reply's paths, tokens and capabilities are therefore in place before the wrapper
        // holds the new id.
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
        editor.putString("voc_id", vocId);
        editor.putBoolean("re_register_on_cache_fill", false);
        editor.apply();
        applyReply(appContext, reply);
        AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(appContext, vocId);
        // The app learns of success before the INIT_CACHE work is queued.
        sendResult(responseHandler, null);
        Intent intent = new Intent(appContext, AnaCacheService.class);
        intent.setAction("com.akamai.anaina.INIT_CACHE");
        AnaCacheService.enqueueWork(appContext, intent);
    }

    /**
     * Tells the server on a new thread; the handler may be null.
     */
    void signOut(final VocService.VocAysncResponseHandler responseHandler) {
        // The thread is not kept, so the handler is the only signal that sign-out has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                leave("signout", responseHandler);
            }
        }).start();
    }

    void unregister(VocService.VocAysncResponseHandler responseHandler) {
        // Unlike signOut, this runs leave on the calling thread, so it must not be called from the
        // main thread, where Android forbids network calls.
        leave("unregister", responseHandler);
    }

    /**
     * The device leaves whatever the server answers: the registration is dropped, downloads stop,
     * the cache is cleared and the unregister broadcast is sent. The handler reports the server's
     * answer.
     */
    private void leave(String path, VocService.VocAysncResponseHandler responseHandler) {
        Context appContext = context.getApplicationContext();
        // The request is built before the ids are cleared, so it still carries the old voc id.
        Response response = post(appContext, path, newRequest(appContext));
        // Stores an empty registration id, which isRegistered treats as not registered. Status,
        // sync, update, ssl and analytics posts therefore stop until the device registers again.
        AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(appContext, "");
        AnaUtils.getSDKSharedPreferences(appContext).edit().putString("voc_id", "").apply();
        AnaDownloadManager.getInstance(appContext).setSignOut(true);
        AnaServiceUtil.clearAllCachedData(appContext);
        AnaDiskUtils.resetUsedMemory();
        appContext.sendBroadcast(AnaStatusHelper.createUnregisterIntent(appContext));
        // The handler gets success (code 0) only when the server answered 2xx. The local clean-up
        // has happened either way.
        sendResult(responseHandler, response.isSuccess() ? null : response.getErrorMessage());
    }

    /**
     * Posts the device state with the ids of the feeds deleted since the last post; those rows are
     * dropped once the server has them. The post time is recorded before the post, as the sync
     * intervals count from it.
     */
    void postStatus(boolean force) {
        Context appContext = context.getApplicationContext();
        if (!isRegistered(appContext)) {
            return;
        }
        AnaUtils.getSDKSharedPreferences(appContext).edit().putLong("last_post_status", System.currentTimeMillis()).apply();
        List<String> deletedIds = new ArrayList<String>();
        // Reads every row of the deleted-feeds table, with no selection, before the request is
        // built.
        Cursor cursor = appContext.getContentResolver().query(AnaProviderContract.DELETED_FEEDS_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                deletedIds.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }
        Response response;
        try {
            JSONObject request = newRequest(appContext);
            request.put("force", force);
            request.put("network", AnaUtils.getNetworkTypeName(appContext));
            request.put("batteryLevel", AnaUtils.getBatteryLevel(appContext));
            request.put("deletedFeeds", new JSONArray(deletedIds));
            response = post(appContext, "status", request);
        } catch (JSONException e) {
            // A JSON error skips the post without logging. The deleted rows stay and go out next
            // time.
            return;
        }
        if (response.isSuccess()) {
            if (!deletedIds.isEmpty()) {
                // Deletes by the ids that were sent, using ? placeholders, so rows added to the
                // deleted table after the query stay for the next post. After a failed post
                // nothing is deleted, and every id is sent again.
                appContext.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI,
                        AnaProviderContract.getIdArgsSelectionClause(deletedIds),
                        deletedIds.toArray(new String[deletedIds.size()]));
            }
            applyReply(appContext, response.getJson());
        } else {
            Logger.e("AnaRegistrationClient: postStatus: " + response.getErrorMessage());
        }
    }

    /**
     * Refreshes the registration (tokens, paths, capabilities) when forced or when the access
     * token expires within the hour. withFgSegments adds the subscribed foreground segments.
     */
    void syncRegistration(boolean isForeground, boolean force, boolean withFgSegments) {
        Context appContext = context.getApplicationContext();
        // Example: when registered, with force false and tokenRefresh false, no request is made.
        // With force true, the post goes out whatever the token's expiry.
        if (!isRegistered(appContext) || !(force || AnaUtils.tokenRefresh(appContext))) {
            return;
        }
        try {
            JSONObject request = newRequest(appContext);
            request.put("foreground", isForeground);
            // The stored refresh token, or "" when there is none, read through VocAccelerator's
            // secure preferences.
            request.put("refresh_token", VocAccelerator.getInstance().getSecurePreferenceString("refresh_token", ""));
            if (withFgSegments) {
                request.put("fgSegments", new JSONArray(AnaUtils.getFGSegments(appContext)));
            }
            Response response = post(appContext, "register/sync", request);
            if (response.isSuccess()) {
                applyReply(appContext, response.getJson());
            } else {
                Logger.e("AnaRegistrationClient: syncRegistration: " + response.getErrorMessage());
            }
        } catch (JSONException e) {
            Logger.e("AnaRegistrationClient: syncRegistration ", e);
        }
    }

    /**
     * Tells the server what changed in the registration: the fields of regInfo when given, and
     * the three flags; with sdkVersionChanged the previous SDK version is sent as well.
     */
    void updateRegistration(Bundle regInfo, boolean segmentsChanged, boolean pushTokenChanged, boolean sdkVersionChanged) {
        Context appContext = context.getApplicationContext();
        if (!isRegistered(appContext)) {
            return;
        }
        try {
            JSONObject request = newRequest(appContext);
            if (regInfo != null) {
                for (String key : regInfo.keySet()) {
                    Object value = regInfo.get(key);
                    // Bundle values are copied as in register. The flags and oldSdkVersion are put
                    // afterwards, so they replace bundle keys of the same names.
                    request.put(key, value instanceof String[] ? new JSONArray(Arrays.asList((String[]) value)) : value);
                }
            }
            request.put("segmentsChanged", segmentsChanged);
            request.put("pushTokenChanged", pushTokenChanged);
            if (sdkVersionChanged) {
                request.put("oldSdkVersion", AnaUtils.getOldBuildVersion(appContext));
            }
            Response response = post(appContext, "register/update", request);
            if (response.isSuccess()) {
                applyReply(appContext, response.getJson());
            } else {
                Logger.e("AnaRegistrationClient: updateRegistration: " + response.getErrorMessage());
            }
        } catch (JSONException e) {
            Logger.e("AnaRegistrationClient: updateRegistration ", e);
        }
    }

    /**
     * Reports whether the SDK's TLS connections to its servers work; the reply may name the
     * certificate setting to use (sslCertificate).
     */
    void updateSslState(boolean sslValid) {
        Context appContext = context.getApplicationContext();
        if (!isRegistered(appContext)) {
            return;
        }
        try {
            JSONObject request = newRequest(appContext);
            request.put("sslValid", sslValid);
            Response response = post(appContext, "ssl", request);
            // A failed post is neither logged nor retried here, and it leaves settings as they
            // were.
            if (response.isSuccess()) {
                applyReply(appContext, response.getJson());
            }
        } catch (JSONException e) {
            Logger.e("AnaRegistrationClient: updateSslState ", e);
        }
    }

    /**
     * Reports a purge done on the device. A global purge has already dropped the registration id,
     * so only a stored voc id is needed.
     */
    void purge(String purgeType, ArrayList<String> ids) {
        Context appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(AnaUtils.getVocId(appContext))) {
            return;
        }
        try {
            JSONObject request = newRequest(appContext);
            request.put("purgeType", purgeType);
            // A null list is sent as an empty array.
            request.put("ids", new JSONArray(ids != null ? ids : new ArrayList<String>()));
            Response response = post(appContext, "purge", request);
            // A failed report is only logged; it is not queued to be sent again.
            if (!response.isSuccess()) {
                Logger.e("AnaRegistrationClient: purge report: " + response.getErrorMessage());
            }
        } catch (JSONException e) {
            Logger.e("AnaRegistrationClient: purge ", e);
        }
    }

    /**
     * Uploads the stored http stats, session stats, user events and event log rows, and deletes
     * the uploaded rows once the server has them.
     */
    void sendWebAnalytics() {
        Context appContext = context.getApplicationContext();
        if (!isRegistered(appContext)) {
            return;
        }
        // uris and names are matched by index: the rows of uris[i] go out under names[i], and
        // maxIds[i] tracks that table's highest _id.
        Uri[] uris = {AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, AnaProviderContract.ACTIVITY_SESSION_STATS_URI,
                AnaProviderContract.USER_EVENTS_URI, AnaProviderContract.EVENT_LOG_URI};
        String[] names = {"httpstats", "sessionstats", "userevents", "eventlog"};
        long[] maxIds = new long[uris.length];
        try {
            JSONObject request = newRequest(appContext);
            int rows = 0;
            for (int i = 0; i < uris.length; i++) {
                JSONArray table = new JSONArray();
                // -1 marks a table that had no rows or no _id column; nothing is ever deleted from
                // such a table.
                maxIds[i] = -1;
                Cursor cursor = appContext.getContentResolver().query(uris[i], null, null, null, null);
                if (cursor != null) {
                    int idColumn = cursor.getColumnIndex("_id");
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int c = 0; c < cursor.getColumnCount(); c++) {
                            // Every column goes out as its string form, whatever type it is stored
                            // as.
                            row.put(cursor.getColumnName(c), cursor.getString(c));
                        }
                        table.put(row);
                        if (idColumn != -1) {
                            maxIds[i] = Math.max(maxIds[i], cursor.getLong(idColumn));
                        }
                    }
                    cursor.close();
                }
                rows += table.length();
                request.put(names[i], table);
            }
            // When no table has any rows, nothing is posted.
            if (rows == 0) {
                return;
            }
            Response response = post(appContext, "analytics", request);
            if (!response.isSuccess()) {
                Logger.e("AnaRegistrationClient: sendWebAnalytics: " + response.getErrorMessage());
                return;
            }
            for (int i = 0; i < uris.length; i++) {
                if (maxIds[i] >= 0) {
                    // Deletes up to the highest id sent. With ids 5, 6 and 9 sent, "_id<=9"
                    // removes all three, while a row stored later with id 10 stays. After a failed
                    // post nothing is deleted, so the same rows go out again.
                    appContext.getContentResolver().delete(uris[i], "_id<=?", new String[]{Long.toString(maxIds[i])});
                }
            }
        } catch (JSONException e) {
            Logger.e("AnaRegistrationClient: sendWebAnalytics ", e);
        }
    }

    /**
     * Sets the secure log_analytics flag, which decides whether stats rows are kept while
     * registered.
     */
    void setWebAnalyticsEnabled(boolean enabled) {
        try {
            // No registration check, so the flag can be set before registering. A storage error is
            // only logged.
            new SecurePreferences(context.getApplicationContext()).putSecureBoolean("log_analytics", enabled);
        } catch (Exception e) {
            Logger.e("AnaRegistrationClient: setWebAnalyticsEnabled ", e);
        }
    }

    private static boolean isRegistered(Context appContext) {
        // Registered means a non-empty registration id; a voc id alone does not count.
        return !TextUtils.isEmpty(AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(appContext));
    }

    /**
     * Stores what a server reply carries; see the class comment.
     */
    private static void applyReply(Context appContext, JSONObject reply) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();
        // Only keys present in the reply are written. A key the reply leaves out keeps its old
        // value, while an empty string does overwrite it.
        for (String key : new String[]{"config_path", "policy_path", "manifest_path", "sslCertificate"}) {
            if (reply.has(key)) {
                editor.putString(key, reply.optString(key));
            }
        }
        if (reply.has("token_expiry")) {
            // optLong gives 0 when token_expiry is not a number.
            editor.putLong("token_expiry", reply.optLong("token_expiry"));
        }
        editor.apply();
        try {
            SecurePreferences securePreferences = new SecurePreferences(appContext);
            for (String key : new String[]{"access_token", "refresh_token"}) {
                if (reply.has(key)) {
                    // Tokens are stored encrypted. A failure here is logged, and the rest of the
                    // reply is still applied.
                    securePreferences.putEncryptedString(key, reply.optString(key));
                }
            }
            JSONObject capabilities = reply.optJSONObject("capabilities");
            if (capabilities != null) {
                Iterator<String> keys = capabilities.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each capability key becomes a secure boolean. optBoolean gives false for
                    // anything other than a boolean or the text "true".
                    securePreferences.putSecureBoolean(key, capabilities.optBoolean(key));
                }
            }
        } catch (Exception e) {
            Logger.e("AnaRegistrationClient: unable to store secure values ", e);
        }
        if (reply.has("purge")) {
            // A purge value that is not an array is passed on as null by optJSONArray.
            AnaServiceUtil.purgeCachedContentByUrl(appContext, reply.optJSONArray("purge"));
        }
        // Called for every reply, whether or not it carries config fields.
        ManifestFiles.applyConfig(reply);
        // Read back after apply(), which updates the in-memory preferences at once, so this is the
        // value just stored when the reply had one.
        String configPath = preferences.getString("config_path", "");
        // Downloads only when this reply named a config path and that path is not empty. For
        // example, config_path "" is stored but starts nothing.
        if (reply.has("config_path") && !configPath.isEmpty()) {
            ManifestFiles.prepareConfigDownload();
            ManifestFiles.downloadConfig(configPath, 0);
        }
    }

    /**
     * Code 0 with an empty bundle means success; code -1 carries the text under error_message. A
     * null handler drops the result.
     */
    private static void sendResult(VocService.VocAysncResponseHandler responseHandler, String errorMessage) {
        if (responseHandler == null) {
            return;
        }
        if (errorMessage == null) {
            responseHandler.send(0, new Bundle());
        } else {
            Bundle resultData = new Bundle();
            resultData.putString("error_message", errorMessage);
            responseHandler.send(-1, resultData);
        }
    }

    static JSONObject newRequest(Context appContext) {
        JSONObject request = new JSONObject();
        try {
            request.put("vocId", AnaUtils.getVocId(appContext));
            request.put("sdkVersion", AnaUtils.getBuildVersion());
        } catch (JSONException e) {
            // not thrown for string values
        }
        return request;
    }

    static String getServerUrl(Context appContext, String path) {
        String server = AnaUtils.getVocServer(appContext);
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "https://" + server;
        }
        return server.endsWith("/") ? server + path : server + "/" + path;
    }

    /**
     * Posts the request through AkaHttpClientHelper. A TLS failure sets the sslError flag, which
     * the next status post reports through updateSslState.
     */
    static Response post(Context appContext, String path, JSONObject request) {
        Response response = new Response();
        try {
            new AkaHttpClientHelper().post(appContext, getServerUrl(appContext, path),
                    new RequestEntity(request.toString(), "application/json"), response);
        } catch (Exception e) {
            // An exception thrown by the helper itself becomes a status-0 failure, just like a
            // network error.
            response.onFailure(0, null, e);
        }
        // instanceof also matches subclasses such as SSLHandshakeException, whether the error came
        // through the handler or from the catch above.
        if (response.error instanceof SSLException) {
            AnaUtils.getSDKSharedPreferences(appContext).edit().putBoolean("sslError", true).apply();
        }
        return response;
    }

    /**
     * Keeps the outcome of one request; the client calls it before get or post returns.
     */
    static class Response extends AkaAsyncResponseHandler {
        /**
         * Left at 0 and null until a callback runs. A Response that no callback reached therefore
         * reads as a failure with the message "HTTP 0".
         */
        int statusCode;
        Map<String, List<String>> headers;
        byte[] body;
        Throwable error;

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public void onFailure(int statusCode, byte[] body, Throwable error) {
            // Headers stay null on failure, so getHeader returns "".
            this.statusCode = statusCode;
            this.body = body;
            this.error = error;
        }

        boolean isSuccess() {
            // Checks both conditions, so neither a failure recorded with any status nor a Response
            // that was never called back (status 0) counts as success.
            return error == null && statusCode >= 200 && statusCode < 300;
        }

        String getBody() {
            return body == null ? "" : new String(body, Charset.forName("UTF-8"));
        }

        /** The body as a JSON object, or an empty object when it is not one. */
        JSONObject getJson() {
            try {
                // An array, an empty body or invalid JSON all give an empty object, so optString
                // calls on the result return their defaults.
                return new JSONObject(getBody());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /** The first value of a response header, matched without regard to case, or "". */
        String getHeader(String name) {
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    // The null key that holds the status line never matches, since
                    // equalsIgnoreCase(null) is false. Headers with empty value lists are skipped.
                    if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                        return header.getValue().get(0);
                    }
                }
            }
            return "";
        }

        String getErrorMessage() {
            // The message comes from the reply's error field, then the exception's text, then
            // "HTTP" and the status. For example, a 503 with a body that is not JSON gives "HTTP
            // 503".
            String message = getJson().optString("error", "");
            if (!message.isEmpty()) {
                return message;
            }
            if (error != null) {
                return error.toString();
            }
            return "HTTP " + statusCode;
        }
    }
}
