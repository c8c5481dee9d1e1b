/*
 * Holds a POST body already encoded as UTF-8 bytes, so AkaAsyncHttpClient can send its exact
 * length. The text is encoded once, in the constructor.
 */
package com.akamai.android.sdk.http;

import java.nio.charset.Charset;

/**
 * The body of a POST sent through AkaAsyncHttpClient: its text and its content type.
 */
public class RequestEntity {

    private final byte[] content;
    private final String contentType;

    public RequestEntity(String content, String contentType) {
        this.content = content.getBytes(Charset.forName("UTF-8"));
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }
}
