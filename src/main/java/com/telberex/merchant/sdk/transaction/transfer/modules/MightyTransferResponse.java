/*
 * Holds one parsed reply of a fund transfer, transfer history or coin balance call; build fills
 * the fields from a map by their NameInMap names.
 */
package com.telberex.merchant.sdk.transaction.transfer.modules;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

import java.util.Map;

public class MightyTransferResponse extends TeaModel {

    /**
     * Raw text of the reply, kept because the signature covers the data value as written in it.
     */
    @NameInMap("http_body")
    @Validation(required = true)
    public String httpBody;

    @NameInMap("code")
    @Validation(required = true)
    public String code;

    /**
     * Typed Object because data is whatever the JSON held: a Map for an object, null when an error
     * reply has none.
     */
    @NameInMap("data")
    @Validation(required = true)
    public Object data;

    @NameInMap("message")
    @Validation(required = true)
    public Object message;


    /**
     * Absent keys leave their fields null.
     */
    public static MightyTransferResponse build(java.util.Map<String, ?> map) throws Exception {
        MightyTransferResponse self = new MightyTransferResponse();
        return TeaModel.build(map, self);
    }

    /**
     * Setters return this so they can be chained.
     */
    public MightyTransferResponse setHttpBody(String httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public String getHttpBody() {
        return this.httpBody;
    }

    public MightyTransferResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public MightyTransferResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public MightyTransferResponse setMessage(Object message) {
        this.message = message;
        return this;
    }

    public Object getMessage() {
        return this.message;
    }
}
