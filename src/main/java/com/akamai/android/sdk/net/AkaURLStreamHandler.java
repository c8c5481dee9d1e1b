/*
 * Routes every connection the platform asks this handler for to the SDK's own AkaURLConnection,
 * whichever openConnection overload is used.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler DefaultProtocolInitializer's factory gives every http and https URL: connections
 * are opened as AkaURLConnection.
 */
class AkaURLStreamHandler extends URLStreamHandler
{
    private final boolean secure;

    AkaURLStreamHandler(boolean secure)
    {
        this.secure = secure;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        // Both overloads share one path, and a null proxy is passed when none was given.
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        AkaURLConnection connection = VocAccelerator.getInstance().openAkaUrlConnection(url, false);
        connection.setProxy(proxy);
        return connection;
    }

    @Override
    protected int getDefaultPort()
    {
        // Gives URLs without an explicit port the standard default: 443 for https handlers and 80
        // for http.
        return secure ? 443 : 80;
    }
}
