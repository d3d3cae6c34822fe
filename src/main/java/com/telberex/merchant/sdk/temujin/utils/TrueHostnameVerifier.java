package com.telberex.merchant.sdk.temujin.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrueHostnameVerifier implements HostnameVerifier {

    /**
     * Delegates to the JVM's default HTTPS hostname verifier, so hostnames are checked as
     * HttpsURLConnection would check them.
     */
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
