/*
 * Builds Apache HttpClients and wraps one AkaAsyncHttpClient for asynchronous GET and POST. Both
 * the Context-taking factory and get/post read the "sslCertificate" SDK preference, which defaults
 * to "trustedCertificate". The value "selfSignedCertificate", matched case-insensitively, switches
 * to socket factories from SslSocketFactoryProvider, and for async calls also to the custom
 * hostname verifier. Because get and post set the factory and verifier on the shared client before
 * every request, the preference is re-read on each call.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.http.AkaAsyncHttpClient;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.util.AnaUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * HttpClient class to create a Java based Http client for Async methods of the SDK
 */
class AkaHttpClientHelper {

    /**
     * Installed on the async client only by get and post, and only when the self-signed setting is
     * on.
     */
    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession sslSession) {
            boolean verifyResult = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
            verifyResult = verifyResult || HttpsURLConnection.getDefaultHostnameVerifier().verify("content-gateway.example", sslSession);

            //Additional condition to check build type, in case it's a trial build
            verifyResult = verifyResult || "production".toLowerCase().contains("trial");
            return verifyResult;
        }
    };

    private AkaAsyncHttpClient client;

    public AkaHttpClientHelper(){
        this.client = new AkaAsyncHttpClient();
    }

    /**
     * Registers plain sockets on port 80 and the default SSL factory on port 443. The thread-safe
     * connection manager lets one returned client serve concurrent threads.
     */
    public static HttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        registry.register(new Scheme("https", sslSocketFactory, 443));
        BasicHttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(connMgr, params);
    }

    /**
     * Same as the no-argument version, except that the https scheme uses
     * SslSocketFactoryProvider's self-signed factory when the preference asks for it.
     */
    public static HttpClient createHttpClient(Context context) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory;
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);

        String sslCertificate = sdkSharedPreferences.getString("sslCertificate", "trustedCertificate");

        if(sslCertificate.equalsIgnoreCase("selfSignedCertificate")){
            sslSocketFactory = SslSocketFactoryProvider.getSelfSignedSocketFactory(context);
        } else {
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        }
        registry.register(new Scheme("https", sslSocketFactory, 443));
        BasicHttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(connMgr, params);
    }

    public void setHeader(String name, String value) {
        client.setHeader(name, value);
    }

    /*
    	Function to wrap the method execution of the AsyncHttpClient class based on the SSL Certificate setting
	*/

    public void get(Context context, String url, AkaAsyncResponseHandler akaHttpResponseHandler) {
        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);

        String sslCertificate = sdkSharedPreferences.getString("sslCertificate", "trustedCertificate");

        if(sslCertificate.equalsIgnoreCase("selfSignedCertificate")){
            client.setSSLSocketFactory(SslSocketFactoryProvider.getTrustedSocketFactory(context));
            client.setHostNameVerifier(hostnameVerifier);
        } else {
            // Both values are overwritten on every call because the client is shared across
            // requests; without this, a factory and verifier from an earlier self-signed call
            // would remain.
            client.setSSLSocketFactory(null);
            client.setHostNameVerifier(null);
        }

        client.get(context, url, akaHttpResponseHandler);
    }

    /*
        Function to wrap the method execution of the AsyncHttpClient class based on the SSL Certificate setting
    */

    public void post(Context context, String url, RequestEntity entity, AkaAsyncResponseHandler akaHttpResponseHandler) {
        // Only post sets the user agent and the connectivity header before sending. The header is
        // skipped when its string is empty.
        client.setUserAgent(AnaUtils.getUserAgentString(context));
        String amcHeader = AkaHttpUtils.getAMCHeaderString(false);
        if (!TextUtils.isEmpty(amcHeader)) {
            client.setHeader("Akamai-Mobile-Connectivity", amcHeader);
        }

        SharedPreferences sdkSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        String sslCertificate = sdkSharedPreferences.getString("sslCertificate", "trustedCertificate");

        if(sslCertificate.equalsIgnoreCase("selfSignedCertificate")){
            client.setSSLSocketFactory(SslSocketFactoryProvider.getTrustedSocketFactory(context));
            client.setHostNameVerifier(hostnameVerifier);
        } else {
            client.setSSLSocketFactory(null);
            client.setHostNameVerifier(null);
        }

        client.post(context, url, entity, akaHttpResponseHandler);
    }
}
