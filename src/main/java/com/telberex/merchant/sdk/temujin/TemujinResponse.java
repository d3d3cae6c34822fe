package com.telberex.merchant.sdk.temujin;

/**
 * The text of a reply, whatever its HTTP status.
 */
public class TemujinResponse {
    private final String responseBody;

    public TemujinResponse(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
