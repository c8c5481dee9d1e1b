/*
 * Sends each request through HttpURLConnection and converts the connection's status, headers and
 * body into an OkHttp Response. executeRequest runs openConnection, writeRequest and buildResponse
 * in that order. When an Authenticator is set and the status is not 200, retryWithAuthentication
 * may send an amended request the same way; otherwise the first response is returned.
 */
package com.evtevio.onemercerapp.network;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class AuthRetryInterceptor implements Interceptor {
    /**
     * While this is null, intercept skips the retry step and returns the first response unchanged.
     */
    private Authenticator authenticator = null;

    AuthRetryInterceptor() {
    }

    /**
     * The chain's connection can be null for an application interceptor, so the route may be null
     * when it is handed to the authenticator. Statuses other than 401 and 407 give null, which
     * makes intercept keep the original response.
     */
    private Response retryWithAuthentication(Chain chain, Response response) throws IOException {
        Connection connection = chain.connection();
        Route route = connection != null ? connection.route() : null;
        Request fixedRequest = null;

        int code = response.code();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_PROXY_AUTH) {
            fixedRequest = authenticator.authenticate(route, response);
        }

        return fixedRequest != null ? executeRequest(fixedRequest) : null;
    }

    /**
     * Order matters: the method and headers must be set before getOutputStream opens the
     * connection, and getResponseCode in buildResponse then completes the exchange.
     */
    private Response executeRequest(Request request) throws IOException {
        HttpURLConnection connection = openConnection(request);

        writeRequest(connection, request);

        return buildResponse(connection, request);
    }

    /**
     * Applies a 15 second connect timeout and a 20 second read timeout; the OkHttpClient's own
     * timeouts do not govern these calls.
     */
    protected HttpURLConnection openConnection(Request request) throws IOException {
        URL url = new URL(request.url().toString());

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        return connection;
    }

    void writeRequest(HttpURLConnection connection, Request request) throws IOException {
        connection.setRequestMethod(request.method());
        connection.setDoInput(true);

        Headers headers = request.headers();
        // Headers.get returns only the last value for a name, and setRequestProperty replaces any
        // earlier value, so a header repeated in the request is sent once.
        for (String header : headers.names()) {
            connection.setRequestProperty(header, headers.get(header));
        }

        RequestBody body = request.body();
        if (body != null) {
            connection.setDoOutput(true);

            // Content-Type is copied from the body because OkHttp keeps it on the RequestBody
            // rather than among the request headers.
            if (body.contentType() != null) {
                connection.setRequestProperty("Content-Type", body.contentType().toString());
            }

            // A known length such as 42 bytes fixes streaming at 42 and also sets Content-Length.
            // A length of -1 means unknown and switches to chunked mode with 4096-byte chunks.
            long contentLength = body.contentLength();
            if (contentLength != -1) {
                connection.setFixedLengthStreamingMode((int) contentLength);
                connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            } else {
                connection.setChunkedStreamingMode(4096);
            }

            BufferedSink bodySink = Okio.buffer(Okio.sink(connection.getOutputStream()));
            body.writeTo(bodySink);
            bodySink.flush();
        }
    }

    /**
     * A null status message becomes "" because Response.Builder refuses to build without one.
     */
    Response buildResponse(HttpURLConnection connection, Request request) throws IOException {
        int code = connection.getResponseCode();
        String message = connection.getResponseMessage();

        if (message == null) {
            message = "";
        }

        Headers.Builder headers = new Headers.Builder();

        if (code > 0) {
            Map<String, List<String>> allHeaders = connection.getHeaderFields();

            if (allHeaders != null && !allHeaders.isEmpty()) {
                for (Map.Entry<String, List<String>> headerEntry : allHeaders.entrySet()) {
                    // The map's null key holds the status line, which TextUtils.isEmpty drops.
                    // Empty values are dropped as well, and each remaining value of a repeated
                    // header is added separately.
                    String name = headerEntry.getKey();

                    if (!TextUtils.isEmpty(name)) {
                        List<String> headerValues = headerEntry.getValue();
                        for (String value : headerValues) {
                            if (!TextUtils.isEmpty(value)) {
                                headers.add(name, value);
                            }
                        }
                    }
                }
            }
        }

        String contentType = connection.getContentType();
        int contentLength = connection.getContentLength();

        InputStream input;
        // Codes of 400 and above are read from getErrorStream, because getInputStream throws for
        // them. The error stream is null when the server sent no body, so an empty one stands in.
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            input = connection.getErrorStream();
            if (input == null) input = new ByteArrayInputStream(new byte[0]);
        } else {
            input = connection.getInputStream();
        }

        // The body wraps the open stream without reading it, so data is pulled from the network
        // only when the caller consumes the body.
        ResponseBody body = new StreamResponseBody(contentType, contentLength, input);

        return new Response.Builder()
                .request(request)
                .headers(headers.build())
                .code(code)
                .message(message)
                .protocol(Protocol.HTTP_1_1)
                .body(body)
                .build();
    }

    // Executes the request over HttpURLConnection instead of passing it down the chain.
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = executeRequest(chain.request());

        // Any non-200 reply goes to the retry step, 204 included, but retryWithAuthentication acts
        // only on 401 and 407 and returns null for the rest.
        if (authenticator != null && response != null && response.code() != HttpURLConnection.HTTP_OK) {

            Response authenticated = retryWithAuthentication(chain, response);
            if (authenticated != null) {
                return authenticated;
            }
        }

        return response;
    }

    /**
     * Each call to source creates a new buffer over the same stream, so call it only once per
     * body.
     */
    private static class StreamResponseBody extends ResponseBody {
        private final String contentType;
        private final long length;
        private final InputStream stream;

        private StreamResponseBody(String contentType, long length, InputStream stream) {
            // A null type is stored as "". MediaType.parse returns null for "", so contentType
            // gives null rather than throwing.
            this.contentType = contentType != null ? contentType : "";
            this.length = length;
            this.stream = stream;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public BufferedSource source() {
            return Okio.buffer(Okio.source(stream));
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(contentType);
        }
    }
}
