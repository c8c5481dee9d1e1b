/*
 * Implements X509HostnameVerifier by passing each of its four verify forms to one shared
 * StrictHostnameVerifier. Every result and exception is therefore exactly what the strict check
 * produces.
 */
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

    /**
     * A single static instance serves all instances and threads of this class.
     */
    private static final X509HostnameVerifier verifier = new StrictHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {

        // Returns false when the host does not match. The void forms below signal a mismatch by
        // throwing SSLException instead.
        return verifier.verify(host, session);
    }

    @Override
    public void verify(String host, SSLSocket socket) throws IOException {
        verifier.verify(host, socket);
    }

    @Override
    public void verify(String host, X509Certificate cert)
            throws SSLException {
        verifier.verify(host, cert);
    }

    @Override
    public void verify(String host, String[] cns,
            String[] subjectAlts) throws SSLException {
        verifier.verify(host, cns, subjectAlts);
    }

}
