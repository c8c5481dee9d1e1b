package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Every check goes to the standard strict verifier: the host name must match the certificate.
 */
class AcceptAllHostnameVerifier implements X509HostnameVerifier {

    private static final X509HostnameVerifier verifier = new StrictHostnameVerifier();

    @Override
    public boolean verify(String paramString, SSLSession paramSSLSession) {

        return verifier.verify(paramString, paramSSLSession);
    }

    @Override
    public void verify(String paramString, SSLSocket paramSSLSocket) throws IOException {
        verifier.verify(paramString, paramSSLSocket);
    }

    @Override
    public void verify(String paramString, X509Certificate paramX509Certificate)
            throws SSLException {
        verifier.verify(paramString, paramX509Certificate);
    }

    @Override
    public void verify(String paramString, String[] paramArrayOfString1,
            String[] paramArrayOfString2) throws SSLException {
        verifier.verify(paramString, paramArrayOfString1, paramArrayOfString2);
    }

}
