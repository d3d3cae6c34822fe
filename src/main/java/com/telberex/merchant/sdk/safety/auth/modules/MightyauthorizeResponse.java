/*
 * Holds one reply with four values read from the keys http_body, code, data and message, each
 * marked required for TeaModel validation. The static build fills a new instance from a map, and
 * each setter returns this so calls can be chained.
 */
package com.telberex.merchant.sdk.safety.auth.modules;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

import java.util.Map;

public class MightyauthorizeResponse extends TeaModel {

    
    /**
     * The map key is http_body while the field is httpBody; TeaModel uses the NameInMap value, so
     * renaming the field does not change which key is read.
     */
    @NameInMap("http_body")
    @Validation(required = true)
    public String httpBody;

    
    @NameInMap("code")
    @Validation(required = true)
    public String code;

    
    /**
     * data and message are typed Object, so they keep whatever value shape the source map holds,
     * and callers must cast them.
     */
    @NameInMap("data")
    @Validation(required = true)
    public Object data;

    
    @NameInMap("message")
    @Validation(required = true)
    public Object message;


    /**
     * Fills a fresh instance from dict through TeaModel.build and casts the result back to
     * this type.
     */
    public static MightyauthorizeResponse build(Map<String, ?> dict) throws Exception {
        MightyauthorizeResponse self = new MightyauthorizeResponse();
        return (MightyauthorizeResponse)TeaModel.build(dict, self);
    }

    public MightyauthorizeResponse setHttpBody(String httpBody) {
        this.httpBody = httpBody;
        return this;
    }
    public String getHttpBody() {
        return this.httpBody;
    }

    public MightyauthorizeResponse setCode(String code) {
        this.code = code;
        return this;
    }
    public String getCode() {
        return this.code;
    }

    public MightyauthorizeResponse setData(Object data) {
        this.data = data;
        return this;
    }
    public Object getData() {
        return this.data;
    }

    public MightyauthorizeResponse setMessage(Object message) {
        this.message = message;
        return this;
    }
    public Object getMessage() {
        return this.message;
    }

}
