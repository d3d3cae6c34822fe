/*
 * String keys and values shared by request and reply handling. DEFAULT_CHARSET, UTF-8, is the
 * charset Kernel uses when URL-encoding query values.
 */
package com.telberex.merchant.sdk.base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MightypayConstants {
    public static final String SIGN_FIELD = "sign";
    public static final String BODY_FIELD = "http_body";
    public static final String DATA = "data";
    public static final String RES_SUCCESS_CODE = "0";
    public static final String RES_STATUS_FIELD = "code";
    public static final String ERROR_RESPONSE = "error_response";
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final String RSA2 = "RSA2";
    public static final String SHA_256_WITH_RSA = "SHA256WithRSA";
    public static final String RSA = "RSA";

    public static final String GET = "GET";
    public static final String POST = "POST";
}
