/*
 * Sends signed merchant fund requests through the Tea runtime and maps each JSON reply into a
 * MightyTransferResponse. Each of the three request methods builds its own runtime options, then
 * loops while Tea.allowRetry permits. On each pass it rebuilds the business parameters with a
 * fresh timestamp, signs them with the merchant private key from the kernel, sends the request,
 * parses the reply and either verifies it or returns it directly. Configuration, signing,
 * parameter building and reply conversion all go through the shared kernel, which optional and
 * batchOptional also feed through injectBizParam.
 */
package com.telberex.merchant.sdk.transaction.transfer;

import com.google.gson.Gson;
import com.telberex.merchant.sdk.kernel.Kernel;
import com.aliyun.tea.Tea;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.TeaPair;
import com.aliyun.tea.TeaRequest;
import com.aliyun.tea.TeaResponse;
import com.aliyun.tea.TeaUnretryableException;
import com.telberex.merchant.sdk.transaction.transfer.modules.MightyTransferResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Each call signs its business parameters with the merchant private key. A response signature is
 * checked when the response code is absent or the string "0", or the response carries data.
 */
public class Client {

    /**
     * Supplies every config value read here (protocol, appId, gatewayHost and both keys) and does
     * the signing, parameter building, JSON reading, verification and model conversion. It is
     * shared by all calls on this client.
     */
    public Kernel kernel;
    
    /**
     * Stores the kernel as given; nothing is checked until the first request reads from it.
     */
    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    /**
     * Posts coin, amount and toUserAccount as a JSON body. Non-retryable failures come back
     * wrapped in RuntimeException, and TeaUnretryableException is thrown once allowRetry stops the
     * loop.
     */
    public MightyTransferResponse transfer(String coin, String amount, String toUserAccount) throws Exception {
        // Connect and read timeouts are 15000 ms each. Whether maxAttempts 0 still allows the
        // first attempt is decided by Tea.allowRetry.
        java.util.Map<String, Object> runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );

