package com.telberex.merchant.sdk.temujin;

import java.io.InputStream;
import java.util.Map;

/**
 * One request for Temujin.doAction. The headers carry the gateway's "host".
 */
public class TemujinRequest {
    public String protocol;
    public String method;
    public String pathname;
    public Map<String, String> headers;
    public Map<String, String> query;
    public InputStream body;
}
