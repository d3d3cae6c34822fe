package com.telberex.merchant.sdk.temujin;

/**
 * --------------------------------
 * 不重试异常：用户连接超时、逻辑异常，用户参数异常
 * --------------------------------
 * Non retry exception: user logic exception, user parameter exception<br/>
 *     user connection timeout, user logic exception, user parameter exception<br/>
 */
public class TemujinUnretryableException extends RuntimeException {
    /**
     * Fixed serial version so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -7006694712718176751L;

    /**
     * @param lastRequest 最后请求
     */
    public TemujinUnretryableException(TemujinRequest lastRequest) {
    }
}
