/*
 * Static state with no methods: other classes of this package set and read these fields directly,
 * so their values last for the whole process.
 */
package com.akamai.android.sdk.net;

import java.net.URLStreamHandler;

/**
 * The platform's own http and https handlers, as DefaultProtocolInitializer found them. While the
 * SDK's handler factory is installed, enabled is true and AkaHttpUtils.createUrl opens the real
 * network connections through these handlers, so they do not come back into AkaURLStreamHandler.
 */
class StreamHandlerConfig
{
    static boolean enabled;

    static URLStreamHandler httpHandler;
    static URLStreamHandler httpsHandler;
}
