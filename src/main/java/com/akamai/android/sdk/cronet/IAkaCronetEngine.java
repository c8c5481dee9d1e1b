/*
 * Builds a QUIC-capable engine and hands out a URLConnection for a URL, so callers use it like any
 * other connection.
 */
package com.akamai.android.sdk.cronet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * The optional QUIC (Cronet) add-on, loaded by name (com.akamai.android.sdk.quic.AkaCronetEngineImpl)
 * when it is on the class path.
 */
public interface IAkaCronetEngine {

    /** (Re)builds the engine; hints are the hosts known to speak QUIC, or null for none. */
    void buildEngine(List<String> hints, boolean brotli);

    /**
     * Declares IOException, as URL.openConnection does, so callers handle failure the same way.
     */
    URLConnection getUrlConnection(Context context, URL url) throws IOException;
}
