/*
 * Decodes brotli content: the returned stream yields the decoded bytes of the input stream.
 */
package com.akamai.android.sdk.brotliinter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The optional brotli add-on, loaded by name (com.akamai.android.sdk.brotli.AkaBrotliImpl) when it
 * is on the class path.
 */
public interface IAkaBrotli {

    InputStream getDecodedStream(InputStream input) throws IOException;
}
