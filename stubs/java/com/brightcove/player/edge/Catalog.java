// Stand-in for the Brightcove player SDK (com.brightcove.player), which is not served here.
// The catalog answers from the content stand-in's data: system property "brightcove.catalog.url"
// (e.g. "http://127.0.0.1:1234/catalog/") points at it, and GET <url>videos/<id> gives
// {"id":"..","duration":<int ms>,"stillImageUri":".."}. With the property unset, an unknown id
// (HTTP 404) or any failure, it answers nothing. Account and policy are taken and not used.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Catalog {

    public Catalog(EventEmitter eventEmitter, String account, String policy) {
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        final String catalogUrl = System.getProperty("brightcove.catalog.url");
        if (catalogUrl == null || videoId == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(catalogUrl + "videos/" + URLEncoder.encode(videoId, "UTF-8")).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    in.close();
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("id", json.optString("id", videoId));
                    properties.put("duration", json.getInt("duration"));
                    properties.put("stillImageUri", json.getString("stillImageUri"));
                    final Video video = new Video(properties);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideo(video);
                        }
                    });
                } catch (Exception e) {
                    // No answer, as for an unknown id.
                }
            }
        }).start();
    }
}
