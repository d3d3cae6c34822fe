package com.telberex.merchant.sdk.temujin;

import java.util.Map;

/**
 * A failure described by a map; its message is the map's "message".
 */
public class TemujinException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TemujinException(Map<String, ?> map) {
        super(String.valueOf(map.get("message")));
    }
}
