package com.akamai.android.sdk.net;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Set;

/**
 * The handler DefaultProtocolInitializer's factory gives every http and https URL: connections
 * are opened as AkaURLConnection, except for hosts the hostname filter set by VocConfigBuilder
 * (setWhitelist/setBlacklist) leaves out, which get the platform's own connection.
 */
class AkaURLStreamHandler extends URLStreamHandler
{
    private final boolean secure;

    AkaURLStreamHandler(boolean secure)
    {
        this.secure = secure;
    }

    /**
     * Mode 1 (whitelist) takes only the listed hosts, mode 2 (blacklist) all but the listed ones,
     * and mode 0 or no preference every host. Host names are compared without regard to case.
     */
    private boolean isAccelerated(String host)
    {
        SharedPreferences prefs = VocAccelerator.getInstance().getSharedPreferences();
        int mode = prefs == null ? 0 : prefs.getInt("hostname_filter_mode", 0);
        if (mode != 1 && mode != 2)
        {
            return true;
        }
        boolean listed = false;
        Set<String> hosts = prefs.getStringSet("hostname_filter_list", Collections.<String>emptySet());
        for (String listedHost : hosts)
        {
            if (listedHost.equalsIgnoreCase(host))
            {
                listed = true;
                break;
            }
        }
        return mode == 1 ? listed : !listed;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        return openConnection(url, null);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        if (!isAccelerated(url.getHost()))
        {
            URL plainUrl = AkaHttpUtils.createUrl(url.toString(), secure);
            return proxy == null ? plainUrl.openConnection() : plainUrl.openConnection(proxy);
        }

        AkaURLConnection connection = VocAccelerator.getInstance().openAkaUrlConnection(url, false);
        connection.setProxy(proxy);
        return connection;
    }

    @Override
    protected int getDefaultPort()
    {
        return secure ? 443 : 80;
    }
}
