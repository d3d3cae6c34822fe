package com.telberex.merchant.sdk.temujin;

import com.telberex.merchant.sdk.temujin.utils.TrueHostnameVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The HTTP runtime the clients send their requests through, with their retry rules.
 */
public class Temujin {

    /**
     * The first attempt always runs; a later one only while retryTimes is below "maxAttempts".
     */
    public static boolean allowRetry(Map<String, ?> retry, int retryTimes, long startTime) {
        if (retryTimes == 0) {
            return true;
        }
        return retryTimes < ((Number) retry.get("maxAttempts")).intValue();
    }

    /**
     * The wait in milliseconds before a retry: the backoff's "period", or 0 where none is given.
     */
    public static int getBackoffTime(Object backoff, int retryTimes) {
        if (backoff == null) {
            return 0;
        }
        return ((Number) ((Map<?, ?>) backoff).get("period")).intValue();
    }

    public static void sleep(int time) throws InterruptedException {
        Thread.sleep(time);
    }

    public static boolean isRetryable(Exception e) {
        return e instanceof TemujinRetryableException;
    }

    public static InputStream toReadable(String string) {
        return new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the request to protocol://host + pathname, with the URL-encoded query where one is
     * set (null values left out, as the signature leaves them out), and returns the reply's text
     * whatever its status. A failure to connect is thrown as TemujinRetryableException.
     */
    public static TemujinResponse doAction(TemujinRequest request, Map<String, ?> runtimeOptions) throws Exception {
        StringBuilder url = new StringBuilder(request.protocol).append("://")
                .append(request.headers.get("host")).append(request.pathname);
        if (request.query != null && !request.query.isEmpty()) {
            String separator = "?";
            for (Map.Entry<String, String> entry : request.query.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = "&";
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new TrueHostnameVerifier());
        }
        connection.setRequestMethod(request.method);
        connection.setConnectTimeout(((Number) runtimeOptions.get("connectTimeout")).intValue());
        connection.setReadTimeout(((Number) runtimeOptions.get("readTimeout")).intValue());
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setDoOutput(request.body != null);
        try {
            connection.connect();
        } catch (IOException e) {
            throw (TemujinRetryableException) new TemujinRetryableException().initCause(e);
        }
        try {
            if (request.body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    copy(request.body, out);
                }
            }
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream reply = in) {
                    copy(reply, text);
                }
            }
            return new TemujinResponse(new String(text.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
