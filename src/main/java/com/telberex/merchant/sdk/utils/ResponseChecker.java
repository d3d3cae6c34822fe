/*
 * Decides whether a Tea SDK response succeeded by reflectively reading its public `code` field and
 * treating any non-blank value as success.
 */
package com.telberex.merchant.sdk.utils;

import com.aliyun.tea.TeaModel;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

public class ResponseChecker {

    /**
     * 通过反射读取返回对象的公共字段 code，若其不为空白，则返回True
     */
    public static boolean success(TeaModel response) throws Exception {

        // `getField` finds only public fields, including inherited ones; a missing field throws
        // NoSuchFieldException.
        Field codeField = response.getClass().getField("code");
        codeField.setAccessible(true);
        String code = (String) codeField.get(response);
        // A null, empty or whitespace-only code gives false; any other text, such as "0", gives
        // true.
        if (StringUtils.isNotBlank(code)) {
            return true;
        } else {
            return false;
        }
    }
}