        // Kept outside the loop so the final TeaUnretryableException can carry the last request
        // built. It stays null if no attempt reached the assignment.
        TeaRequest lastRequest = null;
        // Captured once and passed on every allowRetry check, so any time limit counts from the
        // first attempt, not from each retry.
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((java.util.Map<String, Object>)runtime.get("retry"), retryTimes, now)) {
            // Backoff applies only from the second attempt on. runtime has no backoff key, so
            // getBackoffTime receives null, and the sleep runs only for a positive result.
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }

            // Counted before the attempt, so after the first try retryTimes is 1 and the next
            // allowRetry call sees one attempt made.
            retryTimes = retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // Rebuilt on every attempt, so each retry carries a new timestamp and therefore a
                // new signature.
                java.util.Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair("coin", coin),
                    new TeaPair("amount", amount),
                    new TeaPair("toUserAccount", toUserAccount),
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );

                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/fund/merchantTransfer";

                request.headers = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // The same empty map is handed to both sign and buildParams, so the signature and
                // the sent parameters are derived from identical inputs.
                java.util.Map<String, String> textParams = new HashMap<>();
                // The body is the JSON of one string map holding the sign entry together with the
                // entries returned by buildParams.
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(
                    String.class,
                    new java.util.Map[] {
                        TeaConverter.buildMap(
                            new TeaPair("sign", kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey")))
                        ), kernel.buildParams(bizParams, textParams)
                    }
                )));


                // Assigned before sending, so a failure inside doAction still leaves this request
                // recorded for the final exception.
                lastRequest = request;
                TeaResponse response = Tea.doAction(request, runtime);

                // The kernel turns the reply body into a map. Its code and data entries decide
                // below whether the signature is checked.
                Map<String, Object> respMap = kernel.readAsJson(response);  
                Object resCode = respMap.get("code");
                // A numeric 0 does not equal the string "0", so without data it takes the else
                // branch. That branch returns a model without checking the signature.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    // The public key is read from config on every attempt. A reply with code "0"
                    // must pass verification, while code "1001" with no data skips this branch.
                    if (kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"))) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse());
                    } else {
                        // A failed signature check throws TeaException. Whether it is retried
                        // depends on isRetryable, and if not retried it ends up wrapped in a
                        // RuntimeException.
                        throw new TeaException(TeaConverter.buildMap(new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }
                } else {
                    // Error replies come back as a normal model rather than an exception, so
                    // callers must inspect code themselves.
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse()); 
                }
            } catch (Exception e) {
                // Retryable errors return to the loop head, where allowRetry decides whether
                // another attempt is made.
                if (Tea.isRetryable(e)) {
                    continue;
                }

                // Checked exceptions leave wrapped, so callers looking for a specific type must
                // inspect the cause.
                throw new RuntimeException(e);
            }
        }

        // Reached only when allowRetry refuses another pass.
        throw new TeaUnretryableException(lastRequest);
    }

    /**
     * Same flow as transfer, but the signed parameters hold only a timestamp. The reply is still
     * mapped into MightyTransferResponse.
     */
    public MightyTransferResponse getMerchantTransferHistory() throws Exception {
        java.util.Map<String, Object> runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );

        TeaRequest lastRequest = null;
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((java.util.Map<String, Object>)runtime.get("retry"), retryTimes, now)) {
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }

            retryTimes = retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // With a single timestamp entry, the signature covers that value plus whatever
                // buildParams and sign add.
                java.util.Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );

                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/fund/getMerchantTransferHistory";

                request.headers = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                java.util.Map<String, String> textParams = new HashMap<>();
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(
                    String.class,
                    new java.util.Map[] {
                        TeaConverter.buildMap(
                            new TeaPair("sign", kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey")))
                        ), kernel.buildParams(bizParams, textParams)
                    }
                )));


                lastRequest = request;
                TeaResponse response = Tea.doAction(request, runtime);

                Map<String, Object> respMap = kernel.readAsJson(response);  
                Object resCode = respMap.get("code");
                // Same rule as in transfer: the signature is checked only for a missing code, the
                // string "0", or a non-null data entry.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    if (kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"))) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse());
                    } else {
                        throw new TeaException(TeaConverter.buildMap(new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }
                } else {
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse()); 
                }
            } catch (Exception e) {
                if (Tea.isRetryable(e)) {
                    continue;
                }

                throw new RuntimeException(e);
            }
        }

        throw new TeaUnretryableException(lastRequest);
    }

    /**
     * Same flow as transfer, except that coin and timestamp travel as query parameters of a GET
     * request instead of a JSON body.
     */
    public MightyTransferResponse getMerchantCoinBalance(String coin) throws Exception {
        java.util.Map<String, Object> runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );

        TeaRequest lastRequest = null;
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((java.util.Map<String, Object>)runtime.get("retry"), retryTimes, now)) {
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }

            retryTimes = retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                java.util.Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair("coin", coin),
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );

                request.protocol = kernel.getConfig("protocol");
                request.method = "GET";
                request.pathname = "/api/fund/getMerchantCoinBalance";

                // The form-urlencoded content type matches a request whose parameters sit in the
                // query rather than the body.
                request.headers = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/x-www-form-urlencoded;charset=utf-8")
                );
                java.util.Map<String, String> textParams = new HashMap<>();
                // The sign entry and the built parameters go into the query map, with values typed
                // as strings.
                request.query = TeaConverter.merge(
                    String.class,
                    new java.util.Map[] {
                        TeaConverter.buildMap(
                            new TeaPair("sign", kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey")))
                        ), kernel.buildParams(bizParams, textParams)
                    }
                );


                lastRequest = request;
                TeaResponse response = Tea.doAction(request, runtime);

                Map<String, Object> respMap = kernel.readAsJson(response);  
                Object resCode = respMap.get("code");
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    if (kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"))) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse());
                    } else {
                        throw new TeaException(TeaConverter.buildMap(new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }
                } else {
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyTransferResponse()); 
                }
            } catch (Exception e) {
                if (Tea.isRetryable(e)) {
                    continue;
                }

                throw new RuntimeException(e);
            }
        }

        throw new TeaUnretryableException(lastRequest);
    }

    /**
     * Passes one key and value to kernel.injectBizParam and returns this, so a call such as
     * optional("k", v).transfer(...) can be chained.
     */
    public Client optional(String key, Object value) {
        kernel.injectBizParam(key, value);
        return this;
    }

    /**
     * Injects each entry in the map's iteration order. An empty map injects nothing, and a null
     * map throws NullPointerException at entrySet.
     */
    public Client batchOptional(java.util.Map<String, Object> optionalArgs) {
        for (java.util.Map.Entry<String, Object> pair : optionalArgs.entrySet()) {
            kernel.injectBizParam(pair.getKey(), pair.getValue());
        }
        return this;
    }

}
