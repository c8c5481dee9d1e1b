/*
 * Holds one process-wide CookieManager, created eagerly in a static initializer, that accepts
 * every cookie. get and put add guards against null arguments. get also leaves out stored cookies
 * when the request already carries its own Cookie header.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CookieManager used by the SDK
 */
class AnaCookieManager extends CookieManager {

    private final static AnaCookieManager instance;

    static {
        instance = new AnaCookieManager(CookiePolicy.ACCEPT_ALL);
    }

    private AnaCookieManager(CookiePolicy cookiePolicy) {
        // A null store makes java.net.CookieManager use its default in-memory store.
        super(null, cookiePolicy);
    }

    public static AnaCookieManager getInstance () {
       return instance;
    }

    @Override
    public Map<String, List<String>> get(URI url, Map<String, List<String>> requestHeaders)
    throws IOException {
       Map<String, List<String>> headers = new HashMap<String, List<String>>();;
       // Returns an empty map, never null, when the URL or headers are null or the request already
       // has a Cookie header in either casing. This keeps stored cookies from being added on top
       // of an explicit header.
       if(url != null && requestHeaders != null && !requestHeaders.containsKey("Cookie") && !requestHeaders.containsKey("cookie")) {
           headers = super.get(url, requestHeaders);
       }
       return headers;
    }

    @Override
    public void put(URI url, Map<String, List<String>> responseHeaders)
       throws IOException {
       // Null arguments are ignored, and an IOException from storing is swallowed, so cookie
       // handling never raises an error to the caller.
       if(url != null && responseHeaders != null) {
             try {
                 super.put(url, responseHeaders);
             } catch (IOException ignore) {
             }
       }
    }
}
