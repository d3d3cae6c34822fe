/*
 * Builds the signed request content and reads replies for gateway clients. sign and buildParams
 * both add this instance's injected params into the caller's maps, then flatten everything into
 * one key-sorted map. sign joins the non-blank pairs into a key=value&... string for the Context's
 * signer. readAsJson parses a reply and keeps its raw text under http_body. verify checks the
 * reply's sign against content taken from that raw text, and toRespModel parses the raw text again
 * for the model.
 */
package com.telberex.merchant.sdk.kernel;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.telberex.merchant.sdk.base.MightypayConstants;
import com.aliyun.tea.TeaResponse;
import com.telberex.merchant.sdk.utils.SignContentExtractor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Kernel  {

    /**
     * Added into each later signing's textParams unless the caller already set that key; never
     * cleared.
     */
    private final Map<String, String> optionalTextParams = new HashMap<>();
    /**
     * injectBizParam stores values here as Strings or null, and getSortedMap copies them into a
     * String map.
     */
    private final Map<String, Object> optionalBizParams = new HashMap<>();

    private final Context context;

    public Kernel(Context context) {
        this.context = context;
    }

    public Kernel injectTextParam(String key, String value){
        this.optionalTextParams.put(key,value);
        return this;
    }

    public Kernel injectBizParam(String key, Object value){
        // For example, injectBizParam("count", 5) stores "5", while null stays null and is later
        // skipped as blank when signing or building a query.
        this.optionalBizParams.put(key, value == null ? null : String.valueOf(value));
        return this;
    }

    public String getTimestamp() throws Exception {
        return String.valueOf(System.currentTimeMillis());
    }

    public String getConfig(String key) throws Exception {
        return context.getConfig(key);
    }

    public String getSdkVersion() throws Exception {
        return context.getSdkVersion();
    }

    /**
     * Passes null textParams, so injected text params are left out and only bizParams plus
     * injected biz params are encoded.
     */
    public byte[] toUrlEncodedRequestBody(Map<String, ?> bizParams) throws Exception{
        Map<String, String> sortedMap = getSortedMap(bizParams, null);
        return buildQueryString(sortedMap).getBytes(MightypayConstants.DEFAULT_CHARSET);
    }

    /**
     * Returns the first entry keyed http_body, parsed by fastjson; a reply without that key
     * throws.
     */
    public Map<String, Object> toRespModel(Map<String ,Object > respMap) throws Exception {
        String target = MightypayConstants.BODY_FIELD;
        for(Map.Entry<String, Object> entry : respMap.entrySet()) {
            if(target.equals(entry.getKey())) {
                return JSON.parseObject(entry.getValue().toString(), Map.class);
            }
        }
        throw new RuntimeException("响应格式不符合预期，找不到"+MightypayConstants.BODY_FIELD);
    }

    /**
     * Adds a value only when the key is absent, so caller values win: caller msgType "text" with
     * injected msgType "x" keeps "text". The passed maps are changed in place.
     */
    private void addOtherParams(Map<String, String> textParams, Map<String, ?> bizParams) throws Exception{
        if(textParams!=null){
            for(Map.Entry<String, String> pair : optionalTextParams.entrySet()){
                if(!textParams.containsKey(pair.getKey()))
                    textParams.put(pair.getKey(), pair.getValue());
            }
        }
        if(bizParams!=null){
            for(Map.Entry<String, Object> pair : optionalBizParams.entrySet()){
                if(!bizParams.containsKey(pair.getKey()))
                    ((Map<String, Object>) bizParams).put(pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * The sign comes from the reply's top-level sign field, and the signed content is extracted
     * from the raw http_body text.
     */
    public Boolean verify(Map<String, Object> respMap, String mightypayPublicKey) throws Exception {
        String sign = ((String) respMap.get(MightypayConstants.SIGN_FIELD));
        String content = SignContentExtractor.getSignSourceData((String) respMap.get(MightypayConstants.BODY_FIELD));
        return Signer.verify(content, sign, mightypayPublicKey);
    }

    /**
     * Example: {timestamp:"170", msgType:"text", innerAccount:"a1"} gives
     * "innerAccount=a1&msgType=text&timestamp=170"; unlike buildQueryString, values are joined
     * without URL-encoding.
     */
    public String sign(Map<String, ?> bizParams, Map<String, String> textParams, String merchantPrivateKey) throws Exception{
        Map<String, String> sortedMap = getSortedMap(bizParams, textParams);
        List<String> keys = new ArrayList<String>(sortedMap.keySet());
        // 1. 先排序
        Collections.sort(keys);
        // 2. 再签名
        int index = 0;
        StringBuilder content = new StringBuilder();
        for(String key : keys) {
            // Pairs whose key or value is empty or whitespace are left out, so the signature
            // covers only non-blank pairs.
            if(StringUtils.isBlank(key) || StringUtils.isBlank(sortedMap.get(key))) {
                // 跳过空白的字段
                continue;
            }
            content.append(index == 0 ? "" : "&").append(key).append("=").append(sortedMap.get(key));
            index++;
        }


        // The Context supplies the signer, and the private key comes from the caller.
        return context.getSigner().sign(content.toString(), merchantPrivateKey);
    }

    /**
     * 生成带签名的订单字符串
     */
    public  String generateOrderString(Map<String, Object> bizParams, Map<String, String> textParams, String sign) throws Exception {
        // sign is added to the sorted map, so the query string places it by key order among the
        // other pairs.
        Map<String, String> sortedMap = getSortedMap(bizParams, textParams);
        sortedMap.put(MightypayConstants.SIGN_FIELD, sign);
        return buildQueryString(sortedMap);
    }

    /**
     * textParams are copied in after bizParams, so on a shared key the text value wins. Empty
     * bizParams and null textParams are both tolerated.
     */
    private Map<String, String> getSortedMap(Map<String, ?> bizParams, Map<String, String> textParams) throws Exception{
        addOtherParams(textParams, bizParams);
        Map<String, String> sortedMap = new TreeMap<String, String>();
        if (bizParams != null && !bizParams.isEmpty()) {
            sortedMap.putAll((Map<? extends String, ? extends String>) bizParams);
        }
        if (textParams != null) {
            sortedMap.putAll(textParams);
        }
        return  sortedMap;
    }

    private String buildQueryString(Map<String, String> sortedMap) throws UnsupportedEncodingException {
        StringBuilder content = new StringBuilder();
        int index = 0;
        List<String> keys = new ArrayList<String>(sortedMap.keySet());
        // 排序
        Collections.sort(keys);
        for(String key : keys) {
            if(StringUtils.isBlank(key) || StringUtils.isBlank(sortedMap.get(key))) {
                // 跳过空白的字段
                continue;
            }
            // Only values are URL-encoded, as UTF-8, so a value of "a b" becomes "a+b".
            content.append(index == 0 ? "" : "&").append(key).append("=").append(URLEncoder.encode(sortedMap.get(key), MightypayConstants.DEFAULT_CHARSET.name()));
            index++;
        }
        return content.toString();
    }

    public Map<String, Object> readAsJson(TeaResponse response) throws Exception {
        final String responseBody = response.getResponseBody();
        Gson gson = new Gson();
        //Gson会把响应体中数字转换成double
        Map<String, Object> res = gson.fromJson(responseBody, Map.class);
        // Keeping the exact response text lets verify and toRespModel work on the body as it was
        // received; any http_body key in the parsed JSON is overwritten.
        res.put("http_body", responseBody);
        return res;
    }

    /**
     * Performs the same merge as getSortedMap, so the map placed in a request body matches the one
     * sign used.
     */
    public Map<String, String> buildParams(Map<String, ?> bizParams,  Map<String, String> textParams) throws Exception {
        addOtherParams(textParams, bizParams);
        Map<String, String> sortedMap = new TreeMap<String, String>();
        if (bizParams != null && !bizParams.isEmpty()) {
            sortedMap.putAll((Map<? extends String, ? extends String>) bizParams);
        }
        if (textParams != null) {
            sortedMap.putAll(textParams);
        }
        return  sortedMap;
    }

}
