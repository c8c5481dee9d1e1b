/*
 * Sends one HTTP request for each get or post call and reports the outcome to an
 * AkaAsyncResponseHandler. Settings from the setters are kept in fields, and execute reads them on
 * every call. execute opens the connection, applies TLS settings and headers, writes the
 * RequestEntity if there is one, reads the status, headers and body with readFully, and
 * disconnects. For a status it received, it then calls onSuccess or onFailure.
 */
package com.akamai.android.sdk.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client of the SDK's own calls, over HttpURLConnection. The result is handed to an
 * AkaAsyncResponseHandler; the request runs on the calling thread and the handler is called before
 * get or post returns, so callers run it off the main thread. The user agent, headers, socket
 * factory and hostname verifier set here apply to every later request of this client; a null
 * socket factory or verifier leaves the platform default.
 */
public class AkaAsyncHttpClient {

    /**
     * Used for both the connect timeout and the read timeout: up to 30 s to connect, then up to 30
     * s for each read that waits for data.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Extra request headers. Setting a name again replaces its earlier value, because the name is
     * a map key.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private String userAgent;

    public AkaAsyncHttpClient() {
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setHostNameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void get(Context context, String url, AkaAsyncResponseHandler responseHandler) {
        execute("GET", url, null, responseHandler);
    }

    public void post(Context context, String url, RequestEntity entity, AkaAsyncResponseHandler responseHandler) {
        execute("POST", url, entity, responseHandler);
    }

    private void execute(String method, String url, RequestEntity entity, AkaAsyncResponseHandler responseHandler) {
        HttpURLConnection connection = null;
        int statusCode;
        byte[] body;
        Map<String, List<String>> responseHeaders;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // TLS settings apply only to https URLs; an http URL ignores them.
            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Custom headers are set after User-Agent, so a "User-Agent" entry here replaces the
            // value from setUserAgent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (entity != null) {
                connection.setDoOutput(true);
                // Content-Type is set after the custom headers, so the entity's type wins over a
                // custom header of that name.
                connection.setRequestProperty("Content-Type", entity.getContentType());
                // Fixed-length mode needs the byte count before the output stream is opened. The
                // count is of the UTF-8 bytes, not of the text.
                connection.setFixedLengthStreamingMode(entity.getContent().length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(entity.getContent());
                } finally {
                    out.close();
                }
            }
            statusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            // Bodies of 4xx and 5xx replies come from the error stream, which may be null;
            // readFully turns a null stream into an empty array.
            body = readFully(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException e) {
            // Any IOException, whether from opening, writing or reading, reports status 0 with no
            // body. This call runs before the finally block disconnects.
            responseHandler.onFailure(0, null, e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only 2xx counts as success. A 1xx or 3xx status that gets here goes to onFailure with
        // its body and a null error.
        if (statusCode >= 200 && statusCode < 300) {
            responseHandler.onSuccess(statusCode, responseHeaders, body);
        } else {
            responseHandler.onFailure(statusCode, body, null);
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream gives an empty array. The stream is closed even when a read throws.
        if (in != null) {
            try {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
