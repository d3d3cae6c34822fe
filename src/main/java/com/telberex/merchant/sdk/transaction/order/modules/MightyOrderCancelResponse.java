/*
 * Holds the result of an order cancel call as a Tea model. build creates a fresh instance and has
 * TeaModel.build fill it from a string-keyed map, matching keys by the NameInMap names. The
 * chained setters and the getters read and write the same four public fields.
 */
package com.telberex.merchant.sdk.transaction.order.modules;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

import java.util.Map;

public class MightyOrderCancelResponse extends TeaModel {

    @NameInMap("http_body")
    @Validation(required = true)
    public String httpBody;

    @NameInMap("code")
    @Validation(required = true)
    public String code;

    @NameInMap("data")
    @Validation(required = true)
    public Object data;

    @NameInMap("message")
    @Validation(required = true)
    public Object message;


    /**
     * The returned object is the instance created on the next line. Any exception from
     * TeaModel.build reaches the caller unchanged.
     */
    public static MightyOrderCancelResponse build(java.util.Map<String, ?> map) throws Exception {
        MightyOrderCancelResponse self = new MightyOrderCancelResponse();
        return TeaModel.build(map, self);
    }

    public MightyOrderCancelResponse setHttpBody(String httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public String getHttpBody() {
        return this.httpBody;
    }

    public MightyOrderCancelResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public MightyOrderCancelResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public MightyOrderCancelResponse setMessage(Object message) {
        this.message = message;
        return this;
    }

    public Object getMessage() {
        return this.message;
    }
}
