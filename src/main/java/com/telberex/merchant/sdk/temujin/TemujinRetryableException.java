package com.telberex.merchant.sdk.temujin;

/**
 * --------------------------------
 * 兴许重试的异常，包括限流，服务端异常
 * --------------------------------
 * Retryable exception, <br/>
 *     including current limiting and server exception <br/>
 */
public class TemujinRetryableException extends RuntimeException {
    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 3883312421128465122L;

    /**
     * <p>
     * 重试异常处理
     * </p>
     */
    public TemujinRetryableException() {
    }
}
