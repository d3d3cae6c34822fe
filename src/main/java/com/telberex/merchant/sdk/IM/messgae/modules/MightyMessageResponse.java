package com.telberex.merchant.sdk.IM.messgae.modules;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

import java.util.Map;

/**
 * Filled by TeaModel from the map parsed out of http_body. Each NameInMap gives the map key
 * for its field.
 */
public class MightyMessageResponse extends TeaModel {
    /**
     * <p>
     * 响应体
     * </p>
     */
    @NameInMap("http_body")
    @Validation(required = true)
    public String httpBody;

    /**
     * <p>
     * 错误码
     * </p>
     */
    @NameInMap("code")
    @Validation(required = true)
    public String code;

    /**
     * <p>
     * 响应数据
     * </p>
     */
    @NameInMap("data")
    @Validation(required = true)
    public Object data;

    /**
     * <p>
     * 错误描述
     * </p>
     */
    @NameInMap("message")
    @Validation(required = true)
    public Object message;

    /**
     * Fills a fresh instance from the map through TeaModel.build.
     */
    public static MightyMessageResponse build(Map<String, ?> map) throws Exception {
        MightyMessageResponse self = new MightyMessageResponse();
        return TeaModel.build(map, self);
    }

    /**
     * Setters return this so calls can be chained.
     */
    public MightyMessageResponse setHttpBody(String httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public String getHttpBody() {
        return this.httpBody;
    }

    public MightyMessageResponse setCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public MightyMessageResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public MightyMessageResponse setMessage(Object message) {
        this.message = message;
        return this;
    }

    public Object getMessage() {
        return this.message;
    }
}
