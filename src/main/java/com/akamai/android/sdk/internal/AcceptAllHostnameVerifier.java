package com.akamai.android.sdk.internal;

import android.annotation.SuppressLint;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

class AcceptAllHostnameVerifier implements X509HostnameVerifier {

    @Override
    @SuppressLint("BadHostnameVerifier")
    public boolean verify(String paramString, SSLSession paramSSLSession) {

        return true;
    }

    @Override
    public void verify(String paramString, SSLSocket paramSSLSocket) {

    }

    @Override
    public void verify(String paramString, X509Certificate paramX509Certificate)
            throws SSLException {

    }

    @Override
    public void verify(String paramString, String[] paramArrayOfString1,
            String[] paramArrayOfString2) throws SSLException {

    }

}
