package com.akamai.android.sdk.http;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of one AkaAsyncHttpClient request. A 2xx status goes to onSuccess; any
 * other status goes to onFailure with a null error, and a request that got no status at all
 * (connection or I/O failure) goes to onFailure with status 0 and the exception.
 */
public abstract class AkaAsyncResponseHandler {

    /**
     * @param headers the response headers as HttpURLConnection reports them (the status line
     *                under the null key)
     * @param body    the response body, empty when there is none
     */
    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body);

    /**
     * @param body  the error body, or null when there is none
     * @param error the exception when no response was received, else null
     */
    public abstract void onFailure(int statusCode, byte[] body, Throwable error);
}
