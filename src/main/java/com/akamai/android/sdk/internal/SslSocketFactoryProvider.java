/*
 * Returns the two static socket factories, one javax and one Apache, under the class lock so
 * concurrent callers see a consistent value.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * A factory class to provide SSLSocketFactory.
 */
class SslSocketFactoryProvider{
    private static SSLSocketFactory defaultFactory = null;
    private static org.apache.http.conn.ssl.SSLSocketFactory selfSignedFactory = null;

    /**
     * The Context is not read. The result is whatever defaultFactory holds, null included, and
     * AkaHttpClientHelper hands it straight to the async client.
     */
    public synchronized static SSLSocketFactory getTrustedSocketFactory(Context context){
        SSLSocketFactory socketFactory = null;
        try {
            socketFactory = defaultFactory;
        } catch (Exception e) {
            e.printStackTrace();
            socketFactory = null;
        }

        return socketFactory;
    }

    public synchronized static org.apache.http.conn.ssl.SSLSocketFactory getSelfSignedSocketFactory(Context context){
        org.apache.http.conn.ssl.SSLSocketFactory  socketFactory = null;

        try {
            socketFactory = selfSignedFactory;
        } catch (Exception e) {
            Logger.d("AnaSSLWrapper: "+e.getMessage());
        }

        // On every call that finds a factory, its hostname verifier is set to browser-compatible.
        // This changes the shared instance for all its users.
        if(selfSignedFactory != null){
            selfSignedFactory.setHostnameVerifier(
                    org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        return selfSignedFactory;
    }
}
