/*
 * Holds a parsed reply to an integral call, filled by build from a map whose keys match the
 * NameInMap names; code is text, while data and message are kept as Object since their JSON shape
 * varies.
 */
package com.telberex.merchant.sdk.transaction.integral.modules;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

import java.util.Map;

public class MightyIntegralResponse extends TeaModel {

    /**
     * Raw text of the whole reply, needed because the signature covers the data value exactly as
     * written there, not a re-serialized copy.
     */
    @NameInMap("http_body")
    @Validation(required = true)
    public String httpBody;

    @NameInMap("code")
    @Validation(required = true)
    public String code;

    /**
     * For a JSON object this arrives as a Map.
     */
    @NameInMap("data")
    @Validation(required = true)
    public Object data;

    @NameInMap("message")
    @Validation(required = true)
    public Object message;


    /**
     * Fields whose key is missing from the map stay null.
     */
    public static MightyIntegralResponse build(java.util.Map<String, ?> map) throws Exception {
        MightyIntegralResponse self = new MightyIntegralResponse();
        return TeaModel.build(map, self);
    }

    /**
     * Setters return this so they can be chained.
     */
    public MightyIntegralResponse setHttpBody(String httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public String getHttpBody() {
        return this.httpBody;
    }

    public MightyIntegralResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public MightyIntegralResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public MightyIntegralResponse setMessage(Object message) {
        this.message = message;
        return this;
    }

    public Object getMessage() {
        return this.message;
    }
}
