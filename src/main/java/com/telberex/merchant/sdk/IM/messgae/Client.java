/*
 * Sends one signed POST to the gateway's /api/im/sendGsnOfficialMessage path and turns the reply
 * into a MightyMessageResponse. The caller's account and message type, plus a fresh timestamp,
 * form the business parameters. Kernel signs them together with any params injected through
 * optional or batchOptional, and the same merged set goes into the JSON body next to the sign.
 * Kernel then parses the reply, checks its signature when its code is absent or "0" or it carries
 * data, and maps its http_body onto the model. Injected params stay on the Kernel and apply to
 * every later send from this client.
 */
package com.telberex.merchant.sdk.IM.messgae;

import com.google.gson.Gson;
import com.telberex.merchant.sdk.IM.messgae.modules.MightyMessageResponse;
import com.telberex.merchant.sdk.kernel.Kernel;
import com.aliyun.tea.Tea;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.TeaPair;
import com.aliyun.tea.TeaRequest;
import com.aliyun.tea.TeaResponse;
import com.aliyun.tea.TeaUnretryableException;

import java.util.HashMap;
import java.util.Map;

public class Client {
    public Kernel kernel;

    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    public MightyMessageResponse sendGsnOfficialMessage(String innerAccount, String msgType) throws Exception {
        // Per-call options read by Tea. No "backoff" key is set, so getBackoffTime receives
        // null.
        Map<String, Object> runtime = TeaConverter.buildMap(
                new TeaPair("connectTimeout", 15000),
                new TeaPair("readTimeout", 15000),
                new TeaPair("retry",
                        TeaConverter.buildMap(
                                new TeaPair("maxAttempts", 0)
                        )
                )
        );
        // Kept so the final TeaUnretryableException can carry the last request built; it is still
        // null if no attempt ran.
        TeaRequest lastRequest = null;
        // Start time of the whole call, passed to allowRetry on every pass rather than refreshed.
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((Map<String, Object>) runtime.get("retry"), retryTimes, now)) {
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }
            // Counted before the attempt, so the backoff branch above only runs from the second
            // pass on.
            retryTimes = retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // Rebuilt on each pass, so every attempt signs a new timestamp.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                        new TeaPair("timestamp", String.valueOf(System.currentTimeMillis())),
                        new TeaPair("innerAccount", innerAccount),
                        new TeaPair("msgType", msgType)
                );
                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/im/sendGsnOfficialMessage";
                request.headers = TeaConverter.buildMap(
                        new TeaPair("appId", kernel.getConfig("appId")),
                        new TeaPair("host", kernel.getConfig("gatewayHost")),
                        new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // Starts empty; during signing, addOtherParams copies any injected text params
                // into it.
                Map<String, String> textParams = new HashMap<String, String>();
                // Java evaluates arguments left to right, so sign runs first and adds the injected
                // params into bizParams and textParams; buildParams then reads the same maps, so
                // the body carries exactly the signed set.
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(String.class,
                        TeaConverter.buildMap(new TeaPair("sign", kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey")))),
                        kernel.buildParams(bizParams, textParams))));
                lastRequest = request;
                TeaResponse response = Tea.doAction(request, runtime);
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // resCode is compared as a string. A numeric code arrives from Gson as a Double
                // and never equals "0", so a reply carrying data is verified whatever its code.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    if (!kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"))) {
                        throw new TeaException(TeaConverter.buildMap(
                                new TeaPair("message", "验签失败，请检查公钥设置是否正确。")
                        ));
                    }
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyMessageResponse());
                }
                // A reply with a non-"0" code and no data is mapped without a signature check.
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyMessageResponse());
            } catch (Exception e) {
                // Whether a failure is retried, including a failed signature check, depends only
                // on Tea.isRetryable. Anything else is wrapped and thrown.
                if (Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Reached only once allowRetry ends the loop without a return.
        throw new TeaUnretryableException(lastRequest);
    }


    /**
     * Stores the value's String form on the shared Kernel, where it persists for later sends, and
     * returns this for chaining.
     */
    public Client optional(String key, Object value) {
        kernel.injectBizParam(key, value);
        return this;
    }

    public Client batchOptional(Map<String, Object> optionalArgs) {
        for(Map.Entry<String, Object> pair : optionalArgs.entrySet()) {
            kernel.injectBizParam(pair.getKey(), pair.getValue());
        }
        return this;
    }

}
