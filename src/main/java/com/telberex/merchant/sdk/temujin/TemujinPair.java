package com.telberex.merchant.sdk.temujin;

/**
 * One key/value entry, passed to TemujinConverter.buildMap to build request and runtime maps.
 */
public class TemujinPair {
    public String key;
    public Object value;

    public TemujinPair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
